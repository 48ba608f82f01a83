package game2;

import app.battle.UnitState;
import app.game.AnimationRecord;
import app.game.Blueprint;
import app.game.Building;
import app.game.Character;
import app.game.CharacterRecord;
import app.game.ConfigRecord;
import app.game.Difficulty;
import app.game.Energy;
import app.game.Entity;
import app.game.GroupRecord;
import app.game.Item;
import app.game.LevelRecord;
import app.game.MapRecord;
import app.game.Milestone;
import app.game.Mission;
import app.game.Monster;
import app.game.NameTag;
import app.game.NpcRecord;
import app.game.Product;
import app.game.Quest;
import app.game.RangeTable;
import app.game.Recipe;
import app.game.Recipe2;
import app.game.RequirementRecord;
import app.game.RewardRecord;
import app.game.SaveState;
import app.game.Skill;
import app.game.SkillCurve;
import app.game.Stage;
import app.game.Status;
import app.game.Task;
import app.game.TaskRecord;
import app.game.Unit;
import app.game.UnitGroup;
import app.game.Weapon;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Screen;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.TextDrawer;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.SaveData;

public final class Game extends Screen
{
	public static boolean initialized;
	private static int timer2;
	public static final int[] defaultIndexes =
	{ 0 };
	public static String[] dataNames =
	{ "data1", "data2", "data3", "data4", "data5" };
	/**
	 * Each offset pairs with the entry at the same position in dataNames, so both arrays must keep
	 * the same length and order.
	 */
	public static int[] dataOffsets =
	{ 0, 3, 6, 7, 10 };
	public static final String symbolK = String.valueOf('K');
	public static final String symbolH = String.valueOf('H');
	public static final byte[][] byteTables;
	public static final int[] buildableTypes =
	{ 0, 1, 2, 3, 5, 7, 8, 10, 12, 16, 17 };
	// together with buildableTypes this covers every type from 0 to 55
	public static final int[] nonBuildableTypes =
	{ 4, 6, 9, 11, 13, 14, 15, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32,
	  33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55 };
	/**
	 * A shared zero-length array.
	 */
	public static final SaveData[] emptyRecords = new SaveData[0];
	public static final long[] longTemplates;
	public static final String[] stringTemplates;
	public static final byte[][] byteTemplates;
	public static final int[][] dirOffsetsBoth;
	public app.battle.Board mapData;
	public Character[] buildings2;
	public Vector<UnitState> armyList;
	/**
	 * 56 slots, one for each type code 0 to 55 listed in buildableTypes and nonBuildableTypes.
	 */
	public int[] stateFlags = new int[56];
	public long[] cooldowns = new long[56];
	public Building[] units = new Building[0];
	public Item[] buildingList;
	public SpriteSet actionSprites;
	public SaveData saveData;
	public RequirementRecord[] animations;
	public MapRecord[] frames;
	public CharacterRecord[] buttons;
	public UnitGroup[] hazards;
	public Unit[] heroes;
	public Difficulty[] blocks;
	public Energy[] beacons;
	public LevelRecord[] levelEntries;
	public Skill[] switches;
	public TaskRecord[] bases;
	public Quest[] backgrounds;
	public Milestone[] sectors;
	public GroupRecord[] bitmaps;
	public SaveState[] effects;
	public Stage[] bombs;
	public Product[] blockers;
	public Blueprint[] doors;
	public Recipe2[] orbs;
	public app.scene.BattleScreen controller;
	public static final int colorBlack = Canvas.rgb(0x0, 0x0, 0x0);
	public static final int colorDarkGreen = Canvas.rgb(0x4, 0x48, 0x2b);
	public static final int colorRed = Canvas.rgb(0xea, 0x34, 0x34);
	public static final int colorWhite = Canvas.rgb(0xff, 0xff, 0xff);
	public static final int colorBrown = Canvas.rgb(0xab, 0x89, 0x6e);

	/**
	 * Draws a fixed 208 by 26 panel; startX and startY only move it. The four edge lines stop one
	 * pixel short of each corner, and the single pixels drawn next give the corners their rounded
	 * look. The returned array is {x, y, 208, 26}.
	 */
	public static int[] drawPanel(Canvas canvas, float startX, float startY, int borderColor, int bkgColor, int fillColor)
	{
		drawRoundBorder(canvas, startX + 1.0F, startY + 1.0F, 206.0F, 24.0F, bkgColor, fillColor);
		canvas.setColor(borderColor);
		canvas.drawLine(startX + 1.0F, startY, (startX + 208.0F) - 2.0F, startY);
		canvas.drawLine(startX + 1.0F, (startY + 26.0F) - 1.0F, (startX + 208.0F) - 2.0F, (startY + 26.0F) - 1.0F);
		canvas.drawLine(startX, startY + 1.0F, startX, (startY + 26.0F) - 2.0F);
		canvas.drawLine((startX + 208.0F) - 1.0F, startY + 1.0F, (startX + 208.0F) - 1.0F, (startY + 26.0F) - 2.0F);
		canvas.fillRect(startX + 1.0F, startY + 1.0F, 1.0F, 1.0F);
		canvas.fillRect(startX + 1.0F, (startY + 26.0F) - 2.0F, 1.0F, 1.0F);
		canvas.fillRect((startX + 208.0F) - 2.0F, startY + 1.0F, 1.0F, 1.0F);
		canvas.fillRect((startX + 208.0F) - 2.0F, (startY + 26.0F) - 2.0F, 1.0F, 1.0F);

		return new int[] { (int)startX, (int)startY, (int)208.0F, (int)26.0F };
	}

	/**
	 * The layers are drawn outer to inner, each inset one more pixel, so later layers cover the
	 * middle of earlier ones and the order must stay.
	 */
	public static int[] drawBevelFrame(Canvas canvas, int startX, int startY, int width, int height, int outerColor, int innerColor, int topGradColor, int botGradColor)
	{
		setColorRect(canvas, (float) startX, (float) startY, (float) (width - 1), (float) (height - 1), outerColor);
		setColorRect(canvas, (float) (startX + 1), (float) (startY + 1), (float) (width - 3), (float) (height - 3), innerColor);
		setColorRect(canvas, (float) (startX + 2), (float) (startY + 2), (float) (width - 5), (float) (height - 5), topGradColor);
		setClipRect(canvas, (float) (startX + 3), (float) (startY + 3), (float) (width - 6), (float) (height - 6), botGradColor);
		
		return new int[] { startX, startY, width, height };
	}
	
	public static int[] drawProgressBar(Canvas canvas, int startX, int startY, int width, int height, long current, long total, int outerColor, int fillColor, int innerColor)
	{
		canvas.setColor(outerColor);
		canvas.fillRect(startX, startY, width, height);
		canvas.setColor(innerColor);
		canvas.fillRect(startX + 1, startY + 1, width - 2, height - 2);
		// Computed in long because current and total are long, so (width - 2) * current cannot
		// overflow int. Example: width 102, current 30, total 60 gives 100 * 30 / 60 = 50. A total
		// of 0 throws ArithmeticException.
		long fillWidth = (width - 2) * current / total;
		canvas.setColor(fillColor);
		canvas.fillRect(startX + 1, startY + 1, fillWidth, height - 2);
		
		return new int[] { startX, startY, width, height };
	}

	public static int[] drawTimedBar(Canvas canvas, int startX, int startY, int width, int height, long current, long total, int outerColor, int fillColorA, int fillColorB, int innerColor)
	{
		canvas.setColor(outerColor);
		canvas.fillRect(startX, startY, width, height);
		canvas.setColor(innerColor);
		canvas.fillRect(startX + 1, startY + 1, width - 2, height - 2);
		// The fill width uses the same (width - 2) * current / total rule as drawProgressBar, and
		// a total of 0 throws ArithmeticException here too.
		drawRoundBorder(canvas, startX + 1, startY + 1, (width - 2) * current / total, height - 2, fillColorA, fillColorB);
		
		return new int[] { startX, startY, width, height };
	}

	public static int[] drawButton(Canvas canvas, int startX, int startY, int width, int height, boolean isHovered, boolean hasBorder)
	{
		return drawButtonFull(canvas, startX, startY, width, height, isHovered, hasBorder, Canvas.rgb(0xc6, 0xf2, 0xd5), colorWhite);
	}
	
	/**
	 * isHovered changes only the gradient colours. The border is drawn only when hasBorder is set,
	 * the fill box is inset 1 pixel and the gradient 3 pixels.
	 */
	public static int[] drawButtonFull(Canvas canvas, int startX, int startY, int width, int height, boolean isHovered, boolean hasBorder, int borderColor, int fillColor)
	{
		if(isHovered)
		{
			if(hasBorder)
			{
				drawRoundedBox(canvas, startX, startY, width, height, borderColor);
			}
			drawRoundedBox(canvas, startX + 1, startY + 1, width - 2, height - 2, fillColor);
			drawGradient(canvas, startX + 3, startY + 3, width - 6, height - 6, Canvas.rgb(0xff, 0xff, 0x45), Canvas.rgb(0xff, 0xff, 0xa2), 0.0F);
		}
		else
		{
			if(hasBorder)
			{
				drawRoundedBox(canvas, startX, startY, width, height, borderColor);
			}
			drawRoundedBox(canvas, startX + 1, startY + 1, width - 2, height - 2, fillColor);
			drawGradient(canvas, startX + 3, startY + 3, width - 6, height - 6, Canvas.rgb(0x66, 0xd1, 0xff), Canvas.rgb(0xac, 0xea, 0xf8), 0.0F);
		}
		
		return new int[] { startX, startY, width, height };
	}
	
	/**
	 * A fixed 105 by 58 button drawn without a border.
	 */
	public static int[] drawSmallButton(Canvas canvas, int startX, int startY, boolean isHovered)
	{
		return drawButton(canvas, startX, startY, 105, 58, isHovered, false);
	}
	
	public static int[] drawLabel(Canvas canvas, String text, float startX, float startY, float width, float height)
	{
		return drawLabelBox(canvas, text, startX, startY, width, height, colorBlack, Canvas.rgb(0x75, 0x75, 0x75), Canvas.rgb(0xe4, 0xe3, 0xe1), Canvas.rgb(0xaa, 0xaa, 0xa9), Canvas.rgb(0xfe, 0xfe, 0xfe));
	}
	
	public static int[] drawLabelBox(Canvas canvas, String text, float startX, float startY, float width, float height, int outerColor, int borderColor, int outerGradColor, int innerGradColor, int topGradColor)
	{
		setColorRect(canvas, startX, startY, width - 1, height - 1, outerColor);
		setColorRect(canvas, startX + 1, startY + 1, width - 3, height - 3, borderColor);
		setColorRect(canvas, startX + 1, startY + 1, width - 4, height - 4, outerGradColor);
		setColorRect(canvas, startX + 2, startY + 2, width - 5, height - 5, innerGradColor);
		drawGradient(canvas, startX + 2, startY + 2, width - 5, height - 5, outerGradColor, topGradColor, 0.0F);
		// With null text only the box is drawn.
		if (text != null)
		{
			TextDrawer.drawText(canvas, text, startX + 2.0F, startY + 2.0F, width - 4.0F, height - 4.0F, Canvas.rgb(0x0, 0x0, 0x0), 0, 34);
		}
		
		return new int[] { (int)startX, (int)startY, (int)width, (int)height };
	}
	
	public static int[] drawTextBox(Canvas canvas, String text, float startX, float startY, float width, float height, int outerColor, int borderColor, int innerColor, int clipColor, int outerGradColor, int innerGradColor)
	{
		setColorRect(canvas, startX, startY, width - 1, height - 1, outerColor);
		setColorRect(canvas, startX + 1, startY + 1, width - 3, height - 3, borderColor);
		setColorRect(canvas, startX + 2, startY + 2, width - 5, height - 5, innerColor);
		setClipRect(canvas, startX + 3, startY + 3, width - 6, height - 6, clipColor);
		// The gradient covers only the lower half of the box. Example: with height 40 it starts 20
		// pixels down and is 17 pixels tall.
		drawGradient(canvas, startX + 3, startY + height / 2, width - 6, height / 2 - 3, outerGradColor, innerGradColor, 0.0F);
		if (text != null)
		{
			// The text is drawn last so that it sits above every layer.
			TextDrawer.drawText(canvas, text, startX + 2.0F, startY + 2.0F, width - 4.0F, height - 4.0F, Canvas.rgb(0x0, 0x0, 0x0), 0, 34);
		}
		
		return new int[] { (int)startX, (int)startY, (int)width, (int)height };
	}
	
	private static int[] readIntArray(byte[] data, int fields) throws IOException
	{
		ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
		int arraySize = DataIO.readInt(inputStream);
		// A fields value of -1 sizes the array from the count stored in the data. Any other value
		// fixes the size: surplus stored values are not read, and missing ones stay 0. Example:
		// stored count 2 with fields 4 gives {a, b, 0, 0}.
		int[] returnArray = new int[fields == -1 ? arraySize : fields];
		
		for (int i = 0; i < arraySize && i < returnArray.length; i++)
		{
			returnArray[i] = DataIO.readInt(inputStream);
		}
		inputStream.close();
		
		return returnArray;
	}

	/**
	 * Returns the linked cell when one is set. Otherwise returns the in-bounds neighbour with the
	 * smallest slot 0. Because the comparison is strict, ties go to the first offset in
	 * dirOffsetsBoth. The result is null only if no neighbour is in bounds or every one holds
	 * Integer.MAX_VALUE. The column bound is read from row 0, so every row must be as long as row
	 * 0.
	 */
	public static int[] findNearestCell(int[][][] dataBoard, int searchX, int searchY)
	{
		int[] returnData = null;

		// slots 5 and 4 of a cell link to another cell by row and column
		if (dataBoard[searchY][searchX][5] != -1)
		{
			returnData = dataBoard[dataBoard[searchY][searchX][5]][dataBoard[searchY][searchX][4]];
		}
		else
		{
			int lowDist = Integer.MAX_VALUE;
			
			// pick the neighbour inside the board with the lowest value in slot 0
			for (int i = 0; i < dirOffsetsBoth.length; i++)
			{
				int offsetX = dirOffsetsBoth[i][0] + searchX;
				int offsetY = dirOffsetsBoth[i][1] + searchY;

				if (offsetY >= 0 && dataBoard.length > offsetY && offsetX >= 0 && dataBoard[0].length > offsetX)
				{
					int[] cell = dataBoard[offsetY][offsetX];

					if (cell[0] < lowDist)
					{
						lowDist = cell[0];
						returnData = cell;
					}
				}
			}
		}

		return returnData;
	}

	/**
	 * Builds an array indexed by each entity's own index, with length equal to the highest index
	 * plus 1. Unused slots stay null, and when two entities share an index the later one wins.
	 * Each element must be an instance of the class picked by type, or the store throws
	 * ArrayStoreException.
	 */
	public static Entity[] createTypedArray(Entity[] ary, int type)
	{
		int maxIndex = 0;

		for (int i = 0; i < ary.length; i++)
		{
			if (maxIndex < ary[i].index)
			{
				maxIndex = ary[i].index;
			}
		}
		maxIndex++;

		// Stays null for a type code not listed below. The fill loop then throws
		// NullPointerException if ary has elements, and null is returned if ary is empty.
		Entity[] returnValue = null;
		
		if (type == 1)
		{
			returnValue = new CharacterRecord[maxIndex];
		}
		if (type == 2)
		{
			returnValue = new Building[maxIndex];
		}
		if (type == 3)
		{
			returnValue = new RangeTable[maxIndex];
		}
		if (type == 4)
		{
			returnValue = new Item[maxIndex];
		}
		if (type == 5)
		{
			returnValue = new AnimationRecord[maxIndex];
		}
		if (type == 7)
		{
			returnValue = new Task[maxIndex];
		}
		if (type == 8)
		{
			returnValue = new Quest[maxIndex];
		}
		if (type == 10)
		{
			returnValue = new Energy[maxIndex];
		}
		if (type == 12)
		{
			returnValue = new RewardRecord[maxIndex];
		}
		if (type == 13)
		{
			returnValue = new TaskRecord[maxIndex];
		}
		if (type == 14)
		{
			returnValue = new Status[maxIndex];
		}
		if (type == 16)
		{
			returnValue = new Character[maxIndex];
		}
		if (type == 17)
		{
			returnValue = new Unit[maxIndex];
		}
		if (type == 18)
		{
			returnValue = new Skill[maxIndex];
		}
		if (type == 19)
		{
			returnValue = new LevelRecord[maxIndex];
		}
		if (type == 20)
		{
			returnValue = new UnitGroup[maxIndex];
		}
		if (type == 22)
		{
			returnValue = new Stage[maxIndex];
		}
		if (type == 24)
		{
			returnValue = new SkillCurve[maxIndex];
		}
		if (type == 25)
		{
			returnValue = new Recipe[maxIndex];
		}
		if (type == 26)
		{
			returnValue = new Product[maxIndex];
		}
		if (type == 27)
		{
			returnValue = new Blueprint[maxIndex];
		}
		if (type == 28)
		{
			returnValue = new Weapon[maxIndex];
		}
		if (type == 29)
		{
			returnValue = new Difficulty[maxIndex];
		}
		if (type == 30)
		{
			returnValue = new GroupRecord[maxIndex];
		}
		if (type == 31)
		{
			returnValue = new SaveState[maxIndex];
		}
		if (type == 32)
		{
			returnValue = new Monster[maxIndex];
		}
		if (type == 33)
		{
			returnValue = new Milestone[maxIndex];
		}
		if (type == 34)
		{
			returnValue = new Recipe2[maxIndex];
		}
		if (type == 35)
		{
			returnValue = new ConfigRecord[maxIndex];
		}
		if (type == 36)
		{
			returnValue = new Mission[maxIndex];
		}
		if (type == 37)
		{
			returnValue = new RequirementRecord[maxIndex];
		}
		if (type == 38)
		{
			returnValue = new MapRecord[maxIndex];
		}
		if (type == 39)
		{
			returnValue = new NameTag[maxIndex];
		}
		if (type == 40)
		{
			returnValue = new NpcRecord[maxIndex];
		}

		for (int i = 0; i < ary.length; i++)
		{
			returnValue[ary[i].index] = ary[i];
		}

		return returnValue;
	}

	/**
	 * The value comes from getMonth of currentTime(true), so calls made close together return the
	 * same result.
	 */
	public static int randomGroupA()
	{
		return getMonth(currentTime(true));
	}

	public static int randomGroupB()
	{
		return getDay(currentTime(true));
	}

	public static int randomGroupC()
	{
		return getHour(currentTime(true));
	}

	public static int randomGroupD()
	{
		return getMinute(currentTime(true));
	}

	public static int randomGroupE()
	{
		return getSecond(currentTime(true));
	}

	/**
	 * Returns the current time from currentTime(true) itself.
	 */
	public static long randomLong()
	{
		return currentTime(true);
	}

	public static boolean hasUnlockedLevel()
	{
		app.core.AppManager appManager = app.core.AppManager.login();
		app.purchase.PurchaseHandler purchaseHandler = app.purchase.PurchaseHandler.getInstance();
		
		// Returns false without looking at purchases when no one is logged in. Otherwise it
		// reports whether purchase 1 is owned.
		return appManager.isLoggedIn() ? purchaseHandler.getPurchase(1).isOwned() : false;
	}
	
	public static void initDefaults()
	{
		timer2 = 20;
		initialized = true;
	}

	/**
	 * If the main page has no building of type 256, saveData values 4 and 5 keep their previous
	 * contents.
	 */
	private void readStartPosition()
	{
		app.battle.TileGrid currentPage = mapData.getMainPage();

		for (int i = 0; i < currentPage.buildings.size(); i++)
		{
			app.battle.BoardBuilding currentBuilding = currentPage.buildings.elementAt(i);

			if (currentBuilding.getType().index == 256)
			{
				// the first building of type 256 gives the start cell
				int[] importedStartData = currentBuilding.board.cells[currentBuilding.row][currentBuilding.col].getCellInfo(8);
				saveData.values[4] = importedStartData[0];
				saveData.values[5] = importedStartData[1];
				break;
			}
		}
	}

	/**
	 * Sets every loaded object back to its starting state. Every array may contain null slots, as
	 * produced by createTypedArray, so each entry is null-checked. Flags are first cleared to 0
	 * and then set to 1 only when rollChance(1) passes.
	 */
	private void resetAllObjects()
	{
		for (int i = 0; i < units.length; i++)
		{
			if (units[i] != null)
			{
				units[i].reset();
			}
		}

		for (int i = 0; i < buildingList.length; i++)
		{
			if (buildingList[i] != null)
			{
				// The reset runs before the spawn-time test, so the markUsed call below is not
				// undone by it.
				buildingList[i].reset();

				if (buildingList[i].spawnTime <= saveData.values[19])
				{
					// mark as used if necessary
					if( buildingList[i].phase != 1  )
					{
						buildingList[i].markUsed();
					}
				}
			}
		}

		for (int i = 0; i < bases.length; i++)
		{
			if (bases[i] != null)
			{
				bases[i].reset();
			}
		}

		for (int i = 0; i < switches.length; i++)
		{
			if (switches[i] != null)
			{
				switches[i].enabled = 0;
				if (switches[i].rollChance(1))
				{
					switches[i].enabled = 1;
				}
			}
		}

		for (int i = 0; i < bases.length; i++)
		{
			if (bases[i] != null)
			{
				bases[i].reset();
			}
		}

		for (int i = 0; i < buttons.length; i++)
		{
			if (buttons[i] != null)
			{
				buttons[i].resetState();
			}
		}

		for (int i = 0; i < backgrounds.length; i++)
		{
			if (backgrounds[i] != null)
			{
				backgrounds[i].enabled = 0;
				if (backgrounds[i].rollChance(1))
				{
					backgrounds[i].enabled = 1;
				}
			}
		}

		for (int i = 0; i < beacons.length; i++)
		{
			if (beacons[i] != null)
			{
				beacons[i].enabled = 0;
				if (beacons[i].rollChance(1))
				{
					beacons[i].enabled = 1;
				}
				beacons[i].dirty = false;
			}
		}

		for (int i = 0; i < levelEntries.length; i++)
		{
			if (levelEntries[i] != null)
			{
				levelEntries[i].enabled = 0;
				if (levelEntries[i].rollChance(1))
				{
					levelEntries[i].enabled = 1;
				}
			}
		}

		// buildings2 entries are reset before the loop below wraps them in UnitState objects.
		for (int i = 0; i < buildings2.length; i++)
		{
			if (buildings2[i] != null)
			{
				buildings2[i].reset();
			}
		}

		// A new Vector replaces the old one, so anyone still holding the previous armyList keeps
		// the old contents.
		armyList = new Vector<UnitState>();

		for (int i = 0; i < buildings2.length; i++)
		{
			if (buildings2[i] != null)
			{
				if (buildings2[i].rollChance(1))
				{
					UnitState newUnit = new UnitState(buildings2[i]);
					armyList.addElement(newUnit);
				}
			}
		}

		for (int i = 0; i < heroes.length; i++)
		{
			if (heroes[i] != null)
			{
				heroes[i].reset();
			}
		}

		for (int i = 0; i < hazards.length; i++)
		{
			if (hazards[i] != null)
			{
				hazards[i].reset();
			}
		}

		for (int i = 0; i < blocks.length; i++)
		{
			if (blocks[i] != null)
			{
				blocks[i].reset();
			}
		}

		for (int i = 0; i < bombs.length; i++)
		{
			if (bombs[i] != null)
			{
				bombs[i].reset();
			}
		}

		for (int i = 0; i < blockers.length; i++)
		{
			if (blockers[i] != null)
			{
				blockers[i].state = 0;
				if (blockers[i].rollChance(1))
				{
					blockers[i].state = 1;
				}
				// ready is only ever set to true here, and the entry with index 0 keeps whatever
				// value it already had.
				if (blockers[i].index != 0)
				{
					blockers[i].ready = true;
				}
			}
		}

		for (int i = 0; i < doors.length; i++)
		{
			if (doors[i] != null)
			{
				doors[i].weight = 0;
				if (doors[i].rollChance(1))
				{
					doors[i].weight = 1;
				}
			}
		}

		for (int i = 0; i < bitmaps.length; i++)
		{
			if (bitmaps[i] != null)
			{
				bitmaps[i].unitCount = 0;
				if (bitmaps[i].rollChance(1))
				{
					bitmaps[i].unitCount = 1;
				}
			}
		}

		for (int i = 0; i < effects.length; i++)
		{
			if (effects[i] != null)
			{
				effects[i].version = 0;
				if (effects[i].rollChance(1))
				{
					effects[i].version = 1;
				}
				// Each entry gets a timeLeft of -1 and its own new, empty units Vector.
				effects[i].timeLeft = -1L;
				effects[i].units = new Vector<>();
			}
		}

		for (int i = 0; i < sectors.length; i++)
		{
			if (sectors[i] != null)
			{
				sectors[i].changed = false;
				sectors[i].status = 0;
				if (sectors[i].rollChance(1))
				{
					sectors[i].status = 1;
				}
			}
		}

		for (int i = 0; i < orbs.length; i++)
		{
			if (orbs[i] != null)
			{
				orbs[i].enabled = 0;
				if (orbs[i].rollChance(1))
				{
					orbs[i].enabled = 1;
				}
				orbs[i].visible = true;
			}
		}

		for (int i = 0; i < animations.length; i++)
		{
			if (animations[i] != null)
			{
				animations[i].requiredLevel = 0;
				if (animations[i].rollChance(1))
				{
					animations[i].requiredLevel = 1;
				}
			}
		}

		for (int i = 0; i < frames.length; i++)
		{
			if (frames[i] != null)
			{
				frames[i].selectedIndex = 0;
			}
		}

		// Runs after the reset calls at the start, so upgraded ends false whatever reset left in
		// it.
		for (int i = 0; i < units.length; i++)
		{
			if (units[i] != null)
			{
				units[i].upgraded = false;
			}
		}
	}
}
