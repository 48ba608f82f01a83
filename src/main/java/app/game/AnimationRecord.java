/*
 * Describes one animation row read from tab-separated text, and computes where one of its frames
 * lands on screen. The constructor fills the fields from the row's columns and creates the shared
 * Game data on first use. computeFramePoints then uses spriteId plus a frame index to find a frame
 * in that shared frame table. It offsets the frame's corner values by a position and writes the
 * result into one static array that every instance and every call reuses.
 */
package app.game;

import game2.Game;
import ralrarex.android.util.StringUtil;

public final class AnimationRecord extends Entity {
    public static Game gameData;

    /**
     * One array shared by every instance and overwritten on each computeFramePoints call, so a
     * caller that keeps two results at once must copy the first.
     */
    private static int[] framePoints = new int[4];
    public String        name;
    public int           duration;
    public int           startFrame;
    public float         speed;
    public int spriteId;
    public int offsetX;
    public int offsetY;
    public int flags;

    public AnimationRecord() {
    }

    /**
     * Expects at least ten tab-separated columns in the order of the assignments below; fewer
     * columns end in an ArrayIndexOutOfBoundsException, and a non-numeric numeric column ends in a
     * NumberFormatException.
     */
    public AnimationRecord( int id, String line ) {
        this.key = id;
        // The first record parsed sets up the shared Game through createDefault; later records
        // reuse it.
        if (gameData == null) {
            gameData = Game.createDefault();
        }

        String[] parts = StringUtil.split( line, "\t", true, false );

        this.key = Integer.parseInt( parts[0] );
        this.name = parts[1];
        this.duration = Integer.parseInt( parts[2] );
        this.startFrame = Integer.parseInt( parts[3] );
        this.speed = Float.parseFloat( parts[4] );
        this.spriteId = Integer.parseInt( parts[5] );
        this.offsetX = Integer.parseInt( parts[6] );
        this.offsetY = Integer.parseInt( parts[7] );
        this.flags = Integer.parseInt( parts[8] );
        this.extra = Integer.parseInt( parts[9] );
    }

    /** Two corner points of the frame offset by (x, y); the x values are swapped when data[1] is -3. */
    public final int[] computeFramePoints( int frameIdx, int x, int y ) {
        // spriteId is the base frame and frameIdx steps from it, so their sum must be a valid
        // index into the frame table; data[4] and data[5] act as width and height, data[6] and
        // data[7] as the offset.
        int[] data = gameData.frameTable.frames[this.spriteId + frameIdx].getPart( 0, 1 );
        // For example, x=10, y=20, data[6]=2, data[7]=3, data[4]=5, data[5]=6 give {12, 23, 17,
        // 29}; with data[1] == -3 they give {17, 23, 12, 29}.
        if (data[1] == -3) {
            framePoints[0] = x + data[6] + data[4];
            framePoints[1] = y + data[7];
            framePoints[2] = x + data[6];
            framePoints[3] = y + data[7] + data[5];
        } else {
            framePoints[0] = x + data[6];
            framePoints[1] = y + data[7];
            framePoints[2] = x + data[6] + data[4];
            framePoints[3] = y + data[7] + data[5];
        }

        return framePoints;
    }
}
