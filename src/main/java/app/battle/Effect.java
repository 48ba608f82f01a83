/*
 * Models a short-lived map effect driven by a state number and its age in ticks. One constructor
 * places a timed card effect at a cell; the others start a flying effect (state 1), aimed at a
 * target, from a building's frame point or a given position. update() moves between states after
 * fixed ages and, in state 7, pays out the target's reward. updateTimer runs the countdown for
 * timed states and ends them with a follow-up effect, while getDrawX and getDrawY turn the state
 * into a position, using computePosition for the arc of state 1.
 */
package app.battle;

import game2.Game;
import ralrarex.android.math.Interpolation;
import app.scene.GameMenuScreen;

public final class Effect {
    private static Game game;
    public TileGrid map;
    public int age;
    public int posY;
    public int cardIndex;
    public int damage;
    public long remainingTime;
    public int state;
    public int targetIndex;
    public int posX;
    public Building owner;

    public Effect() {
        initGame();
    }

    /**
     * Card effect at cell (n2, n3) that takes its lifetime from the card's duration. It ends in
     * state 5, which updateTimer counts down, when the card has flag 8192, and in state 6
     * otherwise.
     */
    public Effect(final TileGrid map, final int n, final int n2, final int n3) {
        initGame();
        this.map = map;
        this.targetIndex = -1;
        this.cardIndex = n;
        this.remainingTime = game.buildingList[this.cardIndex].getDuration();
        final int[] pos = map.toPixel(n2, n3);
        this.posX = pos[0];
        this.posY = pos[1];
        this.age = 0;
        this.setState(1);
        if (game.buildingList[this.cardIndex].hasFlag(8192)) {
            this.setState(5);
        } else {
            this.setState(6);
        }
    }

    /**
     * Takes the spawn point from the owner's current frame part and steps owner.mode, so
     * successive effects from one building cycle through the frame's parts. Buildings of 1 by 1
     * use part (4, 0) instead.
     */
    public Effect(final TileGrid map, final int targetIndex, final Building owner, final int damage) {
        initGame();
        this.map = map;
        this.targetIndex = targetIndex;
        this.cardIndex = -1;
        this.damage = damage;
        int[] frame = game.buildingLayer.frames[2].getPart(0, owner.mode);
        owner.mode = (owner.mode + 1) % game.buildingLayer.frames[2].getFrameCount();
        if (owner.getType().width() == 1 && owner.getType().height() == 1) {
            frame = game.buildingLayer.frames[2].getPart(4, 0);
        }
        this.posX = owner.getTile().pixelX + frame[6];
        this.posY = owner.getTile().pixelY + frame[7];
        this.age = 0;
        this.owner = owner;
        this.setState(1);
    }

    /**
     * Same as the owner constructor, but with an explicit start position.
     */
    public Effect(final TileGrid map, final int targetIndex, final Building owner, final int damage, final int posX, final int posY) {
        initGame();
        this.map = map;
        this.targetIndex = targetIndex;
        this.cardIndex = -1;
        this.damage = damage;
        this.posX = posX;
        this.posY = posY;
        this.age = 0;
        this.owner = owner;
        this.setState(1);
    }

    private static void initGame() {
        if (Effect.game == null) {
            Effect.game = Game.getInstance();
        }
    }

    /**
     * Returns x, y and a height for the flight. x and y move linearly from the anchor of the tile
     * under the effect's position toward that position over 30 ticks of age. The height follows a
     * 40-unit arc for 20 ticks, then an 8-unit arc for the next 10; without a map, the main page
     * of the map data is used.
     */
    private float[] computePosition() {
        TileGrid tileGrid;
        if (this.map != null) {
            tileGrid = this.map;
        } else {
            tileGrid = Effect.game.mapData.getMainPage();
        }
        final int[] cell = tileGrid.toCell(this.posX, this.posY);
        int[] anchor = tileGrid.tiles[cell[1]][cell[0]].getOffsetPosition(8);
        final Building building = tileGrid.tiles[cell[1]][cell[0]].getBuilding();
        // Buildings with flag 32768 use the tile's anchor position instead of offset position 8.
        if (building != null && building.getType().hasFlag(32768)) {
            anchor = tileGrid.tiles[cell[1]][cell[0]].getAnchorPosition();
        }
        final float fromX = anchor[0] + (this.posX - anchor[0]) / 30.0f * this.age;
        final float fromY = anchor[1] + (this.posY - anchor[1]) / 30.0f * this.age;
        if (this.age < 20) {
            return new float[] { fromX, fromY, Game.arc(40.0f, 20, this.age) };
        }
        return new float[] { fromX, fromY, Game.arc(8.0f, 10, this.age - 20) };
    }

    /**
     * Age drives the transitions: state 1 ends at 30, state 2 goes to 3 at 20, state 7 pays out at
     * 10 and state 8 ends at 10; other states only age here.
     */
    public final void update() {
        ++this.age;
        if (this.state == 1) {
            if (this.age >= 30) {
                this.setState(0);
            }
            return;
        }
        if (this.state == 2) {
            if (this.age >= 20) {
                this.setState(3);
            }
            return;
        }
        if (this.state == 7) {
            if (this.age >= 10) {
                // Kind 0 pays money, and kind 1 pays experience, opening menu screen 21 when the
                // level changes. Kind 3 adds one to the count unless the count is full.
                if (Effect.game.targets[this.targetIndex].kind == 0) {
                    Game.addValuePopup(Effect.game.sprites, this.posX, this.getDrawY() - 18, this.damage);
                    Effect.game.addMoney((long) this.damage);
                    this.setState(3);
                } else if (Effect.game.targets[this.targetIndex].kind == 1) {
                    Game.addPointPopup(Effect.game.sprites, this.posX, this.getDrawY() - 18, this.damage);
                    final int level = Effect.game.getLevel();
                    Effect.game.addExperience(this.damage);
                    if (level != Effect.game.getLevel()) {
                        Game.openScreen(new GameMenuScreen(21));
                    }
                    this.setState(3);
                } else if (Effect.game.targets[this.targetIndex].kind == 3) {
                    if (Effect.game.getUsedCount() >= Effect.game.getMaxCount()) {
                        // When the count is full, state 8 sends a flying effect from the effect's
                        // screen position toward a point near the right edge, scaled by zoom. The
                        // point moves a further 35 pixels in when the view is wider than it is
                        // tall.
                        this.setState(8);
                        final int n = this.posX - Effect.game.camera.offsetX;
                        final int n2 = this.posY - Effect.game.camera.offsetY;
                        final int width = Effect.game.camera.getWidth();
                        final int n3 = (Effect.game.camera.getWidth() > Effect.game.camera.getHeight() ? width - 35 : width)
                                - 5400 / Effect.game.camera.zoom;
                        final int n4 = 3200 / Effect.game.camera.zoom;
                        Game.addFlyingEffect(Effect.game.sprites, n3, n4, n, n2, this.targetIndex);
                        return;
                    }
                    Effect.game.changeCount(1);
                    this.setState(3);
                }
            }
            return;
        }
        if (this.state == 8 && this.age >= 10) {
            this.setState(0);
        }
    }

    /**
     * Every change resets age; states 2 and 3 drop the owner reference.
     */
    public final void setState(final int state) {
        this.state = state;
        this.age = 0;
        if (this.state == 3 || this.state == 2) {
            this.owner = null;
        }
    }

    /**
     * Counts remainingTime down by n for a kind-4 target in state 4, or for a flag-8192 card in
     * state 5, bounded below at -2. The end fires only on the step that crosses from positive to
     * zero or below. For example, 5 minus 10 is bounded to -2, which sets state 0 and adds effect
     * 60 at the position.
     */
    public final void updateTimer(final long n) {
        if (this.targetIndex != -1) {
            if (Effect.game.targets[this.targetIndex].kind == 4 && this.state == 4) {
                final long remainingTime = this.remainingTime;
                this.remainingTime = Game.clampLong(this.remainingTime - n, -2L, Effect.game.targets[this.targetIndex].duration * 60);
                if (remainingTime > 0L && this.remainingTime <= 0L && this.state != 0) {
                    this.setState(0);
                    Effect.game.addEffect(Effect.game.sprites, 60, this.posX + 12, this.posY - 20, 0);
                }
            }
            return;
        }
        if (this.cardIndex != -1 && Effect.game.buildingList[this.cardIndex].hasFlag(8192) && this.state == 5) {
            final long remainingTime2 = this.remainingTime;
            this.remainingTime = Game.clampLong(this.remainingTime - n, -2L, Effect.game.buildingList[this.cardIndex].getDuration());
            if (remainingTime2 > 0L && this.remainingTime <= 0L && this.state != 0) {
                this.setState(0);
                Effect.game.addEffect(Effect.game.sprites, 60, this.posX, this.posY, 0);
            }
        }
    }

    public final int getDrawX() {
        return (this.state == 1) ? ((int) this.computePosition()[0]) : this.posX;
    }

    /**
     * State 1 lifts the flight position by the arc height, and state 2 rises from posY over its
     * age.
     */
    public final int getDrawY() {
        if (this.state == 1) {
            return (int) (this.computePosition()[1] - this.computePosition()[2]);
        }
        if (this.state == 2) {
            return this.posY - Interpolation.interpolateInt(0, 30, 10, this.age, 80);
        }
        return this.posY;
    }
}
