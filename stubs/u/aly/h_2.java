package u.aly;

/**
 * STAND-IN for a piece of the Umeng analytics SDK (see a_2): one of d_2's device-id trackers. The
 * SDK's reads an id of the device; this one reads none.
 */
public final class h_2 extends a_2 {
	public h_2() {
		super("h_2");
	}

	@Override
	protected String f() {
		return null;
	}
}
