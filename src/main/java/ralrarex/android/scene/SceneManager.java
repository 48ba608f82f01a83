package ralrarex.android.scene;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Vector;

import ralrarex.android.ui.Canvas;

/**
 * The stack of scenes, bottom (index 0) to top. A scene added is loaded at the next frame
 * (state 1), then runs (state 2): the top one is updated each frame and all are drawn. A scene
 * removed closes (state 3) and leaves the stack, unloaded by isCancellable, once isFinished.
 */
public abstract class SceneManager {
	private static SceneManager current;
	private final Vector<BaseScene> scenes = new Vector<BaseScene>();
	private volatile boolean paused;

	protected SceneManager() {
		current = this;
	}

	/** Whether the scene is on the stack. */
	public static boolean contains(BaseScene scene) {
		return current != null && current.scenes.contains(scene);
	}

	/** Puts the scene on top; true. */
	public synchronized boolean add(BaseScene scene) {
		insert(scenes.size(), scene);
		return true;
	}

	/** Puts the scene right above its parent (on top when the parent is null or not on the stack); true. */
	public synchronized boolean add(BaseScene parent, BaseScene scene) {
		int i = scenes.indexOf(parent);
		insert(i < 0 ? scenes.size() : i + 1, scene);
		return true;
	}

	/** Closes the scene; it leaves the stack at a later frame. */
	public synchronized void remove(BaseScene scene) {
		if (scenes.contains(scene)) {
			scene.state = 3;
		}
	}

	/** Closes before and puts after in its place. */
	public synchronized void transition(BaseScene before, BaseScene after) {
		int i = scenes.indexOf(before);
		remove(before);
		insert(i < 0 ? scenes.size() : i + 1, after);
	}

	public synchronized int getSceneCount() {
		return scenes.size();
	}

	public synchronized BaseScene getScene(int index) {
		return scenes.elementAt(index);
	}

	/** The top scene, or null. */
	public synchronized BaseScene getCurrentScene() {
		return scenes.isEmpty() ? null : scenes.lastElement();
	}

	/** Puts the scene on top and loads it at once, also while the stack is paused: a form's caller goes on as if it ran. */
	public boolean addForm(BaseScene scene) {
		add(scene);
		load(scene);
		return true;
	}

	/** The same as add(parent, scene). */
	public boolean addDialog(BaseScene parent, BaseScene scene) {
		return add(parent, scene);
	}

	/** The same as getScene. */
	public BaseScene sceneAt(int index) {
		return getScene(index);
	}

	/** Holds the scenes still (no load, update or leaving) until resume; they are still drawn. */
	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	/** The same as getCurrentScene. */
	public BaseScene current() {
		return getCurrentScene();
	}

	/** Asks for a new picture now (the screens draw every frame anyway). */
	public void repaint() {
		ralrarex.android.ui.Dialog.getInstance().repaint();
	}

	/** Empties the stack, unloading every scene. */
	public synchronized void clear() {
		while (!scenes.isEmpty()) {
			drop(scenes.lastElement());
		}
	}

	/**
	 * One frame: loads the new scenes, updates the top running one, and lets the closed ones
	 * that are finished leave.
	 */
	public void update() throws InterruptedException {
		if (paused) {
			return;
		}
		BaseScene[] all = snapshot();
		for (BaseScene s : all) {
			load(s);
		}
		BaseScene top = getCurrentScene();
		if (top != null && top.state == 2) {
			top.update();
		}
		for (BaseScene s : snapshot()) {
			if (s.state == 3 && s.isFinished()) {
				synchronized (this) {
					drop(s);
				}
			}
		}
	}

	/** Draws the running and closing scenes, bottom first; a scene is not dropped (clear) while drawn. */
	public synchronized void draw(Canvas g) {
		for (BaseScene s : snapshot()) {
			if (s.state == 2 || s.state == 3) {
				s.draw(g);
			}
		}
	}

	/** Loads a new scene (state 1) once, on whichever thread comes first, and lets it run. */
	private void load(BaseScene s) {
		synchronized (s) {
			if (s.state != 1) {
				return;
			}
			try {
				s.load();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			if (s.state == 1) {
				s.state = 2;
			}
		}
	}

	private synchronized BaseScene[] snapshot() {
		return scenes.toArray(new BaseScene[scenes.size()]);
	}

	private void insert(int index, BaseScene scene) {
		scene.manager = this;
		scene.state = 1;
		scenes.insertElementAt(scene, index);
	}

	private void drop(BaseScene scene) {
		scenes.removeElement(scene);
		scene.isCancellable();
		scene.state = 0;
	}
}
