/*
 * Turns one tab-separated row into a record with the assist values type (column 2) and amount
 * (column 5). countRankedUnits adds up amount over the unlocked type 1 entries of Game.assists.
 * Many Unit formulas read that sum. reset, readState and writeState handle only choice and
 * unlocked.
 */
package app.game;

import game2.Game;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.StringUtil;

public final class Difficulty extends Entity {
    /**
     * Shared by every instance and set by the first row constructor that finds it null.
     */
    public static Game game;

    public static final String[] difficultyNames = { "普通", "困难", "超难" };

    public String name;
    public int minPower;
    public int maxPower;
    public int rewardMul;
    public int bonus;
    public int cap;

    public boolean unlocked;
    public int choice;
    /** As an assist (Game.assists): column 2 its type (0 more time, 1 a harder rank) and column 5 its amount. */
    public int type, amount;

    public Difficulty() {
    }

    public Difficulty(int i, String info) {
        key = i;
        if (game == null)
            game = Game.getInstance();
        String[] d = StringUtil.split(info, "\t", true, false);
        // key ends up as column 0, replacing the i assigned above.
        key = Integer.parseInt(d[0]);
        name = d[1];
        minPower = Integer.parseInt(d[2]);
        maxPower = Integer.parseInt(d[3]);
        rewardMul = Integer.parseInt(d[4]);
        bonus = Integer.parseInt(d[5]);
        cap = Integer.parseInt(d[6]);
        extra = Integer.parseInt(d[7]);
        type = minPower;
        amount = bonus;
    }

    public static int countRankedUnits() {
        Game g = Game.getInstance();
        int result = 0;
        // Skips null, non-type-1 and locked entries, so two unlocked type 1 assists with amounts 1
        // and 2 give 3.
        for (int i = 0; i < g.assists.length; i++)
            if (g.assists[i] == null) {
                // 除外
            } else if (g.assists[i].type != 1) {
                // 除外
            } else if (!g.assists[i].unlocked) {
                // 除外
            } else
                result += g.assists[i].amount;
        return result;
    }

    public final void reset() {
        choice = 0;
        if (hasFlag(1))
            choice = 1;
    }

    public final void readState(InputStream in) {
        // Reads in the same order writeState writes. choice is stored as one byte, so only values
        // within a byte's range come back unchanged.
        choice = DataIO.readBytes(in, 1)[0];
        unlocked = DataIO.readBoolean(in);
    }

    public final void writeState(OutputStream out) throws IOException {
        out.write((byte) choice);
        DataIO.writeBoolean(out, unlocked);
    }
}
