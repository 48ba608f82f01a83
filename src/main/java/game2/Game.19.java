package game2;

import app.battle.MapData;
import app.battle.TileGrid;
import app.battle.Unit;
import app.battle.UnitState;
import app.core.AppManager;
import app.friend.FriendManager;
import app.effects.Renderer;
import app.game.BitmapEntry;
import app.game.BuildingData;
import app.game.CardData;
import app.game.Character;
import app.game.FighterData;
import app.game.HeroData;
import app.game.LevelRecord;
import app.game.Task;
import app.game.UnitData;
import app.scene.GameLoop;
import app.scene.SceneInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;
import ralrarex.android.resource.RecordStore;
import ralrarex.android.ui.BaseScreen;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.Counter;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.Popup;
import ralrarex.android.util.NetworkState;
import ralrarex.android.util.StringUtil;

import net.pelratra.android.fight_ja.Main;

public final class Game extends BaseScreen {
	public static final int[] zeroTable = {0};
	public static final int colorBlack = Canvas.rgb(0, 0, 0);
	public static final int colorGray = Canvas.rgb(79, 79, 79);
	public static final int colorGreen = Canvas.rgb(4, 72, 43);
	public static final int colorRed = Canvas.rgb(234, 52, 52);
	public static final int colorWhite = Canvas.rgb(255, 255, 255);
	public static final int colorYellow = Canvas.rgb(255, 255, 84);
	public static int[] thresholds = {0, 3, 6, 7, 10};
	public static final String lessSign = String.valueOf('<');
	public static final String equalSign = String.valueOf('=');
	/** 切换音效前需要停止的音效编号 */
	public static final int[] buildableTypes = {0, 1, 2, 3, 5, 7, 8, 10, 12, 16, 17};
	public static final Popup[] archiveList = new Popup[0];
	public static final int[] archiveFlags = {109, 0, 0, 5, 5, 0, -1, 0, 0, -1, 0, 4, 0, 0, 0, 0, 0, 109, 0, 0, 0};
	public static final long[] archiveHashes = {0L, 0L, 0L, 0L};
	public static final String[] archiveNames = {NetworkState.localize("\u6ca1\u6709\u8bb0\u5f55\u3002"),
			NetworkState.localize("\u6ca1\u6709\u8bb0\u5f55\u3002"), "", "500000", "", ""};
	public static final byte[][] byteTables;
	public SpriteSet boardSprites;
	public MapData mapData;
	public Counter cacheF;
	public Character[] buildings2;
	public BuildingData[] buildingList;
	public Vector<UnitState> armyList;
	public SpriteSet actionSprites;
	public Popup archive;
	public FighterData[] buttons;
	public Vector<Unit> items;
	public Vector<long[]> eventLog;
	public CardData[] cards;
	public int[] cardCounts;
	public HeroData[] heroes;
	public LevelRecord[] levelEntries;
	public Task[] events;
	public BitmapEntry[] bitmaps;
	public int autoSaveTimer;
	public SceneInfo sceneInfo;
	public UnitData[] units = new UnitData[0];
	public Vector[] cellUnits = new Vector[0];
	private int[] cellPos = new int[2];

	public final void drawBackground(Canvas g) {
					drawRatingBar(g, 0, Renderer.getInstance().getWidth(), GameLoop
									.getInstance().getFrame());
	}


	/**
	 * Layout 51 parts are 0, 2, 5 and 7 for the corners, 1 and 6 for the stretched top and bottom,
	 * and 3 and 4 for the stretched sides. Stretched spans get +1 so they reach one pixel into the
	 * far corner. The fill is inset 4 pixels on every side.
	 */
	public final void drawWindowFrame(Canvas g, int x, int y, int w, int h)
	{
		int x2 = x + w;
		int y2 = y + h;
		w = x2 - x;

		h = y2 - y;
		int[] p0 = boardSprites.layouts[51].getPart(0, 0);
		int lb = p0[4], tb = p0[5];
		int[] p2 = boardSprites.layouts[51].getPart(2, 0);
		int rb = p2[4], bb = p2[5];
		int bbBottom = boardSprites.layouts[51].getPart(5, 0)[5];
		int bbRight = boardSprites.layouts[51].getPart(7, 0)[4];
		{// 背景
			drawTileAt(g, x + 4, y + 4, boardSprites.layouts[50], 0, w - 8, h - 8);
		}
		{ // 上边
			boardSprites.layouts[51].drawPart(g, x, y, boardSprites.images, 0);
			{
				int[] p = boardSprites.layouts[51].getPart(1, 0);
				g.drawRegionScaled(boardSprites.images[p[1]], x + lb, y, w - lb + 1 - rb,
					p[5], p[2], p[3], p[4], p[5]);
			}
			boardSprites.layouts[51].drawPart(g, x + w - rb, y, boardSprites.images, 2);
		}
		{ // 左右边
			{
				int[] p = boardSprites.layouts[51].getPart(3, 0);
				g.drawRegionScaled(boardSprites.images[p[1]], x, y + tb, p[4], h - tb - bb + 1, p[2],
					p[3], p[4], p[5]);
			}
			{
				int[] p = boardSprites.layouts[51].getPart(4, 0);
				g.drawRegionScaled(boardSprites.images[p[1]], x + w - rb, y + tb, p[4], h - tb - bb + 1,
					p[2], p[3], p[4], p[5]);
			}
		}
		{ // 下边
			boardSprites.layouts[51].drawPart(g, x, y + h - bbBottom, boardSprites.images, 5);

			int[] p = boardSprites.layouts[51].getPart(6, 0);
			g.drawRegionScaled(boardSprites.images[p[1]], x + lb, y + h - bbBottom,
				w - lb + 1 - bbRight, p[5], p[2], p[3], p[4], p[5]);

			{
				boardSprites.layouts[51].drawPart(g, x + w - bbRight, y + h - bbBottom,
					boardSprites.images, 7);
			}
		}
	}

	public final int pickOffset(boolean scaled) {
		int _t;
		if(!scaled){
			return getStageDuration(cacheF.get());
		}else{
			// For example, cacheF at 3 gives 12, or 37 when a level is unlocked.
			_t = 4 * cacheF.get() ;
			return _t + (hasUnlockedLevel() ? 25 : 0) ;
		}
	}


	public final void drawAutoSaveNotice(Canvas g) {
		// Counts down on every call, even after the notice has ended.
		autoSaveTimer--;
		if (autoSaveTimer > 0) {
			{
				g.setColor(colorWhite);
			}
			// 文字上下跳动
			int h = (g.getMode() == 0 ? getLayoutWidth() + 2
									: 2)
									+ -(autoSaveTimer / 4) % 2;
			{
				g.drawString("\u81ea\u52a8\u5b58\u6863",
					Renderer.getInstance().getWidth() / 2, h, colorRed,
					2);
			}
		}
	}

	public final int[] drawHeaderBox(Canvas g, int x, int y) {

		{
			boardSprites.layouts[19].drawPart(g, x, y, boardSprites.images, 0);
		}

		{
			// Bounds are returned in screen coordinates, offset by the draw position.
			int[] rect = boardSprites.layouts[19].getBounds();
			return
							new int[] { rect[0] + x, rect[1] + y,
									rect[2], rect[3] };
		}
	}

	public final int[] drawPanelBar(
					Canvas g, int x, int y, int w, int h, int id)
	{
		{
			int[] p = boardSprites.layouts[102].getPart(0, 0);
			// Mode 2 is toggled again after the draw to restore it. Both toggles depend on the
			// same p[9].
			if (p[9] != 0)
				g.toggleMode(2);
			g.drawRegion(boardSprites.images[id],    x,      y,   p[2], p[3],      p[4],         p[5]);
			if (p[9] != 0)
				g.toggleMode(2);
		}
		// The two end pieces are 3 pixels wide, so the tiled middle covers w - 6.
		drawSpriteTiles(g, x + 3, y, boardSprites.layouts[102], w - 6, h, id);
		{
			int[] p = boardSprites.layouts[102].getPart(2, 0);
			if (p[9] != 0)
				g.toggleMode(2);
			g.drawRegion(boardSprites.images[id], x + w - 3, y, p[2], p[3], p[4], p[5]);
			if (p[9] != 0)
				g.toggleMode(2);
		}
		return new int[] { x, y, w, h };
	}

	public final void initArchive() {
		archive = new Popup(
						archiveList, archiveFlags, archiveHashes,
						archiveNames, byteTables);
	}

	/**
	 * Returns the shared cellPos array, so the next call overwrites it and callers must copy it to
	 * keep it. For example, i=3, j=2 gives {7, 1}, since i / 2 truncates.
	 */
	public final int[] computeCellPos(int i, int j) {
		cellPos[0] = j * 2 + i;
		cellPos[1] = j - i / 2;
		return cellPos;
	}

	/** 以 (cx, cy) 为底部尖角位置绘制对话框 */
	public final int[] drawCenteredFrame(Canvas g,
		int cx, int cy, int w, int h) {
		int[] p0=boardSprites.layouts[103].getPart(0, 0);
		int lb=p0[4], tb=p0[5];
		int[] p2=boardSprites.layouts[103].getPart(2, 0);
		int rb=p2[4], bb=p2[5];
		int cb=boardSprites.layouts[103].getPart(5, 0)[5];
		int rightbb=boardSprites.layouts[103].getPart(7, 0)[4];
		int tail=boardSprites.layouts[103].getPart(9, 0)[5];

		int x = cx - w / 2;
		int x2 = x + w;
		// The box sits above (cx, cy) with room for the tail. For example, cx=100, cy=200, w=60,
		// h=40 and tail=8 give x=70, y=153, y2=193.
		int y = cy - h - tail + 1;
		int y2 = cy - tail + 1;
		w = x2 - x;
		h = y2 - y;

		{
			drawTileAt(g, x + 4, y + 4, boardSprites.layouts[103], 8, w - 8, h - 8);
		}
		{
			boardSprites.layouts[103].drawPart(g, x, y, boardSprites.images, 0);

			int[] p = boardSprites.layouts[103].getPart(1, 0);
			g.drawRegionScaled(boardSprites.images[p[1]], x + lb,y,w - lb + 1 - rb, p[5],
							p[2], p[3], p[4], p[5]);

			boardSprites.layouts[103].drawPart(g, x + w - rb, y, boardSprites.images, 2);

		}

		{
			int[] p = boardSprites.layouts[103].getPart(3, 0);
			g.drawRegionScaled(boardSprites.images[p[1]], x, y + tb, p[4], h - tb - bb + 1, p[2],p[3], p[4], p[5]);
		}
		{
			int[] p = boardSprites.layouts[103].getPart(4, 0);
			g.drawRegionScaled(boardSprites.images[p[1]], x + w - rb,y + tb,p[4], h - tb - bb + 1, p[2],p[3], p[4], p[5]);
		}
		{
			boardSprites.layouts[103].drawPart(g, x, y2 - cb, boardSprites.images, 5);

			{
				int[] p = boardSprites.layouts[103].getPart(6, 0);
				g.drawRegionScaled(boardSprites.images[p[1]], x + lb, y2 - cb,
								w - lb + 1 - rightbb, p[5], p[2], p[3],
								p[4], p[5]);
			}

			boardSprites.layouts[103].drawPart(g, x + w - rightbb, y2 - cb, boardSprites.images,
							7);
		}
		// 底部尖角
		boardSprites.layouts[103].drawPart(g, cx,
			y2 - 1, boardSprites.images, 9);
		return new int[] { x, y, w, h };
	}

	/** 查找特定类型和阵营的单位 */
	public final Vector<Task> findUnitsOfType(int type, int battleSide) {
		Vector<Task> v = new Vector<Task>();
		for (int i = 0; i < events.length; i++) {
			if (events[i] != null && events[i].type == type
							&& !events[i].hasFlag(2)
							&& events[i].lifeState == 1
							&& (events[i].side == 2 || events[i].side == battleSide)) {
				v.addElement(events[i]);
			}
		}
		return v;
	}

	/** 从存档中读取记录 */
	public final boolean loadStatRecords()
					throws IOException {

		ByteArrayInputStream dis = null;
		RecordStore rf = null;
		boolean ret = false;
		try {
			rf = RecordStore.open(0);
			if (rf.getRecordCount() != 0) {
				byte[] recs = RecordStore.readRecord(0, 0);
				initArchive();
				archive.load(recs);
				// An empty block 1 leaves eventLog as it was, which may still be null.
				if (archive.blocks[1].length > 0) {
					dis = new ByteArrayInputStream(
									archive.blocks[1]);
					eventLog = new Vector<long[]>();
					int size = DataIO.readInt(dis);
					for (int i = 0; i < size; ++i) {
						int subsize = DataIO.readInt(dis);
						long[] subrecs = new long[subsize];

						for (int j = 0; j < subrecs.length; ++j) {
							subrecs[j] = DataIO.readLong(dis);
						}
						eventLog.addElement(subrecs);
					}
					dis.close();
				} else {
					dis = null;
				}
				// Block 1 is dropped once parsed, so it is rebuilt from eventLog on the next save.
				archive.blocks[1] = null;
				ret = true;
			}
		} finally {
			if (rf != null)
				RecordStore.close();
			if (dis != null)
				dis.close();
		}

		return ret;
	}

	/** 是否拥有这张卡片 */
	public final boolean hasCard(int idx)
	{
		// Bounds are checked against cards but cardCounts is read, so cardCounts must be at least
		// as long as cards.
		return idx >= 0 && cards.length > idx
						&& cardCounts[idx] > 0;
	}


	public final int[] drawFrame(Canvas g, int x, int y, int w, int h)
	{
		{
			int x2,y2;int[] p0=boardSprites.layouts[103].getPart(0, 0);
			int lb=p0[4], tb=p0[5];
			int[] p2=boardSprites.layouts[103].getPart(2, 0);
			int rb=p2[4], bb=p2[5];
			int cb=boardSprites.layouts[103].getPart(5, 0)[5];
			int rightbb=boardSprites.layouts[103].getPart(7, 0)[4];
			x2 = x + w;
			y2 = y + h;
			w = x2 - x;
			h = y2 - y;
			{
				drawTileAt(g, x + 4, y + 4, boardSprites.layouts[103], 8, w - 8, h
					- 8);
			}
		
			{
				boardSprites.layouts[103].drawPart(g, x, y, boardSprites.images, 0);

				{
					int[] p = boardSprites.layouts[103].getPart(1, 0);
					g.drawRegionScaled(boardSprites.images[p[1]], x + lb, y,
									w + 1 - rb - lb, p[5], p[2], p[3],
									p[4], p[5]);
				}

				boardSprites.layouts[103].drawPart(g,
								x + w - rb, y, boardSprites.images, 2);
			}
		
			{
				int[] p = boardSprites.layouts[103].getPart(3, 0);
				g.drawRegionScaled(boardSprites.images[p[1]], x, y + tb, p[4], h - tb - bb + 1,
								p[2], p[3], p[4], p[5]);
			}
			{
				int[] p = boardSprites.layouts[103].getPart(4, 0);
				g.drawRegionScaled(boardSprites.images[p[1]], x + w - rb,
								y + tb, p[4], h - tb - bb + 1, p[2], p[3], p[4], p[5]);
			}
		
			{
				boardSprites.layouts[103].drawPart(g, x, y2 - cb, boardSprites.images, 5);

				{
					int[] p = boardSprites.layouts[103].getPart(6, 0);
					g.drawRegionScaled(boardSprites.images[p[1]], x + lb,
									y2 - cb, w + 1 - lb - rightbb, p[5], p[2],
									p[3], p[4], p[5]);
				}

				boardSprites.layouts[103].drawPart(g,x+w-rightbb,y2-cb, boardSprites.images, 7);
			}
		}
		return new int[] { x, y, w, h };
	}

	/** 查找特定类型和阵营的单位，状态为 1 的单位排在其他单位前面 */
	public final Vector<Task> findUnitsSorted(int type, int battleSide) {
		Vector<Task> ret = new Vector<Task>();
		boolean flag = false;
		for (int i = 0; i < events.length; i++) {
			if (events[i] != null && events[i].type == type
							&& !events[i].hasFlag(2)
							&& (events[i].side == 2 || events[i].side == battleSide)) {
				flag = false;
				if (events[i].lifeState == 1) {
					for (int j = 0;
									j < ret.size();
									j++) {
						if (((Task) ret.elementAt(j)).lifeState != 1) {
							ret.insertElementAt(events[i], j);
							flag = true;
							break;
						}
					}
				}
				if (!flag)
					ret.addElement(events[i]);
			}
		}
		return ret;
	}

	/** 在归档记录中存储状态值 */
	public final void saveStatRecords() {
		try {
			RecordStore rf = null;
			ByteArrayOutputStream bos = null;
			try {
				AppManager manager = AppManager.login();

				// When not logged in, block 0 keeps whatever it held before.
				if (manager.isLoggedIn()) {
					archive.blocks[0] = manager.exportData();
				}
				if (this.eventLog == null)
					this.eventLog = new Vector<long[]>();

				bos = new ByteArrayOutputStream();
				DataIO.writeInt(bos, this.eventLog.size());
				for (int idx = 0; idx < this.eventLog.size(); idx++) {
					long[] tmp = this.eventLog.elementAt(idx);
					DataIO.writeInt(bos, tmp.length);
					for (int idx2 = 0; idx2 < tmp.length; ++idx2) {
						DataIO.writeLong(bos, tmp[idx2]);
					}
				}
				archive.blocks[1]=bos.toByteArray();
				bos.close();
				bos=null;

				rf = RecordStore.open(0);
				rf.writeRecord(0, archive.toBytes());
			}finally {
				// Runs even if building or writing the record fails.
				RecordStore.flush();
				if(rf!=null)RecordStore.close();
				if(bos!=null)bos.close();
			}
		} catch (Throwable e) {
			// Any failure, checked or not, leaves this method through rethrow$.
			throw rethrow$(e);
		}
	}

	/**
	 * Right and bottom pieces are shifted by +1 compared with drawFrame, and no background fill is
	 * drawn.
	 */
	public final int[] drawWideFrame(Canvas g, int x, int y, int w, int h)

	{
		{
			int x2,y2;int[] p0=boardSprites.layouts[3].getPart(0, 0);
			int lb=p0[4], tb=p0[5];
			int[] p2=boardSprites.layouts[3].getPart(2, 0);
			int rb=p2[4], bb=p2[5];
			int cb=boardSprites.layouts[3].getPart(5, 0)[5];
			int rightbb=boardSprites.layouts[3].getPart(7, 0)[4];
			x2 = x + w;
			y2 = y + h;
			w = x2 - x;
			h = y2 - y;
		
			{
				boardSprites.layouts[3].drawPart(g, x, y, boardSprites.images, 0);

				{
					int[] p = boardSprites.layouts[3].getPart(1, 0);
					g.drawRegionScaled(boardSprites.images[p[1]], x + lb, y,
									w - lb + 1 - rb, p[5], p[2], p[3],
									p[4], p[5]);
				}

				boardSprites.layouts[3].drawPart(g,
								x + w - rb + 1, y, boardSprites.images, 2);
			}
		
			{
				int[] p = boardSprites.layouts[3].getPart(3, 0);
				g.drawRegionScaled(boardSprites.images[p[1]], x, y + tb, p[4], h - tb - bb + 1,
								p[2], p[3], p[4], p[5]);
			}
			{
				int[] p = boardSprites.layouts[3].getPart(4, 0);
				g.drawRegionScaled(boardSprites.images[p[1]],
								x + w - rb + 1, y + tb, p[4], h - tb - bb + 1, p[2],
								p[3], p[4], p[5]);
			}
		
			{
				boardSprites.layouts[3].drawPart(g, x, y2 - cb + 1,
								boardSprites.images, 5);

				{
					int[] p = boardSprites.layouts[3].getPart(6, 0);
					g.drawRegionScaled(boardSprites.images[p[1]], x + lb, y2
									- cb + 1, w - lb + 1 - rightbb, p[5],
									p[2], p[3], p[4], p[5]);
				}

				boardSprites.layouts[3].drawPart(g, x + w - rightbb + 1, y2
								- cb + 1, boardSprites.images, 7);
			}
		}
		return new int[] { x, y, w, h };
	}

	public final int[][] getPartTable(int idx)
	{
		int idx2 = idx % 1000;

		// Ranges pick the table and idx % 1000 picks the entry. For example, 5234 gives
		// buttons[234].defendFrames. All of 1000..4999 share specialFrames, so 1234 and 3234 both
		// give buttons[234]. 9000 and above return null, and idx must not be negative.
		return idx < 1000 ? cards[idx2].extraRanges
						: idx < 5000 ? buttons[idx2].specialFrames
										: idx < 6000 ? buttons[idx2].defendFrames
														: idx < 7000 ? buildingList[idx2].frames
																		: idx < 8000 ? levelEntries[idx2].layout
																						: idx < 9000 ? heroes[idx2].actionsB
																										: null;

	}



	public final void initBattle()
	{
		Unit t = new Unit(0, 10);
		t.map = mapData.getGrid();
		// The unit is added before the size check, so size <= 1 means items was empty on entry.
		// Only that first unit copies the friend values and gets the starting equipment.
		items.addElement(t);
		t.map.placeAt(t.posX, t.posY);

		t.setState(1);
		t.refresh();


		if (items.size() <= 1) {
			t.levelA = FriendManager.clearFlags().friendData.values[6].get();
			t.levelB = FriendManager.clearFlags().friendData.values[7].get();
			t.levelC = FriendManager.clearFlags().friendData.values[8].get();
			t.levelD = FriendManager.clearFlags().friendData.values[10].get();
			t.levelE = FriendManager.clearFlags().friendData.values[11].get();
			t.levelF = FriendManager.clearFlags().friendData.values[12].get();
			int gbId = FriendManager.clearFlags().friendData.values[9].get();
			Character belong = buildings2[Character.levelOrder[gbId]];
			UnitState equip = new UnitState(belong);
			t.equipSlots[0] = equip;
			t.attackStat = t.getAttackStat(false);
			belong.active = (false);
			armyList.addElement(equip);
	 }
	
		TileGrid mp = mapData.getGrid();
		for (int i = 0; i < units.length; ++i) {
			if (units[i] != null && units[i].status == 1) {
				if (!units[i].hasFlag(64)) {
					units[i].upgraded = (false);
				}else{
					// Units flagged 64 are marked upgraded only while their grid count is 0.
					// mp.counts is indexed like units.
					if(mp.counts[i]>0)
						units[i].upgraded = (false);
					else
						units[i].upgraded = (true);
				}
			}
		}
		// bitmaps.length must be at least 4, since slot 3 is filled below.
		cellUnits = new Vector[bitmaps.length];
		for(int i=0;i<cellUnits.length;i++){
			cellUnits[i]=new Vector<Unit>();
		}
		// Slot 0 takes at most the first 5 items.
		for(int i=0;i<items.size();i++){
			cellUnits[0].addElement(items.elementAt(i));
			if(cellUnits[0].size()>=5)break;
			
		}
		cellUnits[3].addElement(items.firstElement());
		// This unit is added after the slots are filled, so it is not in slot 0. It is placed at
		// 5000, 5000.
		Unit ti=new Unit(4, 19);
		ti.levelA=1;
		ti.levelC=1;
		ti.map = getFirstItem().map;
		ti.posX=5000;ti.posY=5000;
		ti.setState(1);
		items.addElement(ti);
	}

	/** 播放音效，如果它没有在播放，先停止其他正在播放的音效 */
	public final void playUnitSound(int idx)
	{
		// A sound already in state 2 is left alone and not restarted. Only sounds listed in
		// buildableTypes are stopped first.
		if (actionSprites.sounds[idx].getState() != 2) {
			for (int i = 0; i < buildableTypes.length; i++) {
				if (actionSprites.sounds[buildableTypes[i]].getState() == 2) {
					actionSprites.sounds[buildableTypes[i]].stop();
				}
			}

			{
				SoundPlayer.getInstance().play(
						actionSprites.sounds[idx]);
			}

		}
	}

	public final void resetView() {
		saveState(false);
	}

	/** 播放音效 */
	public final void playSound(int idx)
	{
		{
			SoundPlayer.getInstance().play(
					actionSprites.sounds[idx]);
		}
	}

	/** 停止所有正在播放的音效 */
	public final void stopLoopSounds()
	{
		// Sounds outside buildableTypes keep playing.
		for (int i = 0; i < buildableTypes.length; i++) {
			if (actionSprites.sounds[buildableTypes[i]]
							.getState() == 2) {
				actionSprites.sounds[buildableTypes[i]]
								.stop();
			}
		}
	}

	public final void openSoundDetail(int idx)
	{
		{
			// The scene switch comes before the sound starts.
			Main
					.switchScene(actionSprites.sounds[idx]);
		}
		playSound(idx);
	}

}
