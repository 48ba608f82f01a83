/*
 * Times one building's wait on a level record. The timer starts at the record's rank times 60,
 * less a decay share taken from the building's target and a share from the building's kind-2
 * bonus. tick subtracts elapsed time only in phase 0. When the timer drops below zero, phase 1
 * begins, a repeat delay of 20 is set if none is pending, and message 7 is shown unless it is
 * already present.
 */
package app.battle;

import app.game.LevelRecord;
import game2.Game;

public final class Countdown {
    private static Game game;

    public int phase = 0;
    public int step;

    public int slot;

    public long timer;

    public Building cell;
    public TileGrid page;

    public int repeatCount;

    public Countdown() {
        if (game == null) {
            game = Game.getInstance();
        }
    }

    public Countdown(int index, Building p_cell) {
        if (game == null) {
            game = Game.getInstance();
        }

        slot = index;
        step = 0;
        setPhase(0);

        page = p_cell.board;
        cell = p_cell;

        timer = computeTimer();

        final int skip = p_cell.sumBonus(2);
        if (skip > 0) {
            // For example, a bonus of 25 on a 600 timer removes 150, leaving 450; a positive bonus
            // whose share rounds to 0 still removes 1.
            long tmp = (skip * timer) / 100;
            if (tmp <= 0) {
                tmp = 1;
            }
            timer -= tmp;
        }
    }

    public final LevelRecord getItem() {
        return game.levelRecords[slot];
    }

    public final void setPhase(int p_) {
        phase = p_;
        step = 0;
    }

    public final void tick(long delta) {
        LevelRecord[] items = game.levelRecords;
        final int current = slot;

        if (phase == 0) {
            // The clamp keeps the timer between -2 and a freshly computed full duration, so the
            // full duration can change while the timer runs.
            timer = Game.clampLong(timer - delta, -2L, computeTimer());
            if (timer < 0) {

                if (repeatCount == 0) {
                    repeatCount = 20;
                    game.repeatDelay = 20;
                }
                setPhase(1);

                if (!game.hasMessage(7)) {
                    game.showMessage(7, null, null);
                }
            }
        }
    }

    private long computeTimer() {
        final LevelRecord q = getItem();
        long timer = q.rank * 60;
        if (cell != null && cell.target != null) {
            int skip = cell.target.updateDecay(0x2000000L);
            long decay = (skip * timer) / 100;
            timer = timer - ((skip > 0 && decay <= 0) ? 1 : decay);
        }

        return timer;
    }

    public final void resetIfWaiting() {
        if (phase == 2) {
            setPhase(1);
        }
    }
}
