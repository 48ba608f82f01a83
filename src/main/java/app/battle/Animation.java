/*
 * Drives a small per-frame state machine for battle sprites. Each update call advances frame, and
 * setState restarts frame at zero. State 0 moves the position from start to target over 18 frames,
 * then queues sprites at the target and switches to state 4. States 2 and 4 end after 20 frames,
 * moving to 3 and 5, and state 5 counts up to 20 and plays a one-time sound on its first frame.
 * The shared Game is fetched by whichever constructor runs first, and two static flags stop each
 * sound from repeating across instances.
 */
package app.battle;

import game2.Game;
import app.effects.Renderer;
import app.scene.BattleScreen2;

public final class Animation {
    private static Game game;

    public int state;
    public int type;
    public int index;
    public float x, y, startX, startY, targetX, targetY;
    public int frame;
    public float progress;
    public boolean showName;
    public int extra;

    /**
     * Static, so once any instance sets a flag, state 5 skips that sound for every later animation
     * until the flag is cleared elsewhere.
     */
    public static boolean introSoundPlayed = false;
    public static boolean outroSoundPlayed = false;

    public Animation() {
        if (game == null) {
            game = Game.getInstance();
        }
        // State 1 has no branch in update, so this animation stays still until setState moves it
        // to another state.
        setState(1);
    }

    public Animation(int aType, float aX, float aY, float tX, float tY, int aIndex) {
        if (game == null) {
            game = Game.getInstance();
        }
        type = aType;
        x = aX;
        y = aY;
        startX = x;
        startY = y;
        targetX = tX;
        targetY = tY;
        index = aIndex;
        setState(0);
    }

    public Animation(int aType, int aIndex) {
        if (game == null) {
            game = Game.getInstance();
        }
        type = aType;
        index = aIndex;
        // Entering state 5 directly means the first update plays this type's sound.
        setState(5);
    }

    public final void update() {
        if (state == 2) {
            frame = (frame + 1) % Integer.MAX_VALUE;
            if (frame >= 20) {
                setState(3);
            }
        } else if (state == 0) {
            frame = (frame + 1) % Integer.MAX_VALUE;

            if (frame >= 18) {
                setState(4);
                x = targetX;
                y = targetY;

                progress = 0;

                // xx centres a reference-width strip on the renderer width, and yy sits 38 pixels
                // above the view bottom; for example, a width of 480 and a referenceWidth of 320
                // give xx = 80.
                int xx = Renderer.getInstance().getWidth() / 2 - (BattleScreen2.referenceWidth / 2);
                int yy = BattleScreen2.viewHeight - 36 - 2;

                // This local sprite id, not the frame counter, chooses the sprite: type 1 uses 52,
                // flipped and shifted 50 right; type 0 uses 37, shifted 12; other types keep 37
                // unshifted.
                int frame = 37;
                int flipped = 0;
                if (type == 1) {
                    frame = 52;
                    xx += 50;
                    flipped = 1;
                } else if (type == 0) {
                    frame = 37;
                    xx += 12;
                    flipped = 0;
                }
                // World coordinates become view coordinates by subtracting the current scroll
                // offsets.
                game.queueSprite(game.view.drawQueue, frame, flipped, (int) this.x - game.view.scrollX, (int) this.y - game.view.scrollY, xx, yy);

                // Type 0 can also show a name sprite 20 pixels above the body.
                if (type == 0 && showName) {
                    game.queueSprite(game.view.drawQueue, 26, flipped, (int) this.x - game.view.scrollX, (int) this.y - game.view.scrollY - 20, xx, yy - 20);
                }

            } else {
                float remainX = targetX - startX;
                float remainY = targetY - startY;

                // The move is linear in frame and truncated to int; for example, start 0, target
                // 90 and frame 6 give 0 + 5 * 6 = 30.
                x = (int)((startX + (remainX / 18) * frame));
                y = (int)((startY + (remainY / 18) * frame));

                progress = Game.interpolate(60, 18, frame);
            }
        } else if (state == 4) {
            frame = (frame + 1) % Integer.MAX_VALUE;

            if (frame != 1) {
                if (frame >= 20) {
                    setState(5);
                }
            }
        } else if (state == 5) {
            if (frame < 20) {
                frame = (frame + 1) % Integer.MAX_VALUE;
            }
            // The sound plays only on the first update after entering state 5: type 0 uses sound
            // 25 guarded by outroSoundPlayed, and type 1 uses sound 14 guarded by
            // introSoundPlayed.
            if (frame == 1) {
                if (type == 0) {
                    if (!outroSoundPlayed) {
                        game.playSound(25);
                        outroSoundPlayed = true;
                    }
                }
                if (type == 1) {
                    if (!introSoundPlayed) {
                        game.playSound(14);
                        introSoundPlayed = true;
                    }
                }
            }
        }
    }

    /** The same as setState. */
    public final void start(int s) {
        setState(s);
    }

    /**
     * Every state change restarts frame at zero, and each state's frame thresholds count from that
     * reset.
     */
    public final void setState(int s) {
        frame = 0;
        state = s;
    }
}
