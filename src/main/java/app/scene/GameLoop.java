package app.scene;

import ralrarex.android.scene.BaseScene;
import ralrarex.android.scene.SceneManager;
import ralrarex.android.ui.CancelException;
import ralrarex.android.service.SyncService;
import ralrarex.android.ui.Dialog;
import screen.ScreenView;

/**
 * The game's scene stack and its frame loop: each frame takes the input, steps the layers and the
 * scenes, and draws a new picture. A frame lasts at least FRAME_TIME milliseconds.
 */
public final class GameLoop extends SceneManager {
	public static final int FRAME_TIME = 50;
	private static GameLoop instance;

	private ScreenView view;
	private int frame;

	private GameLoop() {
	}

	public static synchronized GameLoop getInstance() {
		if (instance == null) {
			instance = new GameLoop();
		}
		return instance;
	}

	/** The map camera, refreshed when the app pauses and resumes. */
	public void setView(ScreenView view) {
		this.view = view;
	}

	public ScreenView getCurrent() {
		return view;
	}

	/**
	 * Readies play after login: the map camera fits the screen and the game takes its defaults (it
	 * counts as loaded from then on); 0 when there is no camera.
	 */
	public int initialize() {
		if (view == null) {
			return 0;
		}
		view.refresh();
		game2.Game.initDefaults();
		return 1;
	}

	/** A time stamp for waitFrame, taken at the start of a frame. */
	public int getFrameTime() {
		return (int) System.currentTimeMillis();
	}

	/** Sleeps for what is left of the frame that began at start. */
	public void waitFrame(int start) throws InterruptedException {
		int left = FRAME_TIME - ((int) System.currentTimeMillis() - start);
		if (left > 0) {
			Thread.sleep(left);
		}
	}

	/** One frame: the input and the layers (the top layer draws the picture), then the scenes. */
	@Override
	public void update() throws InterruptedException {
		frame++;
		Dialog.getInstance().update();
		super.update();
		// the check reads the bottom scene: none once the game has ended
		if (SyncService.getInstance() != null && getSceneCount() > 0) {
			SyncService.getInstance().detectCheat();
		}
	}

	/** The frames run since the start. */
	public int getFrame() {
		return frame;
	}

	/**
	 * Whether form shows with top on the stack: it is top, or it is below top with only popups
	 * (scene id 4) above it.
	 */
	public synchronized boolean isShowing(BaseScene top, BaseScene form) {
		int i = getSceneCount() - 1;
		if (top != getCurrentScene()) {
			return false;
		}
		for (; i >= 0 && getScene(i) != form; i--) {
			if (getScene(i).getSceneId() != 4) {
				return false;
			}
		}
		return i >= 0;
	}

	/** The number of scenes (getSceneCount). */
	public int getDepth() {
		return getSceneCount();
	}

	/**
	 * Shows a new picture now, for a screen that waits inside its own update (the scenes are not
	 * stepped again).
	 */
	public void tick() {
		Dialog.getInstance().repaint();
	}

	/** The same as tick. */
	public void refresh() {
		tick();
	}

	/** Forgets the keys pressed so far, so that a wait does not act on them later. */
	public void reset() {
		Dialog.getInstance().clearInput();
	}

	/** The same as getCurrentScene. */
	public BaseScene getTop() {
		return getCurrentScene();
	}

	/** The same as getSceneCount. */
	public int sceneCount() {
		return getSceneCount();
	}

	/** The same as add(scene). */
	public boolean pushScene(BaseScene scene) {
		return add(scene);
	}

	/** The same as getSceneCount. */
	public int stackHeight() {
		return getSceneCount();
	}

	/** The same as add(scene). */
	public boolean post(BaseScene scene) {
		return add(scene);
	}

	/** The same as stop. */
	public void finish() {
		stop();
	}

	/** The same as add(parent, scene). */
	public boolean show(BaseScene parent, BaseScene scene) {
		return add(parent, scene);
	}

	/** The same as add(scene). */
	public boolean show(BaseScene scene) {
		return add(scene);
	}

	/** The same as getCurrentScene. */
	public BaseScene currentScene() {
		return getCurrentScene();
	}

	/** The same as update. */
	public void processFrame() throws InterruptedException {
		update();
	}

	/** The same as switchTo(scene). */
	public boolean changeScene(BaseScene scene) {
		return switchTo(scene);
	}

	/** The same as add(parent, scene). */
	public boolean push(BaseScene parent, BaseScene scene) {
		return add(parent, scene);
	}

	/** Closes every scene and makes scene the only one. */
	public boolean switchTo(BaseScene scene) {
		synchronized (this) {
			for (int i = getSceneCount() - 1; i >= 0; i--) {
				remove(getScene(i));
			}
			add(scene);
		}
		return true;
	}

	/** Replaces parent with scene; with no parent, every scene. */
	public boolean switchTo(BaseScene parent, BaseScene scene) {
		if (parent == null) {
			return switchTo(scene);
		}
		transition(parent, scene);
		return true;
	}

	/** Closes the top scene. */
	public boolean goBack() {
		BaseScene top = getCurrentScene();
		if (top != null) {
			remove(top);
		}
		return true;
	}

	/** Abandons the rest of this frame (the stack changed under it); the next frame starts anew. */
	public void restart() {
		throw new CancelException();
	}

	/** Ends the loop: every scene leaves. */
	public void stop() {
		clear();
	}

	public String getSceneName(int index) {
		return getScene(index).toString();
	}
}
