/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): its task submitter. */
package aga.fdf.grd.libs.util;

public class TaskSubmitter {
	public static void execute(Runnable runnable) {
		new Thread(runnable).start();
	}
}
