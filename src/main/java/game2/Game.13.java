package game2;

import app.battle.Tile;
import app.effects.Renderer;
import app.game.Building;
import app.scene.BattleScreen;
import app.scene.GameLoop;
import app.scene.TitleForm;
import ralrarex.android.scene.BaseScene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Paint;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.ui.TextPainter;
import ralrarex.android.ui.Widget;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.Flags;
import ralrarex.android.util.SaveData;
import ralrarex.android.util.Timer;

public final class Game extends Widget {

	public static String[] labelNames;

	public static final int[] defaultIndexes = {0};

	public static final int colorBlack = Canvas.rgb(0, 0, 0);

	public static final int colorYellow = Canvas.rgb(255, 255, 84);

	public static final int colorBrown = Canvas.rgb(171, 137, 110);

	public static final byte[][] byteTables;

	public SpriteSheet cardSprites;

	public SpriteSheet boardSprites;

	public SpriteSheet effectSheet;

	public SpriteSheet cardBackSprites;

	public SpriteSheet digitSprites;

	public SpriteSheet buildingLayer;

	public Timer timer;

	public Flags cacheE;

	public Flags cacheF;

	public SaveData saveData;

	private Flags bonusTimer;

	private Flags cacheG;

	public int animationTick;

	private int animTick;

	public TitleForm dataStore;

	public BattleScreen controller;

	public Building[] units = new Building[0];

	private int[] commandCounts;

	public final void drawTimePanel(Canvas g, int x, int width, BaseScene scene) {
		if (scene != null && isCurrentScene(scene)) {
			// Wrapping at Integer.MAX_VALUE keeps animTick non-negative, so the blink tests below
			// (animTick / 10 % 2) never see a negative value.
			animTick = (animTick + 1) % Integer.MAX_VALUE;
		}
		int right = x + width;
		boardSprites.sprites[100].draw(g, x + 0, 0.0F, boardSprites.image, 0);
		boardSprites.sprites[100].draw(g, right, 0.0F, boardSprites.image, 1);
		int index = 0;
		boolean hasActiveTask;
		while (true) {
			// The panel is drawn only while at least one GameLoop task has status 2. With no
			// tasks, or none in that state, only the two edge sprites appear.
			if (index >= GameLoop.getInstance().getTaskCount()) {
				hasActiveTask = false;
				break;
			}
			if (GameLoop.getInstance().getTask(index).getStatus() == 2) {
				hasActiveTask = true;
				break;
			}
			index++;
		}
		if (hasActiveTask) {
			effectSheet.sprites[90].draw(g, x + 2, 2.0F, effectSheet.image, 0);
			int barX = x + 2;
			int progress = cacheG.getValue();
			int maxProgress = getPlayerLevelIndex();
			int barColor = Canvas.rgb(132, 255, 214);
			int backColor = Canvas.rgb(17, 55, 57);
			// getPlayerLevelIndex() must not be zero here. With progress 5 and a maximum of 10 the
			// filled bar is 5 * 69 / 10 = 34 pixels of the 69-pixel track.
			int barWidth = progress * 69 / maxProgress;
			g.setColor(backColor);
			g.fillRect(barX, 12.0F, 69.0F, 2.0F);
			g.setColor(barColor);
			g.fillRect(barX, 12.0F, barWidth, 2.0F);
			drawNumberAligned(g, 21, "", cacheF.getValue(), "", x + 40, 1, 0, 4);
			effectSheet.sprites[91].draw(g, barX, 15.0F, effectSheet.image, 0);
			// Only the remainder of cacheE modulo 3600 is shown. For example, 3725 is drawn as
			// 125.
			drawMinuteTime(g, (long) (cacheE.getValue() % 3600), barX, 21, 1, 14);
			for (int i = 0; i < getMaxCount(); i++) {
				int frame = 1;
				// Icons below the bonusTimer value use frame 0 and the rest use frame 1. When
				// isEnabled() is true, every icon uses frame 2 instead.
				if (i < bonusTimer.getValue()) {
					frame = 0;
				}
				int shownFrame = isEnabled() ? 2 : frame;
				effectSheet.sprites[38].draw(g, x + 28 + i * 12, 14.0F, effectSheet.image, shownFrame);
			}
			if (hasUnlockedLevel()) {
				effectSheet.sprites[69].draw(g, right - 92 + 2, 2.0F, effectSheet.image, 0);
			}
			// drawNumberAligned returns an x position, and the icon is placed 18 pixels left of
			// it.
			int timeX = drawNumberAligned(g, 4, "", timer.getValue(), "", right - 2, 3, 0, 4);
			effectSheet.sprites[92].draw(g, timeX - 18, 1.0F, effectSheet.image, 0);
			// blinking marker when the limit is reached
			if (timer.getValue() >= getCurrentTime() && animTick / 10 % 2 == 0) {
				effectSheet.sprites[121].draw(g, timeX - 18 - 1, 3.0F, effectSheet.image, 0);
			}
			int balanceX = drawNumberAligned(g, 15, "", getBalance(), "", right - 2, 18, 0, 4);
			effectSheet.sprites[93].draw(g, balanceX - 17, 15.0F, effectSheet.image, 0);
			int scrollX = drawNumberAligned(g, 15, "", getScrollOffset(), "", right - 54, 18, 0, 4);
			effectSheet.sprites[50].draw(g, scrollX - 17, 15.0F, effectSheet.image, 0);
			// Like the marker above, this one is shown for 10 ticks and hidden for 10.
			if (getScrollOffset() >= getCurrentCost() && animTick / 10 % 2 == 0) {
				effectSheet.sprites[121].draw(g, scrollX - 17, 21.0F, effectSheet.image, 0);
			}
		}
	}

	public final void drawNumber(Canvas g, int font, String prefix, long num, String suffix, int x, int y) {
		// Column 4 of the frame info is used as the advance width. Frame 10 is the thousands
		// separator.
		int separatorWidth = digitSprites.sprites[font].getFrameInfo(10, 0)[4];
		int digitWidth = digitSprites.sprites[font].getFrameInfo(0, 0)[4];
		long divisor = 1L;
		int digits = 1;
		long rest = num;
		// Counts the decimal digits of num. A value of 0 counts as one digit.
		while (rest / 10L > 0L) {
			rest /= 10L;
			divisor = 10L * divisor;
			digits++;
		}
		int extra = 0;
		if (prefix.length() > 0) {
			extra = 1;
		}
		// The prefix and the suffix each add one cell to the width, however long they are. Each
		// group of three digits after the first adds one separator.
		int totalWidth = ((suffix.length() > 0 ? extra + 1 : extra) + digits) * (digitWidth + 0) + 0
				+ (digits - 1) / 3 * separatorWidth;
		if (BitFlags.has(4, 2)) {
			x -= totalWidth / 2;
		} else if (BitFlags.has(4, 4)) {
			x -= totalWidth;
		}
		for (int i = 0; i < prefix.length(); i++) {
			char c = prefix.charAt(i);
			if (c != ' ') {
				// Characters '0' to '9' map to frames 0 to 9. A space draws nothing but still
				// advances one cell.
				digitSprites.sprites[font].draw(g, x, y, digitSprites.image, c - 48);
			}
			x += digitWidth + 0;
		}
		// digit after which the next thousands separator is drawn
		int separatorAt = digits - (digits - 1) / 3 * 3 - 1;
		// For 1234567 there are 7 digits and separatorAt starts at 0, so separators follow digits
		// 0 and 3, giving 1,234,567. The check against digits - 1 stops a separator after the last
		// digit.
		for (int i = 0; i < digits; i++) {
			digitSprites.sprites[font].draw(g, x, y, digitSprites.image, (int) (num / divisor));
			num %= divisor;
			divisor /= 10L;
			x += digitWidth + 0;
			if (i == separatorAt && i < digits - 1) {
				digitSprites.sprites[font].draw(g, x, y, digitSprites.image, 10);
				separatorAt += 3;
				x = separatorWidth + 0 + x;
			}
		}
		int i = 0;
		while (i < suffix.length()) {
			char c = suffix.charAt(i);
			if (c != ' ') {
				digitSprites.sprites[font].draw(g, x, y, digitSprites.image, c - 48);
			}
			i++;
			x += digitWidth + 0;
		}
	}

	public final void drawLabeledNumber(Canvas g, int font, String prefix, long num, String suffix, int x, int y, int align) {
		int pointWidth = digitSprites.sprites[font].getFrameInfo(10, 0)[4];
		int digitWidth = digitSprites.sprites[font].getFrameInfo(0, 0)[4];
		int digits = 1;
		long divisor = 1L;
		long rest = num;
		while (rest / 10L > 0L) {
			rest /= 10L;
			divisor *= 10L;
			digits++;
		}
		// Values below 10 are padded to two digits, so 5 is drawn as 0.5.
		if (digits < 2) {
			divisor = 10L;
			digits = 2;
		}
		int extra = 0;
		if (prefix.length() > 0) {
			extra = 1;
		}
		int totalWidth = ((suffix.length() > 0 ? extra + 1 : extra) + digits) * (digitWidth + 0) + 0 + pointWidth;
		if (BitFlags.has(align, 2)) {
			x -= totalWidth / 2;
		} else if (BitFlags.has(align, 4)) {
			x -= totalWidth;
		}
		for (int i = 0; i < prefix.length(); i++) {
			char c = prefix.charAt(i);
			if (c != ' ') {
				digitSprites.sprites[font].draw(g, x, y, digitSprites.image, c - 48);
			}
			x += digitWidth + 0;
		}
		// the point goes after the second to last digit
		int pointAt = digits - 2;
		int pointX = 0;
		// For 1234, pointAt is 2 and the digits are drawn as 12.34. The slot after the point
		// position gets a 3-pixel gap, and pointX keeps the x where that gap begins.
		for (int i = 0; i < digits; i++) {
			digitSprites.sprites[font].draw(g, x, y, digitSprites.image, (int) (num / divisor));
			num %= divisor;
			divisor /= 10L;
			int nextX = digitWidth + 0 + x;
			if (i == pointAt) {
				x = nextX + 3;
			} else {
				x = nextX;
				nextX = pointX;
			}
			pointX = nextX;
		}
		// The point (frame 18) is drawn only after all digits, at the position remembered in the
		// loop.
		digitSprites.sprites[font].draw(g, pointX, y, digitSprites.image, 18);
		for (int i = 0; i < suffix.length(); i++) {
			char c = suffix.charAt(i);
			if (c != ' ') {
				digitSprites.sprites[font].draw(g, x, y, digitSprites.image, c - 48);
			}
			x = digitWidth + 0 + x;
		}
	}

	public final void drawUnit(Canvas g, Building unit, int x, int y, int size) {
		int rank = unit.rank;
		drawChipGrid(g, unit, x, y, size, -1);
	}

	public final void drawUnitAt(Canvas g, Building unit, int x, int y, int size, int type) {
		int rank = unit.rank;
		drawChipGrid(g, unit, x, y, size, type);
	}

	public final void drawBuilding(Canvas g, app.battle.Building building, int originX, int originY, int frame, int scale) {
		// These are the isometric steps. At scale 100, one column moves 30 right and 15 down, and
		// one row moves 30 left and 15 down.
		int stepX = scale * 30 / 100;
		int stepY = scale * 15 / 100;
		Building type = building.getType();
		int[][] grid = type.grid;
		// startX and startY are chosen so the last row and column land at originY and at originX -
		// 15 - scale * 5 / 100. At scale 100 that is originX - 20.
		int startX = originX - (grid[0].length - 1) * stepX + (grid.length - 1) * stepX - 15 - scale * 5 / 100;
		int startY = originY - (grid[0].length - 1) * stepY - (grid.length - 1) * stepY;
		for (int row = 0; row < grid.length; row++) {
			for (int col = 0; col < grid[row].length; col++) {
				// A value of -1 marks an empty cell.
				if (grid[row][col] != -1) {
					// Command ids take the form typeId * 10000 + row * 100 + col. They stay
					// distinct only while row and col are below 100.
					int unitIndex = grid[row][col];
					Building part = units[unitIndex];
					Sprite sprite = buildingLayer.sprites[part.spriteId];
					Tile tile = building.getTile();
					// Animated parts override frame, and the new value also carries over to every
					// later cell in this loop.
					if (building != null && part.hasFlag(268435456)) {
						frame = building.frameCounter % sprite.getFrameCount();
					}
					int px = col * stepX + startX - row * stepX;
					int py = row * stepY + (col * stepY + startY);
					// Depth orders the queued sprites. 4x4 parts and parts with elevation 0 are
					// pinned to depth 0.
					int depth = py + stepY - part.baseOffset;
					if (part.sizeX == 4 && part.sizeY == 4) {
						depth = 0;
					}
					if (part.elevation == 0) {
						depth = 0;
					}
					if (part.hasFlag(4194304)) {
						int[] bounds = tile.getBounds(frame, -1, px, py, scale);
						int boundsDepth = py + bounds[0];
						int spriteId = part.spriteId;
						// Integer.MAX_VALUE in bounds[0] means there are no bounds for this frame,
						// so nothing is queued.
						if (bounds[0] != Integer.MAX_VALUE) {
							addQuadCommand(4, 29, part.typeId * 10000 + row * 100 + col, boundsDepth, spriteId, frame, px, py,
									bounds[0], bounds[1], bounds[2], bounds[3], 0, -1, 255, scale);
						}
						// Type 65 also queues pieces 2 and 3 of sprite 247, frame 0, as extra
						// parts.
						if (part.typeId == 65) {
							int[][] frameParts = buildingLayer.sprites[247].getFrameParts(0);
							for (int k = 0; k < 2; k++) {
								int[] info = frameParts[k + 2];
								int left;
								int top;
								int rightX;
								int bottom;
								// A kind of -3 mirrors the piece by swapping the left and right
								// edges.
								if (info[1] == -3) {
									left = info[6] * scale / 100 + px + info[4] * scale / 100;
									top = py + info[7] * scale / 100;
									rightX = px + info[6] * scale / 100;
									bottom = info[7] * scale / 100 + py + info[5] * scale / 100;
								} else {
									left = px + info[6] * scale / 100;
									top = py + info[7] * scale / 100;
									rightX = info[6] * scale / 100 + px + info[4] * scale / 100;
									bottom = info[7] * scale / 100 + py + info[5] * scale / 100;
								}
								addQuadCommand(4, 29, part.typeId * 10000 + row * 100 + col, py, 247, 0, px, py, left, top,
										rightX, bottom, 0, k, 255, scale);
							}
						}
					} else {
						int spriteId = part.spriteId;
						if (part.typeId == 256 && !BitFlags.has(saveData.values[6], 2)) {
							spriteId = 304;
						}
						// Types 55, 56 and 184 are queued as two layers. The second layer gets
						// depth + 1 so it sorts over the first.
						if (part.typeId != 55 && part.typeId != 56 && part.typeId != 184) {
							if (part.hasFlag(8388608) && building != null) {
								for (int k = 0; k < 5; k++) {
									int[] bounds = tile.getBounds(frame, k + 14, px, py, scale);
									if (bounds[0] != Integer.MAX_VALUE) {
										addQuadCommand(4, 29, part.typeId * 10000 + row * 100 + col, depth - 1, spriteId, frame, px,
												py, bounds[0], bounds[1], bounds[2], bounds[3], 0, k + 2, 255, scale);
									}
								}
								if (building.attachments != null) {
									int[] anchor = tile.getBounds(frame, 16, px, py, scale);
									// First pass: finds the highest y among the occupied slots of
									// kind 3 or 4. The second pass aligns items on those slots to
									// it.
									int topY = Integer.MAX_VALUE;
									for (int k = 0; k < building.attachments.length; k++) {
										if (building.attachments[k] != null) {
											int[] slot = buildingLayer.sprites[part.spriteId].getFrameInfo(frame, k + 8);
											int slotY = slot[7] * scale / 100 + py;
											if ((slot[1] == 3 || slot[1] == 4) && slotY < topY) {
												topY = slotY;
											}
										}
									}
									for (int k = 0; k < building.attachments.length; k++) {
										if (building.attachments[k] != null) {
											app.battle.Building attachment = building.attachments[k];
											int[] slot = buildingLayer.sprites[part.spriteId].getFrameInfo(frame, k + 8);
											int attachmentId = 0;
											int attachmentSprite;
											int attachmentFrame;
											if (attachment != null) {
												Building attachmentType = attachment.getType();
												attachmentId = attachmentType.typeId;
												attachmentSprite = attachmentType.spriteId;
												attachmentFrame = attachment.getFrame();
												// Flagged attachments alternate frames every 10
												// ticks of animationTick, not animTick.
												if (attachmentType.hasFlag(268435456) && animationTick / 10 % 2 == 0) {
													attachmentFrame++;
												}
											} else {
												if (slot[1] == -1) {
													continue;
												}
												attachmentSprite = 3;
												attachmentFrame = slot[1] - 1;
											}
											int[] info = buildingLayer.sprites[attachmentSprite].getFrameInfo(attachmentFrame, 1);
											int slotX = px + slot[6] * scale / 100;
											int slotY = py + slot[7] * scale / 100;
											int left = slotX + info[6] * scale / 100;
											int top = slotY + info[7] * scale / 100;
											int rightX = info[6] * scale / 100 + slotX + info[4] * scale / 100;
											int bottom = info[7] * scale / 100 + slotY + info[5] * scale / 100;
											// items on the top slots are aligned to the highest slot
											if (slot[1] == 3 || slot[1] == 4) {
												top = stepY / 2 + anchor[3] + slotY - topY + info[7];
												bottom = stepY / 2 + anchor[3] + slotY - topY + info[7] + info[5];
											}
											addQuadCommand(4, 29, attachmentId * 10000 + row * 100 + col, slotY, attachmentSprite,
													attachmentFrame, slotX, slotY, left, top, rightX, bottom, 0, -1, 255, scale);
										}
									}
								}
							} else {
								addSpriteCommand(4, 29, part.typeId * 10000 + row * 100 + col, depth, spriteId, frame, px, py, -1,
										255, scale);
							}
						} else {
							addSpriteCommand(4, 29, part.typeId * 10000 + row * 100 + col, depth, spriteId, frame, px, py, 1, 255,
									scale);
							int commandId = part.typeId * 10000 + row * 100 + col;
							depth++;
							addSpriteCommand(4, 29, commandId, depth, spriteId, frame, px, py, 2, 255, scale);
						}
						// The whole type's base is queued once, at the last cell. Depths of -100
						// and -99 place it behind every part.
						if (row == grid.length - 1 && col == grid[row].length - 1) {
							frame = tile.getFrame();
							int typeSprite = type.spriteId;
							int baseY = py - tile.getOffsetY();
							// Types of 8 by 8 or larger also get the sprite of units[2]
							// underneath.
							if (type.getWidth() >= 8 && type.getHeight() >= 8) {
								addSpriteCommand(4, 29, row * 100 + 20000 + col, -100, units[2].spriteId, 0, px, baseY, -1, 255,
										scale);
							}
							if (!type.hasFlag(4194304)) {
								if (type.typeId != 55 && type.typeId != 56 && part.typeId != 184) {
									if (type.hasFlag(8388608)) {
										addSpriteCommand(4, 29, type.typeId * 10000 + row * 100 + col, -100, typeSprite, frame, px,
												baseY, 0, 255, scale);
										addSpriteCommand(4, 29, type.typeId * 10000 + row * 100 + col, -99, typeSprite, frame, px,
												baseY, 1, 255, scale);
									} else {
										addSpriteCommand(4, 29, type.typeId * 10000 + row * 100 + col, -100, typeSprite, frame, px,
												baseY, -1, 255, scale);
									}
								} else {
									addSpriteCommand(4, 29, type.typeId * 10000 + row * 100 + col, -100, typeSprite, frame, px,
											baseY, 0, 255, scale);
								}
							}
						}
					}
				}
			}
		}
		// sort and flush the queued commands of layer 4
		sortRow(4);
		drawCommands(g, 4, -1);
		// The queue for layer 4 is cleared after drawing, so the next call starts empty.
		commandCounts[4] = 0;
	}

	public final void drawTitleBar(Canvas g, String title, int centerX, int baseY) {
		int textColor = Canvas.rgb(73, 70, 68);
		Sprite sprite = effectSheet.sprites[77];
		short leftWidth = sprite.getFrameRect(20)[2];
		sprite.getFrameRect(21);
		short rightWidth = sprite.getFrameRect(22)[2];
		// The text is measured with size 10. Afterwards the canvas holds a new default Paint, not
		// the one it held before.
		Paint paint = g.getPaint();
		int textWidth;
		try {
			Paint sizedPaint = new Paint(paint);
			sizedPaint.setTextSize(10);
			g.setPaint(sizedPaint);
			textWidth = g.getPaint().stringWidth(title);
		} catch (Exception e) {
			throw e;
		} finally {
			g.setPaint(new Paint());
		}
		// The bar is the text width plus 14 and never narrower than 30. A text 10 wide gives 24,
		// which is raised to 30.
		int barWidth = textWidth + 14;
		if (barWidth < 30) {
			barWidth = 30;
		}
		int left = centerX - barWidth / 2;
		sprite.draw(g, left, baseY, effectSheet.image, 20);
		int middleX = left + leftWidth;
		drawTiled(g, middleX, baseY, sprite, 21, barWidth - leftWidth - rightWidth, -1);
		sprite.draw(g, barWidth - leftWidth - rightWidth + middleX, baseY, effectSheet.image, 22);
		sprite.draw(g, centerX, baseY, effectSheet.image, 23);
		drawText(g, title, centerX, baseY - 21 + 8 + 1, textColor, 34, 10);
	}

	public final void drawLabelBox(Canvas g, String text, int x, int y, int width, int color) {
		// Frames 0 and 2 are the end caps and frame 1 is tiled between them. The text is fitted to
		// the middle width.
		short leftWidth = effectSheet.sprites[109].getFrameRect(0)[2];
		effectSheet.sprites[109].getFrameRect(1);
		short rightWidth = effectSheet.sprites[109].getFrameRect(2)[2];
		effectSheet.sprites[109].ensureLoaded();
		effectSheet.sprites[109].draw(g, x, y, effectSheet.image, 0);
		int middleX = x + leftWidth;
		drawTiled(g, middleX, y, effectSheet.sprites[109], 1, width - leftWidth - rightWidth, -1);
		effectSheet.sprites[109].draw(g, middleX + (width - leftWidth - rightWidth), y, effectSheet.image, 2);
		g.setColor(color);
		TextPainter.drawString(g, text, x + leftWidth, y + 2, width - leftWidth - rightWidth, 16.0F, color, 2, 34);
	}

	public final void drawNamedSlots(Canvas g, String leftName, String rightName) {
		int rightIndex = -1;
		int leftIndex = -1;
		// If a name appears more than once, the last match wins.
		for (int i = 0; i < buttonLabels.length; i++) {
			if (leftName != "" && buttonLabels[i].compareTo(leftName) == 0) {
				leftIndex = i;
			}
			rightIndex = rightName != "" && buttonLabels[i].compareTo(rightName) == 0 ? i : rightIndex;
		}
		int screenWidth = Renderer.getInstance().getScreenWidth();
		int screenHeight = Renderer.getInstance().getScreenHeight();
		int leftX = (Renderer.getInstance().getScreenWidth() - screenWidth) / 2 + 2;
		int rightX = screenWidth + (Renderer.getInstance().getScreenWidth() - screenWidth) / 2 - 35 - 2;
		// Both slots sit 42 pixels above the bottom edge. The right slot is 35 wide with a 2-pixel
		// margin.
		int slotY = screenHeight - 6 - 36;
		if (leftIndex != -1) {
			drawSlot(g, leftIndex, leftX, slotY, true);
		}
		if (rightIndex != -1) {
			drawSlot(g, rightIndex, rightX, slotY, false);
		}
	}

	public final void drawIcons(Canvas g, int[] icons) {
		int screenWidth = Renderer.getInstance().getScreenWidth();
		Renderer.getInstance().getScreenHeight();
		// The icon column is placed 35 pixels in from the right edge.
		drawIconsAt(g, icons, screenWidth - 35);
	}

	public final void drawIconsAt(Canvas g, int[] icons, int x) {
		drawBoard(g, icons, x, 32);
	}
}
