/*
 * Milestone parses one row (key, label, a target table, mode, threshold, extra) and tracks
 * completion. markDone sets changed only on the first move to status 1. findBuildings resolves one
 * target row against the shared gameData.units.
 */
package app.game;

import game2.Game;
import java.util.Vector;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.StringUtil;

public final class Milestone extends Entity {
    public static Game gameData;
    public int status;
    public boolean changed;
    public String label;
    public int[][] targets;
    public int mode;
    public int threshold;

    public Milestone() {
    }

    public Milestone(String s) {
        if(gameData == null) {
            gameData = Game.getInstance();
        }
        String as[] = StringUtil.split(s, "\t", true, false);
        key = Integer.parseInt(as[0]);
        label = as[1];
        targets = RangeTable.parseRanges(as[2]);
        mode = Integer.parseInt(as[3]);
        threshold = Integer.parseInt(as[4]);
        extra = Integer.parseInt(as[5]);
    }

    public final void markDone() {
        if(status != 1) {
            changed = true;
        }
        status = 1;
    }

    // Target kind 0 names one building; otherwise all active buildings in the given area
    public final Vector<Building> findBuildings(int i) {
        Vector vector = new Vector();
        // The target's second value is either a unit index or a bit position: for value 3 the test
        // uses 1 << 3 = 8 on areaMask. Only non-null buildings with status 1 are kept.
        if(targets[i][0] == 0) {
            vector.addElement(gameData.units[targets[i][1]]);
        } else {
            for(int j = 0; j < gameData.units.length; j++) {
                Building building = gameData.units[j];
                if(building != null && building.status == 1 && BitUtil.isSet(building.areaMask, 1 << targets[i][1])) {
                    vector.addElement(building);
                }
            }

        }
        return vector;
    }
}
