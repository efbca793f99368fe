/*
 * Helpers for the Robolectric tests: they build Angel from an explicit VIEW intent, poll the main
 * looper until a condition holds, and supply a JUnit rule that runs that poll after each test with
 * noBackgroundWork as the condition.
 */
package net.allavan.angel;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** What the tests share: Angel started on a URL as Anzel starts it, and waiting for background work. */
final class Run {

	private Run() {
	}

	static ActivityController<Angel> angelAt(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The explicit class name makes the intent target Angel directly while it keeps its action
		// and its URL as the data Angel reads.
		i.setClassName("net.allavan.angel", "net.allavan.angel.Angel");
		return Robolectric.buildActivity(Angel.class, i).setup();
	}

	/** Runs the main looper until done holds, for up to five seconds. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of 25 ms give the five seconds; idling after each sleep lets callbacks posted
		// by background work reach the main thread.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/** A rule that waits at the end of each test for the threads and AsyncTasks that the code started. */
	static TestRule backgroundDone() {
		return new ExternalResource() {
			@Override
			protected void after() {
				try {
					waitFor(Run::noBackgroundWork);
					// Idling may run callbacks that start more work, so the wait is repeated
					// afterwards.
					ShadowLooper.idleMainLooper();
					waitFor(Run::noBackgroundWork);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		};
	}

	static boolean noBackgroundWork() {
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
			return false;
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Threads started without a name get Thread-N names, so any live one counts as
			// unfinished work.
			if (t.isAlive() && t.getName().matches("Thread-\\d+")) {
				return false;
			}
		}
		return true;
	}
}
