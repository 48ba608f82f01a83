package game2;
import app.game.AnimationRecord;
import app.game.CharacterRecord;
import app.game.Building;
import android.graphics.Matrix;

import app.battle.Combatant;
import app.battle.PlacedBuilding;
import app.battle.StageMap;
import app.battle.UnitState;
import app.battle.Unit;
import app.scene.BattleScreen;
import app.screen.Scene;
import java.util.Vector;
import ralrarex.android.math.Interpolation;
import ralrarex.android.ui.BaseScreen;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.SaveData;

/**
 * This screen holds the sprite sheets and per-list command buffers that drawCommands replays each
 * frame.
 */
public final class Game extends BaseScreen {
    public static final int[] defaultIndexes = {0};
    public static final int colorBlack = Canvas.rgb(0, 0, 0);
    public static final int colorRed   = Canvas.rgb(234, 52, 52);
    public static final int colorWhite = Canvas.rgb(255, 255, 255);

    public int[] stateFlags = new int[56];
    public SpriteSheet cardBackSprites;
    public SpriteSheet buildingLayer, overlayLayer;
    public SpriteSheet bodySprites;
    public Vector<Combatant> bonusList = new Vector<>();
    public CharacterRecord[] buttons;
    public SpriteSheet effectSheet;
    public Vector<Unit> items;
    private int[][][] commandBuffers;
    private int[]     commandCounts;
    public SaveData saveData;
    public BattleScreen controller;
    public StageMap mapData;
    public UnitState activeEntry;
    public Building[] units = new Building[0];
    public SpriteSheet dataStore;
    public int animationTick;
    public Scene scene;
    public boolean showRange;

    /**
     * This draws the command list at listIndex in order, dispatching on cmd[0]. The layout used
     * below is: cmd[1] is an index or packed id, cmd[3] the sprite, cmd[4] the frame, cmd[5] and
     * cmd[6] the position, cmd[12] the part, cmd[13] the blend amount and cmd[14] the scale
     * argument.
     */
    public final void drawCommands(Canvas g, int listIndex, int layerMask) {
        boolean isDim = (g.getBlendMode() != 0) || (g.getAlpha() != 255);
        if (isDim) {
            int[] state = saveData.values;
        }

        boolean isHighlighted = (listIndex == 1);
        // Only the first commandCount entries of the buffer are drawn, and any slots beyond that
        // are ignored.
        int commandCount = commandCounts[listIndex];
        int[][] commands = commandBuffers[listIndex];
        if (controller.mode != 1 && controller.mode != 6 && controller.mode != 9 && controller.mode != 5) {
            int viewMode = controller.mode;
        }

        for (int cmdIndex = 0; cmdIndex < commandCount; ++cmdIndex) {
            int[] cmd = commands[cmdIndex];
            // Bit 0x10 of cmd[11] marks the command as selected. A selected command draws with
            // alpha cmd[13], and the blend is reset to (0, 255, 0) afterwards.
            boolean selected = (cmd[11] & 0x10) != 0;
            int type = cmd[0];

            try {
                // Most command types are drawn only when their bit is set in layerMask.
                boolean handled = BitFlags.has(layerMask, 1 << type);
                // Types 23, 29 and 30 draw without checking handled, so layerMask cannot hide
                // them. Because Java masks shift counts to 5 bits, 1 << type only keeps distinct
                // bits for types 0..31.
                switch (type) {
                    case 0:
                        if (handled) {
                            drawUnitPortrait(g, (float) cmd[5], (float) cmd[6], cmd[4]);
                        }
                        break;
                    case 1:
                        if (handled) {
                            Unit unit = items.elementAt(cmd[1]);
                            unit.getTemplate();
                            if (selected) g.setBlend(0, cmd[13], 0);
                            unit.drawAt(g, cmd[5], cmd[6], cmd[3], cmd[4]);
                            if (selected) g.setBlend(0, 255, 0);
                        }
                        break;
                    case 2:
                        if (handled) {
                            // cmd[1] packs the owner index, the tile row and the tile column as
                            // owner * 10000 + row * 100 + col, so 560305 decodes to owner 56, row
                            // 3, column 5. A value of -1 means there is no owning building, and
                            // the sprite is drawn without the clip below.
                            int unitIndex = cmd[1] / 10000;
                            if (selected) g.setBlend(0, cmd[13], 0);
                            else if (cmd[13] > 0) g.setBlend(1, cmd[13], 255 - cmd[13]);

                            if (cmd[1] == -1) {
                                if (cmd[12] == -1) {
                                    int[][] parts = buildingLayer.sprites[cmd[3]].getParts(cmd[4]);

                                    // Parts with a negative id in field 1 are skipped. A cmd[12]
                                    // of -1 means draw every part of the frame, and any other
                                    // value draws only that part.
                                    for (int i = 0; i < parts.length; ++i) {
                                        if (parts[i][1] >= 0) {
                                            buildingLayer.sprites[cmd[3]].drawPart(g, cmd[5], cmd[6], buildingLayer.frames, cmd[4], i);
                                        }
                                    }
                                } else {
                                    buildingLayer.sprites[cmd[3]].drawPart(g, cmd[5], cmd[6], buildingLayer.frames, cmd[4], cmd[12]);
                                }
                            } else {
                                Sprite sprite = buildingLayer.sprites[cmd[3]];
                                int rows = units[unitIndex].height();
                                if (isHighlighted) {
                                    int baseY = cmd[6];
                                    rows--;
                                    // The highlighted list (listIndex 1) clips away everything
                                    // above the building's last row, 15 pixels per row. For
                                    // example, a height of 3 at y 200 gives clipTop = 2 * 15 + 200
                                    // = 230. The clip must be reset after drawing or it would cut
                                    // every later command in the list.
                                    int clipTop = rows * 15 + baseY;
                                    float width = controller.getScaledWidth();
                                    BattleScreen screen = controller;
                                    g.clipRect(0.0F, clipTop, width, controller.getScaledHeight() + 0 - clipTop);
                                    if (cmd[12] == -1) {
                                        int[][] parts = buildingLayer.sprites[cmd[3]].getParts(cmd[4]);

                                        for (int i = 0; i < parts.length; ++i) {
                                            if (parts[i][1] >= 0) {
                                                buildingLayer.sprites[cmd[3]].drawPart(g, cmd[5], cmd[6], buildingLayer.frames, cmd[4], i);
                                            }
                                        }
                                    } else {
                                        sprite.drawPart(g, cmd[5], cmd[6], buildingLayer.frames, cmd[4], cmd[12]);
                                    }

                                    g.resetClip();
                                } else if (cmd[12] == -1) {
                                    int[][] parts = buildingLayer.sprites[cmd[3]].getParts(cmd[4]);

                                    for (int i = 0; i < parts.length; ++i) {
                                        if (parts[i][1] >= 0) {
                                            buildingLayer.sprites[cmd[3]].drawPart(g, cmd[5], cmd[6], buildingLayer.frames, cmd[4], i);
                                        }
                                    }
                                } else {
                                    sprite.drawPart(g, cmd[5], cmd[6], buildingLayer.frames, cmd[4], cmd[12]);
                                }
                            }

                            // The blend has to be restored here or it would carry into every later
                            // command in the list.
                            if (selected || cmd[13] > 0) {
                                g.setBlend(0, 255, 0);
                            }
                        }
                        break;
                    case 3:
                        if (handled) {
                            if (selected) {
                                g.setBlend(0, cmd[13], 0);
                            }

                            if (cmd[12] == -1) {
                                cardBackSprites.sprites[cmd[3]].draw(g, cmd[5], cmd[6], cardBackSprites.frames, cmd[4]);
                            } else {
                                cardBackSprites.sprites[cmd[3]].drawPart(g, cmd[5], cmd[6], cardBackSprites.frames, cmd[4], cmd[12]);
                            }

                            if (selected) {
                                g.setBlend(0, 255, 0);
                            }
                        }
                        break;
                    case 4:
                        if (handled) {
                            if (selected) g.setBlend(0, cmd[13], 0);
                            // A cmd[14] of 100 takes the plain draw path. Any other value is
                            // handed to the scaled-frame helpers.
                            if (cmd[14] == 100) {
                                if (cmd[12] == -1) {
                                    effectSheet.sprites[cmd[3]].draw(g, cmd[5], cmd[6], effectSheet.frames, cmd[4]);
                                } else {
                                    effectSheet.sprites[cmd[3]].drawPart(g, cmd[5], cmd[6], effectSheet.frames, cmd[4], cmd[12]);
                                }
                            } else if (cmd[12] != -1) {
                                drawScaledFrame(g, (float) cmd[5], (float) cmd[6], effectSheet.sprites[cmd[3]], cmd[4], cmd[12], cmd[14]);
                            } else {
                                drawScaledFrames(g, cmd[5], cmd[6], effectSheet.sprites[cmd[3]], cmd[4], cmd[14]);
                            }
                            if (selected) g.setBlend(0, 255, 0);
                        }
                        break;
                    case 5:
                        if (handled && cmd[1] != -1) {
                            int xOff = cmd[5];
                            int yOff = cmd[6];
                            int spriteIndex = cmd[3];
                            int frame = cmd[4];
                            if (showRange) {
                                SpriteSheet layer = this.buildingLayer;
                                if (17 <= saveData.values[15]) {
                                    // Circles are drawn only when part 0 of the frame has id -1
                                    // and a non-zero field 4. They are centred at part 0's offset
                                    // (fields 6 and 7) from the command position, with diameters
                                    // of 6, 8, 12, 20 and 24 drawn in that order.
                                    int[] coord = layer.sprites[spriteIndex].getPart(frame, 0);
                                    if (coord[1] == -1 && coord[4] != 0) {
                                        int w = xOff + coord[6];
                                        int h = yOff + coord[7];
                                        // The markers fade in as saveData.values[15] rises past
                                        // 17. At 17 the alpha is 0, at 18 it is 85, at 19 it is
                                        // 170, and from 20 up it is 255.
                                        g.setBlend(1, clampInt(clampInt(saveData.values[15] - 17, 0, 3) * 255 / 3, 0, 255), 255);
                                        g.setColor(Canvas.rgb(48, 48, 32));
                                        g.fillArc((float)(w - 3), (float)(h - 3), 6.0F, 6.0F, 0.0F, 360.0F);
                                        g.setColor(Canvas.rgb(32, 32, 24));
                                        g.fillArc((float)(w - 4), (float)(h - 4), 8.0F, 8.0F, 0.0F, 360.0F);
                                        g.setColor(Canvas.rgb(24, 24, 18));
                                        g.fillArc((float)(w - 6), (float)(h - 6), 12.0F, 12.0F, 0.0F, 360.0F);
                                        g.setColor(Canvas.rgb(24, 24, 18));
                                        g.fillArc((float)(w - 10), (float)(h - 10), 20.0F, 20.0F, 0.0F, 360.0F);
                                        g.setColor(Canvas.rgb(12, 12, 8));
                                        g.fillArc((float)(w - 12), (float)(h - 12), 24.0F, 24.0F, 0.0F, 360.0F);
                                        g.setBlend(0, 255, 0);
                                    }
                                }
                            }
                        }
                        break;
                    case 6:
                        if (handled) {
                            Unit unit = items.elementAt(cmd[1]);
                            unit.getTemplate();
                            // This always draws the last frame of sprite 116.
                            effectSheet.sprites[116].draw(g, cmd[5], cmd[6] + 4, effectSheet.frames, effectSheet.sprites[116].getFrameCount() - 1);
                            // The y offset works out to cmd[6] - 43.
                            drawLabeledNumber(g, 20, "", unit.getStatFor(unit.killStyle), "", cmd[5] + 8, cmd[6] - 57 + 15 - 1, 0, 2);
                            if (unit.killValue > 0) {
                                drawNumber(g, 21, unit.killValue, "", cmd[5] + 24, cmd[6] - 57 + 15 - 1, 1);
                            }
                        }
                        break;
                    case 7:
                        if (handled) {
                            Unit unit = items.elementAt(cmd[1]);
                            int step = cmd[4];
                            int bounce;
                            // Steps 0..4 interpolate from 0 to 6 over 5 steps, and steps 5..9
                            // interpolate back to 0. The result is negated so the number rises on
                            // screen and then settles.
                            if (step < 5) {
                                bounce = 0 - Interpolation.interpolateInt(0, 6, 5, step, 2);
                            } else {
                                step -= 5;
                                bounce = 0 - Interpolation.interpolateInt(6, 0, 5, step, 2);
                            }

                            int iconX = cmd[5] - 18;
                            int iconY = cmd[6] - 42;
                            effectSheet.sprites[33].draw(g, iconX, iconY, effectSheet.frames, 0);
                            if (unit.killValue != 0) {
                                drawNumber(g, 21, unit.killValue, "", cmd[5], bounce + (cmd[6] - 37), 1);
                            }
                        }
                        break;
                    case 8:
                        if (handled) {
                            buildingLayer.sprites[cmd[3]].draw(g, cmd[5], cmd[6], buildingLayer.frames, cmd[4]);
                        }
                        break;
                    case 10:
                        if (handled) {
                            // This uses the same packing as case 2: col is the last two digits,
                            // row is the next two, and the owner index is everything above 10000.
                            // Row and column therefore each have to stay within 0..99.
                            int col = cmd[1] % 100;
                            int row = cmd[1] % 10000 / 100;
                            int ownerId = cmd[1] / 10000;
                            Sprite sprite = buildingLayer.sprites[cmd[3]];
                            if (selected) {
                                g.setBlend(0, cmd[13], 0);
                            } else if (cmd[13] > 0) {
                                g.setBlend(1, cmd[13], 255 - cmd[13]);
                            }

                            // Owner 56's part 2 is rotated by the placed building's angle around
                            // the point given by part 3 of frame 0. The previous matrix is put
                            // back in the finally block, so the rotation cannot carry over to
                            // later commands even if drawPart throws.
                            if (ownerId == 56 && cmd[12] == 2) {
                                PlacedBuilding placed = mapData.currentPage.tiles[row][col].getBuilding();
                                int[] pivot = sprite.getPart(0, 3);
                                Matrix savedMatrix = g.getMatrix();

                                try {
                                    int px = cmd[5] + pivot[6];
                                    int baseY = cmd[6];
                                    int py = pivot[7] + baseY;
                                    Matrix rotation = new Matrix();
                                    rotation.postRotate(placed.angle % 360, px, py);
                                    g.setMatrix(rotation);
                                    buildingLayer.sprites[cmd[3]].getParts(cmd[4]);
                                    buildingLayer.sprites[cmd[3]].drawPart(g, cmd[5], cmd[6], buildingLayer.frames, cmd[4], cmd[12]);
                                } finally {
                                    g.setMatrix(savedMatrix);
                                }
                            } else {
                                if (cmd[12] == -1) {
                                    int[][] parts = buildingLayer.sprites[cmd[3]].getParts(cmd[4]);

                                    for (int i = 0; i < parts.length; ++i) {
                                        if (parts[i][1] >= 0) {
                                            buildingLayer.sprites[cmd[3]].drawPart(g, cmd[5], cmd[6], buildingLayer.frames, cmd[4], i);
                                        }
                                    }
                                } else {
                                    // When saveData.values[10] is 0, parts whose id falls in
                                    // 99..103, 234..235 or 238..245 are not drawn. Every other
                                    // part is drawn as usual.
                                    boolean skipRender = false;
                                    if (saveData.values[10] == 0) {
                                        int[] part = sprite.getPart(cmd[4], cmd[12]);
                                        if (part[1] >= 99 && part[1] <= 103 || part[1] >= 234 && part[1] <= 235 || part[1] >= 238 && part[1] <= 245) {
                                            skipRender = true;
                                        }
                                    }

                                    if (!skipRender) {
                                        sprite.drawPart(g, cmd[5], cmd[6], buildingLayer.frames, cmd[4], cmd[12]);
                                    }
                                }

                                // Part 4 of a tier-8 owner gets an icon from activeEntry, but only
                                // while activeEntry is non-null. The icon is 21 when the frame is
                                // non-zero and 22 on frame 0.
                                if (units[ownerId].tier == 8 && cmd[12] == 4) {
                                    if (activeEntry != null) {
                                        int iconIndex = cmd[4] != 0 ? 1 : 2;
                                        activeEntry.level.drawIcon(g, cmd[5] + 30, cmd[6] - 29, iconIndex + 20, 0, 200);
                                    }
                                } else if (units[ownerId].tier == 16 && cmd[12] == 4) {
                                    // Part 4 of a tier-16 owner draws one icon per garrison slot.
                                    // Each slot's position comes from part slot + 8 of the owner's
                                    // maxCount sprite.
                                    Building owner = units[ownerId];
                                    PlacedBuilding placed = mapData.currentPage.tiles[row][col].getBuilding();
                                    if (placed.garrison != null) {
                                        for (int slot = 0; slot < placed.garrison.length; ++slot) {
                                            PlacedBuilding member = placed.garrison[slot];
                                            int[] slotPart = buildingLayer.sprites[owner.maxCount].getPart(cmd[4], slot + 8);
                                            int iconId;
                                            int frame;
                                            int sheetIndex;
                                            if (member != null) {
                                                Building memberType = member.getType();
                                                sheetIndex = memberType.maxCount;
                                                iconId = memberType.iconId;
                                                frame = member.getLevel();
                                                // Member types with flag 268435456 step to the next
                                                // frame on alternating 10-tick periods: ticks 0..9
                                                // add 1, ticks 10..19 do not, and the pattern
                                                // repeats.
                                                if (memberType.hasFlag(268435456) && animationTick / 10 % 2 == 0) {
                                                    ++frame;
                                                }
                                            } else {
                                                // An empty slot whose layout part id is -1 has no
                                                // placeholder and is skipped. Any other empty slot
                                                // draws frame (part id - 1) from sheet 3.
                                                if (slotPart[1] == -1) {
                                                    continue;
                                                }

                                                frame = slotPart[1] - 1;
                                                // In mode 8, the highlighted placeholders get 4
                                                // added to the frame. They get another 4 on
                                                // alternating 10-tick periods, which makes them
                                                // blink. The highlighted slots are those with part
                                                // id 1 or 2 when the selected building has flag
                                                // 67108864, and 3 or 4 otherwise.
                                                if (controller.mode == 8) {
                                                    if (units[controller.buildingIndex].hasFlag(67108864)) {
                                                        if (slotPart[1] == 1 || slotPart[1] == 2) {
                                                            frame += 4;
                                                            if (animationTick / 10 % 2 == 0) {
                                                                frame += 4;
                                                            }
                                                        }
                                                    } else if (slotPart[1] == 3 || slotPart[1] == 4) {
                                                        frame += 4;
                                                        if (animationTick / 10 % 2 == 0) {
                                                            frame += 4;
                                                        }
                                                    }
                                                    iconId = 0;
                                                    sheetIndex = 3;
                                                } else {
                                                    iconId = 0;
                                                    sheetIndex = 3;
                                                }
                                            }

                                            buildingLayer.sprites[sheetIndex].getPart(frame, 1);
                                            int xOff = cmd[5] + slotPart[6];
                                            int yOff = cmd[6] + slotPart[7];
                                            buildingLayer.sprites[sheetIndex].drawPart(g, xOff, yOff, buildingLayer.frames, frame, 0);
                                            if (sheetIndex == 3) {
                                                boolean blink = false;
                                                // Placeholder slots from sheet 3 also draw part 2 on
                                                // alternating 10-tick periods in modes 8 and 2.
                                                if (controller.mode == 8 && animationTick / 10 % 2 == 0) {
                                                    blink = true;
                                                } else if (controller.mode == 2 && animationTick / 10 % 2 == 0) {
                                                    blink = true;
                                                }

                                                if (blink) {
                                                    buildingLayer.sprites[sheetIndex].drawPart(g, xOff, yOff, buildingLayer.frames, frame, 2);
                                                }
                                            }
                                            if (iconId == 87) {
                                                buttons[56].draw(g, xOff + 20, yOff + 15, 2, 0);
                                            } else if (iconId == 88) {
                                                buttons[64].draw(g, xOff + 20, yOff + 10, 2, 0);
                                            }
                                        }
                                    }
                                }
                            }
                            if (selected || cmd[13] > 0) {
                                g.setBlend(0, 255, 0);
                            }
                        }
                        break;

                    case 11:
                        if (handled) {
                            // cmd[1] packs maxValue * 10000 + value, so value must stay within
                            // 0..9999. For example, 1000075 gives max 100 and value 75, and the
                            // fill amount is 75 * 1000 / 100 = 750 out of 1000. A maxValue of 0
                            // throws on the division, the catch below logs it, and the fill is not
                            // drawn.
                            int maxValue = cmd[1] / 10000;
                            int value = cmd[1] % 10000;
                            if (cmd[3] == 115) {
                                drawValueBar(g, cmd[5], cmd[6], value, maxValue, cmd[4]);
                            } else if (cmd[3] == 55) {
                                drawBar(g, cmd[5], cmd[6], value, maxValue, cmd[4]);
                            } else if (cmd[3] == 47) {
                                int x = cmd[5];
                                int y = cmd[6];
                                int frame = cmd[4];
                                effectSheet.drawSprite(g, x, y, 48, 0);
                                drawTileAt(g, x, y, effectSheet.sprites[47], effectSheet.frames, frame, capValue(value * 1000 / maxValue, 1000));
                            } else if (cmd[3] == 194) {
                                int x = cmd[5];
                                int y = cmd[6];
                                effectSheet.drawSprite(g, x, y, 194, 0);
                                drawTileAt(g, x, y, effectSheet.sprites[194], effectSheet.frames, 1, capValue(value * 1000 / maxValue, 1000));
                            }
                        }
                        break;
                    case 12:
                        if (handled) {
                            Sprite[] layerSprites = buildingLayer.sprites;
                            // Type 12 always uses blend mode 1, with cmd[13] as the third
                            // argument, and restores the default afterwards.
                            g.setBlend(1, 255, cmd[13]);
                            int[][] parts = buildingLayer.sprites[cmd[3]].getParts(cmd[4]);

                            for (int i = 0; i < parts.length; ++i) {
                                if (parts[i][1] >= 0) {
                                    buildingLayer.sprites[cmd[3]].drawPart(g, cmd[5], cmd[6], buildingLayer.frames, cmd[4], i);
                                }
                            }

                            g.setBlend(0, 255, 0);
                        }
                        break;
                    case 13:
                        if (handled) {
                            Unit unit = null;
                            // Out-of-range unit indexes are tolerated here. The character is still
                            // drawn, just without an overlay.
                            if (cmd[1] >= 0 && cmd[1] < items.size()) {
                                unit = items.elementAt(cmd[1]);
                            }

                            AnimationRecord animation;
                            if (unit != null) {
                                animation = unit.getAnimation();
                            } else {
                                animation = null;
                            }

                            // The unit's overlay is drawn under the character when the animation
                            // has flag 32, and over it otherwise. An offsetX of -1 means there is
                            // no overlay.
                            if (animation != null && animation.hasFlag(32) && animation.offsetX != -1 && unit != null) {
                                int x = cmd[5];
                                int y = cmd[6];
                                int offset = animation.offsetX;
                                unit.drawAt(g, x, y, unit.spriteBase + offset, cmd[4]);
                            }

                            drawCharacter(g, cmd[5], cmd[6], cmd[3], cmd[4]);
                            if (animation != null && !animation.hasFlag(32) && animation.offsetX != -1 && unit != null) {
                                int x = cmd[5];
                                int y = cmd[6];
                                int offset = animation.offsetX;
                                unit.drawAt(g, x, y, unit.spriteBase + offset, cmd[4]);
                            }
                        }
                        break;
                    case 14:
                        if (handled) {
                            drawTimedValue(g, (long) cmd[4], cmd[5], cmd[6], 2, cmd[3]);
                        }
                        break;
                    case 15:
                        if (handled) {
                            int col = cmd[1] % 100;
                            int row = cmd[1] % 10000 / 100;
                            PlacedBuilding placed = mapData.currentPage.tiles[row][col].getBuilding();
                            drawCard(g, cmd[5], cmd[6], placed, true);
                        }
                        break;
                    case 16:
                        if (handled) {
                            if (selected) {
                                g.setBlend(0, cmd[13], 0);
                            }

                            overlayLayer.sprites[cmd[3]].drawPart(g, cmd[5], cmd[6], overlayLayer.frames, cmd[4], cmd[12]);
                            if (selected) {
                                g.setBlend(0, 255, 0);
                            }
                        }
                        break;
                    case 17:
                        if (handled) {
                            Combatant combatant = bonusList.elementAt(cmd[1]);
                            if (selected) {
                                g.setBlend(0, cmd[13], 0);
                            }

                            // The sprite is lifted by jumpOffset, truncated to whole pixels.
                            combatant.draw(g, cmd[5], cmd[6] - (int) combatant.jumpOffset, cmd[3], cmd[4], combatant.getBaseLevel());
                            if (selected) {
                                g.setBlend(0, 255, 0);
                            }
                        }
                        break;
                    case 19:
                        if (handled) {
                            if (selected) {
                                g.setBlend(0, cmd[13], 0);
                            }

                            if (cmd[12] != -1) {
                                drawScaledFrame(g, (float) cmd[5], (float) cmd[6], effectSheet.sprites[cmd[3]], cmd[4], cmd[12], cmd[14]);
                            } else {
                                drawScaledFrames(g, cmd[5], cmd[6], effectSheet.sprites[cmd[3]], cmd[4], cmd[14]);
                            }
                            if (selected) {
                                g.setBlend(0, 255, 0);
                            }
                        }
                        break;
                    case 20:
                        if (handled) {
                            Combatant combatant = bonusList.elementAt(cmd[1]);
                            if (selected) {
                                g.setBlend(0, cmd[13], 0);
                            }

                            drawItemSlot(g, cmd[5], cmd[6], cmd[3], cmd[4], -1, combatant.getInfo().getItemId(), combatant.getInfo().getItemCount());
                            if (selected) {
                                g.setBlend(0, 255, 0);
                            }
                        }
                        break;
                    case 21:
                        if (handled) {
                            drawLabeledNumber(g, cmd[3], "", cmd[4], "", cmd[5], cmd[6], 0, cmd[1]);
                        }
                        break;
                    case 22:
                        if (handled) {
                            if (selected) {
                                g.setBlend(0, cmd[13], 0);
                            } else if (cmd[13] > 0) {
                                g.setBlend(1, cmd[13], 255 - cmd[13]);
                            }

                            if (cmd[12] == -1) {
                                dataStore.sprites[cmd[3]].draw(g, cmd[5], cmd[6], dataStore.frames, cmd[4]);
                            } else {
                                dataStore.sprites[cmd[3]].drawPart(g, cmd[5], cmd[6], dataStore.frames, cmd[4], cmd[12]);
                            }

                            if (selected) {
                                g.setBlend(0, 255, 0);
                            } else if (cmd[13] > 0) {
                                g.setBlend(0, 255, 0);
                            }
                        }
                        break;
                    case 23: {
                        if (selected) {
                            g.setBlend(0, cmd[13], 0);
                        }

                        int[][] parts = buildingLayer.sprites[cmd[3]].getParts(cmd[4]);

                        for (int i = 0; i < parts.length; ++i) {
                            if (parts[i][1] >= 0) {
                                buildingLayer.sprites[cmd[3]].drawPart(g, cmd[5], cmd[6], buildingLayer.frames, cmd[4], i);
                            }
                        }

                        if (selected) {
                            g.setBlend(0, 255, 0);
                        }
                        break;
                    }
                    case 24:
                        if (handled) {
                            int barColor;
                            // cmd[4] values 1 to 5 choose the fill colour, and any other value
                            // falls back to white.
                            if (cmd[4] == 1) {
                                barColor = Canvas.rgb(254, 252, 23);
                            } else if (cmd[4] == 2) {
                                barColor = Canvas.rgb(98, 229, 255);
                            } else if (cmd[4] == 4) {
                                barColor = Canvas.rgb(128, 255, 98);
                            } else if (cmd[4] == 3) {
                                barColor = Canvas.rgb(255, 128, 71);
                            } else if (cmd[4] == 5) {
                                barColor = Canvas.rgb(70, 70, 70);
                            } else {
                                barColor = Canvas.rgb(255, 255, 255);
                            }

                            int value = cmd[1];
                            int maxValue = cmd[3];
                            // The bar is 122 wide and starts 61 to the left of cmd[5], so it is
                            // centred on that x.
                            drawProgressBar(g, cmd[5] - 61, cmd[6], 122, 12, (long) value, (long) maxValue, Canvas.rgb(255, 255, 210), barColor,
                                    Canvas.rgb(168, 168, 168));
                        }
                        break;
                    case 25:
                        if (handled) {
                            drawFlaggedIcon(g, cmd[4], cmd[5], cmd[6], 2, true);
                        }
                        break;
                    case 26:
                        if (handled) {
                            bodySprites.sprites[29].draw(g, cmd[5], cmd[6], bodySprites.frames, 0);
                        }
                        break;
                    case 27:
                        if (handled) {
                            buttons[cmd[1]].draw(g, cmd[5], cmd[6], cmd[3], cmd[4]);
                        }
                        break;
                    case 28:
                        if (handled) {
                            int ownerId = cmd[1];
                            if (selected) {
                                g.setBlend(0, cmd[13], 0);
                            } else if (cmd[13] > 0) {
                                g.setBlend(1, cmd[13], 255 - cmd[13]);
                            }

                            // This uses the same pivot as case 10, but with a fixed 180-degree
                            // turn. Here cmd[1] holds the owner index directly rather than a
                            // packed tile id.
                            if (ownerId == 56 && cmd[12] == 2) {
                                int[] pivot = buildingLayer.sprites[cmd[3]].getPart(0, 3);
                                Matrix savedMatrix = g.getMatrix();

                                try {
                                    int px = cmd[5] + pivot[6];
                                    int baseY = cmd[6];
                                    int py = pivot[7] + baseY;
                                    Matrix rotation = new Matrix();
                                    rotation.postRotate(180.0F, (float) px, (float) py);
                                    g.setMatrix(rotation);
                                    buildingLayer.sprites[cmd[3]].getParts(cmd[4]);
                                    buildingLayer.sprites[cmd[3]].drawPart(g, cmd[5], cmd[6], buildingLayer.frames, cmd[4], cmd[12]);
                                } finally {
                                    g.setMatrix(savedMatrix);
                                }
                            } else if (cmd[12] == -1) {
                                int[][] parts = buildingLayer.sprites[cmd[3]].getParts(cmd[4]);

                                for (int i = 0; i < parts.length; ++i) {
                                    if (parts[i][1] >= 0) {
                                        buildingLayer.sprites[cmd[3]].drawPart(g, cmd[5], cmd[6], buildingLayer.frames, cmd[4], i);
                                    }
                                }
                            } else {
                                buildingLayer.sprites[cmd[3]].drawPart(g, cmd[5], cmd[6], buildingLayer.frames, cmd[4], cmd[12]);
                            }

                            if (selected || cmd[13] > 0) {
                                g.setBlend(0, 255, 0);
                            }
                        }
                        break;
                    case 29:
                        if (cmd[12] == -1) {
                            // Type 29 also ignores layerMask and is drawn 20 pixels to the right
                            // of cmd[5].
                            drawScaledFrames(g, cmd[5] + 20, cmd[6], buildingLayer.sprites[cmd[3]], cmd[4], cmd[14]);
                        } else {
                            drawScaledFrame(g, (float) (cmd[5] + 20), (float) cmd[6], buildingLayer.sprites[cmd[3]], cmd[4], cmd[12], cmd[14]);
                        }
                        break;
                    case 30: {
                        // Type 30 ignores layerMask. cmd[1] must be a valid index into bonusList;
                        // otherwise elementAt throws and this command is skipped.
                        Combatant combatant = bonusList.elementAt(cmd[1]);
                        if (combatant.actionGauge >= combatant.getLevelCap()) {
                            // pulse cycles 1, 2, 3, advancing once every 3 ticks. For example,
                            // animationTick 7 gives 7 / 3 % 3 + 1 = 3. The halo is offset by
                            // -pulse and is pulse * 2 + 12 wide, so it stays centred on the
                            // 12-pixel dial.
                            int pulse = animationTick / 3 % 3 + 1;
                            int glow = Interpolation.interpolateInt(128, 32, 3, pulse, 0);
                            g.setBlend(1, glow, 255 - glow);
                            g.setRgb(255, 255, 255);
                            g.fillArc(
                                    (float)(cmd[5] - pulse),
                                    (float)(cmd[6] - pulse),
                                    (float)(pulse * 2 + 12),
                                    (float)(pulse * 2 + 12),
                                    0.0F,
                                    360.0F
                            );
                            g.setBlend(0, 255, 0);
                        }

                        g.setColor(colorWhite);
                        g.fillArc((float)cmd[5], (float)cmd[6], 12.0F, 12.0F, 0.0F, 360.0F);
                        g.setColor(Canvas.rgb(99, 97, 66));
                        g.fillArc((float)(cmd[5] + 1), (float)(cmd[6] + 1), 10.0F, 10.0F, 0.0F, 360.0F);
                        // The sweep is the gauge share of a full circle. For example, a gauge of
                        // 30 with a cap of 120 gives 90 degrees. A cap of 0 throws on the
                        // division, and the catch skips the rest of this command.
                        int sweep = combatant.actionGauge * 360 / combatant.getLevelCap();
                        // Blue means the gauge has reached its cap, red means it is still below
                        // the turn limit, and green means it is in between.
                        if (combatant.actionGauge >= combatant.getLevelCap()) {
                            g.setRgb(0, 126, 255);
                        } else if (combatant.actionGauge < combatant.getTurnLimit()) {
                            g.setColor(colorRed);
                        } else {
                            g.setRgb(0, 247, 7);
                        }

                        g.fillArc(
                                (float)(cmd[5] + 1),
                                (float)(cmd[6] + 1),
                                10.0F,
                                10.0F,
                                0.0F,
                                (float)sweep
                        );
                        // Effect 64 and effect 32 each overlay their own icon at the same spot
                        // when present.
                        if (combatant.getEffects(64L).size() > 0) {
                            dataStore.sprites[56].draw(g, cmd[5] + 6, cmd[6] + 8, dataStore.frames, 0);
                        }

                        if (combatant.getEffects(32L).size() > 0) {
                            dataStore.sprites[92].draw(g, cmd[5] + 6, cmd[6] + 8, dataStore.frames, 0);
                        }
                        break;
                    }
                    case 31:
                        if (handled) {
                            int value = cmd[1];
                            int maxValue = cmd[3];
                            drawValueBar(g, cmd[5], cmd[6], value, maxValue, cmd[4]);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Each command is drawn in its own try block. A bad index or a zero divisor only
                // drops that one command, and the loop goes on with the next.
                e.printStackTrace();
            }
        }
    }

}
