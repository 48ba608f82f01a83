/*
 * Shows a recommended-app panel: a title, a banner, the first lineup item's image and its caption,
 * which opens in clipped steps as frames pass. Once the caption is fully shown, the cursor moves
 * over every lineup item plus one trailing button. Selecting an item opens its URL, and selecting
 * the button finishes the form. load() fills the shared sprite set and the item list that draw()
 * and update() read, and isCancellable() releases both.
 */
package app.billing2;

import app.core.TextTranslator;
import app.effects.Renderer;
import app.lineup.LineupManager;
import app.lineup.model.LineupItem;
import app.scene.BaseScreen;
import game2.Game;
import java.io.IOException;
import ralrarex.android.layer.Anchor;
import ralrarex.android.resource.FileSystem;
import ralrarex.android.scene.BaseScene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.TextBox;

public final class LineupForm extends BaseScreen {

    public int mode;

    private int frameCount;
    private boolean revealed;
    private int[] lineHeights;
    private int cursor;

    /**
     * Shared by all instances; load() replaces it and isCancellable() releases it and sets it to
     * null.
     */
    protected static SpriteSet list;
    private LineupItem[] entries;
    private TextBox label;
    private int focusIndex;

    /**
     * Holds a single row, so updateSoftKeys() can only index mode 0.
     */
    private static final int[][] offsets = { { 0, 0 } };

    public LineupForm() {
        super(903);
    }

    public LineupForm(byte variant) {
        super(903);
        this.mode = 0;
        this.cursor = 0;
    }

    /**
     * Soft keys come from Game.slots at the indexes given by the mode's row.
     */
    private void updateSoftKeys() {
        int i = LineupForm.offsets[mode][0];
        int i1 = LineupForm.offsets[mode][1];

        combineBits(
                Game.slots[i],
                Game.slots[i1]);
    }

    @Override
    public int getValue(int type, int key) {

        // Only the high 16 bits select the value; type 0x00020000 reads the cursor, and any other
        // type goes to the superclass with its low bits removed.
        int t = type & 0xFFFF0000;
        int value = 0;
        switch (t) {
            case 0x00020000: {
                value = this.cursor;
                break;
            }
            default: {
                value = super.getValue(t, key);
                break;
            }
        }
        return value;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int[] shaderParams = LineupForm.list.frames[0].getPart(0, 0);

        // Centers a 240-wide layout and the banner height plus 30; for example, a 320-high screen
        // with a banner height of 80 gives top = (320 - 110) / 2 = 105.
        int left = (Keys.width() - 240) / 2;
        int top = (Keys.height() - (shaderParams[5] + 30)) / 2;
        canvas.setColor(255, 255, 255);

        canvas.drawText(
                TextTranslator.translate("\u63a8\u8350\u5e94\u7528\u60c5\u62a5"),
                Keys.width() / 2,
                top - 31,
                2);

        // The banner part is stretched across the full screen width at its own height.
        canvas.drawImage(
                LineupForm.list.images[shaderParams[1]],
                0,
                top,
                Keys.width(),
                shaderParams[5],
                shaderParams[2],
                shaderParams[3],
                shaderParams[4],
                shaderParams[5]);

        // Only the first entry's image and caption are drawn, whatever the cursor position.
        LineupItem item = this.entries[0];
        canvas.drawImage(
                item.getImage(),
                left + 5,
                top + 9);
        int textLeft = left + 40 + 33;
        int textTop = top + 12;

        // The caption background is highlighted only after the reveal, while the cursor is on an
        // item rather than the button.
        if (cursor < entries.length && this.revealed) {
            canvas.setColor(Canvas.rgb(255, 187, 76));
            canvas.fillRect(textLeft, textTop + 22 - 26, 160, 61);
        }

        // The reveal starts 10 frames after the form appears and advances one clip step every 10
        // frames.
        int head = this.frameCount - 10;
        // The caption box is built once, on the first draw, and is reused on later frames.
        if (this.label == null) {
            String caption = item.getKey();
            label = new TextBox();
            label.setSize(160, 58);
            label.clear();
            label.setColor(Canvas.rgb(255, 255, 254));
            label.setLineSpacing(8);
            label.setText(caption);
            label.build();

            int height = label.getHeight();

            // clip heights for revealing the caption step by step
            if (height > 36 && height <= 46) {
                this.lineHeights = new int[] { 29, 58 };
            } else {
                this.lineHeights = new int[] { 19, 38, 58 };
            }
        }

        if (head >= 0 && this.label != null) {
            int i = head / 10;

            // With three steps the clip index reaches 3 at frame 40, which sets revealed; the
            // index is then held at the last step.
            if (!this.revealed && i >= this.lineHeights.length) {
                this.revealed = true;
            }

            if (i >= this.lineHeights.length) {
                i = this.lineHeights.length - 1;
            }
            canvas.clipRect(0, textTop - 2, Keys.width(), this.lineHeights[i]);
            this.label.draw(canvas, textLeft, textTop - 2);
            canvas.restoreClip();
        }

        if (this.revealed) {
            Renderer.render(
                    canvas,
                    2,
                    0,
                    top,
                    Keys.width(),
                    77,
                    131072);
        }

        // The button is a 148x37 box: a dark border, a one-pixel light line at the top, then the
        // blue fill.
        int buttonY = top + 70 + 39;

        if (this.revealed) {
            canvas.setColor(79, 79, 79);
            canvas.fillRect(left + 49, buttonY, 148, 37);
            canvas.setColor(217, 237, 255);
            canvas.fillRect(left + 49 + 1, buttonY + 1, 148 - 2, 1);
            canvas.setColor(108, 167, 255);
            canvas.fillRect(left + 49 + 1, buttonY + 2, 148 - 2, 37 - 3);

            canvas.setColor(255, 255, 254);
            String label = TextTranslator.translate("\u524d\u5f80\u6807\u9898\u753b\u9762");
            int cx = Keys.width() / 2;

            int i = buttonY + 14;
            // Cursor position entries.length means the button has focus.
            boolean focused = this.cursor == this.entries.length;
            int type = 5;
            boolean clip = false;
            BaseScene target = this;
            int bounds[] = engine.drawButton(
                    canvas,
                    label,
                    cx,
                    i,
                    focused,
                    type,
                    clip,
                    target,
                    this.focusIndex);

            Anchor material = Anchor.create(50, 50, 10, 20);
            Renderer.render(
                    canvas,
                    2,
                    bounds[0],
                    bounds[1],
                    bounds[2],
                    bounds[3],
                    entries.length | 0x20000,
                    material);
        }
    }

    @Override
    public boolean load() throws IOException {
        super.load();
        LineupManager mgr = LineupManager.getInstance();
        LineupForm.list = new SpriteSet().init();
        byte[] data = FileSystem.readFile("lineup_layout.dat");
        LineupForm.list.load(data);
        this.entries = mgr.getItems();
        // The cursor starts on the button, so confirming right away finishes the form.
        this.cursor = this.entries.length;
        engine.reloadAssets();
        this.updateSoftKeys();
        return true;
    }

    @Override
    public void setValue(int type, int key) {
        // Mirrors getValue(): type 0x00020000 sets the cursor, and other types go to the
        // superclass with their low bits removed.
        int t = type & 0xFFFF0000;
        switch (t) {
            case 0x00020000: {
                this.cursor = key;
                break;
            }
            default: {
                super.setValue(t, key);
                break;
            }
        }
    }

    @Override
    public boolean update() throws InterruptedException {
        super.update();
        this.frameCount++;
        this.frameCount = this.frameCount % Integer.MAX_VALUE;

        // Input is ignored until the caption has been fully revealed.
        if (this.revealed) {
            int total = this.entries.length + 1;

            if (uiManager.wasPressed(131072)) {
                // Wraps over the items plus the button; with 2 items total is 3, so moving up from
                // 0 gives (0 - 1 + 3) % 3 = 2, the button.
                this.cursor = (this.cursor - 1 + total) % total;
            }

            if (uiManager.wasPressed(524288)) {
                this.cursor = (this.cursor + 1 + total) % total;
            }

            if (uiManager.wasPressed(1048576)) {
                // Confirming on the button returns finish()'s result right away and skips the
                // refresh below.
                if (this.cursor >= this.entries.length) {
                    return this.finish();
                }
                Dialog.show(this.entries[this.cursor].getUrl());
            }
        }

        gameLoop.refresh();
        this.updateSoftKeys();
        return true;
    }

    @Override
    public String toString() {
        return "LineupForm:" + this.mode;
    }

    @Override
    public boolean isFinished() {
        return true;
    }

    @Override
    public boolean isCancellable() {
        super.isCancellable();
        // Releases the shared sprite set and the lineup manager's items; a later load() rebuilds
        // both.
        if (LineupForm.list != null) {
            LineupForm.list.release();
        }
        LineupForm.list = null;
        LineupManager mgr = LineupManager.getInstance();
        mgr.release();
        return true;
    }
}
