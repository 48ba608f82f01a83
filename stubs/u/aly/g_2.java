package u.aly;

import android.content.Context;

/**
 * STAND-IN for a piece of the Umeng analytics SDK (see a_2): one of d_2's device-id trackers. The
 * SDK's reads an id of the device; this one reads none.
 */
public final class g_2 extends a_2 {
	public g_2(Context context) {
		super("g_2");
	}

	@Override
	protected String f() {
		return null;
	}
}
