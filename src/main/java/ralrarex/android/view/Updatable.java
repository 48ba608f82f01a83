package ralrarex.android.view;

/**
 * Something that the frame loop steps once a frame.
 */
public interface Updatable {
	/** One frame's step; true when it ran. */
	boolean update() throws InterruptedException;
}
