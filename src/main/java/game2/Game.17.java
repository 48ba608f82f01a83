package game2;

import app.battle.Unit;
import app.effects.Renderer;
import java.util.Vector;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Screen;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.Timer;
import app.scene.BattleScreen;
import app.scene.TitleForm;

public final class Game extends Screen {
    public static final int[] defaultIndexes = { 0 };
    public static final int colorBlack = Canvas.rgb(0, 0, 0);
    public static final int colorBlue2 = Canvas.rgb(84, 84, 255);

    public TitleForm dataStore;
    public Timer timer;
    public BattleScreen controller;
    public Vector<Unit> items;

    public SpriteSheet bodySprites;
    public SpriteSheet boardSprites;
    public SpriteSheet effectSheet;

    public SpriteSheet bodySheet;
    public SpriteSheet bossSheet;
    public SpriteSheet bannerSheet;

    private int[] bounds = new int[4]; /* x, y, w, h */

    /**
     * With alert set, frames 3 to 5 of sprite 61 are used instead of 0 to 2: left cap, stretched
     * middle, right cap.
     */
    public final int[] drawHeaderRow(Canvas c, int x, int y, int width, boolean alert) {
        int leftFrameIndex = alert ? 3 : 0;

        int[] leftFrame = boardSprites.sprites[61].getFrame(leftFrameIndex + 0, 0);
        // A cap's width counts its x offset (index 6) plus its image width (index 4).
        int leftWidth = leftFrame[4] + leftFrame[6];
        // the right cap width is taken from the same frame as the left cap
        int[] rightFrame = boardSprites.sprites[61].getFrame(leftFrameIndex + 0, 0);
        int rightWidth = rightFrame[4] + rightFrame[6];

        boardSprites.sprites[61].draw(c, x, y, boardSprites.images, leftFrameIndex + 0);
        int[] mid = boardSprites.sprites[61].getFrame(leftFrameIndex + 1, 0);
        // The middle piece fills the gap between the caps; with width 100 and caps of 10, it is
        // drawn 81 wide.
        c.drawImage(boardSprites.images[mid[1]],
                x + leftWidth,
                y + mid[7],
                width - leftWidth - rightWidth + 1,
                mid[5],
                mid[2],
                mid[3],
                mid[4],
                mid[5]);
        boardSprites.sprites[61].draw(c, x + width - rightWidth, y, boardSprites.images, leftFrameIndex + 2);

        // The row's height is the middle frame's height.
        return new int[] { x, y, width, mid[5] };
    }

    /**
     * The returned array is shared and overwritten by the next call, so callers must copy it if
     * they keep it.
     */
    public final int[] computeBounds(Sprite sp, int x, int y, int f, int ao) {
        int[] fi = sp.getFrame(f, ao);
        bounds[0] = x + fi[6];
        bounds[1] = y + fi[7];
        bounds[2] = fi[4];
        bounds[3] = fi[5];
        return bounds;
    }

    public final long elapsedSince(long val) {
        long remaining = timer.elapsed() - val;
        // The timer is restarted from the remaining time, clamped so it never goes below zero.
        timer = new Timer(remaining >= 0L ? remaining : 0L);
        return timer.elapsed();
    }

    public final void addCommand(int layer, int srcIndex, int srcX, int srcY, int w, int h, int x, int y) {
        addSpriteCommandFull(3, layer, srcIndex, srcX, srcY, w, h, x, h, srcX, h, srcX, 0, y, 255);
    }

    public final void addTimedEffectAt(Vector effects, int type, int x, int y, int delay) {
        addTimedEffect(effects, type, x, y, 100, delay);
    }

    public final void drawAll(Canvas c) {
        Renderer.getInstance().refresh();
        drawBackground(c);
    }

    public final void drawSlotRow(Canvas c, int x, int y) {
        Sprite pb = effectSheet.sprites[77];
        short[] infoLeft = pb.getPartInfo(20);
        short leftWidth = infoLeft[2];
        pb.getPartInfo(21);
        short[] infoRight = pb.getPartInfo(22);
        short rightWidth = infoRight[2];

        // Caps and middle together span 36 pixels starting 18 left of x, so the row is centred on
        // x; with caps of 8 and 8 the middle is 20.
        int left = x - 18;
        pb.draw(c, left, y, effectSheet.images, 20);
        left += leftWidth;
        drawStretched(c, left, y, pb, 21, 36 - leftWidth - rightWidth, -1);
        left += 36 - leftWidth - rightWidth;
        pb.draw(c, left, y, effectSheet.images, 22);

        // Part 23 is drawn last, at x, over the row.
        pb.draw(c, x, y, effectSheet.images, 23);
    }

    public final void drawRatingStars(Canvas c, int x, int y, int rating) {
        for (int i = 0; i < 5; i++) {
            int frame = (i <= rating) ? 1 : 2;
            effectSheet.sprites[187].draw(c, x + i * 5, y, effectSheet.images, frame);
        }
    }

    public final void drawScoreBar(Canvas c, int x, int y, int current, int core) {
        effectSheet.drawLayer(c, x, y, 28, 0);
        // Fill is in thousandths and capped at 1000; 30 of 120 gives 250. core must be non-zero.
        drawGauge(c, x, y, effectSheet.sprites[27], effectSheet.images, 0,
                min(current * 1000 / core, 1000));
    }

    public final void drawTargetButtons(Canvas c, int x, int y, int area, int enemies, int cursorIndex,
            int party) {
        Sprite sp = bodySprites.sprites[22];
        int[][] infos = sp.getFrames(0);

        // Layers are drawn back to front; an index of -1, or a slot whose image index is -1, skips
        // that image.
        if (cursorIndex == -1) {
            effectSheet.sprites[66].draw(c, x, y, effectSheet.images, 2);
        }
        if (infos[3][1] != -1 && cursorIndex != -1) {
            drawSlotFrame(c, x, y, bodySheet.images[cursorIndex], infos[3], 100);
        }
        effectSheet.sprites[66].draw(c, x, y, effectSheet.images, 1);
        if (infos[5][1] != -1 && area != -1) {
            drawSlotFrame(c, x, y, bodySprites.images[area], infos[5], 100);
        }
        effectSheet.sprites[66].draw(c, x, y, effectSheet.images, 0);
        if (infos[9][1] != -1 && enemies != -1) {
            drawSlotFrame(c, x, y, bossSheet.images[enemies], infos[9], 100);
        }
        if (infos[11][1] != -1 && party != -1) {
            drawSlotFrame(c, x, y, bannerSheet.images[party], infos[11], 100);
        }
    }

    // units without hero info first, then (optionally) those with it
    public final Vector filterItems(boolean includeEnemies) {
        Vector out = new Vector();
        for (int i = 0; i < items.size(); i++) {
            Unit u = items.elementAt(i);
            // Only side-0 units without bit 0x20 in dark are listed; each group keeps the order of
            // items.
            if (u.side == 0 && !BitFlags.has(u.dark, 0x20)) {
                if (u.heroInfo != null) {
                    continue;
                }
                out.addElement(u);
            }
        }
        if (includeEnemies) {
            for (int i = 0; i < items.size(); i++) {
                Unit u = items.elementAt(i);
                if (u.side == 0 && !BitFlags.has(u.dark, 0x20)) {
                    if (u.heroInfo == null) {
                        continue;
                    }
                    out.addElement(u);
                }
            }
        }
        return out;
    }
}
