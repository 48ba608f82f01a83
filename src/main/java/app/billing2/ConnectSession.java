/*
 * Drives a stack of numbered screens, selected by the state field, for entering or changing a
 * nickname, browsing the friend list, looking up an ID, answering requests and collecting friend
 * rewards. Each frame, update runs updateState, which reads input for the current state and may
 * start a background task, push another ConnectSession or close. Afterwards update's finally block
 * resets the soft-key labels from the stateButtons row for the state. paint centres a 240x240 area
 * and drawState draws the matching layout, or ConnectForm's progress view while worker is set. The
 * tasks share fields with this screen (friend, friendId, nickname, friendManager, adState) and
 * call removeProgress to clear worker when they end.
 */
package app.billing2;

import java.io.IOException;

import app.core.TextTranslator;
import app.dialog.TextInputDialog;
import ralrarex.android.ui.TextRenderer;
import app.friend.model.Friend;
import app.friend.model.FriendManager;
import game2.Game;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.UrlText;
import ralrarex.android.util.StringUtil;
import app.scene.BaseScreen;
import app.scene.BattleScreen;
import app.scene.GameMenuScreen;
import app.effects.Renderer;
import ralrarex.android.layer.Event;
import ralrarex.android.layer.EventData;
import ralrarex.android.math.Interpolation;
import ralrarex.android.scene.BaseScene;
import ralrarex.android.service.SyncService;
import ralrarex.android.util.BitFlags;
import ralrarex.android.layer.Anchor;

/**
 * Friend screens: nickname entry, friend list, requests and friend rewards.
 */
public final class ConnectSession extends BaseScreen
{
	/**
	 * Loaded once from friend.dat by the first onEnter and shared by every instance. Sprite groups
	 * are picked by index (3, 4, 5, 7, 8, 9, 11, 12, 13, 15, 17, 18).
	 */
	protected static SpriteSet sprites;
	// soft key label indices per state
	private static final int[][] stateButtons = {{0, 0}, {0, 3}, {22, 3}, {0, 3}, {0, 3}, {0, 3}, {0, 3}, {0, 0}, {0, 3}, {0, 3},
			{0, 3}, {0, 3}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
	public static final int colorWhite = Canvas.rgb(255, 255, 255);
	public static final int colorBlack = Canvas.rgb(0, 0, 0);
	public static final int colorRed   = Canvas.rgb(255, 0, 0);
	public static final int colorGreen = Canvas.rgb(0, 255, 0);
	public static final int colorBlue  = Canvas.rgb(0, 0, 255);
	public static final int colorCyan  = Canvas.rgb(0, 128, 255);
	private static int[] workArea = new int[4];
	/**
	 * The friend the confirm, report and reward states act on. The creating screen sets it before
	 * pushing; states 4 to 9 and 15 read its profile, points or status.
	 */
	public Friend friend;
	/**
	 * Animation counter for states 7 and 12 to 15, advanced once per update. Thresholds 8, 16, 24,
	 * 30 and 50 decide what is drawn and when input is accepted.
	 */
	private int frame;
	/**
	 * In state 2, picks which of the two buttons under the list is focused when focus is 5. In
	 * state 3, a non-zero value makes the next confirm share the player's ID instead of acting on
	 * focus.
	 */
	private int option;
	/**
	 * Zero-based page of the friend list, five slots per page. It wraps through (maxFriends + 4) /
	 * 5 pages.
	 */
	private int page;
	/**
	 * Reward amount shown and paid by a state 13 screen. State 12 copies data.currentReward() into
	 * it before pushing.
	 */
	private int coins;
	/**
	 * Free-running tick used to cycle button and arrow sprite frames. It wraps to 0 at
	 * Integer.MAX_VALUE.
	 */
	private int animTick4;
	/**
	 * Set only by state 6 when it pushes a state 8 reject confirmation. When it is non-null on a
	 * later update, the confirmation has closed, and state 6 reacts before clearing it.
	 */
	ConnectSession nextForm;
	/**
	 * Text of the input box. It holds the nickname in states 0 and 1 and the friend ID being typed
	 * in state 3. In an error dialog it holds the text after '&'.
	 */
	String nickname;
	/**
	 * ID searched for in state 3: the typed text with every comma removed, so "1,234,567" becomes
	 * "1234567".
	 */
	String friendId;
	/**
	 * Formatted text shown by states 10 and 11. It is built in onEnter for state 11 and in
	 * errorForm for state 10, because onEnter has no state 10 branch that would replace it.
	 */
	private TextBox textBox;
	/**
	 * Set from FriendManager.getInstance() in onEnter. Every state branch that reads it assumes
	 * onEnter has run first.
	 */
	FriendManager data;
	/**
	 * Background task thread, if one is running. While it is set, drawState shows the progress
	 * view, updateState only repaints and both soft keys show label 0. Tasks clear it through
	 * removeProgress.
	 */
	Thread worker;
	/**
	 * Selects the screen, 0 to 17. It also indexes stateButtons, so a value outside that range
	 * throws in update and onEnter.
	 */
	public int state;
	/** The same as state (TitleForm reads it as status). */
	public int status;
	/** How the background job ended: 0 when it finished, -1 until then or when it failed (TitleForm starts the game unless -1). */
	public int adState = -1;
	/** The same as data (the tasks read it as friendManager). */
	FriendManager friendManager;
	/** The same as BaseScreen.game, for the tasks of this package. */
	final Game game = engine;
	/**
	 * Focused element: 0 or 1 on two-choice screens, 0 to 4 for list rows and 5 for the button row
	 * in state 2.
	 */
	private int focus;

	/**
	 * Leaves state at 0. errorForm uses this constructor and then sets state and status to 10
	 * itself.
	 */
	public ConnectSession() {
		super(901);
	}

	/**
	 * Only stores the state. The friend list, sprites and labels are set up in onEnter when the
	 * screen is pushed.
	 */
	public ConnectSession(int category) {
		super(901);
		state = category;
		status = category;
		focus = 0;
	}

	/**
	 * Sets the colour and calls the canvas e primitive. drawFrame pairs it with fillRectXY, which
	 * uses g, to draw an outline and a body.
	 */
	private static void fillRect(Canvas input, int dx, int dy, int width, int height, int color)
	{
		input.a(color);
		input.e(dx, dy, width, height);
	}

	/**
	 * Draws an outer shape one pixel smaller than the given size in color, then an inner rectangle
	 * inset by one pixel in color2. With 216x128 at (12,60), the inner part covers (13,61) at
	 * 214x126.
	 */
	private static void drawFrame(Canvas input, int dx, int dy, int width, int height, int color, int color2)
	{
		fillRect(input, dx, dy, width - 1, height - 1, color);
		fillRectXY(input, dx + 1, dy + 1, width - 2, height - 2, color2);
	}

	/**
	 * Vertical gradient drawn in bands of 4 rows. Width or height zero or below draws nothing.
	 */
	private static void drawGradient(Canvas canvas, int x, int y, int width, int height,
		int r0, int g0, int b0, int r1, int g1, int b1) {
		if (width > 0 && height > 0) {
			int maxY = y + height;
			// The colour moves by one step per band over height / 4 + 1 steps, so the last band
			// stops short of the end colour. For height 124 there are 32 steps and 31 bands, and
			// the last band is 30/32 of the way.
			double dr = (double) (r1 - r0) / (height / 4 + 1);
			double dg = (double) (g1 - g0) / (height / 4 + 1);
			double db = (double) (b1 - b0) / (height / 4 + 1);
			double r = r0;
			double g = g0;
			double b = b0;
			// bands of 4 pixels, each one step closer to the end color
			while (y < maxY) {
				// Clamping keeps each channel within 0 to 255 before the int cast that feeds
				// Canvas.rgb.
				if (r > 255.0) r = 255.0;
				if (r < 0.0) r = 0.0;
				if (g > 255.0) g = 255.0;
				if (g < 0.0) g = 0.0;
				if (b > 255.0) b = 255.0;
				if (b < 0.0) b = 0.0;
				canvas.setColor(Canvas.rgb((int) r, (int) g, (int) b));
				int h;
				// The last band is cut to the rows that remain. For height 10, the bands are 4, 4
				// and 2 rows.
				if (y + 4 > maxY) h = maxY - y;
				else h = 4;
				canvas.g(x, y, width, h);
				y += h;
				g += dg;
				b += db;
				r += dr;
			}
		}
	}

	/**
	 * Draws a signed integer with digit sprites from group 17, centred on x. Each digit frame
	 * index is the digit value itself.
	 */
	private static void drawNumber(Canvas canvas, long number, int x, int y) {
		SpriteSet gauge = ConnectSession.sprites;
		// The digit width comes from entry 4 of the data of frame 0 in group 17. Every glyph,
		// including the minus sign, advances by this width.
		int digitWidth = gauge.b[17].a(0, 0)[4];
		boolean negative = number < 0L;
		// The sign is kept in negative and the magnitude is drawn.
		if (number < 0L) number *= -1L;
		long divisor = 1L;
		long digits = 1L;
		long rest = number;
		// Counts the digits and finds the highest power of ten. For 305 the loop runs twice,
		// giving divisor 100 and digits 3.
		while (rest / 10L > 0L) {
			rest /= 10L;
			divisor = 10L * divisor;
			digits = 1L + digits;
		}
		// centered on x
		int dx = (int) (x - ((negative ? 1L + digits : digits) * digitWidth) / 2L);
		// The minus sign takes one extra digit width in the centring above. For -305 the total
		// width is 4 digit widths, so drawing starts at x minus 2 widths.
		if (negative) {
			// Uses sprite frame 45 as the minus sign when the group has more than 45 frames.
			// Otherwise it draws "-" as text in black over a white copy shifted one pixel.
			if (45 < gauge.b[17].f()) {
				gauge.b[17].a(canvas, dx, y, gauge.a, 45);
			} else {
				canvas.setColor(Canvas.rgb(255, 255, 255));
				canvas.a("-", dx + 1, y + 1);
				canvas.setColor(Canvas.rgb(0, 0, 0));
				canvas.a("-", dx, y);
			}
			dx = digitWidth + dx;
		}
		// Prints digits from most to least significant. For 305: 305/100 gives 3, the rest 5, 5/10
		// gives 0, then 5/1 gives 5.
		for (int i = 0; i < digits; i++) {
			gauge.b[17].a(canvas, dx, y, gauge.a, (int) (number / divisor));
			number %= divisor;
			divisor /= 10L;
			dx = digitWidth + dx;
		}
	}

	/**
	 * Delegates to Game.drawButton with this screen and the animation tick. The returned array's
	 * first four entries are the button rectangle used by each following drawSlot.
	 */
	private int[] drawButton(Canvas canvas, String input, int dx, int dy, boolean partial, int limit, boolean secondary) {
		return game.drawButton(canvas, input, dx, dy, partial, limit, secondary, this, animTick4);
	}

	/**
	 * Draws the layout for the current state at the centred origin set by paint. Each drawSlot
	 * registers a touch area whose id, for example 131072 | n, goes back through setParam to focus
	 * or option.
	 */
	private void drawState(Canvas canvas)
	{
		boolean square = false;
		// square is set when game.config exists and entry 10 of its b array is non-zero. States 12
		// to 15 then first blacken the whole panel.
		if (game.config != null) {
			square = game.config.b[10] != 0;
		}
		SpriteSet gauge = ConnectSession.sprites;
		// A running task hides every state layout behind the progress view.
		if (worker != null) {
			ConnectForm.show(canvas);
		}
		else if (state == 0) {
			// Nickname entry. The input box slot id 131072 maps to focus 0, and the OK button's
			// 131073 maps to focus 1 through setParam.
			drawFrame(canvas, 12, 60, 216, 128, Canvas.rgb(149, 149, 171), Canvas.rgb(204, 206, 241));
			drawGradient(canvas, 14, 62, 212, 124, 1, 125, 255, 107, 220, 255);
			canvas.setColor(Canvas.rgb(164, 168, 178));
			canvas.b(TextTranslator.get("\u6e38\u620f\u4e4b\u524d"), 120.0F, 70.0F, 2);
			canvas.setColor(Canvas.rgb(207, 245, 255));
			canvas.b(TextTranslator.get("\u8bf7\u8f93\u5165\u4f60\u7684\u6635\u79f0\uff01"), 120.0F, 88.0F, 2);
			drawFrame(canvas, 36, 107, 171, 24, Canvas.rgb(184, 184, 184), Canvas.rgb(255, 255, 255));
			canvas.d(166, 167, 179);
			String emptyText = TextTranslator.get("\u70b9\u51fb\u8fd9\u91cc");
			// An empty or null nickname shows the placeholder text instead.
			canvas.b(nickname != null && nickname.length() > 0 ? nickname : emptyText, 120.0F, 113.0F, 2);
			Renderer.drawSlot(canvas, 3, 36, 107, 171, 24, 131072, Anchor.create(5, 5, 10, 10));
			if (focus == 0)
				game.cursors.b[0].a(canvas, 207.0F, 119.0F, game.cursors.a);
			canvas.setColor(Canvas.rgb(207, 245, 255));
			canvas.b(TextTranslator.get("\u203b\u4e4b\u540e\u53ef\u4ee5\u53d8\u66f4\u203b"), 120.0F, 137.0F, 2);
			canvas.setColor(Canvas.rgb(70, 70, 70));
			// The OK button is drawn as selected when focus is 1. Its rectangle becomes the touch
			// area for id 131073.
			int[] rect = drawButton(canvas, TextTranslator.get("OK"), 120, 163, true, 20, focus == 1);
			Renderer.drawSlot(canvas, 3, rect[0], rect[1], rect[2], rect[3], 131073, Anchor.create(40, 40, 10, 20));
			ConnectSession.sprites.b[2].a(canvas, 154.0F, 169.0F, ConnectSession.sprites.a, 0);
		}
		else if (state == 1) {
			drawFrame(canvas, 12, 60, 216, 128, Canvas.rgb(149, 149, 171), Canvas.rgb(204, 206, 241));
			drawGradient(canvas, 14, 62, 212, 124, 1, 125, 255, 107, 220, 255);
			canvas.setColor(Canvas.rgb(207, 245, 255));
			canvas.b(TextTranslator.get("\u8f93\u5165\u65b0\u7684\u6635\u79f0\u3002"), 120.0F, 88.0F, 2);
			drawFrame(canvas, 36, 107, 171, 24, Canvas.rgb(184, 184, 184), Canvas.rgb(255, 255, 255));
			canvas.d(166, 167, 179);
			String emptyText = TextTranslator.get("\u70b9\u51fb\u8fd9\u91cc");
			canvas.b(nickname != null && nickname.length() > 0 ? nickname : emptyText, 120.0F, 113.0F, 2);
			Renderer.drawSlot(canvas, 3, 36, 107, 171, 24, 131072, Anchor.create(5, 5, 10, 10));
			if (focus == 0)
				game.cursors.b[0].a(canvas, 207.0F, 119.0F, game.cursors.a);
			canvas.setColor(Canvas.rgb(207, 245, 255));
			canvas.b(TextTranslator.get("\u203b\u4e4b\u540e\u53ef\u4ee5\u53d8\u66f4\u203b"), 120.0F, 137.0F, 2);
			canvas.setColor(Canvas.rgb(70, 70, 70));
			int[] rect = drawButton(canvas, TextTranslator.get("OK"), 120, 163, true, 20, focus == 1);
			Renderer.drawSlot(canvas, 3, rect[0], rect[1], rect[2], rect[3], 131073, Anchor.create(40, 40, 10, 20));
			ConnectSession.sprites.b[2].a(canvas, 154.0F, 169.0F, ConnectSession.sprites.a, 0);
		}
		else if (state == 2) {
			// friend list, five rows per page
			int pages = (data.maxFriends + 5 - 1) / 5;
			// The header formats the stored nickname and values[1] split into hours and minutes.
			// For 135, the arguments are "2" and "15", separated by a tab.
			String header = TextTranslator.format("<0>  <1>\u5c0f\u65f6 <2>\u5206",
					data.store.strings[0] + "\t" + data.store.values[1] / 60 + "\t" + data.store.values[1] % 60);
			int[] rect;
			// The paged window is used only when the list spans more than one page. With
			// maxFriends 12 there are 3 pages.
			if (pages > 1)
				rect = drawPagedWindow(canvas, header, page, pages);
			else
				rect = drawWindow(canvas, 224, 224, header, 11, 2, 21, 4);
			// Positions are offsets into the rectangle returned by drawWindow. Entry 6 is used as
			// the content top and entry 9 as the left edge.
			int intervalY = rect[6] + 5;
			int marginX = rect[9] + 6;
			canvas.a(ConnectSession.colorBlack);
			canvas.a(font("10,,+1"), TextTranslator.get("\u4e0a\u6b21\u542f\u52a8\u65f6"), marginX, intervalY);
			canvas.a(colorBlue);
			canvas.a(font("10,,+1"), TextTranslator.get("\u7d2f\u8ba1"), rect[9] + 91, intervalY);
			// values[2] is shown split into hours and minutes like the header, right-aligned at
			// rect[7] - 5.
			int total = data.store.values[2];
			canvas.b(font("10,,+1"), TextTranslator.format("<0>\u5c0f\u65f6<1>\u5206", total / 60 + "\t" + total % 60), rect[7] - 5, intervalY, 4);
			int nameX = rect[9] + 10;
			int timeX = rect[7] - 10;
			int rowY = rect[6] + 20;
			// Draws up to five 32-pixel rows. Slots at or beyond maxFriends are skipped but still
			// advance rowY.
			for (int i = 0; i < 5; i++) {
				int offset = page * 5 + i;
				if (offset < data.maxFriends) {
					boolean req;
					Friend with;
					// with pending requests and a free slot, one slot shows the request
					if (data.requests.size() > 0 && data.friends.size() < data.maxFriends) {
						// With maxFriends 5 or fewer, the request takes the last slot. For
						// maxFriends 4, 2 friends and a request, slots 0 and 1 are friends, slot 2
						// is empty and slot 3 is the request.
						if (data.maxFriends <= 5) {
							if (offset == data.maxFriends - 1) {
								req = true;
								with = null;
							} else if (offset < data.friends.size()) {
								with = (Friend) data.friends.elementAt(offset);
								req = false;
							} else {
								req = false;
								with = null;
							}
						} else if (offset == 0) {
							req = true;
							with = null;
						} else if (offset - 1 < data.friends.size()) {
							with = (Friend) data.friends.elementAt(offset - 1);
							req = false;
						} else {
							req = false;
							with = null;
						}
					} else if (offset < data.friends.size()) {
						with = (Friend) data.friends.elementAt(offset);
						req = false;
					} else {
						req = false;
						with = null;
					}
					// A request row uses two text lines at topY and bottomY. Friend and empty rows
					// use the single centerY.
					int topY = rowY + 2;
					int bottomY = rowY + 18;
					int centerY = rowY + 10;
					// A friend row shows the profile name and its points as hours and minutes in
					// red.
					if (with != null) {
						drawFrame(canvas, rect[9] + 3, rowY, 196, 32, Canvas.rgb(31, 80, 75), Canvas.rgb(255, 255, 255));
						canvas.a(ConnectSession.colorBlack);
						canvas.b(font("10,,+1"), TextTranslator.format("<0>", UrlText.getString(with.profile)), nameX, centerY, 1);
						canvas.a(colorRed);
						canvas.b(font("10,,+1"), TextTranslator.format("<0>\u5c0f\u65f6<1>\u5206", with.points.a() / 60 + "\t" + with.points.a() % 60),
								timeX, centerY, 4);
					} else if (req) {
						drawFrame(canvas, rect[9] + 3, rowY, 196, 32, Canvas.rgb(31, 80, 75), Canvas.rgb(255, 255, 255));
						Friend sender = (Friend) data.requests.firstElement();
						canvas.a(ConnectSession.colorBlack);
						canvas.b(font("10,,+1"), TextTranslator.format("<0>", UrlText.getString(sender.profile)), nameX, topY, 1);
						canvas.b(font("10,,+1"), TextTranslator.format("<0>\u5c0f\u65f6<1>\u5206", sender.points.a() / 60 + "\t" + sender.points.a() % 60),
								timeX, topY, 4);
						canvas.b(font("10,,+1"), TextTranslator.get("\u53d1\u6765\u4e86\u7533\u8bf7\u3002"), nameX, bottomY, 1);
						// Shows how many further requests are queued besides the first. With 3
						// pending, it formats 2.
						if (data.requests.size() - 1 > 0)
							canvas.b(font("10,,+1"), TextTranslator.format("\u53e6<0>\u4ef6", data.requests.size() - 1), timeX, bottomY, 4);
					} else {
						drawFrame(canvas, rect[9] + 3, rowY, 196, 32, Canvas.rgb(31, 80, 75), Canvas.rgb(89, 167, 153));
						canvas.a(colorWhite);
						canvas.b(font("10,,+1"), TextTranslator.get("\u5bfb\u627e\u597d\u53cb"), 120.0F, centerY, 2);
					}
					// The key-mode cursor marks the focused row. Focus 5 belongs to the button
					// row, so no row gets it then.
					if (isKeyMode() && i == focus) {
						game.cursors.b[0].a(canvas, rect[9] + 3 + 196, rowY + 14, game.cursors.a);
					}
					// Row touch ids are 0x20000 | i. setParam turns them into focus i on the
					// current page.
					Renderer.drawSlot(canvas, 3, rect[9] + 3, rowY, 196, 32, 0x20000 | i, Anchor.create(5, 5, 0, 0));
				}
				rowY += 32;
			}
			// The two lower buttons are placed at one third and two thirds of rect[10] from
			// rect[9], each pushed 16 pixels further out.
			int limitX0 = rect[9] + rect[10] * 1 / 3 - 16;
			int limitX1 = rect[9] + rect[10] * 2 / 3 + 16;
			canvas.a(ConnectSession.colorBlack);
			int rowButtonY = buttonY(rect[8]);
			// Slot ids 131077 and 131078 arrive in setParam as values 5 and 6, which state 2 turns
			// into focus 5 with option 0 or 1.
			int[] button = drawButton(canvas, TextTranslator.get("\u597d\u53cb\u8bf4\u660e"), limitX0, rowButtonY, focus == 5 && option == 0, 10, focus == 5 && option == 0);
			Renderer.drawSlot(canvas, 3, button[0], button[1], button[2], button[3], 131077, Anchor.create(20, 20, 10, 10));
			button = drawButton(canvas, TextTranslator.get("\u544a\u77e5ID"), limitX1, rowButtonY, focus == 5 && option == 1, 10, focus == 5 && option == 1);
			Renderer.drawSlot(canvas, 3, button[0], button[1], button[2], button[3], 131078, Anchor.create(20, 20, 10, 10));
		}
		else if (state == 3) {
			drawFrame(canvas, 12, 60, 216, 128, Canvas.rgb(149, 149, 171), Canvas.rgb(204, 206, 241));
			drawGradient(canvas, 14, 62, 212, 124, 1, 125, 255, 107, 220, 255);
			canvas.setColor(Canvas.rgb(207, 245, 255));
			canvas.b(TextTranslator.get("\u60a8\u7684ID\u5728\u8fd9\u91cc(\u8bf7\u70b9\u51fb)"), 120.0F, 70.0F, 2);
			drawFrame(canvas, 36, 85, 171, 24, Canvas.rgb(106, 106, 106), Canvas.rgb(152, 152, 152));
			canvas.a(colorWhite);
			// Player ID, grouped with commas for display.
			String id = FriendManager.myId();
			String grouped;
			try {
				// Walks the ID from its last character, prepending each one. A comma goes in after
				// every third character counted from the right, but never before the first.
				// "1234567" becomes "1,234,567".
				int position = id.length() - 1;
				grouped = "";
				// insert a comma every three digits
				for (; position >= 0; position--) {
					grouped = id.substring(position, position + 1) + grouped;
					int count = id.length() - 1 - position;
					if (position != 0 && count % 3 == 2) {
						grouped = "," + grouped;
					}
				}
			} catch (Exception e) {
				// Any exception while grouping, for example a null ID, leaves the box empty.
				grouped = "";
			}
			canvas.b(grouped, 120.0F, 92.0F, 2);
			// This slot's id, 65536001, falls in group 65536000, which setParam stores in option.
			// On confirm, a non-zero option makes state 3 share the ID.
			Renderer.drawSlot(canvas, 3, 36, 85, 171, 24, 65536001, Anchor.create(40, 40, 10, 10));
			canvas.setColor(Canvas.rgb(207, 245, 255));
			canvas.b(TextTranslator.get("\u68c0\u7d22\u8d70\u8fd9\u91cc"), 120.0F, 116.0F, 2);
			drawFrame(canvas, 36, 131, 171, 24, Canvas.rgb(184, 184, 184), Canvas.rgb(255, 255, 255));
			canvas.d(166, 167, 179);
			// The same input box is reused for the friend ID, with its own placeholder text.
			String emptyText = TextTranslator.get("\u5728\u8fd9\u91cc\u8f93\u5165");
			canvas.b(nickname != null && nickname.length() > 0 ? nickname : emptyText, 120.0F, 137.0F, 2);
			Renderer.drawSlot(canvas, 3, 36, 131, 171, 24, 131072, Anchor.create(5, 5, 20, 5));
			// The cursor shows only while this screen is in front, so it is hidden under a pushed
			// dialog.
			if (manager.current() == this && focus == 0)
				game.cursors.b[0].a(canvas, 207.0F, 143.0F, game.cursors.a);
			canvas.setColor(Canvas.rgb(70, 70, 70));
			int[] rect = drawButton(canvas, TextTranslator.get("\u68c0\u7d22"), 120, 163, true, 10, focus == 1);
			Renderer.drawSlot(canvas, 3, rect[0], rect[1], rect[2], rect[3], 131073, Anchor.create(40, 40, 10, 20));
		}
		else if (state == 4) {
			// Request confirmation for friend, showing name, points and two buttons. States 6 and
			// 8 use the same layout with other texts.
			int[] rect = drawWindow(canvas, 212, 118, TextTranslator.get("\u786e\u8ba4"), 5, 6, 7, 4);
			int intervalY = rect[6] + 13;
			int marginX = rect[9] + 13;
			gauge.b[3].a(canvas, marginX, intervalY, gauge.a, 0);
			marginX = rect[7] - 34;
			gauge.b[3].a(canvas, marginX, intervalY, gauge.a, 0);
			canvas.a(ConnectSession.colorBlack);
			intervalY = rect[6] + 11;
			// A friend's points are shown as hours and minutes: 95 points give "1" and "35".
			canvas.b(StringUtil.format(TextTranslator.get("<0>"), UrlText.getString(friend.profile)), 120.0F, intervalY, 2);
			intervalY = rect[6] + 27;
			canvas.b(StringUtil.format(TextTranslator.get("\u6e38\u620f <0>\u5c0f\u65f6<1>\u5206"), friend.points.a() / 60 + "\t" + friend.points.a() % 60), 120.0F, intervalY,
					2);
			canvas.setColor(Canvas.rgb(181, 181, 186));
			intervalY = rect[6] + 46;
			canvas.b(TextTranslator.get("\u8ddd\u79bb\u8ba4\u53ef\u9700\u8981\u65f6\u95f4\u3002"), 120.0F, intervalY, 2);
			int limitX0 = rect[9] + rect[10] * 1 / 3 - 16;
			int limitX1 = rect[9] + rect[10] * 2 / 3 + 16;
			canvas.a(ConnectSession.colorBlack);
			intervalY = rect[8] - 19;
			// Slot ids 131072 and 131073 map to focus 0 and 1, the same values updateState checks
			// when confirming.
			int[] button = drawButton(canvas, TextTranslator.get("\u7533\u8bf7"), limitX0, intervalY, focus == 0, 10, focus == 0);
			Renderer.drawSlot(canvas, 3, button[0], button[1], button[2], button[3], 131072, Anchor.create(20, 20, 10, 10));
			button = drawButton(canvas, TextTranslator.get("\u653e\u5f03"), limitX1, intervalY, focus == 1, 10, focus == 1);
			Renderer.drawSlot(canvas, 3, button[0], button[1], button[2], button[3], 131073, Anchor.create(20, 20, 10, 10));
		}
		else if (state == 5) {
			// Confirmation after a request was sent. Its left button shares the notify text and
			// its right button closes.
			int[] rect = drawWindow(canvas, 232, 118, TextTranslator.get("\u62a5\u544a"), 4, 6, 7, 4);
			canvas.a(ConnectSession.colorBlack);
			int intervalY = rect[6] + 11;
			String name = TextTranslator.format("<0>", UrlText.getString(friend.profile));
			canvas.b(font(",,+16"), name, 120.0F, intervalY, 2);
			intervalY = rect[6] + 27;
			canvas.b(font(",,-16"), TextTranslator.get("\u7533\u8bf7\u4e86"), 120.0F, intervalY, 2);
			canvas.setColor(Canvas.rgb(181, 181, 186));
			intervalY = rect[6] + 46;
			canvas.b(TextTranslator.get("\u8bf7\u7b49\u5f85\u5bf9\u65b9\u901a\u8fc7\u3002"), 120.0F, intervalY, 2);
			// The buttons are offset unevenly, -8 and +24, from the thirds of rect[10].
			int limitX0 = rect[9] + rect[10] * 1 / 3 - 8;
			int limitX1 = rect[9] + rect[10] * 2 / 3 + 24;
			canvas.a(ConnectSession.colorBlack);
			intervalY = rect[8] - 19;
			int[] button = drawButton(canvas, TextTranslator.get("\u901a\u77e5\u670b\u53cb"), limitX0, intervalY, focus == 0, 10, focus == 0);
			Renderer.drawSlot(canvas, 3, button[0], button[1], button[2], button[3], 131072, Anchor.create(20, 20, 10, 10));
			button = drawButton(canvas, TextTranslator.get("\u5173\u95ed"), limitX1, intervalY, focus == 1, 10, focus == 1);
			Renderer.drawSlot(canvas, 3, button[0], button[1], button[2], button[3], 131073, Anchor.create(20, 20, 10, 10));
		}
		else if (state == 6) {
			int[] rect = drawWindow(canvas, 212, 118, TextTranslator.get("\u786e\u8ba4"), 5, 6, 7, 4);
			int intervalY = rect[6] + 13;
			int marginX = rect[9] + 13;
			gauge.b[3].a(canvas, marginX, intervalY, gauge.a, 0);
			marginX = rect[7] - 34;
			gauge.b[3].a(canvas, marginX, intervalY, gauge.a, 0);
			canvas.a(ConnectSession.colorBlack);
			intervalY = rect[6] + 11;
			canvas.b(StringUtil.format(TextTranslator.get("<0>"), UrlText.getString(friend.profile)), 120.0F, intervalY, 2);
			intervalY = rect[6] + 27;
			canvas.b(StringUtil.format(TextTranslator.get("\u6e38\u620f <0>\u5c0f\u65f6<1>\u5206"), friend.points.a() / 60 + "\t" + friend.points.a() % 60), 120.0F, intervalY,
					2);
			canvas.setColor(Canvas.rgb(181, 181, 186));
			intervalY = rect[6] + 46;
			canvas.b(TextTranslator.get("\u8ddd\u79bb\u53cd\u6620\u9700\u8981\u65f6\u95f4"), 120.0F, intervalY, 2);
			int limitX0 = rect[9] + rect[10] * 1 / 3 - 16;
			int limitX1 = rect[9] + rect[10] * 2 / 3 + 16;
			canvas.a(ConnectSession.colorBlack);
			intervalY = rect[8] - 19;
			int[] button = drawButton(canvas, TextTranslator.get("\u901a\u8fc7"), limitX0, intervalY, focus == 0, 10, focus == 0);
			Renderer.drawSlot(canvas, 3, button[0], button[1], button[2], button[3], 131072, Anchor.create(20, 20, 10, 10));
			button = drawButton(canvas, TextTranslator.get("\u62d2\u7edd"), limitX1, intervalY, focus == 1, 10, focus == 1);
			Renderer.drawSlot(canvas, 3, button[0], button[1], button[2], button[3], 131073, Anchor.create(20, 20, 10, 10));
		}
		else if (state == 7) {
			// Approval animation. Reward art from group 7 cycles only from frame 30, and group 4
			// plays frames 0 to 3 between frames 30 and 45.
			int[] rect = drawWindow(canvas, 212, 132, TextTranslator.get("\u597d\u53cb\u8ba4\u53ef"), 5, 6, 21, 4);
			gauge.b[5].a(canvas, rect[9] + 4, rect[6] + 6, gauge.a, 0);
			int limitX0 = rect[9] + 46;
			int limitY0 = rect[6] + 70;
			// Before frame 30 the index is held at 0, so group 7 shows its first frame. After that
			// it steps with frame modulo the group's frame count.
			int index = frame >= 30 ? frame : 0;
			int frames = gauge.b[7].f();
			gauge.b[7].a(canvas, limitX0, limitY0, gauge.a, index % frames);
			limitX0 = rect[9] + 46;
			limitY0 = rect[6] + 15;
			// The four-frame effect changes every 4 ticks: frame 30 gives 0 and frame 45 gives 3.
			// The sound plays once, exactly at frame 30.
			if (frame >= 30 && frame < 46) {
				index = (frame - 30) / 4;
				gauge.b[4].a(canvas, limitX0, limitY0 + 8, gauge.a, index);
				if (frame == 30)
					game.playSound(31);
			}
			gauge.b[3].a(canvas, rect[9] + 94, rect[6] + 13, gauge.a, 0);
			canvas.setColor(Canvas.rgb(0, 128, 255));
			canvas.b(TextTranslator.get("\u597d\u53cb\u5897\u52a0"), rect[9] + 124, rect[6] + 19, 1);
			int startY = rect[6] + 41;
			// The clip height equals frame, capped at 240 - startY, so the caption is revealed one
			// pixel per update. At frame 10 only its top 10 pixels show.
			int limitY1 = frame;
			// the text is revealed line by line as frames pass
			canvas.a(0.0F, startY, 240.0F, limitY1 > 240 - startY ? 240 - startY : limitY1);
			TextRenderer.drawCaption(canvas, StringUtil.format(TextTranslator.get("\u901a\u8fc7\u4e86<co=0070FF><0></co><br>"), UrlText.getString(friend.profile)), rect[9] + 102, startY, 100.0F, 30.0F,
					colorBlack, 4, isWideLayout() ? 1 : 2);
			canvas.c();
			// The continue marker appears from frame 24, the same frame at which updateState
			// starts accepting input here.
			if (frame >= 24)
				game.cursors.b[8].a(canvas, rect[1] - 8, rect[2] - 8, game.cursors.a);
			canvas.a(ConnectSession.colorBlack);
			limitY0 = buttonY(rect[8]);
			canvas.b(TextTranslator.get("\u7ee7\u7eed\u6e38\u620f\u4f1a\u6709\u5956\u52b1"), 120.0F, limitY0, 2);
			// Renderer.setMode(2) is set by the states that show text or animation panels (7, 10,
			// 11, 13, 15).
			Renderer.setMode(2);
		}
		else if (state == 8) {
			int[] rect = drawWindow(canvas, 212, 118, TextTranslator.get("\u786e\u8ba4"), 5, 6, 7, 4);
			int intervalY = rect[6] + 13;
			int marginX = rect[9] + 13;
			gauge.b[3].a(canvas, marginX, intervalY, gauge.a, 0);
			marginX = rect[7] - 34;
			gauge.b[3].a(canvas, marginX, intervalY, gauge.a, 0);
			canvas.a(ConnectSession.colorBlack);
			intervalY = rect[6] + 11;
			canvas.b(StringUtil.format(TextTranslator.get("<0>"), UrlText.getString(friend.profile)), 120.0F, intervalY, 2);
			intervalY = rect[6] + 27;
			canvas.b(StringUtil.format(TextTranslator.get("\u6e38\u620f <0>\u5c0f\u65f6<1>\u5206"), friend.points.a() / 60 + "\t" + friend.points.a() % 60), 120.0F, intervalY,
					2);
			canvas.setColor(Canvas.rgb(181, 181, 186));
			intervalY = rect[6] + 46;
			canvas.b(TextTranslator.get("\u203b\u4e0d\u4f1a\u901a\u77e5\u5bf9\u65b9\u203b"), 120.0F, intervalY, 2);
			int limitX0 = rect[9] + rect[10] * 1 / 3 - 16;
			int limitX1 = rect[9] + rect[10] * 2 / 3 + 16;
			canvas.a(ConnectSession.colorBlack);
			intervalY = rect[8] - 19;
			String rejectText = TextTranslator.get("\u62d2\u7edd");
			int[] button = drawButton(canvas, friend.status.a() == 3 ? TextTranslator.get("\u5220\u9664") : rejectText, limitX0, intervalY, focus == 0, 10, focus == 0);
			Renderer.drawSlot(canvas, 3, button[0], button[1], button[2], button[3], 131072, Anchor.create(20, 20, 10, 10));
			button = drawButton(canvas, TextTranslator.get("\u8fd4\u56de"), limitX1, intervalY, focus == 1, 10, focus == 1);
			Renderer.drawSlot(canvas, 3, button[0], button[1], button[2], button[3], 131073, Anchor.create(20, 20, 10, 10));
		}
		else if (state == 9) {
			int[] rect = drawWindow(canvas, 212, 118, TextTranslator.get("\u786e\u8ba4"), 5, 6, 7, 4);
			int intervalY = rect[6] + 13;
			int marginX = rect[9] + 13;
			gauge.b[3].a(canvas, marginX, intervalY, gauge.a, 0);
			marginX = rect[7] - 34;
			gauge.b[3].a(canvas, marginX, intervalY, gauge.a, 0);
			canvas.a(ConnectSession.colorBlack);
			intervalY = rect[6] + 11;
			TextRenderer.drawCaption(canvas, StringUtil.format(localize("\u8981\u5c06<0>\n\u5220\u9664\u5417\uff1f"), UrlText.getString(friend.profile)), 30.0F, intervalY, 180.0F, 28.0F,
					Canvas.rgb(55, 55, 55), 4, 34);
			canvas.setColor(Canvas.rgb(181, 181, 186));
			intervalY = rect[6] + 46;
			canvas.b(TextTranslator.get("\u203b\u4e0d\u4f1a\u544a\u77e5\u5bf9\u65b9\u203b"), 120.0F, intervalY, 2);
			int limitX0 = rect[9] + rect[10] * 1 / 3 - 16;
			int limitX1 = rect[9] + rect[10] * 2 / 3 + 16;
			canvas.a(ConnectSession.colorBlack);
			intervalY = rect[8] - 19;
			int[] button = drawButton(canvas, TextTranslator.get("\u6d88\u9664"), limitX0, intervalY, focus == 0, 10, focus == 0);
			Renderer.drawSlot(canvas, 3, button[0], button[1], button[2], button[3], 131072, Anchor.create(20, 20, 10, 10));
			button = drawButton(canvas, TextTranslator.get("\u8fd4\u56de"), limitX1, intervalY, focus == 1, 10, focus == 1);
			Renderer.drawSlot(canvas, 3, button[0], button[1], button[2], button[3], 131073, Anchor.create(20, 20, 10, 10));
		}
		else if (state == 10) {
			// Error dialog built by errorForm. Its textBox already holds the message, and the two
			// group 3 icons sit 10 pixels further out than in the confirm layout.
			int[] rect = drawWindow(canvas, 212, 102, TextTranslator.get("\u62a5\u544a"), 8, 28, 8, 4);
			int intervalY = rect[6] + 13;
			int marginX = rect[9] + 13 - 10;
			gauge.b[3].a(canvas, marginX, intervalY, gauge.a, 0);
			marginX = rect[7] - 34 + 10;
			gauge.b[3].a(canvas, marginX, intervalY, gauge.a, 0);
			canvas.a(ConnectSession.colorBlack);
			intervalY = rect[6] + 8;
			marginX = rect[9] + 34;
			// textBox carries its own size and formatting from errorForm, so only a position is
			// given here.
			textBox.a(canvas, marginX, intervalY);
			game.cursors.b[8].a(canvas, rect[1] - 11, rect[2] - 11, game.cursors.a);
			Renderer.setMode(2);
		}
		else if (state == 11) {
			// Help text built in onEnter, with maxFriends inserted.
			int[] rect = drawWindow(canvas, 224, 173, TextTranslator.get("\u5173\u4e8e\u597d\u53cb"), 10, 5, 25, 4);
			textBox.a(canvas, rect[9], rect[6]);
			// Both arrow sprites animate from animTick4 modulo their own frame counts, so groups
			// of different lengths loop separately.
			gauge.b[11].a(canvas, rect[9] + 17, rect[8] - 5, gauge.a, animTick4 % gauge.b[11].f());
			gauge.b[8].a(canvas, rect[7] - 17, rect[8] - 5, gauge.a, animTick4 % gauge.b[8].f());
			int limitY0 = buttonY(rect[8]);
			drawButton(canvas, TextTranslator.get("\u5173\u95ed"), 120, limitY0, true, 10, true);
			Renderer.setMode(2);
		}
		else if (state == 12) {
			// The black fill is drawn with the origin moved to 0,0 to cover the whole panel. The
			// saved translation is then restored.
			if (square) {
				canvas.e(1, 48, 207);
				canvas.setColor(Canvas.rgb(0, 0, 0));
				int transX = canvas.j();
				int transY = canvas.k();
				canvas.a(0, 0);
				canvas.g(0.0F, 0.0F, BattleScreen.panelWidth, BattleScreen.viewHeight);
				canvas.a(transX, transY);
				canvas.e(0, 255, 0);
			}
			canvas.j();
			canvas.a(0, canvas.k());
			// The centre line of the band is taken from the current translation k().
			int startY = (240 - canvas.k()) / 2;
			int bandWidth = BattleScreen.panelWidth;
			// The band widens by (panelWidth - 60) / 4 per frame, capped at panelWidth. If
			// panelWidth were 240, it would be 45, 90 and so on, reaching full width at frame 6.
			int grownWidth = frame * ((bandWidth - 60) / 4);
			if (grownWidth <= bandWidth) bandWidth = grownWidth;
			// The height grows 13 per frame up to 66: 65 at frame 5 and 66 from frame 6 on. The
			// band stays centred by starting half its height above startY.
			int bandHeight = frame * 13;
			if (bandHeight > 66) bandHeight = 66;
			// drawBand draws only the parts its height allows, so the first frames show thin
			// strips.
			int intervalY = startY - bandHeight / 2;
			canvas.e(1, 192, 63);
			drawBand(canvas, intervalY, bandWidth, bandHeight, Canvas.rgb(241, 178, 50), Canvas.rgb(234, 215, 12),
					Canvas.rgb(246, 222, 12));
			canvas.e(0, 255, 0);
			int marginX;
			// From frame 8 the 152-pixel title box slides in from x = -153 toward (panelWidth -
			// 153) / 2. Before that marginX is 0 and nothing is drawn.
			if (frame >= 8) {
				// The start and end positions and frame - 8 go to Interpolation.interpolateInt
				// together with 8 and 80.
				marginX = Interpolation.interpolateInt(-153, (BattleScreen.panelWidth - 153) / 2, 8, frame - 8, 80);
				intervalY = startY - 39;
				drawLabelBox(canvas, marginX, intervalY, Canvas.rgb(255, 210, 25), Canvas.rgb(255, 224, 72),
						Canvas.rgb(255, 250, 226));
				canvas.a(colorBlack);
				String title = TextTranslator.format("\u597d\u53cb\u5956\u52b1(\u6bcf<0>\u5206)", String.valueOf(data.rewardInterval));
				canvas.b(font("10,,+1"), title, marginX + 76, intervalY + 3, 2);
			} else {
				marginX = 0;
			}
			if (frame >= 16) {
				// From frame 16 the 204x54 panel slides in the same way. marginX and intervalY are
				// overwritten here, and the buttons below use these values.
				marginX = Interpolation.interpolateInt(-204, (BattleScreen.panelWidth - 204) / 2, 8, frame - 16, 80);
				intervalY = startY - 16;
				drawFrame(canvas, marginX, intervalY, 204, 54, Canvas.rgb(7, 56, 158), Canvas.rgb(206, 217, 152));
				drawGradient(canvas, marginX + 2, intervalY + 2, 200, 50, 114, 142, 176, 80, 86, 155);
				canvas.a(marginX + 2, intervalY + 2, 200.0F, 50.0F);
				// Before frame 24 the side arrows use groups 11 and 8, cycled by group 9's frame
				// count. From 24 on they switch to groups 15 and 12, counted from frame - 24 with
				// group 13's frame count.
				if (frame < 24) {
					int index = gauge.b[9].f();
					gauge.b[11].a(canvas, marginX + 16, intervalY + 57, gauge.a, frame % index);
					gauge.b[8].a(canvas, marginX + 190, intervalY + 57, gauge.a, frame % index);
				} else {
					int index = gauge.b[13].f();
					gauge.b[15].a(canvas, marginX + 16, intervalY + 57, gauge.a, (frame - 24) % index);
					gauge.b[12].a(canvas, marginX + 190, intervalY + 57, gauge.a, (frame - 24) % index);
				}
				canvas.c();
				canvas.a(colorWhite);
				// values[3] holds the minutes earned from friends and is shown as hours and
				// minutes. A confirmed claim resets it to 0.
				String test = TextTranslator.format("\u597d\u53cb\u7684 <co=254,233,1><0></co>\u5c0f\u65f6<co=254,233,1><1></co>\u5206 \u53d6\u5f97",
						data.store.values[3] / 60 + "\t" + data.store.values[3] % 60);
				// The text (with its colour marks) is drawn in the small font, centred on the panel.
				ralrarex.android.ui.Font previous = canvas.getFont();
				// The previous font is restored right after drawing, so later text on this screen
				// keeps its own font.
				canvas.setFont(font("10,,+1"));
				TextRenderer.drawCaption(canvas, test, marginX + 102, intervalY + 5, 0, 0, colorWhite, 0, 2);
				canvas.setFont(previous);
				// Draws sprite 16, then the reward number and the sprite from group 18 after it.
				gauge.a(canvas, marginX + 59, intervalY + 9 + 9, 16);
				// The reward shown is whatever currentReward returns at draw time. The claim in
				// updateState reads it again when copying it to coins.
				int total = data.currentReward();
				game.drawValue(canvas, 17, "", total, "", marginX + 80 + 7, intervalY + 12 + 9, 0, 2);
				gauge.b[18].a(canvas, marginX + 98, intervalY + 11 + 9, gauge.a, 0);
				canvas.a(colorWhite);
				// The extra label appears once currentReward has reached maxReward.
				if (data.currentReward() >= data.maxReward) {
					canvas.b(font("10,,+1"), TextTranslator.get("(\u6700\u5927)"), marginX + 133, intervalY + 12 + 9, 1);
				}
			}
			// Buttons appear from frame 24, when updateState starts taking input. Their slot ids
			// 131072 and 131073 map to focus 0 and 1.
			if (frame >= 24) {
				canvas.a(colorWhite);
				int[] rect = drawButton(canvas, TextTranslator.get("\u6536\u53d6"), marginX + 67, intervalY + 37, focus == 0, 10, focus == 0);
				Renderer.drawSlot(canvas, 3, rect[0], rect[1], rect[2], rect[3], 131072, Anchor.create(20, 10, 15, 15));
				rect = drawButton(canvas, TextTranslator.get("\u7b49\u4e0b\u6b21"), marginX + 139, intervalY + 37, focus == 1, 10, focus == 1);
				Renderer.drawSlot(canvas, 3, rect[0], rect[1], rect[2], rect[3], 131073, Anchor.create(10, 20, 15, 15));
			}
		}
		else if (state == 13) {
			// Claim result. It shows the coins copied into this screen by state 12, with the same
			// animation timing as state 7.
			if (square) {
				canvas.e(1, 48, 207);
				canvas.setColor(Canvas.rgb(0, 0, 0));
				int transX = canvas.j();
				int transY = canvas.k();
				canvas.a(0, 0);
				canvas.g(0.0F, 0.0F, BattleScreen.panelWidth, BattleScreen.viewHeight);
				canvas.a(transX, transY);
				canvas.e(0, 255, 0);
			}
			int[] rect = drawWindow(canvas, 214, 118, TextTranslator.get("\u62a5\u544a"), 6, 4, 7, 4);
			gauge.b[5].a(canvas, rect[9] + 4, rect[6] + 6, gauge.a, 0);
			int marginX = rect[9] + 46;
			int intervalY = rect[6] + 70;
			// Frames before 30 hold group 7 at frame 0, as in state 7.
			int index = frame >= 30 ? frame : 0;
			int frames = gauge.b[7].f();
			gauge.b[7].a(canvas, marginX, intervalY, gauge.a, index % frames);
			marginX = rect[9] + 14;
			intervalY = rect[6] + 15;
			gauge.a(canvas, marginX, intervalY, 16);
			// drawNumber centres the amount 7 pixels right of marginX + 21.
			drawNumber(canvas, this.coins, marginX + 21 + 7, intervalY + 3);
			gauge.b[18].a(canvas, marginX + 39, intervalY + 3, gauge.a, 0);
			if (frame >= 30 && frame < 46) {
				index = (frame - 30) / 4;
				gauge.b[4].a(canvas, marginX + 8, intervalY + 8, gauge.a, index);
				if (frame == 30)
					game.playSound(31);
			}
			gauge.b[3].a(canvas, rect[9] + 94, rect[6] + 13, gauge.a, 0);
			canvas.a(colorCyan);
			canvas.b(font("10,,+1"), TextTranslator.get("\u53d6\u5f97\u597d\u53cb\u5956\u52b1\uff01"), rect[9] + 120, rect[6] + 19, 1);
			int startY = rect[6] + 41;
			int limitY1 = frame;
			canvas.a(0.0F, startY, 240.0F, limitY1 > 240 - startY ? 240 - startY : limitY1);
			TextRenderer.drawCaption(canvas, StringUtil.format(TextTranslator.get("\u53d6\u5f97\u4e86<co=0070FF>\u786c\u5e01<0>\u679a</co><br>"), String.valueOf(this.coins)),
					rect[9] + 88, startY, 120.0F, 30.0F, colorBlack, 4, 2);
			canvas.c();
			if (frame >= 50)
				game.cursors.b[8].a(canvas, rect[1] - 17, rect[2] - 14, game.cursors.a);
			Renderer.setMode(2);
		}
		else if (state == 14) {
			if (square) {
				canvas.e(1, 48, 207);
				canvas.setColor(Canvas.rgb(0, 0, 0));
				int transX = canvas.j();
				int transY = canvas.k();
				canvas.a(0, 0);
				canvas.g(0.0F, 0.0F, BattleScreen.panelWidth, BattleScreen.viewHeight);
				canvas.a(transX, transY);
				canvas.e(0, 255, 0);
			}
			// Same banner animation as state 12. The body shows how many friends are in data.sent
			// and the combined reward.
			canvas.j();
			canvas.a(0, canvas.k());
			int startY = (240 - canvas.k()) / 2;
			int bandWidth = BattleScreen.panelWidth;
			int grownWidth = frame * ((bandWidth - 60) / 4);
			if (grownWidth <= bandWidth) bandWidth = grownWidth;
			int bandHeight = frame * 13;
			if (bandHeight > 66) bandHeight = 66;
			int intervalY = startY - bandHeight / 2;
			canvas.e(1, 192, 63);
			drawBand(canvas, intervalY, bandWidth, bandHeight, Canvas.rgb(241, 178, 50), Canvas.rgb(234, 215, 12),
					Canvas.rgb(246, 222, 12));
			canvas.e(0, 255, 0);
			int marginX;
			if (frame >= 8) {
				marginX = Interpolation.interpolateInt(-153, (BattleScreen.panelWidth - 153) / 2, 8, frame - 8, 80);
				intervalY = startY - 39;
				drawLabelBox(canvas, marginX, intervalY, Canvas.rgb(255, 210, 25), Canvas.rgb(255, 224, 72),
						Canvas.rgb(255, 250, 226));
				canvas.a(colorBlack);
				canvas.b(TextTranslator.get("\u597d\u53cb\u5956\u52b1"), marginX + 76, intervalY + 3, 2);
			} else {
				marginX = 0;
			}
			if (frame >= 16) {
				marginX = Interpolation.interpolateInt(-204, (BattleScreen.panelWidth - 204) / 2, 8, frame - 16, 80);
				intervalY = startY - 16;
				drawFrame(canvas, marginX, intervalY, 204, 54, Canvas.rgb(7, 56, 158), Canvas.rgb(206, 217, 152));
				drawGradient(canvas, marginX + 2, intervalY + 2, 200, 50, 114, 142, 176, 80, 86, 155);
				canvas.a(marginX + 2, intervalY + 2, 200.0F, 50.0F);
				if (frame < 24) {
					int index = gauge.b[9].f();
					gauge.b[11].a(canvas, marginX + 16, intervalY + 57, gauge.a, frame % index);
					gauge.b[8].a(canvas, marginX + 190, intervalY + 57, gauge.a, frame % index);
				} else {
					int index = gauge.b[13].f();
					gauge.b[15].a(canvas, marginX + 16, intervalY + 57, gauge.a, (frame - 24) % index);
					gauge.b[12].a(canvas, marginX + 190, intervalY + 57, gauge.a, (frame - 24) % index);
				}
				canvas.c();
				canvas.a(colorWhite);
				// The count is data.sent.size(). A claim pushes one state 15 screen per entry, and
				// each one removes its friend from the list.
				TextRenderer.drawCaption(canvas, TextTranslator.format("\u597d\u53cb\u589e\u52a0\u4e86<co=254,233,1><0>\u4eba</co>",
						String.valueOf(data.sent.size())), marginX + 102, intervalY + 5, 0, 0, colorWhite, 0, 2);
				gauge.a(canvas, marginX + 59, intervalY + 9 + 9, 16);
				// Total shown is newFriendReward times the number of friends: 3 friends at 100
				// each show 300.
				drawNumber(canvas, data.newFriendReward * data.sent.size(), marginX + 80 + 7, intervalY + 12 + 9);
				gauge.b[18].a(canvas, marginX + 98, intervalY + 11 + 9, gauge.a, 0);
			}
			if (frame >= 24) {
				canvas.a(colorWhite);
				int[] rect = drawButton(canvas, TextTranslator.get("\u6536\u53d6"), marginX + 67, intervalY + 37, focus == 0, 10, focus == 0);
				Renderer.drawSlot(canvas, 3, rect[0], rect[1], rect[2], rect[3], 131072, Anchor.create(20, 10, 15, 15));
				rect = drawButton(canvas, TextTranslator.get("\u7b49\u6b21\u56de"), marginX + 139, intervalY + 37, focus == 1, 10, focus == 1);
				Renderer.drawSlot(canvas, 3, rect[0], rect[1], rect[2], rect[3], 131073, Anchor.create(10, 20, 15, 15));
			}
		}
		else if (state == 15) {
			if (square) {
				canvas.e(1, 48, 207);
				canvas.setColor(Canvas.rgb(0, 0, 0));
				int transX = canvas.j();
				int transY = canvas.k();
				canvas.a(0, 0);
				canvas.g(0.0F, 0.0F, BattleScreen.panelWidth, BattleScreen.viewHeight);
				canvas.a(transX, transY);
				canvas.e(0, 255, 0);
			}
			int[] rect = drawWindow(canvas, 214, 118, TextTranslator.get("\u62a5\u544a"), 6, 4, 7, 4);
			gauge.b[5].a(canvas, rect[9] + 4, rect[6] + 6, gauge.a, 0);
			int marginX = rect[9] + 46;
			int intervalY = rect[6] + 70;
			int index = frame >= 30 ? frame : 0;
			int frames = gauge.b[7].f();
			gauge.b[7].a(canvas, marginX, intervalY, gauge.a, index % frames);
			marginX = rect[9] + 14;
			intervalY = rect[6] + 15;
			gauge.a(canvas, marginX, intervalY, 16);
			// Each state 15 screen shows and pays one newFriendReward for its own friend.
			drawNumber(canvas, data.newFriendReward, marginX + 21 + 7, intervalY + 3);
			gauge.b[18].a(canvas, marginX + 39, intervalY + 3, gauge.a, 0);
			if (frame >= 30 && frame < 46) {
				index = (frame - 30) / 4;
				gauge.b[4].a(canvas, marginX + 8, intervalY + 8, gauge.a, index);
				if (frame == 30)
					game.playSound(31);
			}
			gauge.b[3].a(canvas, rect[9] + 94, rect[6] + 13, gauge.a, 0);
			canvas.a(colorCyan);
			canvas.b(font("10,,+1"), TextTranslator.get("\u53d6\u5f97\u597d\u53cb\u5956\u52b1"), rect[9] + 120, rect[6] + 19, 1);
			int startY = rect[6] + 41;
			int limitY1 = frame;
			canvas.a(0.0F, startY, 240.0F, limitY1 > 240 - startY ? 240 - startY : limitY1);
			// The caption uses the layout value 1 in wide layout and 2 otherwise, as in state 7.
			TextRenderer.drawCaption(canvas, StringUtil.format(TextTranslator.get("<co=0,128,255><0></co><br>\u6210\u4e3a\u4e86\u597d\u53cb\uff01"), UrlText.getString(friend.profile)),
					rect[9] + 88, startY, 120.0F, 30.0F, colorBlack, 4, isWideLayout() ? 1 : 2);
			canvas.c();
			if (frame >= 50)
				game.cursors.b[8].a(canvas, rect[1] - 17, rect[2] - 14, game.cursors.a);
			Renderer.setMode(2);
		}
	}

	/**
	 * Filled rectangle through the canvas g primitive, unlike fillRect's e.
	 */
	private static void fillRectXY(Canvas input, int x, int y, int width, int height, int color)
	{
		input.a(color);
		input.g(x, y, width, height);
	}

	// full-width horizontal band: edge, line, center, line, edge
	private static void drawBand(Canvas canvas, int y, int width, int height, int edgeColor, int lineColor, int centerColor)
	{
		// Each part is drawn only if the height exceeds its threshold. At height 66: a 5-row edge,
		// a line at row 5, 54 centre rows, a line at row 60 and an edge from row 61. At height 13
		// the centre is 1 row.
		if (height > 5) fillRectXY(canvas, 0, y, width, 5, edgeColor);
		if (height > 6) fillRectXY(canvas, 0, y + 5, width, 1, lineColor);
		if (height > 12) fillRectXY(canvas, 0, y + 6, width, height - 12, centerColor);
		if (height > 6) fillRectXY(canvas, 0, y + height - 6, width, 1, lineColor);
		if (height > 5) fillRectXY(canvas, 0, y + height - 5, width, 5, edgeColor);
	}

	/**
	 * Sets both soft keys from Game.buttonLabels by index. The index pairs come from the
	 * stateButtons row for the state.
	 */
	private void setSoftKeys(int left, int right) {
		setLabels(Game.buttonLabels[left], Game.buttonLabels[right]);
	}

	/**
	 * Three nested fills make a 152x18 box with a two-pixel layered border.
	 */
	private static void drawLabelBox(Canvas canvas, int x, int y, int outer, int middle, int inner) {
		fillRect(canvas, x, y, 152, 18, outer);
		fillRect(canvas, x + 1, y + 1, 150, 16, middle);
		fillRectXY(canvas, x + 2, y + 2, 149, 15, inner);
	}

	/**
	 * Handles one frame of input for the current state. The return value comes from push or close,
	 * or stays true. Branches that return early skip the rest of the branch, but update still
	 * resets the labels afterwards.
	 */
	private boolean updateState() throws InterruptedException
	{
		int index = 0;
		boolean cancel = true;
		// The base update and the game loop tick run first, so input and timers are fresh for the
		// state checks.
		super.update();
		gameLoop.tick();
		// Only cursor groups 0 and 1 advance every frame. States that show group 8 advance it
		// themselves.
		animTick4 = (animTick4 + 1) % Integer.MAX_VALUE;
		game.cursors.b[0].g();
		game.cursors.b[1].g();
		// While a task runs, input is ignored and only a repaint is asked for. The task moves the
		// flow on.
		if (worker != null) {
			manager.repaint();
		}
		else if (state == 0) {
			// Two codes move focus between the box (0) and OK (1), wrapping both ways: from 0, one
			// step back gives (0 - 1 + 2) % 2 = 1.
			if (input.isRepeating(131072)) {
				focus = (focus - 1 + 2) % 2;
			}
			if (input.isRepeating(524288)) {
				focus = (focus + 1) % 2;
			}
			// The 1048576 code confirms the focused element.
			if (input.isTriggered(1048576)) {
				if (focus == 0) {
					// Labels and pending input are cleared before the blocking text dialog, so
					// nothing carries over into it.
					setLabels("", "");
					input.reset();
					try {
						TextInputDialog form = new TextInputDialog(TextTranslator.get("\u6635\u79f0"), nickname);
						form.setHint(TextTranslator.get("\u6635\u79f0").trim());
						// The dialog blocks until it returns. An empty or null result keeps the
						// old nickname.
						String result = form.show(input);
						if (result != null && result.length() > 0)
							nickname = result;
					} finally {
						// The finally block restores the labels and asks for a repaint even if the
						// dialog throws.
						setSoftKeys(stateButtons[state][0], stateButtons[state][1]);
						manager.repaint();
					}
				} else if (focus == 1) {
					// Checks run in order: empty, only whitespace, then FriendManager.checkName.
					// The first failure pushes a panel with its message and the task does not
					// start.
					if (nickname.length() == 0) {
						return push(GameMenuScreen.createPanel(TextTranslator.get("\u8bf7\u8f93\u5165\u6635\u79f0")));
					}
					if (nickname.trim().length() == 0) {
						return push(GameMenuScreen.createPanel(TextTranslator.get("\u8bf7\u4e0d\u8981\u8f93\u5165\u7a7a\u767d")));
					}
					if (!FriendManager.checkName(nickname)) {
						return push(GameMenuScreen.createPanel(TextTranslator.get("\u6709\u65e0\u6cd5\u4f7f\u7528\u7684\u6587\u5b57")));
					}
					// Registration runs on a worker thread. Until the task calls removeProgress,
					// this screen shows progress and ignores input.
					worker = new Thread(new CheckConnectionTask(this));
					worker.start();
					return cancel;
				}
			}
			// Code 3 matches label 3, the right soft key of this state, and closes the screen.
			if (Game.isPressed(3)) {
				cancel = close();
			}
		}
		else if (state == 1) {
			if (input.isRepeating(131072)) {
				focus = (focus - 1 + 2) % 2;
			}
			if (input.isRepeating(524288)) {
				focus = (focus + 1) % 2;
			}
			if (input.isTriggered(1048576)) {
				if (focus == 0) {
					setLabels("", "");
					input.reset();
					try {
						TextInputDialog form = new TextInputDialog(TextTranslator.get("\u6635\u79f0"), nickname);
						form.setHint(TextTranslator.get("\u6635\u79f0").trim());
						String result = form.show(input);
						if (result != null && result.length() > 0)
							nickname = result;
					} finally {
						setSoftKeys(stateButtons[state][0], stateButtons[state][1]);
						manager.repaint();
					}
				} else if (focus == 1) {
					if (nickname.length() == 0) {
						return push(GameMenuScreen.createPanel(TextTranslator.get("\u8bf7\u8f93\u5165\u6635\u79f0")));
					}
					if (nickname.trim().length() == 0) {
						return push(GameMenuScreen.createPanel(TextTranslator.get("\u8bf7\u4e0d\u8981\u8f93\u5165\u7a7a\u767d")));
					}
					if (!FriendManager.checkName(nickname)) {
						return push(GameMenuScreen.createPanel(TextTranslator.get("\u6709\u65e0\u6cd5\u4f7f\u7528\u7684\u6587\u5b57")));
					}
					// unchanged nickname: nothing to send
					if (nickname.equals(data.store.strings[0])) {
						// Closing directly skips the SaveLoadTask when the name equals strings[0],
						// the stored nickname.
						return close();
					}
					worker = new Thread(new SaveLoadTask(this));
					worker.start();
					return cancel;
				}
			}
			if (Game.isPressed(3)) {
				cancel = close();
			}
		}
		else if (state == 2) {
			// The list uses isTriggered, so holding a key moves one step only. Focus cycles 0 to
			// 5, and 5 is the button row.
			if (input.isTriggered(131072)) {
				focus = (focus - 1 + 6) % 6;
				// Moving up onto a row past maxFriends jumps to the last valid row on the page.
				// For maxFriends 7 on page 1, going up from 5 gives 4, index 9 is 7 or more, so
				// focus becomes 6 % 5 = 1.
				if (focus < 5 && page * 5 + focus >= data.maxFriends)
					focus = (data.maxFriends - 1) % 5;
			}
			if (input.isTriggered(524288)) {
				// Moving down past the last valid row goes straight to the button row. For
				// maxFriends 7 on page 1, going down from 1 gives 2 and then focus 5.
				focus = (focus + 1 + 6) % 6;
				if (focus < 5 && page * 5 + focus >= data.maxFriends)
					focus = 5;
			}
			if (focus < 5) {
				int pages = (data.maxFriends + 5 - 1) / 5;
				// On a row, the other pair of codes turns pages with wraparound. Afterwards focus
				// is pulled back if the new page is shorter.
				if (input.isTriggered(65536)) {
					page = (page - 1 + pages) % pages;
				}
				if (input.isTriggered(262144)) {
					page = (page + 1) % pages;
				}
				// Changing page can leave focus on a slot beyond maxFriends, so it is pulled back
				// to (maxFriends - 1) % 5.
				if (focus < 5 && page * 5 + focus >= data.maxFriends)
					focus = (data.maxFriends - 1) % 5;
			} else {
				if (input.isTriggered(65536)) {
					option = (option - 1 + 2) % 2;
				}
				if (input.isTriggered(262144)) {
					option = (option + 1) % 2;
				}
			}
			if (input.isTriggered(1048576)) {
				if (focus < 5) {
					// Finds what the focused slot holds using the same layout rules as drawState.
					// Changing one without the other would open the wrong friend.
					int offset = page * 5;
					int slot = focus + offset;
					Friend entry = null;
					// index becomes 1 when the slot is the request slot. It is only a marker here.
					if (data.requests.size() > 0 && data.friends.size() < data.maxFriends) {
						if (data.maxFriends <= 5) {
							if (slot == data.maxFriends - 1) {
								index = 1;
							} else if (slot < data.friends.size()) {
								entry = (Friend) data.friends.elementAt(slot);
							}
						} else if (slot == 0) {
							index = 1;
						} else if (slot - 1 < data.friends.size()) {
							entry = (Friend) data.friends.elementAt(slot - 1);
						}
					} else if (slot < data.friends.size()) {
						entry = (Friend) data.friends.elementAt(slot);
					}
					// A friend opens the state 8 screen for removing or rejecting it. A request
					// opens state 6 with the first queued request. A free slot opens the ID
					// search, state 3.
					if (entry != null) {
						ConnectSession proc = new ConnectSession(8);
						proc.friend = entry;
						cancel = push(proc);
					} else if (index != 0) {
						ConnectSession proc = new ConnectSession(6);
						proc.friend = (Friend) data.requests.firstElement();
						cancel = push(proc);
					} else if (slot < data.maxFriends) {
						cancel = push(new ConnectSession(3));
					}
				} else if (option == 0) {
					cancel = push(new ConnectSession(11));
				} else if (option == 1) {
					// Code 22 matches the left label of this state and opens the nickname change,
					// state 1.
					try {
						String subject = data.idSubject;
						String body = data.idBody;
						FriendManager.share(subject, StringUtil.format(body, FriendManager.myId()));
					} catch (Exception e) {
						cancel = push(errorForm(null, null));
					}
				}
			} else if (Game.isPressed(3)) {
				cancel = close();
			} else if (Game.isPressed(22)) {
				cancel = push(new ConnectSession(1));
			}
		}
		else if (state == 3) {
			// Two codes move focus between the ID box and the search button, wrapping.
			if (input.isTriggered(131072)) {
				focus = (focus - 1 + 2) % 2;
			}
			if (input.isTriggered(524288)) {
				focus = (focus + 1) % 2;
			}
			if (input.isTriggered(1048576)) {
				// Option is set through the ID slot (group 65536000). Confirming then shares the
				// player's ID and resets option, so the next confirm acts on focus again.
				if (option != 0) {
					option = 0;
					try {
						String myId = FriendManager.myId();
						FriendManager.share(data.idSubject, StringUtil.format(data.idBody, myId));
					} catch (Exception e) {
						return push(errorForm(null, null));
					}
				} else if (focus == 0) {
					setLabels("", "");
					input.reset();
					try {
						// Dialog for the friend ID, with 9 and a hint text passed to
						// TextInputDialog. The result goes into nickname.
						String result = new TextInputDialog(TextTranslator.get("\u597d\u53cbID"), nickname, 9, TextTranslator.get("\u597d\u53cbID ").trim()).show(input);
						if (result != null && result.length() > 0)
							nickname = result;
					} finally {
						setSoftKeys(stateButtons[state][0], stateButtons[state][1]);
						manager.repaint();
					}
				} else if (focus == 1) {
					friendId = nickname;
					// Commas are stripped so IDs pasted in the grouped display form still match.
					// If nothing remains, a panel asks for an ID.
					friendId = StringUtil.replace(friendId, ",", "");
					if (friendId.length() == 0) {
						return push(GameMenuScreen.createPanel(TextTranslator.get("\u8bf7\u8f93\u5165\u597d\u53cbID")));
					}
					// The search runs in FetchTask, which reads friendId from this screen.
					worker = new Thread(new FetchTask(this));
					worker.start();
					return cancel;
				}
			}
			if (Game.isPressed(3)) {
				cancel = close();
			}
		}
		else if (state == 4) {
			if (input.isTriggered(65536)) {
				focus = (focus - 1 + 2) % 2;
			}
			if (input.isTriggered(262144)) {
				focus = (focus + 1) % 2;
			}
			// Confirming on focus 0 starts SendTask for friend. Focus 1 or code 3 closes.
			if (input.isTriggered(1048576)) {
				if (focus == 0) {
					worker = new Thread(new SendTask(this));
					worker.start();
				} else {
					cancel = close();
				}
			} else if (Game.isPressed(3)) {
				cancel = close();
			}
		}
		else if (state == 5) {
			if (input.isTriggered(65536)) {
				focus = (focus - 1 + 2) % 2;
			}
			if (input.isTriggered(262144)) {
				focus = (focus + 1) % 2;
			}
			if (input.isTriggered(1048576)) {
				if (focus != 0) {
					return close();
				}
				// Focus 0 shares notifySubject and notifyBody and leaves this screen open. Any
				// other focus closes.
				FriendManager.share(data.notifySubject, data.notifyBody);
			}
			if (Game.isPressed(3)) {
				cancel = close();
			}
		}
		else if (state == 6) {
			// back from the reject confirmation opened by this form
			if (nextForm != null) {
				// After the reject confirmation closes: if requests remain, the first one is
				// shown, otherwise this screen closes.
				if (nextForm.state == 8) {
					if (data.requests.size() <= 0) {
						return close();
					}
					friend = (Friend) data.requests.firstElement();
				} else {
					// If nextForm's state is not 8, PollTask starts. This screen closes at once
					// when no requests are left, while worker still points to the new thread.
					worker = new Thread(new PollTask(this));
					worker.start();
					if (data.requests.size() == 0) {
						return close();
					}
				}
				nextForm = null;
			} else {
				if (input.isTriggered(65536)) {
					focus = (focus - 1 + 2) % 2;
				}
				if (input.isTriggered(262144)) {
					focus = (focus + 1) % 2;
				}
				if (input.isTriggered(1048576)) {
					if (focus == 0) {
						worker = new Thread(new ReportTask(this));
						worker.start();
					} else {
						// The reject path goes through a state 8 screen kept in nextForm, so this
						// form can react when it comes back.
						nextForm = new ConnectSession(8);
						nextForm.friend = friend;
						cancel = push(nextForm);
					}
				} else if (Game.isPressed(3)) {
					cancel = close();
				}
			}
		}
		else if (state == 7) {
			// Frame counts up from 0 on this screen. Before frame 24, input is ignored so the
			// animation cannot be skipped at its start.
			frame = (frame + 1) % Integer.MAX_VALUE;
			if (frame >= 24) {
				game.cursors.b[8].g();
				boolean selected = input.isTriggered(1048576);
				if (Game.isPressed(3) || selected) {
					cancel = close();
				}
			}
		}
		else if (state == 8) {
			if (input.isTriggered(65536)) {
				focus = (focus - 1 + 2) % 2;
			}
			if (input.isTriggered(262144)) {
				focus = (focus + 1) % 2;
			}
			if (input.isTriggered(1048576)) {
				if (focus == 0) {
					// Status 3 makes the left button a delete, going through the state 9
					// confirmation. Any other status runs RetryConnectTask here and keeps this
					// screen.
					if (friend.status.a() != 3) {
						worker = new Thread(new RetryConnectTask(this));
						worker.start();
						return cancel;
					}
					// For status 3, state 9 is pushed and this screen closes right after, so
					// closing returns past it.
					ConnectSession proc = new ConnectSession(9);
					proc.friend = friend;
					push(proc);
				}
				// Reached on focus 1, and also after pushing state 9.
				cancel = close();
			} else if (Game.isPressed(3)) {
				cancel = close();
			}
		}
		else if (state == 9) {
			if (input.isTriggered(65536)) {
				focus = (focus - 1 + 2) % 2;
			}
			if (input.isTriggered(262144)) {
				focus = (focus + 1) % 2;
			}
			if (input.isTriggered(1048576)) {
				if (focus == 0) {
					worker = new Thread(new ReconnectTask(this));
					worker.start();
				} else {
					cancel = close();
				}
			} else if (Game.isPressed(3)) {
				cancel = close();
			}
		}
		else if (state == 10) {
			game.cursors.b[8].g();
			if (input.isTriggered(1048576)) {
				cancel = close();
			} else if (Game.isPressed(3)) {
				cancel = close();
			}
		}
		else if (state == 11) {
			// Either code 3 or 1048576 closes the help screen.
			if (Game.isAnyPressed(3, 1048576)) {
				cancel = close();
			}
		}
		else if (state == 12) {
			// This screen animates, so it asks for a repaint every update, not only on input.
			frame = (frame + 1) % Integer.MAX_VALUE;
			manager.repaint();
			if (frame >= 24) {
				boolean accept;
				boolean decided;
				// Focus changes with held keys (isRepeating), unlike the list. Only the confirm
				// code decides, with accept true when focus is 0.
				if (input.isRepeating(65536)) {
					focus = (focus - 1 + 2) % 2;
					accept = false;
					decided = false;
				} else if (input.isRepeating(262144)) {
					focus = (focus + 1 + 2) % 2;
					accept = false;
					decided = false;
				} else if (input.isTriggered(1048576)) {
					// Code 3 also decides, with accept still false, so backing out behaves like
					// choosing the second button.
					accept = focus == 0;
					decided = true;
				} else {
					accept = false;
					decided = false;
				}
				// Accepting creates the state 13 screen with the current reward and zeroes
				// values[3]. It saves, ignoring any save error, then pushes the result screen and
				// closes this one.
				if (Game.isPressed(3) || decided) {
					if (accept) {
						ConnectSession proc = new ConnectSession(13);
						// Coins are copied before values[3] is cleared, so the result screen keeps
						// the amount shown here.
						proc.coins = data.currentReward();
						data.store.values[3] = 0;
						try {
							save();
						} catch (Exception e) {}
						push(proc);
					} else {
						// Declining keeps values[3] and sets alertShown.
						data.alertShown = true;
					}
					cancel = close();
				}
			}
		}
		else if (state == 13) {
			frame = (frame + 1) % Integer.MAX_VALUE;
			manager.repaint();
			// From frame 50, confirm or code 3 pays the coins through FriendManager.addCoins,
			// saves and closes. Confirming earlier only jumps the animation to frame 50.
			if (frame >= 50) {
				game.cursors.b[8].g();
				boolean selected = input.isTriggered(1048576);
				if (Game.isPressed(3) || selected) {
					// Coins are added only here, so closing this screen another way pays nothing.
					FriendManager.addCoins(coins);
					save();
					cancel = close();
				}
			} else if (input.isTriggered(1048576)) {
				// Skipping sets frame to 50 so the next update accepts input and the caption clip
				// is fully open.
				frame = 50;
			}
		}
		else if (state == 14) {
			frame = (frame + 1) % Integer.MAX_VALUE;
			manager.repaint();
			if (frame >= 24) {
				boolean accept;
				boolean decided;
				if (input.isRepeating(65536)) {
					focus = (focus - 1 + 2) % 2;
					accept = false;
					decided = false;
				} else if (input.isRepeating(262144)) {
					focus = (focus + 1 + 2) % 2;
					accept = false;
					decided = false;
				} else if (input.isTriggered(1048576)) {
					accept = focus == 0;
					decided = true;
				} else {
					accept = false;
					decided = false;
				}
				if (Game.isPressed(3) || decided) {
					if (accept) {
						push(GameMenuScreen.createMessage(0,
								TextTranslator.get("\u606d\u559c\uff01<br>\u65b0\u7684<co=60,100,200>\u597d\u53cb</co>\u767b\u5f55\u5956\u52b1\u62ff\u5230\u4e86\uff01"),
								""));
						push(GameMenuScreen.createMessage(0,
								TextTranslator.get("\u4e00\u8d77\u73a9\u4e0b\u53bb\uff0c\u4eca\u540e\u4e5f\u4f1a\u53d6\u5f97\u5956\u52b1\uff01"),
								""));
						push(GameMenuScreen.createMessage(0,
								TextTranslator.get("\u987a\u4fbf<co=255,0,0>\u8bf7\u4e0d\u8981\u5220\u9664\u5e94\u7528</co>\u3002\u5220\u9664\u540e\u597d\u53cb\u5c06\u65e0\u6cd5\u6062\u590d\u3002"),
								""));
						// one reward screen per new friend
						for (; index < data.sent.size(); index++) {
							// Each state 15 screen gets one entry of data.sent. index is still 0
							// here because state 14 never changes it before this loop.
							ConnectSession proc = new ConnectSession(15);
							proc.friend = (Friend) data.sent.elementAt(index);
							push(proc);
						}
					} else {
						// Declining only sets warned. data.sent stays as it is.
						data.warned = true;
					}
					cancel = close();
				}
			}
		}
		else if (state == 15) {
			frame = (frame + 1) % Integer.MAX_VALUE;
			manager.repaint();
			if (frame >= 50) {
				game.cursors.b[8].g();
				boolean selected = input.isTriggered(1048576);
				if (Game.isPressed(3) || selected) {
					// Pays one newFriendReward and removes this friend from data.sent, so a later
					// state 14 count no longer includes it.
					FriendManager.addCoins(data.newFriendReward);
					data.sent.removeElement(friend);
					try {
						save();
					} catch (Exception e) {}
					cancel = close();
				}
			} else if (input.isTriggered(1048576)) {
				frame = 50;
			}
		}
		else if (state == 16) {
			// States 16 and 17 have no input. They close on the first update after their task has
			// called removeProgress.
			if (worker == null)
				cancel = close();
		}
		else if (state == 17 && worker == null) {
			cancel = close();
		}
		return cancel;
	}

	@Override
	public final int getParam(int stateId, int selected) {
		// Clears the low 16 bits of the id to get its group. For 131077 that gives 131072, which
		// reads focus.
		int group = ~0xffff & stateId;
		int value;
		switch (group) {
			// Group 131072 is the touch ids the layouts register for rows and buttons.
			case 131072:
				value = focus;
				break;
			// Group 65536000 is the ID slot of state 3.
			case 65536000:
				value = option;
				break;
			default:
				value = super.getParam(group, selected);
				break;
		}
		return value;
	}

	@Override
	public final void paint(Canvas canvas) {
		super.paint(canvas);
		// Centres a 240x240 layout on the display. On a 480x800 display the origin moves to (120,
		// 280).
		canvas.a((display.width() - 240) / 2, (display.height() - 240) / 2);
		try {
			drawState(canvas);
		} catch (Exception e) {
			// a failed frame is skipped
		} finally {
			// The origin is reset in finally, so an exception inside drawState cannot leave the
			// canvas shifted for the message drawing below.
			canvas.a(0, 0);
		}
		// The message layer is drawn only for the screen in front, so pushed screens do not draw
		// it twice.
		if (Game.isFront(this)) {
			game.drawMessage(canvas, messageTitle, messageBody);
		}
	}

	@Override
	public final boolean onEnter() throws IOException {
		super.onEnter();
		// data and friendManager must both be set before any task reads friendManager or any draw
		// or update reads data.
		data = FriendManager.getInstance();
		friendManager = data;
		setLabels(Game.buttonLabels[0], Game.buttonLabels[0]);
		// Sprites load only once for all instances. If loading fails they stay null, and the next
		// onEnter tries again.
		if (sprites == null) {
			try {
				sprites = new SpriteSet().init();
				sprites.load(ralrarex.android.resource.ResourceLoader.readBytes("friend.dat"));
			} catch (Exception e) {
				sprites = null;
			}
		}
		// The labels for the state are read here but set at the end, after any task start, so a
		// started worker gets label 0 instead.
		int label0 = stateButtons[state][0];
		int label1 = stateButtons[state][1];

		if (state == 0) {
			nickname = "";
		}
		else if (state == 1) {
			nickname = FriendManager.getInstance().store.strings[0];
		}
		else if (state == 2) {
			// Opening the list starts VersionCheckTask. Bit 1 of values[0] marks that the help
			// screen was shown once. The first visit sets it and pushes state 11 over the list.
			worker = new Thread(new VersionCheckTask(this));
			worker.start();
			if (!BitFlags.has(data.store.values[0], 1)) {
				data.store.values[0] = BitFlags.set(data.store.values[0], 1);
				push(new ConnectSession(11));
			}
		}
		else if (state == 3) {
			nickname = "";
		}
		else if (state == 11) {
			// The help text gets maxFriends formatted into its placeholder before going into a
			// 204x128 text box.
			String test = TextTranslator.get("\u5168\u56fd\u7684\u7528\u6237\u4e2d<br>\u53ef\u5c06\u6700\u591a<0>\u4eba<br>\u767b\u5f55\u4e3a\u597d\u53cb\u3002<br>\u6839\u636e\u597d\u53cb\u7684\u5408\u8ba1\u6e38\u620f\u65f6\u95f4<br>\u542f\u52a8\u65f6\u53ef\u83b7\u5f97\u5956\u52b1\u3002<br>\u8be2\u95eeID\uff0c<br>\u5411\u670b\u53cb\u53d1\u51fa\u7533\u8bf7\u5427\u3002");
			textBox = new TextBox();
			textBox.a(204.0F, 128.0F);
			textBox.b(colorBlack);
			textBox.d();
			textBox.d(4);
			textBox.a(StringUtil.format(test, String.valueOf(data.maxFriends)));
			textBox.e();
		}
		else if (state == 16) {
			// States 16 and 17 exist only to run SyncProgressTask or SyncTask. They report through
			// onSyncFinished, onFriendsFetched and onFriendsFetchFailed, then close once worker is
			// cleared.
			worker = new Thread(new SyncProgressTask(this));
			worker.start();
		}
		else if (state == 17) {
			worker = new Thread(new SyncTask(this));
			worker.start();
		}
		// While a task runs, both soft keys show label 0.
		if (worker != null)
			setLabels(Game.buttonLabels[0], Game.buttonLabels[0]);
		else
			setLabels(Game.buttonLabels[label0], Game.buttonLabels[label1]);
		return true;
	}

	@Override
	public final boolean onEvent(Event event) {
		// Events are accepted and not handled.
		EventData source = event.data;
		return true;
	}

	@Override
	public final void setParam(int stateId, int value) {
		// Same grouping as getParam. Values come from the touch slots registered by drawState.
		int group = ~0xffff & stateId;
		switch (group) {
			case 131072:
				focus = value;
				// the two buttons under the friend list share row 5
				if (state == 2 && value >= 5) {
					// Values 5 and 6 from the list's button slots become focus 5 with option 0 or
					// 1, so one focus value covers the whole button row.
					option = value - 5;
					focus = 5;
				}
				break;
			case 65536000:
				option = value;
				break;
			default:
				super.setParam(group, value);
				break;
		}
	}

	@Override
	public final boolean update() throws InterruptedException
	{
		// Labels are reset in finally, so a return or exception inside updateState still leaves
		// the keys matching worker and state.
		try {
			return updateState();
		} finally {
			// State may have changed during updateState. The labels follow the new value.
			if (worker != null)
				setLabels(Game.buttonLabels[0], Game.buttonLabels[0]);
			else
				setLabels(Game.buttonLabels[stateButtons[state][0]], Game.buttonLabels[stateButtons[state][1]]);
		}
	}

	/**
	 * Error screen with the default text and no extra argument.
	 */
	public final BaseScreen defaultErrorForm() {
		return errorForm(null, null);
	}

	public final BaseScreen errorForm(String params, String scrollMsg) {
		// An empty or null params uses the built-in message. The <friend_max> placeholder is
		// replaced with maxFriends, and scrollMsg, when given, is formatted into the text.
		String message = StringUtil.replace(params == null || params.length() == 0
				? TextTranslator.get("\u65e0\u6cd5\u8fde\u63a5\u3002|\u8bf7\u786e\u8ba4\u8bbe\u5b9a\uff0c|\u7a0d\u540e\u518d\u8bd5\u3002&\u597d\u53cb\u6700\u591a\u53ef\u767b\u5f55<friend_max>\u4eba\u3002")
				: params, "<friend_max>", String.valueOf(data.maxFriends));
		// text before '&' is the message, text after it goes to the detail field
		String[] parts = StringUtil.split(StringUtil.replace(scrollMsg != null ? StringUtil.format(message, scrollMsg) : message, "|", ""), "&", true, false);
		BaseScreen screen;
		// Without '&' the message becomes a plain panel. With one, it becomes a state 10
		// ConnectSession.
		if (parts.length == 1) {
			screen = GameMenuScreen.createPanel(parts[0]);
		} else {
			String paramString = parts[0];
			String scrollMsg2 = parts[1];
			// The dialog is built here, not in onEnter. Its textBox is 140x44 with the part before
			// '&'.
			ConnectSession dialog = new ConnectSession();
			screen = dialog;
			dialog.state = 10;
			dialog.status = 10;
			dialog.textBox = new TextBox();
			dialog.textBox.a(140.0F, 44.0F);
			dialog.textBox.b(colorBlack);
			dialog.textBox.d();
			dialog.textBox.d(4);
			dialog.textBox.a(paramString);
			dialog.textBox.e();
			// The part after '&' is kept in nickname.
			dialog.nickname = scrollMsg2;
		}
		return screen;
	}

	@Override
	public final boolean isActive() {
		return super.isActive();
	}

	@Override
	public final boolean onLeave() {
		// Always reports success after the base onLeave.
		super.onLeave();
		return true;
	}

	/** The same as push: the tasks hand the next screen on with it. */
	final boolean advance(BaseScene next) {
		// Lets the tasks in this package push their next screen.
		return push(next);
	}

	/** The same as defaultErrorForm. */
	final BaseScreen errorSession() {
		return defaultErrorForm();
	}

	/** The same as errorForm. */
	final BaseScreen errorSession(String params, String scrollMsg) {
		return errorForm(params, scrollMsg);
	}

	/** The task has ended: the loading states (16, 17) close once the worker is cleared. */
	final void removeProgress() {
		// Clearing worker ends the progress view. update then restores the state's labels, and
		// states 16 and 17 close.
		worker = null;
	}

	/** The random and encounter friends were fetched (state 17). */
	final void onFriendsFetched() {
		// Marks success. TitleForm starts the game for any value other than -1.
		adState = 0;
	}

	/** Fetching the random and encounter friends failed (state 17). */
	final void onFriendsFetchFailed() {
		adState = -1;
	}

	/** The profile upload and friend sync after loading a save finished (state 16). */
	final void onSyncFinished() {
		adState = 0;
	}

	/** Saves the service state (friend rewards and lists with it). */
	final void save() {
		// Goes through SyncService's saveState. Callers in states 12 and 15 ignore its exceptions;
		// state 13 does not catch them.
		SyncService.getInstance().saveState();
	}

	@Override
	public final String toString() {
		// Debug text with the current state, for example "FriendForm:2" for the list.
		return "FriendForm:" + state;
	}
}
