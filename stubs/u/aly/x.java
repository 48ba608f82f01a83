package u.aly;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * STAND-IN for a piece of the Umeng analytics SDK (see a_2): its preferences.
 */
public final class x {
	private x() {
	}

	public static SharedPreferences a(Context context) {
		return context.getSharedPreferences("umeng_id_tracker", Context.MODE_PRIVATE);
	}
}
