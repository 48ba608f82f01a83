/*
 * Runs one of three install flows picked by mode, driven frame by frame from update() and painted
 * by draw(). Mode 0 connects, then starts a worker thread (run() on this same object) that
 * requests a bonus and reports back only through workerResult. Mode 1 shows a dialog for the
 * configured install URL and then finishes. Mode 2 waits in 50 ms sleeps until skipSleep is set,
 * then finishes. load() must run before update() so that step and skipSleep start from their
 * initial values.
 */
package app.billing2;

import app.bonus.InstallBonusManager;
import app.core.AppManager;
import app.core.TextTranslator;
import app.scene.BaseScreen;
import app.scene.GameLoop;
import app.scene.GameMenuScreen;
import game2.Game;
import java.io.IOException;
import ralrarex.android.config.AppConfig;
import ralrarex.android.scene.BaseScene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Dialog;

/**
 * Screen that runs one install flow per mode (0 to 2) and also serves as the Runnable for its own
 * worker thread. workerResult carries the worker's result to the UI thread: 0 means no result, 1
 * running, 2 done and 3 failed.
 */
public final class InstallForm extends BaseScreen implements Runnable {

    /**
     * One row per mode (0 to 2); columns 0 and 1 are Game.slots indexes for the soft keys, and
     * column 2 is the extra downward shift used when the root scene is at the bottom of the stack.
     */
    private static final int[][] offsetTable = { { 0, 3, 13 }, { 0, 0, 13 }, { 0, 0, 13 } };

    /**
     * Read by waitStep() on every mode-2 frame; load() clears it for mode 2, so that mode keeps
     * sleeping until it is set to true.
     */
    public static volatile boolean skipSleep = false;

    private int originX;
    private int originY;
    private int progress;
    /**
     * The worker's bonus request and the finish on a worker result both happen only while this is
     * 0.
     */
    private int stopped;

    private int tickCount2 = 0;
    /**
     * Frame counters kept below Integer.MAX_VALUE by the modulo after each increment.
     */
    private int yieldCount = 0;
    /**
     * Progress of modes 0 and 1 through their per-frame steps; load() resets it to 0.
     */
    private int step;
    /**
     * True until the first update(), so draw() skips the scene-stack check before the form has
     * been updated.
     */
    public boolean fresh = true;
    public int mode;

    private volatile int workerResult = 0;
    private String errorMessage;

    private Thread worker;

    public int selection2 = -1;

    public int choice = -1;

    public InstallForm(int mode) {
        super(905);
        this.mode = mode;
        this.fresh = true;
    }

    /**
     * Leaves mode at its default 0, so this form runs the connect-and-worker flow.
     */
    public InstallForm() {
        super(905);
        this.fresh = true;
    }

    /**
     * Returns finish()'s result when skipSleep is set; otherwise it sleeps 50 ms and returns true.
     */
    private boolean waitStep() {
        this.yieldCount++;
        // The value wraps to 0 instead of overflowing: MAX_VALUE - 1 plus 1 gives MAX_VALUE, and
        // MAX_VALUE % MAX_VALUE is 0.
        this.yieldCount = this.yieldCount % Integer.MAX_VALUE;
        boolean isTest = true;

        if (InstallForm.skipSleep) {
            isTest = finish();
        } else {
            try {
                Thread.yield();
                Thread.sleep(50);
            } catch (Exception ex) {
                // ignored
            }

        }
        return isTest;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int x = this.originX;
        int y = this.originY;

        if (gameLoop.sceneAt(0) == engine.rootScene) {
            y += InstallForm.offsetTable[this.mode][2];
        }
        // Centers the 240x240 layout on larger screens, for example a 320x240 screen adds (320 -
        // 240) / 2 = 40 to x.
        if (Keys.width() > 240 || Keys.height() > 240) {
            x += (Keys.width() - 240) / 2;
            y += (Keys.height() - 240) / 2;
        }
        int ox = canvas.getOffsetX();
        int oy = canvas.getOffsetY();
        canvas.setOffset(x + ox, y + oy);
        try {
            if (!this.fresh) {
                // The stack check below runs only when lockViewport reports false.
                boolean paused = engine.lockViewport(this);
                if (!paused) {
                    // draw only while every scene above this form is a matching menu
                    BaseScene topScene = gameLoop.getTop();

                    boolean installAllowed = topScene.getSceneId() == 4;
                    if (installAllowed) {
                        GameMenuScreen s = (GameMenuScreen) topScene;
                        installAllowed = s.isMode2() ? true : s.mode == this.mode;
                    }
                    if (installAllowed) {
                        // Walks down from the scene just under the top until it reaches this form;
                        // each scene in between must be a mode-2 menu, or nothing is drawn.
                        for (int i = gameLoop.stackHeight() - 2; i >= 0 && installAllowed; i--) {
                            BaseScene bs = gameLoop.sceneAt(i);
                            if (bs != this) {
                                installAllowed = bs.getSceneId() == 4 ? ((GameMenuScreen) bs).isMode2() : false;
                            } else {
                                break;
                            }
                        }
                        if (!installAllowed) {
                            // Returning here still restores the canvas offset in the finally
                            // block.
                            return;
                        }
                    } else {
                        return;
                    }
                }
                if (this.isReady()) {
                    if (this.workerResult == 0) {
                        if (this.mode == 0 ? true : this.mode == 1) {
                            // the installer modes show no waiting panel
                        } else if (this.mode == 2) {
                            // Mode 2 waits with a 212x102 panel; the returned rectangle values
                            // place the text below.
                            int[] rc = drawPanelWithSize(
                                    canvas,
                                    212,
                                    102,
                                    "",
                                    5,
                                    6,
                                    7,
                                    4);
                            canvas.setColor(30, 30, 30);
                            // x is 106 (half the panel width) past rc[9], and y is the midpoint of
                            // rc[6] and rc[8], raised by 6.
                            canvas.drawText(
                                    TextTranslator.translate("\u8bf7\u7a0d\u7b49\u3002"),
                                    rc[9] + 106,
                                    rc[6] + (rc[8] - rc[6]) / 2 - 6,
                                    2);
                        }
                        return;
                    }

                    // progress counts frames of update() spent in worker state 1, so the game loop
                    // is reset once, on the first such frame.
                    if (this.progress == 1) {
                        GameLoop.getInstance().reset();
                    }

                    if (this.progress <= 1) {
                        try {
                            Thread.yield();
                            Thread.sleep(50);
                        } catch (Exception ex) {
                            // ignored
                        }
                    }
                }

            }
        } catch (Exception ex) {
            // ignored
        } finally {
            // Restores the caller's offset, which was shifted by this form's origin above.
            canvas.setOffset(ox, oy);
        }
    }

    @Override
    public boolean load() throws IOException {
        super.load();
        if (this.mode == 0) {
            this.step = 0;
        } else if (this.mode == 1) {
            this.step = 0;
        } else if (this.mode == 2) {
            InstallForm.skipSleep = false;
        }
        return true;
    }

    @Override
    public boolean update() throws InterruptedException {
        super.update();
        fresh = false;

        // a finished worker state skips the input and step handling for this frame
        boolean handled = false;
        // States 2 and 3 are consumed (set back to 0) before finishing, so each worker result
        // finishes the form only once.
        if (this.workerResult != 0) {
            if (this.workerResult == 1) {
                this.progress++;
                handled = true;
            } else if (this.workerResult == 2) {
                this.workerResult = 0;
                if (this.stopped == 0) {
                    finish();
                    handled = true;
                }
            } else if (this.workerResult == 3) {
                this.workerResult = 0;
                if (this.stopped == 0) {
                    finish();
                    handled = true;
                }
            }
        }
        if (!handled) {
            int count = 0;
            if (uiManager.isHeld(131072)) {
                count++;
            }
            if (uiManager.isHeld(524288)) {
                count++;
            }
            if (uiManager.isHeld(65536)) {
                count++;
            }
            if (uiManager.isHeld(262144)) {
                count++;
            }
            // Holding two or more of the four watched keys at the same time clears all input for
            // this frame.
            if (count > 1) {
                uiManager.clearInput();
            }
            this.tickCount2++;
            this.tickCount2 = this.tickCount2 % Integer.MAX_VALUE;

            engine.layers.items[0].refresh();
            engine.layers.items[1].refresh();

            // Mode 0 connects on the first frame and starts the worker on the next. workerResult
            // becomes 1, so later frames take the handled branch and no second worker starts.
            if (this.mode == 0) {
                if (this.step == 0) {
                    AppManager.login().connect();
                    this.step = 1;
                } else if (this.step == 1) {
                    this.stopped = 0;
                    this.workerResult = 1;
                    this.errorMessage = null;
                    this.progress = 0;
                    this.worker = new Thread(this);
                    this.worker.start();
                }
            } else if (this.mode == 1) {
                if (this.step == 0) {
                    this.step = 1;
                    engine.setLoading(true);
                } else if (this.step == 1) {
                    this.step = 2;
                    // If the dialog cannot be shown, a failure panel is pushed; step is already 2,
                    // so the form still finishes on the next frame.
                    if (!Dialog.show(AppConfig.installUrl)) {
                        GameMenuScreen scene = GameMenuScreen.createPanel(TextTranslator.translate("\u901a\u4fe1\u5931\u8d25\u3002"));
                        transitionTo(scene);
                    }

                } else if (this.step == 2) {
                    this.finish();
                }

            } else if (this.mode == 2) {
                // Mode 2 finishes only through waitStep(), once skipSleep is true.
                this.waitStep();
            }

        }
        // While a worker state is pending, both soft keys use slot 0 instead of the mode's
        // entries.
        int ks1 = InstallForm.offsetTable[this.mode][0];
        int ks2 = InstallForm.offsetTable[this.mode][1];
        if (this.workerResult != 0) {
            ks1 = 0;
            ks2 = 0;
        }
        combineBits(Game.slots[ks1], Game.slots[ks2]);
        return true;
    }

    @Override
    public String toString() {
        return "InstallForm:" + this.mode;
    }

    @Override
    public boolean isFinished() {
        return true;
    }

    @Override
    public boolean isCancellable() {
        super.isCancellable();
        return true;
    }

    @Override
    public void run() {
        // Runs on the worker thread and reports only through workerResult and errorMessage.
        // Catching Throwable turns any failure into state 3.
        try {
            // Blocks this thread until the bonus manager is available; the UI thread keeps polling
            // workerResult in the meantime.
            InstallBonusManager im = InstallBonusManager.waitForResult();
            if (this.stopped == 0) {
                im.requestBonus();
            }
            this.workerResult = 2;

        } catch (Throwable err) {
            // errorMessage is written before the volatile write of 3, so a UI thread that reads
            // state 3 also sees the message.
            this.errorMessage = err.toString();
            this.workerResult = 3;

        } finally {
            // Clears the thread reference whether the request succeeded or failed.
            this.worker = null;
        }
    }
}
