package u.aly;

import android.content.Context;

/**
 * STAND-IN for a piece of the Umeng analytics SDK (see a_2): one of d_2's device-id trackers. The
 * SDK's reads an id of the device; this one reads none.
 */
public final class i extends a_2 {
	public i(Context context) {
		super("i");
	}

	@Override
	protected String f() {
		return null;
	}
}
