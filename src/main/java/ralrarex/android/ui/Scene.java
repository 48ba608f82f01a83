package ralrarex.android.ui;

/**
 * Something that runs for a while and reports its state: 0 not started or done, 1 starting,
 * 2 running (a sound playing), 3 ended.
 */
public interface Scene {
	int getState();
}
