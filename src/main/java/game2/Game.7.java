package game2;
import app.game.CharacterRecord;
import app.game.Energy;
import app.battle.MapData;
import app.battle.TileGrid;
import app.battle.Unit;
import app.scene.BattleScreen;
import app.scene.GameLoop;
import app.scene.GameMenuScreen;
import app.scene.ResultScreen;
import app.scene.TitleForm;
import app.friend.FriendManager;
import app.purchase.PurchaseHandler;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.GameBase;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.Flags;
import ralrarex.android.util.SaveRecord;
import ralrarex.android.util.StringUtil;

public final class Game extends GameBase {
	public static String[] labelNames;
	public static float[] floatCache;
	public static final int[] defaultIndexes = {0};
	public static final int colorBlack = Canvas.rgb(0, 0, 0);
	public static final int colorGray = Canvas.rgb(79, 79, 79);
	public static final int colorDarkGreen = Canvas.rgb(4, 72, 43);
	public static final int colorRed = Canvas.rgb(234, 52, 52);
	public static String[] dataKeys = { "data1", "data2", "data3", "data4", "data5" };
	private static Random random;
	private static int[] timeParts;
	public SpriteSheet frameSprites;
	public SpriteSheet bodySprites;
	public SpriteSheet iconSprites;
	public SpriteSheet buttonSprites;
	public SpriteSheet effectSprites;
	public SpriteSheet faceSprites;
	public SpriteSheet groundSprites;
	public SpriteSheet hudSprites;
	public SpriteSheet menuSprites;
	public MapData mapData;
	public Flags recoverySeconds;
	public Flags progressValue;
	public SaveRecord saveData;
	public CharacterRecord[] buttons;
	public Vector<Unit> items;
	public Energy[] beacons;
	private Flags bonusTimer;
	private long lastTapTime;
	private long elapsed;
	public TitleForm titleForm;
	public BattleScreen battleScreen;
	public ResultScreen resultScreen;
	public Vector entries = new Vector<>();
	public boolean firstLogin;
	public long startTime;

	/**
	 * Seconds are dropped. Minutes are zero-padded to two digits only after a larger unit. For
	 * 90061 the result is 1 day, 1 hour, "01" minutes.
	 */
	public static String formatDuration(long totalSeconds) {
		long days = totalSeconds / 86400L;
		long hours = totalSeconds / 3600L % 24L;
		long minutes = totalSeconds % 3600L / 60L;
		return days > 0L ? days + "\u65e5" + hours + "\u5c0f\u65f6" + StringUtil.padLeft(String.valueOf(minutes), 2, '0') + "\u5206" : (hours > 0L ? hours + "\u5c0f\u65f6" + StringUtil.padLeft(String.valueOf(minutes), 2, '0') + "\u5206" : minutes + "\u5206");
	}

	public static void addArc(Vector vector, int x, int y) {
		vector.addElement(new int[] { 27, 0, 20, x, y });
	}

	public static void addTextBox(Vector vector, int x, int y, int width) {
		vector.addElement(new int[] { 21, 0, width, x, y });
	}

	public static void addImage(Vector vector, int x, int y, int width, int height) {
		vector.addElement(new int[] { 12, 0, height, x, y, width, 25 });
	}

	public static void addButton(Vector vector, int x, int y, int width, int height, int id) {
		vector.addElement(new int[] { 22, 0, id, x, y, width, height });
	}

	private static void drawFrame(Canvas canvas, float x, float y, float w, float h, int color) {
		canvas.setColor(color);
		canvas.drawLine(x + 1.0F, y, x + w - 2.0F, y);
		canvas.drawLine(x + 1.0F, y, x + 1.0F, y + 1.0F);
		canvas.drawLine(x, y + 1.0F, x + 1.0F, y + 1.0F);
		canvas.drawLine(x, y + 1.0F, x, y + h - 2.0F);
		canvas.drawLine(x, y + h - 2.0F, x + 1.0F, y + h - 2.0F);
		canvas.drawLine(x + 1.0F, y + h - 2.0F, x + 1.0F, y + h - 1.0F);
		canvas.drawLine(x + 1.0F, y + h - 1.0F, x + w - 2.0F, y + h - 1.0F);
		canvas.drawLine(x + w - 2.0F, y, x + w - 2.0F, y + 1.0F);
		canvas.drawLine(x + w - 2.0F, y + 1.0F, x + w - 1.0F, y + 1.0F);
		canvas.drawLine(x + w - 1.0F, y + 1.0F, x + w - 1.0F, y + h - 2.0F);
		canvas.drawLine(x + w - 2.0F, y + h - 2.0F, x + w - 1.0F, y + h - 2.0F);
		canvas.drawLine(x + w - 2.0F, y + h - 2.0F, x + w - 1.0F, y + h - 1.0F);
	}

	public static void drawBox(Canvas canvas, int x, int y, int width, int height) {
		drawCornerBox(canvas, x, y, width, height, Canvas.rgb(240, 249, 255));
	}

	/**
	 * The inner box is inset 2 on every side. The returned bounds are the outer box.
	 */
	public static int[] drawPanel(Canvas canvas, int x, int y, int w, int h, int strokeColor, int fillColor) {
		drawRoundedBox(canvas, x, y, w, h, strokeColor);
		drawRoundedBox(canvas, x + 2, y + 2, w - 4, h - 4, fillColor);
		return new int[] { x, y, w, h };
	}

	public static int randomMod(int range) {
		// The sign follows nextInt(), so results lie between -(range - 1) and range - 1. A range
		// of 0 throws.
		return random.nextInt() % range;
	}

	public static int getYear(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(currentTimeZone());
		Date date = new Date();
		date.setTime(time);
		calendar.setTime(date);
		return calendar.get(1);
	}

	public static long currentTime(boolean adjusted) {
		Game game = getInstance();
		long time = ClockTime.now();
		// The stored offset in longData[3] is added only when adjusted and after saveData exists.
		return game.saveData != null && adjusted ? time + game.saveData.longData[3] : time;
	}

	public static void addLine(Vector vector, int x, int y, int length) {
		vector.addElement(new int[] { 23, 0, 2, x, y, length });
	}

	public static void addRect(Vector vector, int x, int y, int width, int height) {
		vector.addElement(new int[] { 17, 0, 0, x, y, width, height });
	}

	public static void addFilledRect(Vector vector, int x, int y, int width, int height, int color) {
		vector.addElement(new int[] { 25, 0, 0, x, y, width, height, color });
	}

	private static void drawRoundRect(Canvas canvas, int x, int y, int width, int height, int radius) {
		int diameter = radius * 2;
		canvas.fillRect(x, y + radius, radius, height - diameter);
		canvas.fillRect(x + width - radius, y + radius, radius, height - diameter);
		canvas.fillRect(x + radius, y, width - diameter, radius);
		canvas.fillRect(x + radius, y + height - radius, width - diameter, radius);
		canvas.fillRect(x + radius, y + radius, width - diameter, height - diameter);
		canvas.fillArc(x, y, diameter, diameter, 90.0F, 90.0F);
		canvas.fillArc(x, y + height - diameter, diameter, diameter, 180.0F, 90.0F);
		canvas.fillArc(x + width - diameter, y, diameter, diameter, 0.0F, 90.0F);
		canvas.fillArc(x + width - diameter, y + height - diameter, diameter, diameter, 270.0F, 90.0F);
	}

	public static int[] drawBorder(Canvas canvas, int x, int y, int w, int h, int color1, int color2) {
		drawRoundedBox(canvas, x, y, w, h, color1);
		drawRoundedBox(canvas, x + 1, y + 1, w - 2, h - 2, color2);
		return new int[] { x, y, w, h };
	}

	public static int getMonth(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(currentTimeZone());
		Date date = new Date();
		date.setTime(time);
		calendar.setTime(date);
		// Calendar.MONTH is zero-based, so this returns 1..12.
		return calendar.get(2) + 1;
	}

	public static void addCircle(Vector vector, int x, int y, int radius) {
		vector.addElement(new int[] { 26, 0, 0, x, y, radius });
	}

	/**
	 * Vertical capsule: height must be at least 2 * radius.
	 */
	private static void drawEdge(Canvas canvas, int x, int y, int width, int height, int radius) {
		canvas.fillRect(x, y + radius, width, height - radius * 2);
		canvas.fillArc(x, y, radius * 2, radius * 2, 180.0F, 180.0F);
		canvas.fillArc(x, y + height - radius * 2, radius * 2, radius * 2, 0.0F, 180.0F);
	}

	public static void drawProgress(Canvas canvas, int x, int y, int height, int total, int max, int filled) {
		if (max < filled - 1) {
			max = filled - 1;
		}
		canvas.setColor(colorBlack);
		drawEdge(canvas, x + 1, y + 1, 8, height, 4);
		canvas.setColor(Canvas.rgb(208, 208, 208));
		drawEdge(canvas, x + 0, y + 0, 8, height, 4);
		canvas.setColor(colorBlack);
		drawEdge(canvas, x + 1, y + 1, 6, height - 2, 3);
		if (max < 0) {
			max = 0;
		}
		// max is raised so the filled span fits, and is never below 0. With height 100, max 9,
		// total 2 and filled 3, the thumb starts 20 down and is 30 tall.
		int sliderY = y + total * height / (max + 1);
		int sliderHeight = filled * height / (max + 1);
		if (sliderHeight > 0) {
			canvas.setColor(Canvas.rgb(21, 172, 66));
			drawEdge(canvas, x + 1, sliderY + 1, 6, sliderHeight - 2, 3);
			canvas.setColor(Canvas.rgb(61, 187, 86));
			drawEdge(canvas, x + 2, sliderY + 2, 4, sliderHeight - 4, 2);
			canvas.setColor(Canvas.rgb(168, 225, 147));
			// The highlight is clipped to the right half of the 8-pixel track.
			canvas.setClip(x + 4, y, 4.0F, height);
			drawEdge(canvas, x + 2, sliderY + 2, 4, sliderHeight - 4, 2);
			canvas.resetClip();
		}
	}

	public static int getDay(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(currentTimeZone());
		Date date = new Date();
		date.setTime(time);
		calendar.setTime(date);
		return calendar.get(5);
	}

	private static void drawRoundedBox(Canvas canvas, int x, int y, int width, int height, int color) {
		// Converts width and height into the far corner coordinates drawCornerBox expects.
		drawCornerBox(canvas, x, y, x + width, y + height, color);
	}

	public static int getHour(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(currentTimeZone());
		Date date = new Date();
		date.setTime(time);
		calendar.setTime(date);
		// Field 11 is HOUR_OF_DAY, 0..23.
		return calendar.get(11);
	}

	public static void drawSlider(Canvas canvas, int trackLength, int index, int max, int count) {
		if (max < count - 1) {
			max = count - 1;
		}
		canvas.setColor(colorBlack);
		drawRoundRect(canvas, 14, 162, trackLength + 0, 8, 4);
		canvas.setColor(Canvas.rgb(208, 208, 208));
		drawRoundRect(canvas, 13, 161, trackLength + 0, 8, 4);
		canvas.setColor(colorBlack);
		drawRoundRect(canvas, 14, 162, trackLength - 2, 6, 3);
		if (max < 0) {
			max = 0;
		}
		// With trackLength 200, max 9, index 2 and count 3, the thumb starts at x 53 and is 60
		// long. The track is fixed at x 13, y 161.
		int sliderX = index * trackLength / (max + 1) + 13;
		int sliderLength = count * trackLength / (max + 1);
		if (sliderLength > 0) {
			canvas.setColor(Canvas.rgb(21, 172, 66));
			drawRoundRect(canvas, sliderX + 1, 162, sliderLength - 2, 6, 3);
			canvas.setColor(Canvas.rgb(61, 187, 86));
			drawRoundRect(canvas, sliderX + 2, 163, sliderLength - 4, 4, 2);
			canvas.setColor(Canvas.rgb(168, 225, 147));
			// The highlight is clipped to the lower half of the track.
			canvas.setClip(13.0F, 165.0F, trackLength, 4.0F);
			drawRoundRect(canvas, sliderX + 2, 163, sliderLength - 4, 4, 2);
			canvas.resetClip();
		}
	}

	/**
	 * Takes corner coordinates, not a size. Corners have radius 3, so both sides need at least 6.
	 */
	private static void drawCornerBox(Canvas canvas, int x1, int y1, int x2, int y2, int color) {
		int width = x2 - x1;
		canvas.setColor(color);
		canvas.fillRect(x1 + 3, y1, width - 6, 3.0F);
		canvas.fillRect(x1, y1 + 3, width, y2 - y1 - 6);
		canvas.fillRect(x1 + 3, y2 - 3, width - 6, 3.0F);
		canvas.fillArc(x1, y1, 6.0F, 6.0F, 180.0F, 90.0F);
		canvas.fillArc(x2 - 6, y1, 6.0F, 6.0F, 270.0F, 90.0F);
		canvas.fillArc(x2 - 6, y2 - 6, 6.0F, 6.0F, 0.0F, 90.0F);
		canvas.fillArc(x1, y2 - 6, 6.0F, 6.0F, 90.0F, 90.0F);
	}

	public static int getMinute(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(currentTimeZone());
		Date date = new Date();
		date.setTime(time);
		calendar.setTime(date);
		return calendar.get(12);
	}

	public static void drawDots(Canvas canvas, int x, int y, int activeIndex, int count) {
		if (count < 0) {
			count = 0;
		}
		for (int i = 0; i < count; i++) {
			int offsetY = y + i * 14;
			canvas.setColor(colorBlack);
			canvas.fillArc(x, offsetY, 8.0F, 8.0F, 0.0F, 360.0F);
			if (i == activeIndex) {
				canvas.setColor(Canvas.rgb(255, 255, 0));
				canvas.fillArc(x + 1, offsetY + 1, 6.0F, 6.0F, 0.0F, 360.0F);
			} else {
				canvas.setColor(Canvas.rgb(96, 96, 96));
				canvas.fillArc(x + 1, offsetY + 1, 6.0F, 6.0F, 0.0F, 360.0F);
			}
		}
	}

	public static int getSecond(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(currentTimeZone());
		Date date = new Date();
		date.setTime(time);
		calendar.setTime(date);
		return calendar.get(13);
	}

	/**
	 * Negative input is treated as 0.
	 */
	public static int[] splitTime(long ms) {
		if (ms < 0L) {
			ms = 0L;
		}
		// Returns the shared timeParts array, so each call overwrites the previous result. The
		// order is ms, s, min, h, days. For 90061000 ms this gives {0, 1, 1, 1, 1}.
		int[] result = timeParts;
		result[0] = (int) (ms % 1000L);
		ms /= 1000L;
		result[1] = (int) (ms % 60L);
		ms /= 60L;
		result[2] = (int) (ms % 60L);
		ms /= 60L;
		result[3] = (int) (ms % 24L);
		result[4] = (int) (ms / 24L);
		return result;
	}

	// Cached value, or the integer square root of value * 10000 scaled down by 100.
	private static float fastSqrt(long value) {
		float result = 0.0F;
		int intValue = (int) value;
		// Only a nonzero cached entry is used, and computed roots are never written back, so a
		// root of exactly 0 always takes the slow path. Zero and negative values return 0.
		if (value >= 0L && value < (long) floatCache.length && floatCache[intValue] != 0.0F) {
			result = floatCache[intValue];
		} else {
			long v = value * 10000L;
			if (v > 0L) {
				// Doubles shift while halving test, which gives a power of two at or above the
				// root as the starting guess for the Newton loop.
				long shift = 1L;
				for (long test = v; shift < test; shift <<= 1) {
					test >>= 1;
				}
				for (;;) {
					// Newton step: (v / shift + shift) >> 1, because >> binds looser than +. Once
					// the guess stops shrinking, shift is the integer root of v, and dividing by
					// 100 turns it back into the root of value. For value 2, v is 20000, the
					// guesses run 256, 167, 143, 141, and the result is 1.41.
					long high = v / shift + shift >> 1;
					if (high >= shift) {
						return (float) shift / 100.0F;
					}
					shift = high;
				}
			}
		}
		return result;
	}

	public static int identity(int v) {
		return v;
	}

	public static void reset() {}

	public static boolean clearFinishedTasks() {
		GameLoop loop = GameLoop.getInstance();
		// Walks backwards so removing a scene does not shift the indexes still to be visited.
		// Scenes of kind 4 must be GameMenuScreen or the cast throws.
		for (int i = loop.getSceneCount() - 1; i >= 0; i--) {
			ralrarex.android.scene.BaseScene scene = loop.getScene(i);
			if (scene.getKind() == 4) {
				GameMenuScreen menuScene = (GameMenuScreen) scene;
				if (menuScene.isFinished()) {
					loop.removeScene(menuScene);
				}
			}
		}
		return true;
	}

	public static boolean clearAllTasks() {
		GameLoop loop = GameLoop.getInstance();
		for (int i = loop.getSceneCount() - 1; i >= 0; i--) {
			ralrarex.android.scene.BaseScene child = loop.getScene(i);
			if (child.getKind() == 4) {
				loop.removeScene((GameMenuScreen) child);
			}
		}
		return true;
	}

	public final int setPosition(int event) {
		bonusTimer = new Flags(event);
		// Same rule as movePosition, but the event value is not clamped.
		if (bonusTimer.get() == getMaxCount()) {
			recoverySeconds = new Flags(0);
		}
		return bonusTimer.get();
	}

	public final Vector<CharacterRecord> getActiveSlots() {
		Vector<CharacterRecord> active = new Vector<>();
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i] != null && buttons[i].state == 1 && buttons[i].hasFlag(8)) {
				active.addElement(buttons[i]);
			}
		}
		return active;
	}

	public final int movePosition(int delta) {
		// Keeps the position within 0..getMaxCount(). Reaching the maximum zeroes the recovery
		// counter.
		bonusTimer = new Flags(clampInt(bonusTimer.get() + delta, 0, getMaxCount()));
		if (bonusTimer.get() == getMaxCount()) {
			recoverySeconds = new Flags(0);
		}
		return bonusTimer.get();
	}

	public final Vector getAll() {
		return filterItems(true);
	}

	public final int advanceTime(int n) {
		// While isEnabled() holds, neither counter changes.
		if (isEnabled()) {
			return bonusTimer.get();
		}
		int idx = clampInt(bonusTimer.get() - n, 0, getMaxCount());
		bonusTimer = new Flags(idx);
		// Each step given back adds 3599 seconds to the recovery counter, capped at 17995 (5 ×
		// 3599).
		int t = recoverySeconds.get() + n * 3599;
		getMaxCount();
		t = clampInt(t, 0, 17995);
		recoverySeconds = new Flags(t);
		return bonusTimer.get();
	}

	public final boolean checkLogin() {
		long curr_time = -1L;
		long tmpTime = 0L;
		try {
			curr_time = currentTime(true);
		} catch (Exception e) {
		}
		// -1 means the clock call threw. In that case nothing is recorded and nothing is saved.
		if (curr_time == -1L) {
			return false;
		}
		firstLogin = false;
		// A zero last-login time marks the first login. It starts longData[4] at 1 and sets
		// firstLogin.
		if (saveData.longData[1] == 0L) {
			saveData.longData[1] = curr_time;
			saveData.longData[4] = 1L;
			firstLogin = true;
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(currentTimeZone());
		} else {
			Date curr_date = new Date();
			curr_date.setTime(curr_time);
			int yr_now = getYear(curr_time);
			int mo_now = getMonth(curr_time);
			int da_now = getDay(curr_time);
			int ho_now = getHour(curr_time);
			String temp_str1 = "@@ \u670d\u52a1\u5668" + yr_now + "/" + mo_now + "/" + da_now + " " + ho_now;
			tmpTime = saveData.longData[1];
			if (saveData.longData[2] > tmpTime) {
				tmpTime = saveData.longData[2];
			}
			curr_date.setTime(tmpTime);
			int yr_last = getYear(tmpTime);
			int mo_last = getMonth(tmpTime);
			int da_last = getDay(tmpTime);
			int ho_last = getHour(tmpTime);
			String temp_str2 = "@@ \u524d\u6b21\u767b\u5f55" + yr_last + "/" + mo_last + "/" + da_last + " " + ho_last;
			// Seconds since the later of longData[1] and longData[2]. A clock set backwards makes
			// this negative.
			long dis_sec = (curr_time - tmpTime) / 1000L;
			String temp_str3 = "@@ \u79d2\u6570\u5dee" + dis_sec + " " + curr_time + " " + tmpTime;
			advance(dis_sec, true);
			// longData[1] is read again after advance(), so the day comparison uses whatever
			// advance left there.
			tmpTime = saveData.longData[1];
			yr_last = getYear(tmpTime);
			mo_last = getMonth(tmpTime);
			da_last = getDay(tmpTime);
			ho_last = getHour(tmpTime);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(currentTimeZone());
			// Calendar months are zero-based, getMonth is one-based
			calendar.set(yr_now, mo_now - 1, da_now);
			long time_2 = calendar.getTimeInMillis();
			calendar.set(yr_last, mo_last - 1, da_last);
			long time_last = calendar.getTimeInMillis();
			long dis_day = (time_2 - time_last) / 86400000L;
			String temp_str4 = "@@ \u65e5\u6570\u5dee" + dis_day;
			// Any positive day gap adds only one to longData[4], however many days passed.
			if (dis_day > 0L) {
				saveData.longData[4]++;
				saveData.counters[62] = 0;
			}
			// One step for each full 3599 seconds away, e.g. 7200 seconds gives 2.
			int monDis = (int) (dis_sec / 3599L);
			if (monDis < 0) {
				monDis = 0;
			}
			if (monDis > 0) {
				movePosition(monDis);
				int nowMonth = recoverySeconds.get() - (int) dis_sec;
				getMaxCount();
				// 17995 is 5 × 3599. The recovery counter is clamped to that span after
				// subtracting the time away.
				nowMonth = clampInt(nowMonth, 0, 17995);
				recoverySeconds = new Flags(nowMonth);
			}
			saveData.longData[1] = curr_time;
		}
		saveState(false);
		return true;
	}

	public final long getElapsedSeconds() {
		if (startTime == -1L) {
			return -1L;
		}
		return (currentTime(true) - startTime) / 1000L;
	}

	public final SpriteSheet getPanel(int arg) {
		if (arg == -1) {
			return bodySprites;
		}
		return bodySprites;
	}

	public final int totalValue(int stat) {
		TileGrid tMap = mapData.getMainPage();
		int sum = 0;
		for (int i = 0; i < tMap.buildings.size(); i++) {
			app.battle.Building b = tMap.buildings.elementAt(i);
			// Only buildings inside the grid count, and only those whose isAlive() and dead are
			// both false. Null garrison slots are skipped.
			if (!tMap.isInside(b.col, b.row) || b.isAlive() || b.dead) {
				continue;
			}
			sum += b.getStat(stat);
			if (b.garrison != null) {
				for (int j = 0; j < b.garrison.length; j++) {
					if (b.garrison[j] != null) {
						sum += b.garrison[j].getStat(stat);
					}
				}
			}
		}
		return sum;
	}

	public final void startTimer() {
		// Runs only once. If the adjusted clock reports -1, it falls back to the system clock.
		if (startTime == -1L) {
			startTime = currentTime(true);
			if (startTime == -1L) {
				startTime = Calendar.getInstance().getTime().getTime();
			}
			// Seeds both marks with the same value, so the first saveAndSync advances only time
			// passed since start.
			lastTapTime = getElapsedSeconds();
			elapsed = lastTapTime;
		}
	}

	public final Vector<Energy> getEventsOfKind(int level) {
		Vector<Energy> result = new Vector<>();
		for (int i = 0; i < beacons.length; i++) {
			if (beacons[i] != null && beacons[i].kind == 4 && beacons[i].level == level) {
				result.addElement(beacons[i]);
			}
		}
		return result;
	}

	public final void saveAndSync() {
		// Expiry runs even before save data is loaded or the timer started.
		PurchaseHandler.getInstance().expireOutdated();
		if (saveData == null || startTime == -1L) {
			return;
		}
		FriendManager.getInstance().refresh();
		lastTapTime = elapsed;
		elapsed = getElapsedSeconds();
		// Passes the seconds since the previous sync.
		advance(elapsed - lastTapTime, false);
	}

	public final int getProgress() {
		return progressValue.get();
	}

	public final Vector<Unit> getVisibleTasks(int kind) {
		Vector<Unit> result = new Vector<>();
		for (int i = 0; i < items.size(); i++) {
			Unit t = items.elementAt(i);
			// A kind of -1 matches every kind. Units without a record or with flag 8 set are left
			// out.
			if (t.record == null || ralrarex.android.util.BitFlags.has(t.flags, 8) || kind != -1 && t.kind != kind) {
				continue;
			}
			result.addElement(t);
		}
		return result;
	}

	public final int getCount() {
		return pickOffset(false);
	}

	public final Vector<Unit> getTasksOfKind(int kind) {
		Vector<Unit> result = new Vector<>();
		for (int i = 0; i < items.size(); i++) {
			Unit t = items.elementAt(i);
			// Like getVisibleTasks, but also requires state 0.
			if (t.record != null && t.state == 0 && !ralrarex.android.util.BitFlags.has(t.flags, 8) && (kind == -1 || t.kind == kind)) {
				result.addElement(t);
			}
		}
		return result;
	}

}
