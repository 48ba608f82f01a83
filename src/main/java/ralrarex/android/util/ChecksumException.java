package ralrarex.android.util;

/**
 * Thrown when data do not match their checksum.
 */
public class ChecksumException extends RuntimeException {
}
