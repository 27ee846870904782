// Stand-in for the outside payment SDK that a recharge with money goes through. It takes no
// payment: every pay() answers unpaid, unless a test's own call to setPaid(true) said otherwise.
package billing;

import android.app.Activity;

public class BillingClient {

	public interface PayListener {
		void onPayResult(boolean paid, String msg);
	}

	private static boolean paid;

	/** Tests only. */
	public static void setPaid(boolean value) {
		paid = value;
	}

	public static void pay(Activity activity, String amount, PayListener listener) {
		if (paid) {
			listener.onPayResult(true, "支付成功：" + amount + "元");
		} else {
			listener.onPayResult(false, "支付未完成");
		}
	}
}
