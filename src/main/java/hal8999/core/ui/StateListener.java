package hal8999.core.ui;

/**
 * Provides an operational thread with a means of notifying the GUI that it's time to update a component.
 */
public interface StateListener {
	/**
	 * Receives the state value a StateTask was built with.
	 */
	public abstract void stateChanged(int state);
}
