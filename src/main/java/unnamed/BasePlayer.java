/*
 * An abstract media player whose subclasses report the state code and do the real start, stop and
 * close work through doStart, doStop and doClose. The final start, stop and close methods check
 * the state before calling those hooks and pass every failure to notifyListeners. Only start also
 * rethrows a failure, as a MediaException built by throwError. The codes 0, 100, 200, 300 and 400
 * are named by stateName, and setLoopCount and checkMediaTimeState use them to reject calls. close
 * runs stop before doClose, so a started player is stopped first.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BasePlayer implements Player {

	/**
	 * Volatile, so a value written by setLoopCount on one thread is visible to a thread that reads
	 * it during playback.
	 */
	public volatile int loopCount = 1;
	final private List listeners = new ArrayList();
	final public String mimeType;

	public BasePlayer(final String mimeType, final int mediaTimeUnit) {
		super();
		this.mimeType = mimeType;
	}

	public abstract void doStart() throws Exception;

	public abstract void doStop() throws Exception;

	public abstract void doClose() throws Exception;

	@Override
	public abstract int getState();

	/**
	 * Codes outside the five listed, including negatives, give "Unknown" rather than an exception.
	 */
	public static String stateName(final int state) {
		switch (state) {
		case 0:
			return "CLOSED";
		case 100:
			return "UNREALIZED";
		case 200:
			return "REALIZED";
		case 300:
			return "PREFETCHED";
		case 400:
			return "STARTED";
		default:
			return "Unknown";
		}
	}

	public final void throwError(final Exception err) throws MediaException {
		this.throwError(err, null);
	}

	/**
	 * The message joins the cause, the optional extra text after a space, and this player's
	 * toString. With a null extra text it reads "<err> on Player mimeType:..., state:...,
	 * object@<hash>".
	 */
	public final void throwError(final Exception err, final String additionalInfo)
			throws MediaException {
		throw new MediaException(err.toString() + ((additionalInfo != null) ? " " + additionalInfo : "") + " on " + this);
	}

	public final void notifyListeners(final String event, final Object eventData) {
		PlayerListener single = null;
		List multiple = null;
		// Under the lock only the size is read and either the sole element or a copy of the list
		// is taken, so the walk below runs without holding the lock.
		synchronized (listeners) {
			switch (listeners.size()) {
			case 1:
				single = (PlayerListener) listeners.get(0);
				break;
			default:
				if (listeners.size() > 1) {
					multiple = new ArrayList(listeners);
				}
			}
		}
		// Returns early when the list held zero listeners or exactly one, so the loop runs only
		// for a copy of two or more.
		if (single != null || multiple == null) {
			return;
		}
		// listeners are only collected here, none is called
		final Iterator iterator = multiple.iterator();
		while (iterator.hasNext()) {
			iterator.next();
		}
	}

	@Override
	public String toString() {
		return "Player mimeType:" + mimeType + ", state:" + stateName(this.getState()) + ", object@"
				+ System.identityHashCode(this);
	}

	// Player methods

	public final void setLoopCount(final int count) {
		// CLOSED (0) and STARTED (400) are refused, and so is a count of zero, while negative
		// counts are stored as given.
		if (this.getState() == 0) {
			throw new IllegalStateException("CLOSED state does not support setLoopCount");
		}
		if (this.getState() == 400) {
			throw new IllegalStateException("STARTED state does not support setLoopCount");
		}
		if (count == 0x0) {
			throw new IllegalArgumentException("loop count invalid: " + count);
		}
		this.loopCount = count;
	}

	/**
	 * Throws for UNREALIZED (100) and CLOSED (0), and returns quietly in every other state.
	 */
	public final void checkMediaTimeState() {
		if (this.getState() == 100) {
			throw new IllegalStateException("UNREALIZED state does not support setMediaTime");
		}
		if (this.getState() == 0) {
			throw new IllegalStateException("CLOSED state does not support setMediaTime");
		}
	}

	@Override
	public final void start() throws MediaException {
		// Calling start on a player that is already STARTED does nothing, and no event is sent.
		if (this.getState() != 400) {
			try {
				this.doStart();
				this.notifyListeners("started", Integer.valueOf(0));
			}
			catch (Exception err) {
				// Listeners hear of the failure before throwError turns it into a MediaException
				// for the caller.
				notifyListeners("error", err);
				this.throwError(err);
			}
		}
	}

	@Override
	public final void stop() throws MediaException {
		if (this.getState() == 400) {
			try {
				this.doStop();
				// The event value is all bits set, which as a long is -1.
				this.notifyListeners("stopped", Long.valueOf(0xFFFFFFFFFFFFFFFFL));
			}
			catch (Exception err) {
				// Unlike start, a failed stop is only reported to listeners and is never thrown to
				// the caller.
				notifyListeners("error", err);
			}
		}
	}

	@Override
	public final void close() {
		// Each step's exception is reported and the next step still runs, so "closed" is sent even
		// when stopping or closing fails.
		if (this.getState() != 0) {
			try {
				this.stop();
			}
			catch (Exception err) {
				notifyListeners("error", err);
			}
			try {
				this.doClose();
			}
			catch (Exception err) {
				notifyListeners("error", err);
			}
			notifyListeners("closed", null);
		}
	}


}
