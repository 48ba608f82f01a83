/*
 * Shows the startup loading screen while a worker thread fills the shared engine tables, then
 * hands control to the next screen. load() prepares settings and the loading sprites, enters state
 * 0 and starts a thread on this object's run(). run() passes through states 0, 2 and 1, loading
 * sprite sets and text tables from resource archive 1 and advancing loadStep for the progress bar.
 * draw() renders the animated backdrop and, in states 1 and 2, a label and that bar. update() runs
 * on the UI thread and acts once the worker reaches state 3 (load failure) or 4 (ad check, then
 * state 6, which switches to engine.startScene), so state, frame, text and lastError are shared
 * between the two threads.
 */
package app.scene;

import app.core.AppManager;
import app.game.AnimationRecord;
import app.game.RangeTable;
import app.game.Blueprint;
import app.game.Building;
import app.game.CharacterRecord;
import app.game.Character;
import app.game.ConfigRecord;
import app.game.Difficulty;
import app.game.Energy;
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
import app.game.Recipe;
import app.game.Recipe2;
import app.game.RequirementRecord;
import app.game.RewardRecord;
import app.game.SaveState;
import app.game.SkillCurve;
import app.game.Skill;
import app.game.Stage;
import app.game.Status;
import app.game.Task;
import app.game.TaskRecord;
import app.game.Unit;
import app.game.UnitGroup;
import app.game.Weapon;
import game2.Game;

import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageBox;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.TextRenderer;
import ralrarex.android.util.ArchiveReader;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.NetworkState;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.SaveData;

/**
 * The same instance is handed to the worker Thread in load(), so run() and update() read and write
 * every field below.
 */
public final class BootForm extends BaseScreen implements Runnable {
	/**
	 * Most recent exception caught by run(); it is passed to ArchiveSendForm when key 0x800 is
	 * pressed on the failure screen.
	 */
	private Exception lastError;
	/**
	 * Set by run() only after it attaches the GameMenuScreen that it builds when settings value 12
	 * is 0.
	 */
	boolean loaded;
	/**
	 * Current state. run() moves it through 0, 2 and 1, then to 3 or 4, and update() moves 4 to 6;
	 * values index stateTable, so they must stay below 7.
	 */
	private int state;
	/**
	 * Incremented modulo 16 by update() and reset by enterState(). draw() adds one dot for each
	 * four frames past 4, so frames 5, 9 and 13 show one, two and three dots.
	 */
	private int frame;
	/**
	 * Message for the state-3 panel or message box, or the error text set before state 4.
	 */
	private String text;
	/**
	 * Menu screen created by run() or by update() in state 3; once set, state 3 only drives
	 * gameLoop.processFrame().
	 */
	private GameMenuScreen nextForm;
	/**
	 * Remaining 50 ms pauses at the end of run(); while it is nonzero, draw() shows no dots after
	 * the label.
	 */
	private int waitFrames;
	/**
	 * Picked at random in load(), then set to 1 by run()'s state-0 branch; a value of 0 would
	 * stretch the final pause from 10 to 30 steps.
	 */
	private int waitKind;
	/**
	 * Optional text checked at the end of run(): if its second newline-separated line parses above
	 * 109, the final pause is skipped. load() clears it before the worker starts.
	 */
	private byte[] data;
	/**
	 * Thread running run(); run()'s finally block clears it on every exit.
	 */
	private Thread worker;
	/**
	 * Sprite set read from load.dat. draw() uses frames 0 to 3 and 5 to 10, and isCancellable()
	 * releases it.
	 */
	private SpriteSet loadData;
	private int subStep;

	/**
	 * One index pair per state 0 to 6. enterState() looks up both entries in Game.stepValues and
	 * passes them to combineBits.
	 */
	private static final int[][] stateTable = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};

	/**
	 * Interstitial object, created in update()'s state-4 branch only when Game.adPending is true
	 * there.
	 */
	private com.google.android.gms.ads.e_2 interstitial;
	/**
	 * Set when no interstitial is requested; state 6 waits for it before it switches to
	 * engine.startScene.
	 */
	boolean adSkipped = false;
	/**
	 * Count of update() calls; nothing in this class resets it.
	 */
	private int updateCount = 0;

	/**
	 * Redraw counter advanced by drawProgress(); it wraps back to 0 at Integer.MAX_VALUE.
	 */
	private int tick = 0;

	public BootForm() {
		super(0);
	}

	/**
	 * Switches to state s. It looks up the stateTable pair for s, passes the two matching
	 * Game.stepValues entries to combineBits, then stores s and resets frame so the label dots
	 * restart. The worker and the UI thread both call it, and any s outside 0 to 6 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void enterState(int s){
		int[] array = stateTable[s];
		combineBits(Game.stepValues[array[0]], Game.stepValues[array[1]]);
		state = s;
		frame = 0;
	}

	/**
	 * Draws the caption panel (frame 7) at y 65 with the label inside its bounds, then bar frame
	 * 2: sub-frame 0 is the empty track and sub-frame 1, clipped to the filled width, is the fill.
	 */
	private void drawProgress(Canvas canvas, String label, int current, int total) {
		tick = (tick + 1) % Integer.MAX_VALUE;

		loadData.frames[7].draw(canvas, tileSheet.getWidth()/2, 65, loadData.sheet, 0);
		int[] bounds = loadData.frames[7].getBounds();
		String tmp = label;
		TextRenderer.drawCaption(canvas, tmp, tileSheet.getWidth()/2 + bounds[0] + 37, bounds[1] + 65, bounds[2], bounds[3], Game.fontSheet, 0, 33);

		int[] frameBounds = loadData.frames[2].getFrameInfo(0, 0);
		loadData.frames[2].draw(canvas, tileSheet.getWidth()/2 - frameBounds[4]/2, 90, loadData.sheet, 0);

		// Scales the track width by current/total, and total 0 gives 0 so state 2 shows an empty
		// track without dividing by zero. Example: a 200 px track with loadStep 16 and progressMax
		// 64 gives 200*16/64 = 50 px.
		int width = total == 0 ? 0 : frameBounds[4] * current / total;
		// The clip limits sub-frame 1 to the filled part, and the restore() below undoes it so
		// later drawing is not clipped.
		canvas.clipRect(tileSheet.getWidth()/2 - frameBounds[4]/2, 0, width, 240);
		loadData.frames[2].draw(canvas, tileSheet.getWidth()/2 - frameBounds[4]/2, 90, loadData.sheet, 1);
		canvas.restore();
	}

	@Override
	public final int getPauseTime(int key, int func) {
		return 0;
	}

	@Override
	public final void draw(Canvas canvas) {
		super.draw(canvas);

		Game.drawBackdrop(canvas, 0, 0, loadData.frames[0], 0, tileSheet.getWidth(), -1);
		Game.drawBackdrop(canvas, 0, 0, loadData.frames[5], 0, tileSheet.getWidth(), -1);

		loadData.frames[6].draw(canvas, tileSheet.getWidth()/2, 0, loadData.sheet, 0);
		// animTick from the base screen shifts these layers a little on each frame to animate the
		// scene.
		loadData.frames[1].draw(canvas, tileSheet.getWidth()/2 - 60 + animTick, 170, loadData.sheet, 0);

		for(int i=0; i<4; i++){
			Game.drawTile(canvas, animTick * 2 + i * 14, 186, loadData.frames[8], animTick*2%8, 50);
		}
		Game.drawTile(canvas, animTick * 5, 50, loadData.frames[10], 0, 50);
		Game.drawTile(canvas, tileSheet.getWidth() - animTick / 2, 186, loadData.frames[9], animTick%16, 50);

		loadData.frames[3].draw(canvas, tileSheet.getWidth()/2, 193, loadData.sheet, 0);

		if(state == 1){
			// Label for state 1; its bar follows loadStep against progressMax as the worker
			// updates them.
			String tmp = NetworkState.localize("应用启动中");
			for(int i=4; i<frame && waitFrames == 0; i+=4)
				tmp += ".";
			drawProgress(canvas, tmp, loadStep, progressMax);
		}else if(state == 2){
			String tmp = NetworkState.localize("认证中");
			for(int i=4; i<frame && waitFrames == 0; i+=4)
				tmp += ".";
			// Passing 0 of 0 draws the track with no fill for as long as state 2 lasts.
			drawProgress(canvas, tmp, 0, 0);
		}

		engine.drawNotice(canvas, messageTitle, messageBody);
	}

	@Override
	public final boolean load() throws IOException {
		super.load();

		// With no save yet, reads three records from archive entry 0, initialises data and writes
		// fresh settings. endRead() runs in the finally block only when openEntry() returned a
		// reader.
		if (!engine.hasSave()) {
			ralrarex.android.resource.ResourceArchive.beginRead();
			ralrarex.android.resource.ResourceArchive reader = null;
			try {
				reader = ralrarex.android.resource.ResourceArchive.openEntry(0);
				reader.readRecord();
				reader.readRecord();
				reader.readRecord();
			} finally {
				if (reader != null) {
					ralrarex.android.resource.ResourceArchive.endRead();
				}
			}
			engine.initData();
			engine.saveSettings();
		}

		// Sets the login service's hosts, the third taken from the first configured URL.
		AppManager.login().setHosts("primary.example", "secondary.example", engine.settings.urls[0]);

		boolean dirty = false;
		// Each row is {setting index, name index, name index, archive entry}. Example for the
		// single row: if values[6] is -1, entry 1 of archive 0 is parsed, values[6] becomes 0,
		// names[3] gets popup.values[0] as text and names[2] gets popup.strings[0].
		for (int i = 0; i < new int[][]{{6, 2, 3, 1},}.length; i++) {
			int settingIdx = new int[][]{{6, 2, 3, 1},}[i][0];
			int namesIdx1 = new int[][]{{6, 2, 3, 1},}[i][1];
			int namesIdx2 = new int[][]{{6, 2, 3, 1},}[i][2];
			int entryNum = new int[][]{{6, 2, 3, 1},}[i][3];
			if (engine.settings.values[settingIdx] == -1) {
				try{
					byte[] file = ralrarex.android.resource.ResourceArchive.readBytes(0, entryNum);
					SaveData popup = new SaveData(Game.popupLeft,
							Game.popupTop,
							Game.popupWidth,
							Game.popupHeight,
							Game.popupGap
							);
					popup.load(file);
					// Setting the value to 0 stops this read on later boots. If any step above
					// throws, the failure is swallowed and the value stays -1, so the next boot
					// tries again.
					engine.settings.values[settingIdx] = 0;
					engine.settings.names[namesIdx2] = String.valueOf(popup.values[0]);
					engine.settings.names[namesIdx1] = popup.strings[0];
					dirty = true;
				}catch(Throwable t){ }
			}
		}
		// Settings are saved once, and only when at least one row was filled.
		if (dirty) {
			engine.saveSettings();
		}

		uiManager.clearState();
		uiManager.reset();

		// This must be loaded before draw() runs, because draw() uses loadData without a null
		// check.
		loadData = new SpriteSet();
		loadData.load(ralrarex.android.resource.FileSystem.openFile("load.dat"));

		tick = 0;
		waitFrames = 0;
		// State 0 must be set before the worker starts, because run() performs its first-boot
		// steps only when it finds state 0.
		enterState(0);

		// Forces layout mode 4 and mirrors it into settings value 11; update() repeats this check
		// on every frame.
		if (iconSheet.getLayoutMode() != 4) {
			iconSheet.setLayoutMode(4);
			engine.settings.values[11] = 4;
		}

		text = null;
		data = null;
		// text and data are cleared before the worker starts, so run() and update() see no stale
		// values from an earlier boot.
		worker = new Thread(this);
		worker.start();

		waitKind = Game.randomInt(5);

		uiManager.repaint();
		uiManager.setEnabled(false);

		// Cleared here; after login, run() sets it again unless Game.adFree is set or the engine
		// reports ads removed.
		Game.adPending = false;


		return true;
	}

	@Override
	public final void onSizeChanged(int w, int h) {
	}

	@Override
	public final boolean update() throws InterruptedException {
		super.update();
		boolean ret = true;

		if (uiManager.isKeyPressed(2))
			ralrarex.config.UrlConfig.enableDebug = !ralrarex.config.UrlConfig.enableDebug;

		if (iconSheet.getLayoutMode() != 4) {
			iconSheet.setLayoutMode(4);
			engine.settings.values[11] = 4;
		}

		// frame wraps at 16, so the dot count cycles from none up to three.
		frame = (frame + 1) % 16;
		updateCount ++;

		// State 3 is the load-failure path set by run(). If stageTable3 was loaded before the
		// failure, a panel built from text replaces this screen; otherwise a message box shows
		// text. In either case key 0x800 opens ArchiveSendForm with lastError.
		if(state == 3){
			if (nextForm != null) {
				gameLoop.processFrame();
				if ((uiManager.getKeyState() & 0x800) != 0) {
					ArchiveSendForm sys = new ArchiveSendForm(lastError);
					gameLoop.switchTo(null, sys);
				}
			} else {
				if (engine.stageTable3 != null) {
					// Setting nextForm first sends later frames to the branch above instead of
					// building the panel again.
					nextForm = GameMenuScreen.createPanel(text);
					ret = gameLoop.switchTo(null, nextForm);
				} else {
					// A new message box is created and shown on each update() for as long as
					// stageTable3 is null.
					MessageBox m = new MessageBox(0, NetworkState.localize("错误"));
					m.setText(text);
					m.show();
					gameLoop.update();
					if ((uiManager.getKeyState() & 0x800) != 0) {
						ArchiveSendForm sys = new ArchiveSendForm(lastError);
						gameLoop.switchTo(null, sys);
					}
				}
			}
		}else{
			// State 4 runs once: it decides whether an interstitial is requested, then moves to
			// state 6.
			if(state == 4){
				if(NetworkState.isConnected()){
					// the flag is cleared right before the check, so no ad is requested here
					Game.adPending = false;
					if (Game.adPending) {
						interstitial = new com.google.android.gms.ads.e_2(application);
						interstitial.a("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
						// The ad callback is posted to the application's handler instead of being
						// run inside update().
						IApplication.getInstance().getHandler().post(new AdCallbackRunnable(this));
					} else {
						adSkipped = true;
					}
				} else {
					adSkipped = true;
				}
				enterState(6);
			}else if(state == 6){
				// State 6 holds until adSkipped is true. When no ad was requested in state 4 the
				// flag is already set, so the switch to engine.startScene happens on the next
				// update().
				if(adSkipped){
					gameLoop.switchTo(engine.startScene);
				}
			}

			// Limits update() to about 20 steps per second outside state 3.
			Thread.sleep(50);
		}

		return ret;
	}

	public final boolean onLeave() {
		return true;
	}

	@Override
	public final boolean isFinished() {
		return true;
	}

	@Override
	public final boolean isCancellable() {
		super.isCancellable();

		if(loadData != null)
			loadData.release();
		loadData = null;
		return true;
	}

	/**
	 * Progress numerator, advanced by the worker after each load step and read by draw() in state
	 * 1.
	 */
	private int loadStep;
	/**
	 * Progress denominator: 0 until run() reaches state 1, then 64. The last increment in state 1
	 * brings loadStep to 63.
	 */
	private int progressMax;

	/**
	 * Runs on the worker thread started in load(). It moves from state 0, through 2 when needed,
	 * to 1, then ends in state 4 after a successful boot or after most load failures; a failure
	 * while loading the data tables ends in state 3. From state 3 or 4, update() on the UI thread
	 * takes over.
	 */
	@Override
	public final void run() {
		// Both counters restart at 0, so draw() shows an empty bar until loading begins.
		progressMax = 0;
		loadStep = 0;
		try{
			if(state == 0){
				waitKind = 1;

				try{
					// Raises settings value 0 to at least 109 and saves at once.
					if(engine.settings.values[0] < 109){
						engine.settings.values[0] = 109;
						engine.saveSettings();
					}

					// Setting 5 counts down by one on each boot. At 0 or below the run passes
					// through state 2, otherwise it goes straight to state 1; state 2 then moves
					// to 1 at once, so both paths load the same data.
					engine.settings.values[5] --;
					engine.saveSettings();

					if(engine.settings.values[5] <= 0){
						enterState(2);
					}else{
						enterState(1);
					}
				}catch (Exception ex){
					lastError = ex;
					ex.printStackTrace();
					text = NetworkState.localize("读取失败。");
					enterState(4);
					return ;
				}
			}
			if(state == 2){
				enterState(1);
			}

			if(state == 1){
				try{
					// progressMax is set to 64 before any loadStep increment, so the bar fills in
					// 64ths.
					subStep = 0;
					progressMax = 64;
					loadStep = 0;
					// Each shared sprite set is released and set to null before its replacement is
					// built, so a repeated run does not keep the old one alongside the new.
					if(engine.rewardBoard != null)
						engine.rewardBoard.release();
					engine.rewardBoard = null;

					engine.rewardBoard = new SpriteSet();
					engine.rewardBoard.load(Game.startConfig[1][1]);

					loadStep ++;

					// Locked slots get value -1 and state 0, then unlocked slots get state 1.
					// Because the unlocked pass runs second, a slot listed in both ends with state
					// 1 and value -1.
					for (int i=0; i<Game.lockedSlots.length; i++) {
						engine.rewardBoard.cells[Game.lockedSlots[i]].setValue(-1);
						engine.rewardBoard.cells[Game.lockedSlots[i]].setState(0);
					}
					loadStep ++;

					for (int i=0; i<Game.unlockedSlots.length; i++) {
						engine.rewardBoard.cells[Game.unlockedSlots[i]].setState(1);
					}
					loadStep ++;

					if(engine.stageTable6 != null)
						engine.stageTable6.release();
					engine.stageTable6 = null;

					// Sprite tables come from archive 1, entries 3, 5 to 7 and 9 to 21, with one
					// loadStep increment each.
					engine.stageTable6 = new SpriteSet().init();
					engine.stageTable6.load(ralrarex.android.resource.ResourceArchive.readBytes(1, 6));

					loadStep ++;

					if(engine.stageTable20 != null)
						engine.stageTable20.release();
					engine.stageTable20 = null;

					engine.stageTable20 = new SpriteSet().init();
					engine.stageTable20.load(ralrarex.android.resource.ResourceArchive.readBytes(1, 20));

					loadStep ++;

					if(engine.stageTable5 != null)
						engine.stageTable5.release();
					engine.stageTable5 = null;

					engine.stageTable5 = new SpriteSet().init();
					engine.stageTable5.load(ralrarex.android.resource.ResourceArchive.readBytes(1, 5));

					loadStep ++;

					if(engine.stageTable17 != null)
						engine.stageTable17.release();
					engine.stageTable17 = null;

					engine.stageTable17 = new SpriteSet().init();
					engine.stageTable17.load(ralrarex.android.resource.ResourceArchive.readBytes(1, 17));

					loadStep ++;

					if(engine.stageTable3 != null)
						engine.stageTable3.release();
					engine.stageTable3 = null;

					// stageTable3 is the fifth table loaded. After a failure, update() shows the
					// panel instead of a message box only if this set is non-null.
					engine.stageTable3 = new SpriteSet().init();
					engine.stageTable3.load(ralrarex.android.resource.ResourceArchive.readBytes(1, 3));

					loadStep ++;

					if(engine.stageTable7 != null)
						engine.stageTable7.release();
					engine.stageTable7 = null;

					engine.stageTable7 = new SpriteSet().init();
					engine.stageTable7.load(ralrarex.android.resource.ResourceArchive.readBytes(1, 7));

					loadStep ++;

					if(engine.stageTable21 != null)
						engine.stageTable21.release();
					engine.stageTable21 = null;

					engine.stageTable21 = new SpriteSet().init();
					engine.stageTable21.load(ralrarex.android.resource.ResourceArchive.readBytes(1, 21));

					loadStep ++;

					if(engine.stageTable10 != null)
						engine.stageTable10.release();
					engine.stageTable10 = null;

					engine.stageTable10 = new SpriteSet().init();
					engine.stageTable10.load(ralrarex.android.resource.ResourceArchive.readBytes(1, 10));

					loadStep ++;

					if(engine.stageTable9 != null)
						engine.stageTable9.release();
					engine.stageTable9 = null;

					engine.stageTable9 = new SpriteSet().init();
					engine.stageTable9.load(ralrarex.android.resource.ResourceArchive.readBytes(1, 9));

					loadStep ++;

					if(engine.stageTable11 != null)
						engine.stageTable11.release();
					engine.stageTable11 = null;

					engine.stageTable11 = new SpriteSet().init();
					engine.stageTable11.load(ralrarex.android.resource.ResourceArchive.readBytes(1, 11));

					loadStep ++;

					if(engine.stageTable12 != null)
						engine.stageTable12.release();
					engine.stageTable12 = null;

					engine.stageTable12 = new SpriteSet().init();
					engine.stageTable12.load(ralrarex.android.resource.ResourceArchive.readBytes(1, 12));

					loadStep ++;

					if(engine.stageTable13 != null)
						engine.stageTable13.release();
					engine.stageTable13 = null;

					engine.stageTable13 = new SpriteSet().init();
					engine.stageTable13.load(ralrarex.android.resource.ResourceArchive.readBytes(1, 13));

					loadStep ++;

					if(engine.stageTable14 != null)
						engine.stageTable14.release();
					engine.stageTable14 = null;

					engine.stageTable14 = new SpriteSet().init();
					engine.stageTable14.load(ralrarex.android.resource.ResourceArchive.readBytes(1, 14));

					loadStep ++;

					if(engine.stageTable15 != null)
						engine.stageTable15.release();
					engine.stageTable15 = null;

					engine.stageTable15 = new SpriteSet().init();
					engine.stageTable15.load(ralrarex.android.resource.ResourceArchive.readBytes(1, 15));

					loadStep ++;

					if(engine.stageTable16 != null)
						engine.stageTable16.release();
					engine.stageTable16 = null;

					engine.stageTable16 = new SpriteSet().init();
					engine.stageTable16.load(ralrarex.android.resource.ResourceArchive.readBytes(1, 16));

					loadStep ++;

					if(engine.stageTable18 != null)
						engine.stageTable18.release();
					engine.stageTable18 = null;

					engine.stageTable18 = new SpriteSet().init();
					engine.stageTable18.load(ralrarex.android.resource.ResourceArchive.readBytes(1, 18));

					loadStep ++;

					if(engine.stageTable19 != null)
						engine.stageTable19.release();
					engine.stageTable19 = null;

					engine.stageTable19 = new SpriteSet().init();
					engine.stageTable19.load(ralrarex.android.resource.ResourceArchive.readBytes(1, 19));

					loadStep ++;

					{
						// Block 0 of entry 1 is copied out and the archive read ended before any
						// parsing. The block is then opened as an archive of named text files
						// through ArchiveReader, which the finally below closes.
						ralrarex.android.resource.ResourceArchive entry = ralrarex.android.resource.ResourceArchive.openEntry(1);
						byte[] archive = entry.readBlock(0);
						ralrarex.android.resource.ResourceArchive.endRead();

						loadStep ++;

						ArchiveReader reader = null;
						try {
							reader = new ArchiveReader(archive);

							{
								loadStep ++;

								java.io.InputStream is = null;
								try {
									is = reader.openStream("manual.txt");

									loadStep ++;
									byte[] temp = DataIO.readAll(is);
									loadStep ++;
									// Manual text is split into lines on '|'.
									engine.manualLines = StringUtil.split(new String(temp), "|");
								} finally {
									if (is != null) {
										is.close();
									}
								}
							}
							{
								loadStep ++;
								java.io.InputStream in = null;
								try {
									in = reader.openStream("talk.txt");
									byte[] temp = DataIO.readAll(in);
									Game.talkLines = StringUtil.split(new String(temp), "|");
								} finally {
									if (in != null) {
										in.close();
									}
								}
							}
							{
								loadStep ++;
								java.io.InputStream in = null;
								try {
									in = reader.openStream("news.txt");
									byte[] temp = DataIO.readAll(in);
									String[] lines = StringUtil.split(new String(temp), "|");
									// Each news record is an id, a title and a body separated by
									// tabs. A record with fewer than three fields, or with a
									// non-numeric id, throws and ends in the load-failure path at
									// state 3.
									engine.newsIds = new int[lines.length];
									engine.newsTitles = new String[lines.length];
									engine.newsBodies = new String[lines.length];
									for (int j = 0; j < lines.length; j++) {
										String[] frags = StringUtil.split(lines[j], "\t");
										engine.newsIds[j] = Integer.parseInt(frags[0]);
										engine.newsTitles[j] = frags[1];
										engine.newsBodies[j] = frags[2];
									}
								} finally {
									if (in != null) {
										in.close();
									}
								}
							}
							{
								loadStep ++;
								// Each table below is built the same way: one record per line from
								// readEntryLines, most constructors also taking the line index,
								// and then the array is replaced by Game.copyArray with a tag
								// number specific to that table. Any exception skips the remaining
								// tables and leads to state 3.
								String[] linesA = StringUtil.readEntryLines(reader, "events.txt");
								engine.eventList = new RangeTable[linesA.length];
								for (int op = 0; op < linesA.length; op++) {
									engine.eventList[op] = new RangeTable(linesA[op]);
								}
								engine.eventList = (RangeTable[]) Game.copyArray(engine.eventList, 3);
							}
							{
								// reads evtmsgs.txt (event messages)
								loadStep ++;
								java.io.InputStream in = null;
								try {
									in = reader.openStream("evtmsgs.txt");
									byte[] temp = DataIO.readAll(in);
									engine.eventMessages = StringUtil.split(new String(temp), "|");
								} finally {
									if (in != null) {
										in.close();
									}
								}
							}
							{
								loadStep ++;
								java.io.InputStream in = null;
								try {
									in = reader.openStream("strtbl.txt");
									byte[] temp = DataIO.readAll(in);
									// Split on newlines, unlike the '|'-separated files, and
									// stored in the static RangeTable.names after the event
									// RangeTables above were built.
									RangeTable.names= StringUtil.split(new String(temp), "\n");
								} finally {
									if (in != null) {
										in.close();
									}
								}
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "charas.txt");
								engine.characterLines = linesA;
								engine.characters = new CharacterRecord[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.characters[op] = new CharacterRecord(op, linesA[op]);
								}
								engine.characters = (CharacterRecord[]) Game.copyArray(engine.characters, 1);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "chips.txt");
								engine.chips = new Building[linesA.length];
								for(int op=0; op<engine.chips.length; op++){
									engine.chips[op] = new Building(op, linesA[op]);
								}
								engine.chips = (Building[]) Game.copyArray(engine.chips, 2);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "items.txt");
								engine.buildingList = new Item[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.buildingList[op] = new Item(op, linesA[op]);
								}
								engine.buildingList = (Item[]) Game.copyArray(engine.buildingList, 4);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "equip.txt");
								engine.equipments = new Character[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.equipments[op] = new Character(op, linesA[op]);
								}
								engine.equipments = (Character[]) Game.copyArray(engine.equipments, 16);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "kyouka_pattern.txt");
								engine.kyoukaPatterns = new SkillCurve[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.kyoukaPatterns[op] = new SkillCurve(op, linesA[op]);
								}
								engine.kyoukaPatterns = (SkillCurve[]) Game.copyArray(engine.kyoukaPatterns, 24);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "shinka_pattern.txt");
								engine.shinkaPatterns = new Recipe[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.shinkaPatterns[op] = new Recipe(op, linesA[op]);
								}
								engine.shinkaPatterns = (Recipe[]) Game.copyArray(engine.shinkaPatterns, 25);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "equip_cmb.txt");
								engine.equipCombos = new Weapon[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.equipCombos[op] = new Weapon(op, linesA[op]);
								}
								engine.equipCombos= (Weapon[]) Game.copyArray(engine.equipCombos, 28);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "vehicle.txt");
								engine.vehicles = new AnimationRecord[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.vehicles[op] = new AnimationRecord(op, linesA[op]);
								}
								engine.vehicles = (AnimationRecord[]) Game.copyArray(engine.vehicles, 5);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "cloth.txt");
								engine.clothes = new Task[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.clothes[op] = new Task(linesA[op]);
								}
								engine.clothes = (Task[]) Game.copyArray(engine.clothes, 7);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "map.txt");
								engine.maps = new Quest[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.maps[op] = new Quest(op, linesA[op]);
								}
								engine.maps = (Quest[]) Game.copyArray(engine.maps, 8);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "skill.txt");
								engine.skills = new Status[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.skills[op] = new Status(op, linesA[op]);
								}
								engine.skills = (Status[]) Game.copyArray(engine.skills, 14);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "kosei.txt");
								engine.koseis = new Skill[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.koseis[op] = new Skill(op, linesA[op]);
								}
								engine.koseis = (Skill[]) Game.copyArray(engine.koseis, 18);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "syumi.txt");
								engine.syumis = new TaskRecord[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.syumis[op] = new TaskRecord(op, linesA[op]);
								}
								engine.syumis = (TaskRecord[]) Game.copyArray(engine.syumis, 13);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "sozai.txt");
								engine.sozais = new Energy[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.sozais[op] = new Energy(op, linesA[op]);
								}
								engine.sozais = (Energy[]) Game.copyArray(engine.sozais, 10);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "syouhin.txt");
								engine.syouhins = new LevelRecord[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.syouhins[op] = new LevelRecord(op, linesA[op]);
								}
								engine.syouhins = (LevelRecord[]) Game.copyArray(engine.syouhins, 19);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "stage_group.txt");
								engine.stageGroups = new UnitGroup[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.stageGroups[op] = new UnitGroup(op, linesA[op]);
								}
								engine.stageGroups = (UnitGroup[]) Game.copyArray(engine.stageGroups, 20);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "stage.txt");
								engine.stages = new Unit[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.stages[op] = new Unit(op, linesA[op]);
								}
								engine.stages = (Unit[]) Game.copyArray(engine.stages, 17);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "stage_shop.txt");
								engine.stageShops = new Difficulty[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.stageShops[op] = new Difficulty(op, linesA[op]);
								}
								engine.stageShops = (Difficulty[]) Game.copyArray(engine.stageShops, 29);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "visit_anime.txt");
								engine.visitAnimes = new RewardRecord[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.visitAnimes[op] = new RewardRecord(op, linesA[op]);
								}
								engine.visitAnimes = (RewardRecord[]) Game.copyArray(engine.visitAnimes, 12);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "kichi_equip.txt");
								engine.kichiEquips = new Stage[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.kichiEquips[op] = new Stage(op, linesA[op]);
								}
								engine.kichiEquips = (Stage[]) Game.copyArray(engine.kichiEquips, 22);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "company.txt");
								engine.companies = new Product[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.companies[op] = new Product(op, linesA[op]);
								}
								engine.companies = (Product[]) Game.copyArray(engine.companies, 26);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "company_skill.txt");
								engine.companySkills = new Blueprint[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.companySkills[op] = new Blueprint(op, linesA[op]);
								}
								engine.companySkills = (Blueprint[]) Game.copyArray(engine.companySkills, 27);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "team_battle.txt");
								engine.teamBattles = new GroupRecord[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.teamBattles[op] = new GroupRecord(op, linesA[op]);
								}
								engine.teamBattles = (GroupRecord[]) Game.copyArray(engine.teamBattles, 30);
								{
									// team_patrol.txt is read in the same step as team_battle.txt,
									// with no loadStep increment of its own.
									String[] linesB = StringUtil.readEntryLines(reader, "team_patrol.txt");
									engine.teamPatrols = new SaveState[linesB.length];
									for(int opB=0; opB<linesB.length; opB++){
										engine.teamPatrols[opB] = new SaveState(opB, linesB[opB]);
									}
									engine.teamPatrols = (SaveState[]) Game.copyArray(engine.teamPatrols, 31);
								}
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "rank.txt");
								engine.ranks = new Monster[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.ranks[op] = new Monster(linesA[op]);
								}
								engine.ranks = (Monster[]) Game.copyArray(engine.ranks, 32);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "combination.txt");
								engine.combinations = new Milestone[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.combinations[op] = new Milestone(linesA[op]);
								}
								engine.combinations= (Milestone[]) Game.copyArray(engine.combinations, 33);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "roulette.txt");
								engine.roulettes= new Recipe2[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.roulettes[op] = new Recipe2(linesA[op]);
								}
								engine.roulettes= (Recipe2[]) Game.copyArray(engine.roulettes, 34);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "yuudou.txt");
								engine.yuudous = new MapRecord[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.yuudous[op] = new MapRecord(linesA[op]);
								}
								engine.yuudous = (MapRecord[]) Game.copyArray(engine.yuudous, 38);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "tiem_capsul.txt");
								engine.capsules = new ConfigRecord[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.capsules[op] = new ConfigRecord(linesA[op]);
								}
								engine.capsules = (ConfigRecord[]) Game.copyArray(engine.capsules, 35);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "fukubiki.txt");
								engine.fukubikis = new Mission[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.fukubikis[op] = new Mission(op, linesA[op]);
								}
								engine.fukubikis = (Mission[]) Game.copyArray(engine.fukubikis, 36);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "zisseki.txt");
								engine.zissekis = new RequirementRecord[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.zissekis[op] = new RequirementRecord(op, linesA[op]);
								}
								engine.zissekis = (RequirementRecord[]) Game.copyArray(engine.zissekis, 37);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "charaName.txt");
								engine.charaNames = new NameTag[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.charaNames[op] = new NameTag(linesA[op]);
								}
								engine.charaNames = (NameTag[]) Game.copyArray(engine.charaNames, 39);
							}
							{
								loadStep ++;
								String[] linesA = StringUtil.readEntryLines(reader, "battle_bonus.txt");
								engine.battleBonuses = new NpcRecord[linesA.length];
								for(int op=0; op<linesA.length; op++){
									engine.battleBonuses[op] = new NpcRecord(linesA[op]);
								}
								engine.battleBonuses = (NpcRecord[]) Game.copyArray(engine.battleBonuses, 40);
							}
							{
								// Empty step that only advances the bar.
								loadStep ++;
							}
						} finally {
							if (reader != null) {
								reader.close();
							}
						}

						// After the reader closes, linkResources() runs on the fully loaded tables
						// and settings are saved; loadStep is 63 of 64 at this point.
						loadStep ++;
						engine.linkResources();
						engine.saveSettings();
					}
				}catch(Exception exx){
					lastError = exx;
					exx.printStackTrace();
					text = NetworkState.localize("读取失败。");
					enterState(3);
					return ;
				}
			}

			try {
				// When setting 12 is nonzero, setting 13 is raised by one through Game.clamp and a
				// "count" tracking event is sent. Errors here are ignored and do not stop the
				// boot.
				if (engine.settings.values[12] != 0) {
					engine.settings.values[13] = Game.clamp(engine.settings.values[13] + 1, 0, Integer.MAX_VALUE);
					engine.saveSettings();
					Game.trackEvent("count", "boot_109");
				}
			} catch (Exception ex) {
				// the boot counter is best-effort
			}

			int result;
			try {
				// Starts login, marks an ad as pending unless ads are off, then initialises the
				// game loop. A failure takes ErrorText's message and goes to state 4.
				AppManager.login().start();
				if (!Game.adFree && !engine.isAdRemoved()) {
					Game.adPending = true;
				}
				result = gameLoop.initialize();
			} catch (Exception ex) {
				lastError = ex;
				ex.printStackTrace();
				text = ralrarex.android.resource.ErrorText.getMessage();
				enterState(4);
				return ;
			}
			// A zero result returns with state still 1, so update() only sleeps and draw() keeps
			// showing the progress bar.
			if (result == 0) {
				return ;
			}

			try {
				// Final pause: 10 steps of 50 ms (0.5 s), or 30 steps (1.5 s) when waitKind is 0.
				// Any exception while checking data, including a line that does not parse, sets it
				// to 0.
				waitFrames = 10;
				if (waitKind == 0) {
					waitFrames = 30;
				}
				if (data != null && Integer.parseInt(StringUtil.split(new String(data), "\n")[1]) > 109) {
					waitFrames = 0;
				}
			} catch (Exception ex) {
				waitFrames = 0;
			}
			while (waitFrames > 0) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) { }
				waitFrames --;
				// Key 1048576 cuts the pause short.
				if (uiManager.isKeyPressed(1048576)) {
					waitFrames = 0;
				}
			}
			// With setting 12 at 0, the menu screen is created and attached here and loaded is
			// set, before state 4 starts the hand-off in update().
			if (engine.settings.values[12] == 0) {
				nextForm = new GameMenuScreen(111);
				attach(nextForm);
				this.loaded = true;
			}
			enterState(4);
		}finally{
			// Runs on every exit, early returns included, so worker is null once run() ends.
			worker = null;
		}
	}

	@Override
	public final String toString() {
		return "BootForm:"+state;
	}
}
