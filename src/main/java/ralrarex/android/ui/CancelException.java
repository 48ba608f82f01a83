package ralrarex.android.ui;

/**
 * Thrown to abandon the current frame; the frame loop goes on with the next one.
 */
public class CancelException extends RuntimeException {
}
