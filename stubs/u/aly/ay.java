package u.aly;

/**
 * STAND-IN for a piece of the Umeng analytics SDK (see a_2): a device id and when it was read.
 */
public final class ay {
	final String value;
	final long time;

	ay(String value, long time) {
		this.value = value;
		this.time = time;
	}
}
