package game2;

import app.battle.Board;
import app.battle.Effect;
import app.battle.Fighter;
import app.battle.Tile;
import app.battle.TileGrid;
import app.game.Building;
import app.game.GroupRecord;
import app.game.Item;
import app.game.MapRecord;
import app.game.RequirementRecord;
import app.game.SaveState;
import app.game.Stage;
import app.game.Unit;
import app.game.Upgrade;
import app.scene.BattleScreen;
import app.scene.MapScreen;
import app.scene.MenuScreen;
import app.scene.PopupScene;
import app.scene.SceneManager;
import app.effects.Renderer;

import java.util.Vector;
import ralrarex.android.font.Fonts;
import ralrarex.android.scene.BaseScene;
import ralrarex.android.ui.BaseView;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.ui.TextRenderer;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.DataRecord;
import ralrarex.android.util.Flags;

/**
 * A view that keeps the shared sprite sheets and game state arrays and draws the column of menu
 * buttons.
 */
public final class Game extends BaseView {
	public static final int[] ZERO_LIST = { 0 };
	public static final int COLOR_BLACK = Canvas.rgb(0, 0, 0);
	public static final int COLOR_DARK_GRAY = Canvas.rgb(79, 79, 79);
	public static final int COLOR_GRAY = Canvas.rgb(143, 143, 143);
	public static final int COLOR_RED = Canvas.rgb(234, 52, 52);
	public static final int COLOR_WHITE = Canvas.rgb(255, 255, 255);
	public static final int COLOR_YELLOW = Canvas.rgb(255, 255, 84);
	public static int[] menuIndices = { 0, 3, 6, 7, 10 };
	public static final String SYMBOL_LT = String.valueOf('<');
	public static final String SYMBOL_QUESTION = String.valueOf('?');
	public static final String GLYPH_C = String.valueOf('C');
	public static final String GLYPH_H = String.valueOf('H');
	public static final String GLYPH_K = String.valueOf('K');
	public static final String GLYPH_H2 = String.valueOf('H');
	public static final int[] INDEX_LIST = { 0, 1, 2, 3, 5, 7, 8, 10, 12, 16, 17 };
	public static final DataRecord[] RECORDS;
	public SpriteSheet backgroundSprites;
	public SpriteSheet frameSprites;
	public SpriteSheet cursorSprites;
	public SpriteSheet buttonSprites;
	public SpriteSheet iconSprites;
	public SpriteSheet effectSprites;
	public SpriteSheet numberSprites;
	public SpriteSheet menuSprites;
	public Board board;
	public Flags flags;
	public app.game.Character[] characters;
	public Item[] items;
	public SpriteSheet extraSprites;
	public DataRecord progress;
	public RequirementRecord[] requirements;
	public MapRecord[] mapRecords;
	public Vector<Fighter> fighters;
	public Unit selectedUnit;
	public Unit[] units;
	public GroupRecord[] groups;
	public SaveState[] saveStates;
	public Stage[] stages;
	public Upgrade[] upgrades;
	public int frameCounter;
	public int effectTimer;
	public MapScreen mapScreen;
	public BattleScreen battleScreen;
	public MenuScreen menuScreen;
	public int[] counters = new int[23];
	public Building[] buildings = new Building[0];
	public Vector[] groupMembers = new Vector[0];
	private int[] coords = new int[2];

	/**
	 * Draws one 35x35 button per id, each 36 px below the last; a -1 entry is skipped but still
	 * keeps its slot. The renderer is reset and cleared before any button is drawn.
	 */
	public final void drawBoard(Canvas canvas, int[] ids, int x, int y) {
		Renderer.getInstance().reset();
		Renderer.getInstance().clear();
		int count = ids.length;

		for (int index = 0; index < count; ++index) {
			if (ids[index] != -1) {
				int left = x + index * 0;
				int top = y + index * 36;
				int textColor = COLOR_WHITE;
				int frame;
				// Ids not listed here use frame 8, which later also picks drawButton style 46
				// instead of a pressable style.
				if (ids[index] == 32) {
					frame = 0;
				} else if (ids[index] == 35) {
					frame = 1;
				} else if (ids[index] == 37) {
					frame = 2;
				} else if (ids[index] == 36) {
					frame = 3;
				} else if (ids[index] == 34) {
					frame = 4;
				} else if (ids[index] == 25) {
					frame = 5;
				} else if (ids[index] == 40) {
					frame = 6;
				} else if (ids[index] == 42) {
					frame = 10;
				} else if (ids[index] == 7) {
					frame = 12;
				} else {
					frame = 8;
				}

				// alert: blinking marker, enabled: button usable, locked: button drawn as locked
				boolean alert = false;
				boolean enabled = true;
				boolean locked = false;
				int[] rect = new int[] { left, top, 35, 35 };
				if (ids[index] != -1) {
					// Ids 3 and 1 skip all state checks, so they stay enabled, unlocked and
					// without alert, and use fixed frames 1 and 20.
					if (ids[index] != 3 && ids[index] != 1) {
						if (ids[index] == 40) {
							if (this.hasCard(7)) {
								locked = false;
							} else {
								locked = true;
							}
						} else if (ids[index] == 35) {
							if (BitFlags.has(this.progress.values[6], 4096) && !BitFlags.has(this.progress.values[6], 65536)) {
								alert = true;
							} else {
								alert = false;
							}

							if (BitFlags.has(this.progress.values[6], 2048) && !BitFlags.has(this.progress.values[6], 131072)) {
								alert = true;
							}

							for (int i = 0; i < this.buildings.length; ++i) {
								if (this.buildings[i] != null && this.buildings[i].status == 1 && this.buildings[i].isNew) {
									alert = true;
									break;
								}
							}
						} else if (ids[index] == 37) {
							// With no home tile this button is forced locked, so it is drawn with
							// frame 11 and gets no markers.
							if (this.getFirstItem().homeTile == null) {
								alert = false;
								enabled = false;
								locked = true;
							} else {
								for (int i = 0; i < this.fighters.size(); ++i) {
									Fighter fighter = this.fighters.elementAt(i);
									if (fighter.side == 0 && !BitFlags.has(fighter.flags, 32) && fighter.isNew) {
										alert = true;
										break;
									}
								}
							}
						} else if (ids[index] == 36) {
							if (this.units[0].status == 1) {
								enabled = true;
							} else {
								enabled = false;
							}

							if (!enabled) {
								locked = true;
							} else {
								locked = false;
							}

							// The alert is only looked for while no unit is selected; if no unit
							// matches, the loop leaves alert false.
							if (enabled && this.selectedUnit == null) {
								int i = 0;

								while (true) {
									if (i >= this.units.length) {
										alert = false;
										break;
									}

									if (this.units[i] != null && this.units[i].status == 1 && (this.units[i].getGroup().kind != 1 || this.isActionable(this.units[i].actionId)) && this.units[i].isNew) {
										alert = true;
										break;
									}

									++i;
								}
							}
						} else if (ids[index] == 25) {
							for (int i = 0; i < this.items.length; ++i) {
								if (this.items[i] != null && this.items[i].state == 1 && this.items[i].getHealth() != 0 && this.items[i].usable) {
									alert = true;
									break;
								}
							}
						} else if (ids[index] == 42) {
							// Progress bit 2 gates this whole button; without it the button is
							// locked and disabled with no alert, whatever the other bits say.
							if (BitFlags.has(this.progress.values[6], 2)) {
								locked = false;
								enabled = true;
								if (!BitFlags.has(this.progress.values[6], 32768)) {
									alert = true;
								}

								if (BitFlags.has(this.progress.values[6], 4)) {
									if (BitFlags.has(this.progress.values[6], 64)) {
										for (int i = 0; i < this.upgrades.length; ++i) {
											if (this.upgrades[i] != null && this.upgrades[i].state == 1 && this.upgrades[i].isNew) {
												alert = true;
												break;
											}
										}
									}

									for (int i = 0; i < this.stages.length; ++i) {
										if (this.stages[i] != null && this.stages[i].state == 1 && this.stages[i].isNew) {
											alert = true;
											break;
										}
									}

									if (BitFlags.has(this.progress.values[6], 128)) {
										for (int i = 0; i < this.characters.length; ++i) {
											if (this.characters[i] != null && this.characters[i].level == 1 && (this.characters[i].kind == 2 || this.characters[i].kind == 3) && this.characters[i].active) {
												alert = true;
												break;
											}
										}
									}
								}

								if (BitFlags.has(this.progress.values[6], 128) && !BitFlags.has(this.progress.values[6], 262144)) {
									alert = true;
								}

								if (this.flags.count() >= 3 && !BitFlags.has(this.progress.values[6], 524288)) {
									locked = false;
									enabled = true;
									alert = true;
								}
							} else {
								locked = true;
								enabled = false;
								alert = false;
							}
						}
					}

					boolean pressable;
					// While the battle screen is current and its mode is non-zero, only id 3 stays
					// pressable. Other buttons are not dimmed; pressable only chooses style 25 or
					// 49.
					if (this.isCurrentPlayer(this.battleScreen) && this.battleScreen.mode != 0 && ids[index] != 3) {
						pressable = false;
					} else {
						pressable = enabled;
					}

					// The same test at 393 restores the draw mode, so a button that is disabled
					// but not locked never leaves the dimmed mode set for the next button.
					if (!enabled && !locked) {
						canvas.setDrawMode(0, 128, 127);
					}

					if (ids[index] == 3) {
						this.buttonSprites.frames[1].draw(canvas, left + 0, top, this.buttonSprites.image, 0);
					} else if (ids[index] == 1) {
						this.buttonSprites.frames[20].draw(canvas, left + 0, top, this.buttonSprites.image, 0);
					} else if (locked) {
						this.buttonSprites.frames[0].draw(canvas, left, top, this.buttonSprites.image, 11);
					} else if (ids[index] == 40) {
						this.buttonSprites.frames[0].draw(canvas, left, top, this.buttonSprites.image, frame);
						int pending = this.board.getStatus().getPendingCount();
						int color = COLOR_GRAY;
						if (pending > 0) {
							int highlight = COLOR_YELLOW;
						}

						if (pending > 0 && this.selectedUnit == null) {
							this.iconSprites.frames[0].draw(canvas, rect[0] + rect[2], rect[1] + rect[3] / 2, this.iconSprites.image);
						}

						int offsetY = 0;
						if (this.effectTimer > 0) {
							// The timer counts down from 20, so elapsed counts up from 0. While
							// elapsed is below 4 the number is raised 1 px; for example,
							// effectTimer 18 gives elapsed 2 and offsetY -1.
							int elapsed = 20 - this.effectTimer;
							if (elapsed < 4) {
								offsetY = -1;
							} else {
								offsetY = 0;
							}

							// The effect animation plays only while elapsed is still a valid frame
							// index.
							if (elapsed < this.effectSprites.frames[48].getFrameCount()) {
								this.effectSprites.frames[48].draw(canvas, rect[0] + rect[2] / 2, rect[1] + rect[3], this.effectSprites.image, elapsed);
							}
						}

						// The pending count is centred on the button, 24 px above its bottom edge.
						this.drawNumber(canvas, 20, "", (long) pending, SYMBOL_QUESTION, rect[2] / 2 + rect[0], rect[1] + rect[3] - 24 + offsetY, 0, 2);
					} else if (ids[index] != 3) {
						this.buttonSprites.frames[0].draw(canvas, left, top, this.buttonSprites.image, frame);
						if (ids[index] != 32) {
							if (ids[index] == 35) {
								if (this.mapRecords[0].selectedIndex == 1) {
									this.iconSprites.frames[1].draw(canvas, rect[0], rect[1] + rect[3] / 2, this.iconSprites.image);
								}

								if (this.mapRecords[3].selectedIndex == 1) {
									this.iconSprites.frames[1].draw(canvas, rect[0], rect[1] + rect[3] / 2, this.iconSprites.image);
								}

								if (this.mapRecords[5].selectedIndex == 1) {
									// frameCounter / 10 % 2 bobs the marker by 1 px every 10
									// frames: counters 0-9 give +0 and 10-19 give +1.
									this.buttonSprites.frames[45].draw(canvas, rect[0] - 20, rect[1] - 3 + this.frameCounter / 10 % 2, this.buttonSprites.image, 0);
								}

								if (this.mapRecords[8].selectedIndex == 1) {
									this.iconSprites.frames[1].draw(canvas, rect[0], rect[1] + rect[3] / 2, this.iconSprites.image);
								}

								if (this.mapRecords[15].selectedIndex == 1) {
									this.iconSprites.frames[1].draw(canvas, rect[0], rect[1] + rect[3] / 2, this.iconSprites.image);
								}
							} else if (ids[index] == 37) {
								boolean showMark = false;
								if (this.mapRecords[6].selectedIndex == 1) {
									showMark = true;
								}

								// selectedIndex 2 alone shows no mark; it only enables the group
								// scan. groupMembers is read in step with groups, so it needs at
								// least groups.length entries.
								if (this.mapRecords[6].selectedIndex == 1 || this.mapRecords[6].selectedIndex == 2) {
									for (int i = 0; i < this.groups.length; ++i) {
										GroupRecord group = this.groups[i];
										if (group.unitCount == 1 && !group.hasFlag(2)) {
											Vector members = this.groupMembers[i];

											for (int j = 0; j < members.size(); ++j) {
												Fighter member = (Fighter) members.elementAt(j);
												if (member.assigned == null && member.slots[0] == null) {
													showMark = true;
													break;
												}
											}

											if (showMark) {
												break;
											}
										}
									}
								}

								if (showMark) {
									this.buttonSprites.frames[46].draw(canvas, rect[0] - 20, rect[1] - 3 + this.frameCounter / 10 % 2, this.buttonSprites.image, 0);
								}
							} else if (ids[index] == 36) {
								if (this.mapRecords[1].selectedIndex == 1) {
									this.buttonSprites.frames[47].draw(canvas, rect[0] - 20, rect[1] - 3 + this.frameCounter / 10 % 2, this.buttonSprites.image, 0);
								}
							} else if (ids[index] == 34) {
								if (this.mapRecords[7].selectedIndex == 1) {
									this.iconSprites.frames[0].draw(canvas, rect[0] + rect[2], rect[1] + rect[3] / 2, this.iconSprites.image);
								}

							} else if (ids[index] != 25) {
								if (ids[index] == 42) {
									if (this.mapRecords[16].selectedIndex == 1) {
										this.iconSprites.frames[1].draw(canvas, rect[0], rect[1] + rect[3] / 2, this.iconSprites.image);
									}

									if (this.mapRecords[17].selectedIndex == 1) {
										this.iconSprites.frames[1].draw(canvas, rect[0], rect[1] + rect[3] / 2, this.iconSprites.image);
									}

									if (this.mapRecords[18].selectedIndex == 1) {
										this.iconSprites.frames[1].draw(canvas, rect[0], rect[1] + rect[3] / 2, this.iconSprites.image);
									}

									boolean showMark = false;
									if (BitFlags.has(this.progress.values[6], 16)) {
										for (int i = 0; i < this.saveStates.length; ++i) {
											SaveState saveState = this.saveStates[i];
											if (saveState.state != 0 && !saveState.isDone()) {
												showMark = true;
												break;
											}
										}
									}

									if (showMark) {
										this.buttonSprites.frames[48].draw(canvas, rect[0] - 20, rect[1] - 3 + this.frameCounter / 10 % 2, this.buttonSprites.image, 0);
									}
								} else if (ids[index] != 7) {
									TextRenderer.drawText(canvas, LABELS[ids[index]], left, top, 35.0F, 35.0F, COLOR_BLACK, 0, 34);
								}
							}
						}
					}

					if (!enabled && !locked) {
						canvas.setDrawMode(0, 255, 0);
					}

					// Frames 8, 9 and 11 or more always use style 46, whatever pressable says. The
					// tag 0xd0000 is ORed with the id, so ids below 0x10000 keep the tag bits
					// intact.
					if (frame != 8 && frame != 9 && frame < 11) {
						if (pressable) {
							Renderer.drawButton(canvas, 25, left, top, 35, 35, 0xd0000 | ids[index], Fonts.get(8));
						} else {
							Renderer.drawButton(canvas, 49, left, top, 35, 35, 0xd0000 | ids[index], Fonts.get(8));
						}
					} else {
						Renderer.drawButton(canvas, 46, left, top, 35, 35, 0xd0000 | ids[index], Fonts.get(8));
					}

					if (ids[index] == 34) {
						int pendingCount = 0;

						// The badge shows how many requirements have requiredLevel 2 and is drawn
						// only when that count is above zero.
						for (int i = 0; i < this.requirements.length; ++i) {
							if (this.requirements[i] != null && this.requirements[i].requiredLevel == 2) {
								++pendingCount;
							}
						}

						if (pendingCount > 0) {
							this.buttonSprites.frames[4].draw(canvas, left + 17, top + 12, this.buttonSprites.image, 0);
							this.drawNumber(canvas, 21, "", pendingCount, "", left + 17, top + 12, 0, 34);
						}
					}

					// The alert marker is drawn last so it sits above the button and its badges.
					if (alert) {
						this.iconSprites.frames[45].draw(canvas, left, top, this.iconSprites.image, this.frameCounter / 10 % 2);
					}
				}
			}
		}

	}

	@Override
	protected final boolean isActionable(int actionId) {
		boolean present;
		if (this.progress == null) {
			present = false;
		} else {
			SceneManager manager = SceneManager.getInstance();
			present = false;

			try {
				boolean found = false;

				// Scenes are walked from the top of the stack down.
				for (int i = manager.getSceneCount() - 1; i >= 0; --i) {
					BaseScene scene = manager.getScene(i);
					if (scene.isVisible() && scene == this.battleScreen) {
						found = true;
						break;
					}
				}

				if (!found) {
					return false;
				}

				// For actions 1, 2 and 8 it is not enough for the battle screen to be visible
				// somewhere.
				if (actionId == 1 || actionId == 2 || actionId == 8) {
					// the battle screen must be the topmost visible scene, closing popups aside
					for (int i = manager.getSceneCount() - 1; i >= 0; --i) {
						BaseScene scene = manager.getScene(i);
						if (!scene.isVisible() || scene.getType() == 4 && ((PopupScene) scene).isClosing()) {
							continue;
						}

						return scene == this.battleScreen;
					}

					return false;
				}

				return true;
			} catch (Exception e) {
			}
		}

		return present;
	}

	// Checks whether the building can be placed with its bottom-right cell at the given position.
	public final boolean canPlaceAt(final TileGrid grid, final int buildingIndex, final int centerX, final int centerY) {
		final Tile[][] map = grid.tiles;
		final Building original = this.buildings[buildingIndex];
		if (original == null) {
			return false;
		}
		for (int i = 0; i < original.effectGrid.length; ++i) {
			for (int j = 0; j < original.effectGrid[i].length; ++j) {
				Building child;
				// A -1 entry means the cell is checked as the placed building itself; any other
				// value indexes buildings.
				if (original.effectGrid[i][j] == -1) {
					child = original;
				} else {
					child = this.buildings[original.effectGrid[i][j]];
				}
				// The footprint is anchored so its last row and column land on the given cell. For
				// example, a 2x3 effectGrid at (10, 5) covers columns 8-10 and rows 4-5. Any cell
				// off the grid rejects the whole placement.
				final int col = centerX - (original.effectGrid[i].length - 1) + j;
				final int row = centerY - (original.effectGrid.length - 1) + i;
				if (!grid.contains(col, row)) {
					return false;
				}
				final Tile tile = map[row][col];
				// A building on the tile takes precedence over the terrain. Flag 2048 on the
				// placed building, or an empty tile, falls back to the top terrain.
				Building building = tile.getTerrain();
				if (tile.getBuildingAt() != null) {
					building = tile.getBuildingAt().getBuilding();
				}
				if (building == null || original.hasFlag(2048)) {
					building = tile.getTopTerrain();
				}
				// Tier 6 over unlocked top terrain skips every check for that cell.
				if (original.tier != 6 || !tile.getTopTerrain().isUnlocked()) {
					if (original.hasFlag(256)) {
						if (building.hasFlag(256)) {
							return false;
						}
						if (tile.getBuilding() != null) {
							return false;
						}
					}
					if (building == null) {
						return false;
					}
					// Cells with flag 1048576 accept only typeIndex 201, and every other cell
					// rejects 201.
					if (child.hasFlag(1048576)) {
						if (building.typeIndex != 201) {
							return false;
						}
					} else {
						if (building.hasFlag(2) && !building.hasFlag(2048)) {
							return false;
						}
						if (child.hasFlag(2097152) && !building.hasFlag(256)) {
							return false;
						}
						if (child.hasFlag(2097152) && tile.isSolid() && tile.getTileFlagsB() == 0 && (tile.getTileFlagsB() == 0)) {
							return false;
						}
						if (!child.hasFlag(2097152) && building.hasFlag(256) && !building.hasFlag(2)) {
							return false;
						}
						if (building.hasFlag(262144)) {
							return false;
						}
						if (building.typeIndex == 201) {
							return false;
						}
						if (original.hasFlag(256)) {
							if (!building.hasFlag(2048)) {
								return false;
							}
							if (building.hasFlag(256) && original.width() < building.width()) {
								return false;
							}
						}
						if (original.hasFlag(1024) && building.hasFlag(1024)) {
							return false;
						}
						for (int k = 0; k < grid.effects.size(); ++k) {
							final Effect effect = grid.effects.elementAt(k);
							// Effects with cardIndex -1 never block; any other effect on this cell
							// does.
							if (effect.cardIndex == -1) {
								continue;
							}
							final int gridPos[] = grid.gridPosition(effect.posX, effect.posY);
							if (col == gridPos[0] && row == gridPos[1]) {
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Stops at the first false condition; an empty list gives true.
	 */
	public final boolean allValid(final int list[][]) {
		boolean valid = true;
		for (int i = 0; i < list.length && (valid = this.evaluateCondition(list[i])); ++i) {
		}
		return valid;
	}

	private int[] slotPosition;

	// Start and end of one slot when the range is split into equal slots with 2-pixel gaps.
	public final int[] slotPositions(final int x1, final int x2, final int index, final int total) {
		// With x1=0, x2=100 and total=3, div is (100 - 4) / 3 = 32, so index 1 spans 34 to 66.
		// Pixels left over after integer division fall at the end. If total is 0 this throws
		// ArithmeticException. The one shared array is overwritten by every call.
		final int div = (x2 - x1 - (total - 1) * 2) / total;
		this.slotPosition[0] = (div + 2) * index + x1;
		this.slotPosition[1] = this.slotPosition[0] + div;
		return this.slotPosition;
	}

	/**
	 * A new array is stored in coords on every call. For x=4, y=2, width=6 and height=3, a false
	 * condition gives (4, 2) and a true one gives (6, 3). Integer division truncates toward zero.
	 */
	public final int[] computeCoords(final int x, final int y, final int width, int height, boolean condition) {
		final int h1 = y * 2 + x;
		final int h1b = y - x / 2;
		final int h2 = height * 2 + width;
		final int h2b = height - width / 2;
		this.coords = new int[2];
		if (condition) {
			this.coords[0] = h2 / 2 - h1b;
			this.coords[1] = (h1b + h2 / 2) / 2;
		} else {
			this.coords[0] = h1 / 2 - h2b;
			this.coords[1] = (h1 / 2 + h2b) / 2;
		}
		return this.coords;
	}
}
