package game2;

import app.game.SaveState;
import app.game.Building;
import app.game.RangeTable;
import app.game.Quest;
import app.game.Status;
import app.game.Difficulty;
import android.graphics.Bitmap;
import android.graphics.Color;

import app.battle.Unit;
import app.friend.FriendManager;
import app.friend.model.Friend;
import java.util.Vector;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Panel;
import ralrarex.android.ui.Scene;
import ralrarex.android.ui.TextLayout;
import ralrarex.android.util.Popup;

public final class Game extends Scene
{
    public static int saveSlot;
    private static ralrarex.android.ui.Dialog renderer = null;
    public Vector pending = new Vector();
    public Building[] units = (new Building[0]);
    public Vector pendingList = new Vector();
    public Vector[] cellUnits = (new Vector[0]);

    public static final int[] defaultIndexes = (new int[]{0});
    public Panel bodySheet;
    public Panel cardSheet;
    public Panel bossSheet;
    public Panel bannerSheet;
    public Panel headerPanel;
    public Panel bulletSheet;
    public Panel secondaryScreen;
    public Panel boardSprites;
    public Panel effectSheet;
    public Panel cardBackSprites;
    public Panel bodySprites;

    public app.battle.Board mapData;

    public int[] cachedCounts;
    public Popup archive;
    public Popup saveData;

    public Vector<Unit> items;
    private int[] commandCounts;
    private int[][][] commandBuffers;
    public boolean batchMode;
    private Vector<int[]> deferredCommands;

    public static final int colorBlack = Canvas.rgb(0, 0, 0);
    public static final int colorYellow = Canvas.rgb(255, 255, 84);
    public static final String glyphC = String.valueOf('C');

    public static final Popup[] itemLists;
    public static final int[] intTemplates;
    public static final long[] longTemplates;
    public static final String[] stringTemplates;
    public static final byte[][] byteTemplates;
    public Difficulty currentJob;
    public Vector<long[]> eventLog;
    public RangeTable[] cards;
    public int[] cardCounts;
    public Vector commandList;

    public Status[] portraits;
    public Quest[] backgrounds;
    public SaveState[] effects;
    private ralrarex.android.ui.Image cityBackground = null;
    private Canvas dialogFrame;
    private Canvas clipCanvas;
    public app.scene.TitleForm dataStore;
    public app.scene.BattleScreen controller;

    public enum GameMode
    {
        IN_GAME(0),
        NET(1),
        TICKET_SHOP(2),
        LOGIN_BONUS(3),
        VALIDITY_PERIOD_OUT(4),
        INSTALL_BONUS(5),
        INSTALL_REVIEW(6);

        private int value;

        GameMode(int v)
        {
            this.value = v;
        }

        public final int getValue()
        {
            return value;
        }
    }

    public final Canvas renderOffscreen(Canvas target)
    {
        clipCanvas = null;
        app.effects.Renderer rnd = app.effects.Renderer.getInstance();
        int scale = rnd.getScale();
        // Drawing is redirected offscreen only when the renderer is narrower than scale * 2 + 240.
        // For scale 40, any width under 320 switches to the offscreen canvas.
        if (rnd.getWidth() < scale * 2 + 240)
        {
            clipCanvas = target;
            int needW = scale * 2 + 240;
            int needH = rnd.getHeight();
            if ((cityBackground == null) || (cityBackground.getWidth() < needW) || (cityBackground.getHeight() < needH))
            {
                int oldW, oldH;
                if (cityBackground != null)
                {
                    oldW = cityBackground.getWidth();
                    oldH = cityBackground.getHeight();
                    cityBackground.dispose();
                    dialogFrame.dispose();
                }
                else
                {
                    oldW = oldH = 0;
                }
                // The image only grows. Each dimension keeps the larger of the old and needed
                // size, so a later smaller request reuses it.
                int newW = (needW > oldW) ? needW : oldW;
                int newH = (needH > oldH) ? needH : oldH;
                cityBackground = ralrarex.android.ui.Image.create(newW, newH, Bitmap.Config.ARGB_8888);
                dialogFrame = cityBackground.getCanvas();
            }
            ((Bitmap) cityBackground.getBitmap()).eraseColor(Color.argb(0, 0, 0, 0));
            renderer.setTarget(dialogFrame);
            // The offscreen canvas takes the caller's colour and origin, so drawing code behaves
            // the same on either canvas.
            dialogFrame.setColor(target.getColor());
            dialogFrame.setOrigin(target.getOriginX(), target.getOriginY());
            target = dialogFrame;
        }
        return target;
    }

    public final void addSpriteCommand(int layer, int type, int x, int y, int id, int slot, int tw, int th)
    {
        // Start and end both become (tw, y), so sy - ey is 0. In batch mode, a layer 0 command of
        // a non-excluded type is therefore always deferred.
        addSpriteCommandFull(layer, type, x, y, id, slot, tw, th, tw, y, tw, y, 0, -1, 255);
    }

    public final void addSpriteCommandExt(int x, int y, int ox, int oy, int w, int h, int sx, int sy, int ex, int ey)
    {
        addSpriteCommandFull(0, 13, x, y, ox, oy, w, h, sx, sy, ex, ey, 0, -1, 255);
    }

    public final void addSpriteCommandLayer(int layer, int type, int x, int y, int ox, int oy, int w, int h, int sw, int sh, int alpha)
    {
        // Same as addSpriteCommand: a zero vertical span makes layer 0 commands deferrable in
        // batch mode.
        addSpriteCommandFull(layer, type, x, y, ox, oy, w, h, w, y, w, y, sw, sh, alpha);
    }

    public final void addSpriteCommandFull(int layer, int type, int x, int y, int ox, int oy, int w, int h, int sx, int sy, int ex, int ey, int sw, int sh, int alpha)
    {
        addSpriteCommandRaw(layer, type, x, y, ox, oy, w, h, sx, sy, ex, ey, sw, sh, alpha, 100);
    }

    public final void addSpriteCommandRaw(int layer, int type, int x, int y, int ox, int oy, int w, int h, int sx, int sy, int ex, int ey, int sw, int sh, int alpha, int alpha2)
    {
        int[][] buffer;
        // While batching, nearly horizontal commands on layer 0 are deferred instead of buffered
        if (batchMode && (layer == 0) && (type != 23) && (type != 2) && (type != 12) && (type != 10) && (type != 8) && ((sy - ey == 0) || (sy - ey == -1) || (sy - ey == 1)))
        {
            // The deferred entry widens the span by 2 on the left and 4 on the right and forces
            // the end row to sy + 1. For sx 10, ex 50, sy 20 it stores 8, 54, 20, 21. It has no
            // layer field and keeps the same 15-value layout as a buffered slot.
            int[] cmd = new int[]{type, x, y, ox, oy, w, h, sx - 2, sy, ex + 4, sy + 1, sw, sh, alpha, alpha2};
            deferredCommands.addElement(cmd);
            return;
        }
        buffer = commandBuffers[layer];
        int index = commandCounts[layer];
        // Grows by 100 slots at a time and pre-fills new slots with int[15]. Existing slot arrays
        // are carried over and are overwritten in place instead of reallocated.
        if (buffer.length <= index)
        {
            int[][] grown = new int[buffer.length + 100][];
            for (int k = 0; k < buffer.length; k++)
            {
                grown[k] = buffer[k];
            }
            for (int length = buffer.length; length < grown.length; length++)
            {
                grown[length] = new int[15];
            }
            buffer = grown;
            commandBuffers[layer] = buffer;
        }
        int[] slot = buffer[index];
        slot[0] = type;
        slot[1] = x;
        slot[2] = y;
        slot[3] = ox;
        slot[4] = oy;
        slot[5] = w;
        slot[6] = h;
        slot[7] = sx;
        slot[8] = sy;
        slot[9] = ex;
        slot[10] = ey;
        slot[11] = sw;
        slot[12] = sh;
        slot[13] = alpha;
        slot[14] = alpha2;
        commandCounts[layer]++;
    }

    public final void loadStage(int slot, String name)
    {
        // The slot is stored statically and in archive.ints[7] before saveStatRecords runs.
        saveSlot = slot;
        archive.ints[7] = slot;
        saveStatRecords();
        saveData = new Popup(itemLists, intTemplates, longTemplates, stringTemplates, byteTemplates);
        saveData.strings[0] = name;
        saveData.ints[3] = 41400;
        resetAllObjects();
        initState();
        app.core.AppManager.login().refresh();
        cardCounts = new int[(cards.length)];
        pending.removeAllElements();
        commandList = new Vector();
        cachedCounts = new int[(units.length)];
        // Units with no positive speed keep a cached count of 0.
        for (int i5 = 0; i5 < units.length; ++i5)
        {
            if ((units[i5] != null) && (units[i5].speed > 0))
            {
                cachedCounts[i5] = units[i5].speed;
            }
        }
        mapData = new app.battle.Board();
        mapData.loadPage(backgrounds[0]);
        mapData.computeBounds();
        pending.removeAllElements();
        pendingList.removeAllElements();
        // archive keeps only the largest saveData.longs[0] seen, together with the name that
        // produced it.
        if (saveData.longs[0] > archive.longs[2])
        {
            archive.strings[1] = saveData.strings[0];
            long time = saveData.longs[0];
            archive.longs[2] = time;
        }
        {
            for (int i3 = 0; i3 < units.length; i3++)
            {
                Building bnd = units[i3];
                if (bnd != null)
                {
                    bnd.upgraded = false;
                }
            }
        }
        readStartPosition();
        // ints[10] is 0 while both timestamps are written and becomes 1 only after both are set.
        saveData.ints[10] = 0;
        saveData.longs[5] = currentTime(true);
        saveData.longs[6] = currentTime(true);
        saveData.ints[10] = 1;
    }

    public final void recordEvent(long time, GameMode mode, int val1, int val2)
    {
        // Capped at 50 entries, newest at index 0. Once full, the oldest entry at the end is
        // dropped before inserting.
        if (eventLog.size() >= 50)
        {
            eventLog.removeElementAt(eventLog.size() - 1);
        }
        // Entry layout is {time, mode value, val1, val2}.
        eventLog.insertElementAt(new long[]{time, mode.getValue(), val1, val2}, 0);
    }

    public final void removeEntity(Unit unit)
    {
        if (controller.focusUnit == unit)
        {
            controller.focusUnit = null;
            controller.actionDone = false;
        }
        if (controller.pendingUnit == unit)
        {
            controller.pendingUnit = null;
            // The controller's mode returns to 0 unless it is already 0 or 7.
            if ((controller.mode != 0) && (controller.mode != 7))
            {
                controller.setMode(0);
            }
        }
        items.removeElement(unit);

        for (int j = 0; j < effects.length; j++)
        {
            effects[j].units.removeElement(unit);
        }

        for (int j = 0; j < cellUnits.length; j++)
        {
            cellUnits[j].removeElement(unit);
        }

        if (unit.heroInfo != null)
        {
            FriendManager man = (FriendManager.clearFlags());
            // Matches by identity and removes only the first matching friend.
            for (int i = 0; i < man.friends.size(); i++)
            {
                Friend fnd = man.friends.elementAt(i);
                if (unit.heroInfo == fnd)
                {
                    man.friends.removeElementAt(i);
                    return;
                }
            }
        }
    }

    public final void tickEffects(Vector vector)
    {
        if (vector != null)
        {
            // Walks backwards so removeElementAt does not skip the next entry.
            int i = vector.size() - 1;
            for (; i >= 0; i--)
            {
                int[] effect = (int[])vector.elementAt(i);
                if (((1 << effect[0]) & ~0) != 0)
                {
                    // effect[2] is a start delay counted down before any frame advances. Type 2
                    // with delay 3 waits 3 ticks, then runs 16, so it is removed on the 19th tick.
                    if (effect[2] > 0)
                    {
                        effect[2]--;
                    }
                    else
                    {
                        // Frames each type runs before removal. Type 20 reads its length from
                        // effect[5], unlisted types default to 30, and types 5, 6 and 15 are
                        // overridden just below.
                        int duration = (effect[0] == 2) ? 16 : ((effect[0] == 4) ? 30 : ((effect[0] == 7) ? 22 : ((effect[0] == 12) ? 22 : ((effect[0] == 13) ? 20 : ((effect[0] == 26) ? 20 : ((effect[0] == 9) ? 16 : ((effect[0] == 10) ? 30 : ((effect[0] == 14) ? 36 : ((effect[0] == 16) ? 36 : ((effect[0] == 17) ? 12 : ((effect[0] == 19) ? 30 : ((effect[0] == 22) ? 70 : ((effect[0] == 21) ? 80 : ((effect[0] == 23) ? 60 : ((effect[0] == 20) ? effect[5] : ((effect[0] == 24) ? 20 : ((effect[0] == 25) ? 10 : ((effect[0] == 11) ? 60 : ((effect[0] == 27) ? 20 : 30)))))))))))))))))));
                        if ((effect[0] == 5) || (effect[0] == 6) || (effect[0] == 15))
                        {
                            duration = effect[4];
                        }
                        effect[1]++;
                        // Type 15 plays its sound only on its first frame, and only when effect[8]
                        // is not -1.
                        if ((effect[0] == 15) && (effect[1] == 1) && (effect[8] != -1))
                        {
                            playSound(effect[8]);
                        }
                        if (effect[1] >= duration)
                        {
                            vector.removeElementAt(i);
                        }
                    }
                }
            }
        }
    }

    public final void addBonusEffect(Vector vector, int imgIndex, int sx, int sy, int dy)
    {
        // Layout is {type 5, frame 0, delay, image set, frame count, x, y}. tickEffects uses
        // effect[4] as the type 5 duration, so the effect lasts exactly one pass over the set's
        // frames.
        vector.addElement(new int[]{5, 0, dy, imgIndex, cardBackSprites.frameSets[imgIndex].getFrameCount(), sx, sy});
    }

    public final void addTimedEffect(Vector vector, int type, int value, int sx, int sy, int dy)
    {
        addProductionEntry(vector, type, value, sx, sy, dy, -1);
    }

    public final void drawUnitPortrait(Canvas canvas, float dx, float dy, int unitID)
    {
        // IDs from 1000 up index portraits at unitID - 1000 and draw frame 37 with that label.
        // Lower IDs are frame numbers in set 79.
        if (unitID >= 1000)
        {
            drawScaledFrames(canvas, dx, dy, cardBackSprites.frameSets[79], 37, 100);
            canvas.setColor(Canvas.rgb(0, 0, 255));
            // Text errors, including a unitID past the portraits table, are logged and swallowed.
            // The frame is still drawn.
            try
            {
                int[] frm = cardBackSprites.frameSets[79].getFrameRect(37, 0);
                TextLayout.drawText(canvas, portraits[unitID - 1000].label, frm[6] + dx + 4.0F, frm[7] + dy + 2.0F, frm[4] - 8, frm[5] - 4, Canvas.rgb(0, 0, 255), 0, 34);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            cardBackSprites.draw(canvas, dx, dy, 79, unitID);
        }
    }

    public final void drawCaption(Canvas canvas, float dx, float dy, String caption)
    {
        // The caption always uses the last frame of set 79.
        cardBackSprites.draw(canvas, dx, dy, 79, cardBackSprites.frameSets[79].getFrameCount() - 1);
        canvas.setColor(Canvas.rgb(0, 0, 255));
        // The text box is 60 wide, starting 30 left of dx, so the caption centres on dx.
        dx = dx - 30.0F;
        dy = dy - 15.0F;
        try
        {
            TextLayout.drawText(canvas, caption, dx, dy - 2.0F, 60.0F, 12.0F, Canvas.rgb(0, 0, 255), 0, 2);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void drawTooltip(Canvas canvas, float target_x, float target_y, TextLayout tooltip, float screen_limit)
    {
        ralrarex.android.ui.Clipping oldClipping_tmp = canvas.getClip();
        try
        {
            short lb = cardBackSprites.frameSets[193].getPart(20)[2];
            short rb = cardBackSprites.frameSets[193].getPart(23)[2];
            ralrarex.android.ui.Clipping obj_tmp = new ralrarex.android.ui.Clipping(oldClipping_tmp);
            obj_tmp.combine(tooltip.getFrame().getClip());
            canvas.setClip(obj_tmp);
            // Width is the text width plus both border widths, with a floor of 72. The box sits 51
            // above the target and is centred on target_x, then shifted to stay within 0 and
            // screen_limit.
            int height = tooltip.getHeight() + 25;
            int width = tooltip.getWidth() + lb + rb;

            width = width < 72 ? 72 : width;
            float sx = target_x - (width / 2);
            float sy = target_y - 51.0F;

            if (sx < 0.0F)
            {
                sx = 0.0F;
            }
            else if (sx + width > screen_limit)
            {
                sx = screen_limit - width;
            }
            // The pointer sits 24 px from the target toward the screen centre, kept at least 25 px
            // inside each box edge. For limit 480, target 100 and width 120: sx is 40 and the
            // pointer is at 124 on side 3.
            float sx_ticer = target_x <= 0.0F + (screen_limit - 0.0F) / 2.0F ? clampFloat(target_x + 24.0F, sx + 25.0F, sx + width - 25.0F) : clampFloat(target_x - 24.0F, sx + 25.0F, sx + width - 25.0F);
            // Pointer frame 3 is used for targets in the left half and frame 4 for the right half.
            int side = target_x > 0.0F + (screen_limit - 0.0F) / 2.0F ? 4 : 3;
            sx -= 0.0F;
            sx_ticer -= 0.0F;
            sy -= 0.0F;
            float center_x = sx + width / 2;
            float center_y = sy + height / 2;
            {
                cardBackSprites.frameSets[193].draw(canvas, sx, sy, cardBackSprites.images, 20);
                drawTiledRegion(canvas, sx, sy + cardBackSprites.frameSets[193].getPart(20)[3], cardBackSprites.frameSets[193], 21, -1.0F, height - cardBackSprites.frameSets[193].getPart(20)[3] - cardBackSprites.frameSets[193].getPart(22)[3]);
                cardBackSprites.frameSets[193].draw(canvas, sx, sy + height - cardBackSprites.frameSets[193].getPart(22)[3] - 1.0F, cardBackSprites.images, 22);
                sx += cardBackSprites.frameSets[193].getPart(20)[2];
                drawTiledRegion(canvas, sx, sy, cardBackSprites.frameSets[193], 26, width - lb - rb, cardBackSprites.frameSets[193].getPart(26)[3]);
                // The middle fill extends one pixel past each side and edge of the column strips
                // around it.
                drawTiledRegion(canvas, sx - 1.0F, sy + cardBackSprites.frameSets[193].getPart(26)[3] - 1.0F, cardBackSprites.frameSets[193], 27, width - lb - rb + 2, height - cardBackSprites.frameSets[193].getPart(26)[3] - cardBackSprites.frameSets[193].getPart(28)[3] + 2);
                drawTiledRegion(canvas, sx, sy + height - cardBackSprites.frameSets[193].getPart(28)[3] - 1.0F, cardBackSprites.frameSets[193], 28, width - lb - rb, cardBackSprites.frameSets[193].getPart(28)[3]);
                // The right column starts one pixel inside the middle strip's right end.
                sx += width - lb - rb - 1;
                cardBackSprites.frameSets[193].draw(canvas, sx, sy, cardBackSprites.images, 23);
                drawTiledRegion(canvas, sx, sy + cardBackSprites.frameSets[193].getPart(23)[3], cardBackSprites.frameSets[193], 24, -1.0F, height - cardBackSprites.frameSets[193].getPart(23)[3] - cardBackSprites.frameSets[193].getPart(24)[3]);
                cardBackSprites.frameSets[193].draw(canvas, sx, sy + height - cardBackSprites.frameSets[193].getPart(25)[3] - 1.0F, cardBackSprites.images, 25);
                cardBackSprites.frameSets[193].draw(canvas, sx_ticer + 0.0F, sy + height - 34.0F - 1.0F, cardBackSprites.images, side);
                tooltip.draw(canvas, center_x, center_y - 0.0F - 1.0F);
            }
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            // Runs even when drawing throws, and always installs a new Clipping.
            canvas.setClip(new ralrarex.android.ui.Clipping());
        }
    }

    public final void drawSelectedUnit(Canvas canvas, int dx)
    {
        short pad_x = effectSheet.frameSets[100].getPart(0)[2];
        short pad_y = effectSheet.frameSets[100].getPart(0)[3];
        // The blend applies to the info frame only and is reset before the job sprites are drawn.
        canvas.setBlend(1, 200, 55);
        int[] nums = drawUnitInfoFrame(canvas, dx, 0.0F, pad_x, pad_y, Canvas.rgb(76, 79, 76), Canvas.rgb(51, 53, 49));
        canvas.setBlend(0, 255, 0);
        if (currentJob != null)
        {
            bodySprites.frameSets[44].draw(canvas, nums[0] + 11, nums[1] + 3, bodySprites.images, 1);
            drawBar(canvas, currentJob.getProgress(), nums[0] + nums[2] - 15, nums[1] + 3, 4, 24);
            bodySprites.frameSets[50].draw(canvas, nums[0] + 7, nums[1] + 17, bodySprites.images, 0);
            int total = currentJob.getTotal();
            int remaining = currentJob.getRemaining();
            // When targetId is set, the bar shows the full total. Otherwise it shows the remaining
            // amount.
            int shown = currentJob.targetId != -1 ? total : remaining;
            drawTimedBar(canvas, nums[0] + 20, nums[1] + 18, 62, 10, shown, total, Canvas.rgb(80, 80, 178), Canvas.rgb(248, 173, 77), Canvas.rgb(183, 123, 73), Canvas.rgb(13, 19, 41));
        }
    }

    public final void drawUnitLayers(Canvas canvas, int colorVal, float dx, float dy, int group, int index, int layer1, int layer2, int layer3, int layer4, int layer5, int layer6, int layer7, int layer8, int layer9, int layer10, int layer11, int layer12)
    {
        Panel panel = getPanel(colorVal);
        // Each slot is drawn only when the frame defines it (column 1 not -1) and the matching
        // layer is not -1. Draw order follows the statements below, back to front, and layer11 is
        // passed to every draw.
        int[][] frm = panel.frameSets[group].getLayers(index);
        if ((frm[0][1] != -1) && (layer12 != -1))
        {
            drawScaledFrames(canvas, dx, dy, panel.frameSets[29], layer12, layer11);
        }
        if ((frm[1][1] != -1) && (layer10 != -1))
        {
            drawScaledFrames(canvas, dx + frm[1][6], dy + frm[1][7], panel.frameSets[200], layer10, layer11);
        }
        if ((frm[3][1] != -1) && (layer4 != -1))
        {
            drawSprite(canvas, dx, dy, bossSheet.images[layer4], frm[3], layer11);
        }
        if ((frm[5][1] != -1) && (layer1 != -1))
        {
            drawSprite(canvas, dx, dy, panel.images[layer1], frm[5], layer11);
        }
        if ((frm[6][1] != -1) && (layer2 != -1))
        {
            drawSprite(canvas, dx, dy, cardSheet.images[layer2], frm[6], layer11);
        }
        if ((frm[7][1] != -1) && (layer8 != -1))
        {
            drawSprite(canvas, dx, dy, secondaryScreen.images[layer8], frm[7], layer11);
        }
        if ((frm[8][1] != -1) && (layer9 != -1))
        {
            drawSprite(canvas, dx, dy, boardSprites.images[layer9], frm[8], layer11);
        }
        if ((frm[9][1] != -1) && (layer3 != -1))
        {
            drawSprite(canvas, dx, dy, bannerSheet.images[layer3], frm[9], layer11);
        }
        if ((frm[10][1] != -1) && (layer6 != -1))
        {
            drawSprite(canvas, dx, dy, bulletSheet.images[layer6], frm[10], layer11);
        }
        // Slot 10 can be drawn twice, once with layer6 and once with layer7 on top.
        if ((frm[10][1] != -1) && (layer7 != -1))
        {
            drawSprite(canvas, dx, dy, bulletSheet.images[layer7], frm[10], layer11);
        }
        if ((frm[11][1] != -1) && (layer5 != -1))
        {
            drawSprite(canvas, dx, dy, headerPanel.images[layer5], frm[11], layer11);
        }
        if ((frm[12][1] != -1) && (layer10 != -1))
        {
            drawScaledFrames(canvas, dx + frm[12][6], dy + frm[12][7], panel.frameSets[200], layer10, layer11);
        }
        // Slot 13 needs no layer argument; its image index comes from the frame itself.
        if (frm[13][1] != -1)
        {
            drawSprite(canvas, dx, dy, bodySheet.images[frm[13][1]], frm[13], layer11);
        }
    }
}
