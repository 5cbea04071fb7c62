package hal8999.core.ui;

/**
 * Used by Swing GUIs to convert a state message from an operational thread
 * into a valid Swing component update request (ie the state listener's
 * stateChanged event).
 */
public final class StateTask implements Runnable {
	/* ----------------------------------------------------------------- */

	public StateTask(StateListener sl, int state) {
		// The state is copied now, so the listener sees the value from when the task was made.
		listener	= sl;
		this.state	= state;
	}

	/* ----------------------------------------------------------------- */

	public final void run() {
		// AudioPlayer posts this with invokeLater, so it runs on the event thread.
		listener.stateChanged(state);
	}

	/* ----------------------------------------------------------------- */

	private StateListener listener;
	private int state;

	/* ----------------------------------------------------------------- */
}
