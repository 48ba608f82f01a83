package ralrarex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import ralrarex.android.scene.SceneManager;
import ralrarex.android.service.SyncService;

/**
 * The game's Activity: shows the Dialog surface in a view, feeds it keys and touches, and runs
 * the game thread (runMain) from onCreate. Its state as a Scene is 0 until setState changes it.
 */
public abstract class IApplication extends Activity implements Scene {
	private static IApplication instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private GameView view;
	private Thread gameThread;
	private volatile int state;

	protected IApplication() {
		instance = this;
	}

	public static IApplication getInstance() {
		return instance;
	}

	/*
	 * The game starts in the subclass's constructor, before Android attaches the Activity to its
	 * context: until then the application's context answers for it.
	 */
	private Context early() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public AssetManager getAssets() {
		return getBaseContext() != null ? super.getAssets() : early().getAssets();
	}

	@Override
	public Resources getResources() {
		return getBaseContext() != null ? super.getResources() : early().getResources();
	}

	@Override
	public java.io.File getFilesDir() {
		return getBaseContext() != null ? super.getFilesDir() : early().getFilesDir();
	}

	@Override
	public WindowManager getWindowManager() {
		WindowManager w = super.getWindowManager();
		return w != null ? w : (WindowManager) early().getSystemService(Context.WINDOW_SERVICE);
	}

	/** Sleeps the calling thread; an interrupt ends the sleep early. */
	public static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A system property (null when unset). */
	public static String getProperty(String key) {
		return System.getProperty(key);
	}

	/** The game thread's body. */
	protected abstract void runMain();

	/** Asks the game thread to end. */
	public abstract void requestStop();

	public abstract SceneManager getSceneManager();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startGame();
	}

	/** Shows the game's view and starts the game thread: onCreate's part after the Activity's own. */
	public void startGame() {
		view = new GameView();
		setContentView(view);
		view.requestFocus();
		gameThread = new Thread(this::runMain, "game");
		gameThread.start();
	}

	/** Pausing saves the game through the server service (its onUpdate). */
	@Override
	protected void onPause() {
		super.onPause();
		if (SyncService.getInstance() != null) {
			SyncService.getInstance().onUpdate();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (SyncService.getInstance() != null) {
			SyncService.getInstance().onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/** Screen mode: 1 shows the game full screen, without title and status bars. */
	public void setMode(int mode) {
		if (mode == 1) {
			handler.post(() -> {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				if (getActionBar() != null) {
					getActionBar().hide();
				}
			});
		}
	}

	/** Ends the activity; the game thread ends with it. */
	public void quit() {
		requestStop();
		handler.post(this::finish);
	}

	/** The same as quit. */
	public void exit() {
		quit();
	}

	public GameView getView() {
		return view;
	}

	/** A handler on the UI thread. */
	public Handler getHandler() {
		return handler;
	}

	/** The game view's width in pixels (the window's before the view is laid out). */
	public int getDisplayWidth() {
		return view != null && view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels;
	}

	/** The same as getInstance. */
	public static IApplication getActivity() {
		return instance;
	}

	/** The same as getInstance. */
	public static IApplication getContext() {
		return instance;
	}

	/** The same as getDisplayWidth. */
	public int getWidth() {
		return getDisplayWidth();
	}

	/** The same as getDisplayHeight. */
	public int getHeight() {
		return getDisplayHeight();
	}

	/** The same as getDisplayHeight. */
	public int getScreenHeight() {
		return getDisplayHeight();
	}

	public int getDisplayHeight() {
		return view != null && view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels;
	}

	/** The percentage at which a 240-unit square fills the shorter side of the view. */
	public int getScale() {
		return Math.min(getDisplayWidth(), getDisplayHeight()) * 100 / 240;
	}

	/** The screen density as a percentage of 160 dpi. */
	public int getDensity() {
		return metrics().densityDpi * 100 / DisplayMetrics.DENSITY_DEFAULT;
	}

	/** The display's rotation from its natural orientation, in quarter turns (0-3). */
	public int getRotation() {
		android.view.Display d = getWindowManager().getDefaultDisplay();
		return d == null ? 0 : d.getRotation();
	}

	/** Whether the display is turned a quarter from its natural orientation. */
	public boolean isRotated() {
		int r = getRotation();
		return r == Surface.ROTATION_90 || r == Surface.ROTATION_270;
	}

	public boolean isLandscape() {
		return getDisplayWidth() > getDisplayHeight();
	}

	private DisplayMetrics metrics() {
		return getResources().getDisplayMetrics();
	}

	/**
	 * The view that shows the Dialog's frames and hands it keys and touches.
	 */
	public final class GameView extends View {
		GameView() {
			super(IApplication.this);
			setFocusable(true);
			setFocusableInTouchMode(true);
		}

		@Override
		protected void onDraw(android.graphics.Canvas canvas) {
			Dialog.getInstance().paint(canvas);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			int key = Dialog.keyBit(keyCode);
			if (key == 0) {
				return super.onKeyDown(keyCode, event);
			}
			Dialog.getInstance().key(key, true);
			return true;
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			int key = Dialog.keyBit(keyCode);
			if (key == 0) {
				return super.onKeyUp(keyCode, event);
			}
			Dialog.getInstance().key(key, false);
			return true;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			Dialog.getInstance().touch(event.getActionMasked(), (int) event.getX(), (int) event.getY());
			return true;
		}

		/** Stops the game thread. */
		public void shutdown() {
			requestStop();
		}
	}
}
