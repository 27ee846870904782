// Test runner for the replacement of the app's server: a RobolectricTestRunner that first starts
// giftservice.GiftServer (once per JVM, on the proxy port 18765 that surefire's argLine names).
package giftservice;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

public class GiftServiceRunner extends RobolectricTestRunner {

	public GiftServiceRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		GiftServer.start();
	}
}
