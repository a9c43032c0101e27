package com.ge.predix.mobile.util;

import java.util.concurrent.TimeUnit;

/**
 * A TaskObserver that a thread can wait on. Each wait takes one outcome, so the same observer can
 * be handed to a task again and waited on again; the last outcome stays readable. A wait that
 * times out or is interrupted counts as a failure.
 *
 * @param <T> the type of the task's result
 */
public class SynchronousTaskObserver<T> implements TaskObserver<T> {

	private static final String TIMED_OUT = "Timed out waiting for the task to complete";

	private boolean complete;
	private boolean success;
	private T result;
	private String errorMessage;

	@Override
	public synchronized void taskComplete(boolean success, T result, String errorMessage) {
		this.success = success;
		this.result = result;
		this.errorMessage = errorMessage;
		complete = true;
		// Every field is written under the lock before the waiters are woken.
		notifyAll();
	}

	public synchronized void waitForResult() {
		try {
			// The loop covers spurious wakeups; an outcome that arrived before the wait is taken
			// at once.
			while (!complete) {
				wait();
			}
			// Takes the outcome, so the next wait blocks until the task completes again.
			complete = false;
		} catch (InterruptedException e) {
			// Restores the interrupt flag, which catching the exception cleared, so the caller can
			// see it.
			Thread.currentThread().interrupt();
			fail("Interrupted while waiting for the task to complete");
		}
	}

	public synchronized void waitForResult(long timeout, TimeUnit unit) throws InterruptedException {
		// With a fixed deadline, each wakeup waits only for the time still left.
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		while (!complete) {
			long left = deadline - System.nanoTime();
			if (left <= 0) {
				// complete is left as it is, so an outcome that arrives later is taken by the next
				// wait.
				fail(TIMED_OUT);
				return;
			}
			TimeUnit.NANOSECONDS.timedWait(this, left);
		}
		complete = false;
	}

	private void fail(String message) {
		success = false;
		errorMessage = message;
	}

	public synchronized T getResult() {
		return result;
	}

	public synchronized boolean isFailure() {
		return !success;
	}

	public synchronized String getErrorMessage() {
		return errorMessage;
	}
}
