package my.mobi.android.apps4u.cloudfilemanager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Waits for work that the app does on its own threads and posts back to the main looper. */
public final class TestSupport {

	private TestSupport() {
	}

	public static void await(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				// Idling the main looper on each round runs whatever the app's threads posted back
				// since the last check. Without it, a condition that depends on those results
				// would never turn true.
				shadowOf(Looper.getMainLooper()).idle();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		fail("timed out waiting for " + what);
	}
}
