package u.aly;

/**
 * STAND-IN for a piece of the Umeng analytics SDK (see a_2): an earlier value of a device id.
 */
public final class ax {
	final String value;
	final long time;

	ax(String value, long time) {
		this.value = value;
		this.time = time;
	}
}
