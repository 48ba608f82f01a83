package ralrarex.android.util;

import java.util.Calendar;

/**
 * A moment split into fields: [0] year, [1] month (1-12), [2] day, [3] seconds since midnight.
 */
public final class GameCalendar {
	public final int[] fields = new int[4];

	public GameCalendar(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		fields[0] = c.get(Calendar.YEAR);
		fields[1] = c.get(Calendar.MONTH) + 1;
		fields[2] = c.get(Calendar.DAY_OF_MONTH);
		fields[3] = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
	}
}
