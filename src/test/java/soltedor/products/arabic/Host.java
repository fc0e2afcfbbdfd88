package soltedor.products.arabic;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: wait for work done on other threads, look at what a stand-in server was asked. */
public class Host {

	public static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Whether a stand-in server's request log, guarded by the server, holds a request with part. */
	public static boolean asked(Object server, List<String> requests, String part) {
		synchronized (server) {
			for (String request : requests)
				if (request.contains(part))
					return true;
		}
		return false;
	}
}
