package game2;

import app.battle.Animation;
import app.battle.BattleManager;
import app.battle.Board;
import app.battle.Combatant;
import app.battle.MapObject;
import app.battle.TileGrid;
import app.battle.Unit;
import app.battle.UnitState;
import app.game.Building;
import app.game.CharacterRecord;
import app.game.Hero;
import app.game.Item;
import app.game.LevelRecord;
import app.game.Product;
import app.game.RangeTable;
import app.game.RequirementRecord;
import app.game.Stage;
import app.scene.BattleScreen;
import app.scene.GameLoop;
import app.scene.TitleForm;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import ralrarex.android.scene.BaseScene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.ImageSet;
import ralrarex.android.ui.PaintState;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.ui.Widget;
import ralrarex.android.util.BuildingSet;
import ralrarex.android.util.Clock;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.DataTable;
import ralrarex.android.util.Flags;

public final class Game extends Widget {
	public static String[] labelNames;
	public static final int[] defaultIndexes = {0};

	public static final int colorBlack   = Canvas.rgb(0x00, 0x00, 0x00);
	public static final int colorGray    = Canvas.rgb(0x4f, 0x4f, 0x4f);
	public static final int colorBrown    = Canvas.rgb(0xab, 0x89, 0x6e);
	public final static int colorBlue2   = Canvas.rgb(0x54, 0x54, 0xff);

	public static int[] dataOffsets = {0, 3, 6, 7, 10};
	public static final String bTag = String.valueOf('B');
	public static final String glyphK = String.valueOf('K');
	public static final DataTable[] archiveList = new DataTable[0];
	public static final int[] archiveFlags = {
		109, 0, 0, 5, 5, 0, -1, 0,
		0, -1, 0, 4, 0, 0, 0, 0,
		0, 109, 0, 0, 0
	};

	public Board mapData;
	public Clock timer;
	public Flags cacheA;
	public Flags cacheB;
	public Flags cacheC;
	public Flags cacheE;
	public Flags cacheF;
	public app.game.Character[] buildings2;
	public Item[] buildingList;
	public Vector<UnitState> armyList;
	public UnitState activeEntry;
	public int selectedIndex;
	public DataTable archive;
	public DataTable saveData;
	public RequirementRecord[] animations;
	public CharacterRecord[] buttons;
	public Vector<Unit> items;
	public Vector<Animation> configs;
	public Vector<int[]> eventQueue;
	public Vector<int[]> gridTable;
	public Vector<int[]> flagList;
	public Vector[] groupLists;
	public BattleManager currentState;
	public Stage[] linkedUnits;
	public Hero currentJob;
	public String currentName;
	public RangeTable[] cards;
	public Hero[] heroes;
	public LevelRecord[] levelEntries;
	public Stage[] bombs;
	public Product[] blockers;
	public int autoSaveTimer;
	private Flags bonusTimer;
	private Flags cacheG;
	public TitleForm titleForm;
	public BattleScreen controller;
	public long[] cooldowns = new long[56];
	public Vector pending = new Vector();
	public Building[] units = new Building[0];
	public Vector buildings = new Vector();
	public Vector queueB = new Vector();
	public Vector pendingList = new Vector();
	public Vector<int[]> queueC = new Vector<int[]>();
	public Vector<Combatant> bonusList = new Vector<Combatant>();
	public Vector<Combatant> completedOrders = new Vector<Combatant>();
	public Vector[] cellUnits = new Vector[0];

	/**
	 * Needs saveData and bombs to be loaded first. Counters come from fixed saveData.ints slots,
	 * and all runtime lists start out empty.
	 */
	private void initState() {
		timer = new Clock(saveData.refs[0]);

		cacheA = new Flags(saveData.ints[17]);
		cacheB = new Flags(saveData.ints[18]);
		cacheC = new Flags(saveData.ints[34]);
		bonusTimer = new Flags(saveData.ints[24]);
		cacheE = new Flags(saveData.ints[25]);
		cacheF = new Flags(saveData.ints[22]);
		cacheG = new Flags(saveData.ints[23]);

		items = new Vector<Unit>();
		this.selectedIndex = 0;
		currentName = null;
		buildings = new Vector();
		queueB = new Vector();
		pendingList = new Vector();
		queueC = new Vector<int[]>();
		
		// Slots 1 and 2 of linkedUnits stay null.
		linkedUnits = new Stage[5];
		linkedUnits[0] = bombs[3];
		linkedUnits[3] = bombs[0];
		linkedUnits[4] = bombs[2];

		this.armyList = new Vector<UnitState>();
		this.activeEntry = null;
		this.configs = new Vector<Animation>();
		this.eventQueue = new Vector<int[]>();		
		this.gridTable = new Vector<int[]>();
		this.flagList = new Vector<int[]>();
		this.groupLists = new Vector[0];
		currentState = null;
		bonusList = new Vector<Combatant>();
		completedOrders = new Vector<Combatant>();
		cellUnits = new Vector[0];
		currentJob = null;
		autoSaveTimer = 0;
	}
	
	/**
	 * With no zone id stored in archive.strings[5], the device default is used and its id is saved
	 * there, so later calls read the stored id.
	 */
	private static TimeZone currentTimeZone() {
		final Game activeGame = getInstance();
		final TimeZone tz;

		if (activeGame.archive.strings[5] == null || activeGame.archive.strings[5].length() <= 0) {
			tz = TimeZone.getDefault();
			activeGame.archive.strings[5] = tz.getID();
		} else {
			tz = TimeZone.getDefault();
			tz.setID(activeGame.archive.strings[5]);
		}

		return tz;
	}

	private boolean isEnabled() {
		// This is false when no archive is loaded.
		return archive != null && archive.ints[15] != 0;
	}
	
	/**
	 * On a tie, i is returned.
	 */
	public static int max(int i, int j) {
		return i >= j ? i : j;
	}

	// Encodes which table holds the array: base offset per table plus its index, -1 if none.
	private int indexOfArray(final int[][] arr) {
		for (int i = 0; i < cards.length; ++i) {
			if (cards[i] != null && arr == cards[i].table) {
				return 0 + i;
			}
		}
		for (int i = 0; i < buttons.length; ++i) {
			if (buttons[i] != null && arr == buttons[i].mainGrid) {
				return 4000 + i;
			}
		}
		for (int i = 0; i < buttons.length; ++i) {
			if (buttons[i] != null && arr == buttons[i].subGrid) {
				return 5000 + i;
			}
		}
		for (int i = 0; i < buildingList.length; ++i) {
			if (buildingList[i] != null && arr == buildingList[i].grid) {
				return 6000 + i;
			}
		}
		for (int i = 0; i < levelEntries.length; ++i) {
			if (levelEntries[i] != null && arr == levelEntries[i].layout) {
				return 7000 + i;
			}
		}
		for (int i = 0; i < heroes.length; ++i) {
			if (heroes[i] != null && arr == heroes[i].actionsB) {
				return 8000 + i;
			}
		}
		return -1;
	}

	/**
	 * Reads a counted list of units from a stream.
	 * 
	 * @param stream
	 * @return the units read, or null when the stored count is -1
	 */
	private static Vector readEntityList(InputStream stream) {
		final int count = DataIO.readInt(stream);

		if (count == -1) {
			return null;
		}

		final Vector v = new Vector();
		int i = 0;

		for (i = 0; i < count; i++) {
			v.addElement(new Unit());
		}

		for (i = 0; i < v.size(); i++) {
			((Unit) v.elementAt(i)).readState(stream);
		}

		return v;
	}

	/**
	 * Every object in the clipped rectangle is returned once, even when it covers several cells.
	 * bounds holds minX, minY, maxX, maxY, all inclusive.
	 */
	public static BuildingSet collectRegionObjects(final TileGrid tiles,
			final int centerX, final int centerY, final int radius, final Building exclude) {
		final BuildingSet b = new BuildingSet<MapObject>();
		final int[] bounds = computeClipBounds(tiles, centerX, centerY, radius, exclude);

		for (int y = bounds[1]; y <= bounds[3]; y++) {
			for (int x = bounds[0]; x <= bounds[2]; x++) {
				final MapObject object = tiles.cells[y][x].getObject();

				if (object != null && !b.contains(object)) {
					b.add(object);
				}
			}
		}

		return b;
	}

	/**
	 * A null list is written as -1 and an empty list as 0, so readEntityList can tell them apart
	 * on the way back.
	 */
	private static void writeEntityList(OutputStream stream, final Vector v)
			throws IOException {
		if (v == null) {
			DataIO.writeInt(stream, -1);
		} else {
			DataIO.writeInt(stream, v.size());

			for (int i = 0; i < v.size(); i++) {
				((Unit) v.elementAt(i)).writeState(stream);
			}
		}
	}

	/**
	 * The first element is the command code. The short form keeps st and ar at [4] and [5], while
	 * the medium and long forms keep them at [3] and [4].
	 */
	public static void addShortCommand(Vector vec, int st, int ar) {
		int[] cmd = { 11, 0, 0, 0, st, ar };

		vec.addElement(cmd);
	}

	public static void addMediumCommand(Vector vec, int st, int ar, int wt) {
		int[] cmd = { 1, 0, 0, st, ar, wt };

		vec.addElement(cmd);
	}

	public static void addLongCommand(Vector vec, int st, int ar, int picsY, int spd,
			int picsId) {
		int[] cmd = { 7, 0, 0, st, ar, picsY, spd, picsId };

		vec.addElement(cmd);
	}

	public static void fillRect(Canvas g, float x1, float y1, float x2, float y2, int color) {
		g.setColor(color);
		g.fillRect(x1, y1, x2, y2);
	}

	public static void drawSprites(final Canvas canvas, final int x, int y,
			final SpriteSheet spriteSheet, int frame, int w, int h) {
		final ImageSet imgSet = spriteSheet.getImageSet();
		final int[][] def = spriteSheet.getFrame(frame);

		for (int j = 0; j < def.length; j++) {
			final int[] d = def[j];

			// d: [1] image index, [2..5] source rect, [6..7] destination offset, [8] flip flag
			if (d[1] < 0) {
				continue;
			}
			// A width or height of -1 means the part's own source size.
			int wi = w == -1 ? d[4] : w;
			int hi = h == -1 ? d[5] : h;
			final Image img = imgSet.images[d[1]];

			if (d[8] != 0) {					
				canvas.setFlip(1);
			}

			canvas.drawImage(img, x + d[6], y + d[7],
					wi, hi, d[2], d[3],
					d[4], d[5]);

			// Flip is reset after each flipped part so it does not carry over to the next part or
			// to the caller.
			if (d[8] != 0) {					
				canvas.setFlip(0);
			}

		}
	}

	public static void drawShadowText(Canvas g, String s, float x, float y,
			int color, int shadow, int anchor) {
		drawShadowTextColored(g, s, x, y, color, shadow, anchor, g.getPaintState().getStyle());
	}

	public static void drawShadowTextColored(Canvas g, String s, float x, float y,
			int color, int shadow, int anchor, int style) {
		// The shadow offset scales with text size and is capped at 0.7. Size 11 gives about 0.7,
		// and size 20 would give 1.27, which is capped.
		float off = 0.06363636f * g.getPaintState().getTextSize();

		if (off > 0.7f) {
			off = 0.7f;
		}

		PaintState ps = g.getPaintState();

		try {
			PaintState tmp = new PaintState(ps);

			tmp.setStyle(style);
			g.setPaintState(tmp);
			// The shadow is drawn first so the main text lands on top of it.
			g.setColor(shadow);
			g.drawString(s, x + off, off + y, anchor);
			g.setColor(color);
			g.drawString(s, x, y, anchor);
		} catch (Exception e) {
			throw e;
		} finally {
			// The caller's paint state is restored even when drawing throws.
			g.setPaintState(ps);
		}
	}

	public static boolean isSceneShowing(final BaseScene form) {
		final GameLoop gl = GameLoop.getInstance();

		return gl.isShowing(gl.getCurrentScene(), form);
	}

	// condition: [0] 1 negates the result, [1] kind, then kind parameters and an optional min/max range.
	private boolean evaluateCondition(final int[] condition) {
		boolean flag = true;
		int count = 2;
		long compare = 0;
		
		try {
			switch (condition[1]) {	
			case 0:
				flag = false;
				break;				
			case 1:
				compare = timer.get();
				break;
			case 2:
				count = 3;
				flag = hasCard(condition[2]);
				break;
			case 5: {
				count = 3;

				final int targetWeek = condition[2];
				final long refDate = currentTime(true);
				final Calendar cal = Calendar.getInstance();

				cal.setTimeZone(currentTimeZone());					
				final Date d = new Date();
				d.setTime(refDate);
				cal.setTime(d);

				// A Sunday is moved back seven days, so it takes the week number of the days
				// before it.
				if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
					cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
					cal.add(Calendar.DAY_OF_MONTH, -7);
				}

				// With a minimum of 1, week 1 is the week that contains the first of January.
				cal.setMinimalDaysInFirstWeek(1);
				flag = (cal.get(Calendar.WEEK_OF_YEAR) == targetWeek);
				break;
			}

			// The window starts at midnight on day condition[2] of the current month and lasts
			// condition[3] days, or 1 day when that is absent. Day 15 with a duration of 3 covers
			// the 15th up to the start of the 18th.
			case 6: {
				count = 3;

				final int dayOfMonth = condition[2];
				int duration = 1;

				if (count < condition.length) {
					duration = condition[count++];	
				}

				final Calendar cal = Calendar.getInstance();

				cal.setTimeZone(currentTimeZone());
				final int year = getYear(currentTime(true));
				final int month = getMonth(currentTime(true)) - 1;
				getDay(currentTime(true));

				cal.set(year, month, dayOfMonth, 0, 0, 0);

				final long startTime = cal.getTimeInMillis();

				cal.add(Calendar.DAY_OF_MONTH, duration);

				final long endTime = cal.getTimeInMillis();
				final long targetTime = currentTime(true);

				flag = (targetTime >= startTime && targetTime < endTime);
				break;
			}
			case 7: {
				count = 3;

				final int hour = condition[2];
				final long targetTime = currentTime(true);
				final int hour2 = getHour(targetTime);

				flag = (hour2 >= hour);
				break;
			}

			case 8: {
				count = 3;

				final int yyyymmdd = condition[2];
				int duration = 1;					

				if (count < condition.length) {
					duration = condition[count++];
				}

				final Calendar cal = Calendar.getInstance();

				cal.setTimeZone(currentTimeZone());
				// yyyymmdd / 10000 gives the year, the middle two digits give the 1-based month
				// (made 0-based for Calendar), and the last two digits give the day.
				cal.set(yyyymmdd / 10000, (yyyymmdd % 10000) / 100 - 1, yyyymmdd % 100, 0, 0, 0);

				final long startTime = cal.getTimeInMillis();

				cal.add(Calendar.DAY_OF_MONTH, duration);

				final long endTime = cal.getTimeInMillis();
				final long targetTime = currentTime(true);

				flag = (targetTime >= startTime && targetTime < endTime);
				break;
			}

			case 9: {
				count = 3;

				final int monthDay = condition[2];
				int totalDuration = 1;

				if (count < condition.length) {
					totalDuration = condition[count++];
				}

				final Calendar cal = Calendar.getInstance();

				cal.setTimeZone(currentTimeZone());
				int year = getYear(currentTime(true));
				final int month = monthDay / 100;

				// A month later than the current one means the window began last year, so a window
				// that crosses the new year still matches.
				if (month > getMonth(currentTime(true))) {
					--year;
				}

				final int dayOfMonth = monthDay % 100;

				cal.set(year, month - 1, dayOfMonth, 0, 0, 0);

				final long startTime = cal.getTimeInMillis();

				cal.add(Calendar.DAY_OF_MONTH, totalDuration);

				final long endTime = cal.getTimeInMillis();
				final long targetTime = currentTime(true);

				flag = (targetTime >= startTime && targetTime < endTime);
				break;
			}
			case 10: {
				count = 3;

				final int dayOfWeek = condition[2];
				final long refDate = currentTime(true);
				final Calendar cal = Calendar.getInstance();

				cal.setTimeZone(currentTimeZone());
				final Date d = new Date();
				d.setTime(refDate);
				cal.setTime(d);

				// condition[2] uses Calendar day constants, from SUNDAY = 1 to SATURDAY = 7.
				flag = (cal.get(Calendar.DAY_OF_WEEK) == dayOfWeek);
				break;
			}

			case 11: {
				count = 3;

				final int hour = condition[2];
				final long targetTime = currentTime(true);
				final int hour2 = getHour(targetTime);
				flag = (hour2 == hour);
				break;
			}
			case 13:
				// The map is updated before its objects are counted.
				mapData.update();
				flag = true;
				compare = getMapObjects().size();
				break;
			case 14: {
				count = 3;

				int units = buildingList[condition[2]].usedCount;
				compare = units;					
				flag = true;
				
				// When a range follows, the range alone decides. Without one, the condition holds
				// only when usedCount > 0.
				if (count < condition.length) {
					break;
				}

				flag = (units > 0);
				break;
			}
			case 15:
				count = 3;
				flag = true;
				compare = mapData.pages.firstElement().values[condition[2]];
				break;
			case 16:
				flag = true;
				compare = getScrollOffset();
				break;
			case 17:
				flag = true;
				compare = getBalance();
				break;
			case 18:
				flag = true;
				compare = countItems();
				break;
			case 19: {
				compare = 0;

				for (int i = 0; i < units.length; ++i) {
					if (units[i] != null) {
						if (units[i].status == 1) {
							++compare;
						}
					}
				}

				flag = true;
				break;
			}
			case 20: {				
				compare = 0;

				for (int j = 0; j < buildingList.length; ++j) {
					if (buildingList[j].active == 1) {
						++compare;
					}
				}

				flag = true;
				break;
			}

			case 21:
				count = 3;
				flag = (timer.get() <= condition[2]);
				break;
			case 22:
				count = 3;
				flag = (getScrollOffset() <= condition[2]);
				break;
				
			case 23:
				count = 3;
				flag = (getBalance() <= condition[2]);
				break;
				
			case 25:
				count = 3;
				flag = heroes[condition[2]].isNormalCleared();
				break;
			
			case 26:
				flag =  isSceneActive(controller);
				break;
			case 27:
				count = 3;
				flag = (blockers[condition[2]].state == 2);
				break;
			case 29: {
				flag = true;
				compare = getAllItems().size();
				break;
			}
			case 30:
				flag = true;
				compare = cacheF.get();
				break;
			case 31: {
				compare = 0;
				UnitState entry;

				// counts each kind-0 entry once if some unit's first slot holds a different entry
				for (int j = 0; j < armyList.size(); ++j) {
					entry = armyList.elementAt(j);

					if (entry.level.kind == 0) {
						for (int k = 0; k < items.size(); ++k) {
							if (items.elementAt(k).equipSlots[0] != entry) {
								++compare;
								break;
							}
						}
					}
				}

				flag = true;
				break;
			}
			case 32:
				flag = true;
				compare = saveData.ints[36];
				break;
			case 33:
				flag = true;
				compare = saveData.ints[37];
				break;
			case 34:
				count = 3;
				flag = (animations[condition[2]].state == 3);
				break;
			case 35:
				flag = true;
				compare = saveData.ints[38];
				break;
			case 36:
				flag = true;
				compare = collectSortedTroopsNoHero().size();
				break;
			case 37: {
				// Counts level-1 entries whose kind is 2 or 3.
				for (int i = 0; i < buildings2.length; ++i) {
					if (buildings2[i] != null && buildings2[i].level == 1) {
						if (buildings2[i].kind == 2) {
							++compare;
						} else if (buildings2[i].kind == 3) {
							++compare;
						}
					}
				}

				flag = true;
				break;
			}
			case 38:
				count = 3;
				flag = (units[condition[2]].savedCount > 0);
				break;
			case 39:
				count = 3;
				flag = heroes[condition[2]].isHardCleared();
				break;
				
			case 40:
				count = 3;
				flag = heroes[condition[2]].isSuperCleared();
				break;
			case 41:
				compare = 0;
				for (int i = 0; i < items.size(); ++i) {
					final Unit grp = items.elementAt(i);
					compare = (grp.heroInfo != null && grp.side == 0) ?
							compare + 1 : compare;
				}
				flag = true;
				break;
			case 42:
				count = 3;
				flag = (levelEntries[condition[2]].loaded == 1);
				break;
			case 43:
				count = 3;
				compare = bombs[condition[2]].currentStep;
				flag = true;
				break;
			}
			// A range applies only to a result that is still true: min <= compare and, if a max
			// follows, compare <= max. For example {0, 17, 100, 500} holds while the balance is
			// from 100 to 500.
			if (flag && count < condition.length) {
				flag = (condition[count] <= compare && (
						condition.length <= count + 1 || compare <= condition[count + 1]));
			}
			if (condition[0] == 1) {
				flag = !flag;
			}
			if (!flag) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
