/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): its background executor. */
package aga.fdf.grd.libs.common.system;

public class BackgroundExecutor {
	private static BackgroundExecutor instance;

	public static synchronized BackgroundExecutor getInstance() {
		if (instance == null) {
			instance = new BackgroundExecutor();
		}
		return instance;
	}

	public void execute(Runnable runnable) {
		new Thread(runnable).start();
	}
}
