/*
 * Checks that SynchronousTaskObserver can be reused. A result given before a wait is kept and
 * returned by that wait. Each later wait blocks for a new result instead of returning the old one.
 * A wait that times out counts as a failure, and a result arriving after the timeout is still seen
 * by the next wait.
 */
package com.ge.predix.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SynchronousTaskObserverTest {

	@Test
	public void waitsAgainForTheNextResult() throws Exception {
		final SynchronousTaskObserver<String> observer = new SynchronousTaskObserver<String>();
		// Delivered before waiting, this failure is kept, and the wait returns with it at once.
		observer.taskComplete(false, null, "first attempt failed");
		observer.waitForResult(1, TimeUnit.SECONDS);
		assertTrue(observer.isFailure());

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
				observer.taskComplete(true, "second", null);
			}
		}).start();
		// Had this wait returned the earlier failure, isFailure would still be true; it instead
		// blocks until the thread delivers about 100 ms later.
		observer.waitForResult(5, TimeUnit.SECONDS);
		assertFalse(observer.isFailure());
		assertEquals("second", observer.getResult());
	}

	@Test
	public void timedOutWaitIsAFailureAndLaterResultsStillArrive() throws Exception {
		SynchronousTaskObserver<String> observer = new SynchronousTaskObserver<String>();
		// No result arrives within 50 ms, so the timeout leaves the observer marked as failed.
		observer.waitForResult(50, TimeUnit.MILLISECONDS);
		assertTrue(observer.isFailure());

		observer.taskComplete(true, "late", null);
		// The untimed wait returns with the late result that was stored before it.
		observer.waitForResult();
		assertFalse(observer.isFailure());
		assertEquals("late", observer.getResult());
	}
}
