/*
 * Holds one list entry parsed from an "@"-separated token: key, url, file suffix, count and
 * "&"-separated "a,b" level pairs. LineupData uses its weight for drawing and its file name for
 * loading the image.
 */
package app.lineup.model;

import ralrarex.android.ui.Image;
import ralrarex.android.util.StringUtil;

public final class LineupItem {

	protected int group;
	
	protected String key;
	protected String url;
	protected String suffix;
	protected int count;
	protected int[][] levels;
	
	protected Image image;
	
	public final String getKey() {
		return key;
	}
	
	public final void parse(int main, String data) {
		String[] tmp = StringUtil.split(data, "@", true, false);
		group = main;
		key = tmp[0];
		url = tmp[1];
		suffix = tmp[2];
		count = Integer.parseInt(tmp[3]);
		String[] lvlstr = StringUtil.split(tmp[4], "&", true, false);
		levels = new int[lvlstr.length][2];
		for (int i=0; i<lvlstr.length; i++) {
			String[] tmp2 = StringUtil.split(lvlstr[i], ",", true, false);
			levels[i][0] = Integer.parseInt(tmp2[0]);
			levels[i][1] = Integer.parseInt(tmp2[1]);
		}
	}
	
	public final String getUrl() {
		return url;
	}
	
	public final int getCount() {
		return count;
	}
	
	/**
	 * Group 5 with suffix "b" gives "gm5b.png"; an empty suffix gives "gm5.png".
	 */
	public final String getFileName() {
		return (suffix.length() > 0)
			? ("gm" + group + suffix + ".png") : ("gm" + group + ".png");
	}
	
	public final Image getImage() {
		return image;
	}
	
	public final int getWeight() {
		// Weight is 0 for an empty key or url or group 112. Otherwise it is the second value of
		// the first pair after index 0 whose first value is 112 and second is not -1. Failing that
		// it is levels[0][1], with negatives clamped to 0.
		if (key.length() == 0 || url.length() == 0 || group == 112) {
			return 0;
		}
		for (int i=1; i<levels.length; i++) {
			if (levels[i][0] == 112 && levels[i][1] != -1) {
				return levels[i][1];
			}
		}
		if (levels[0][1] < 0) return 0;
		return levels[0][1];
	}
	
}
