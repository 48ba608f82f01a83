package ralrarex.android.ui;

/**
 * Base of the game's state class: what the framework asks of it.
 */
public abstract class GameBase {
	/** Whether the action (a key or command id) may run now. */
	protected abstract boolean isActionable(int action);

	/** Saves the game; autoSave marks a save that the game made by itself. */
	public abstract void saveState(boolean autoSave);
}
