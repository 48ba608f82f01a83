/*
 * Product parses a 22-column row into a product definition and keeps a sale state that markSold
 * sets to 2. The entry with key 0 is special: revenue, rate, countSold and totalBaseRevenue derive
 * its values from gameData and from every sold entry of gameData.blockers, while other keys return
 * their own columns or 0. The first trigger row drives the category from triggerKind and the label
 * from triggerText, and buildCondition hands the whole trigger table to gameData.
 */
package app.game;

import game2.Game;
import app.scene.GameMenuScreen;
import ralrarex.android.util.StringUtil;

public final class Product extends Entity {
    public static Game gameData;

    public int state;
    public boolean ready;
    public int index;
    public String title;
    public int kind;
    private int baseRevenue;
    private int baseRate;
    public int level;
    public int cost;
    public int count;
    public String summary;
    public int[][] triggers;
    public int minAmount;
    public int maxAmount;
    public int unitSize;
    public int stackLimit;
    public int slotCount;
    public int slotMax;
    public int durability;
    public int lifespan;
    public int hunger;
    public int cooldown;
    public int[][] rewards;

    public Product() {
    }

    public Product(int i, String s) {
        index = i;
        if(gameData == null) {
            gameData = Game.getInstance();
        }
        String as[] = StringUtil.split(s, "\t", true, false);
        key = Integer.parseInt(as[0]);
        title = as[1];
        kind = Integer.parseInt(as[2]);
        baseRevenue = Integer.parseInt(as[3]);
        baseRate = Integer.parseInt(as[4]);
        level = Integer.parseInt(as[5]);
        cost = Integer.parseInt(as[6]);
        count = Integer.parseInt(as[7]);
        summary = as[8];
        triggers = RangeTable.parseRanges(as[9]);
        minAmount = Integer.parseInt(as[10]);
        maxAmount = Integer.parseInt(as[11]);
        unitSize = Integer.parseInt(as[12]);
        stackLimit = Integer.parseInt(as[13]);
        slotCount = Integer.parseInt(as[14]);
        slotMax = Integer.parseInt(as[15]);
        durability = Integer.parseInt(as[16]);
        lifespan = Integer.parseInt(as[17]);
        hunger = Integer.parseInt(as[18]);
        cooldown = Integer.parseInt(as[19]);
        rewards = RangeTable.parseRanges(as[20]);
        extra = Integer.parseInt(as[21]);
    }

    public final void markSold() {
        state = 2;
    }

    // Product 0 derives its revenue from the game state and all sold products
    public final int revenue() {
        int i = baseRevenue;
        if(key == 0) {
            // For key 0: (baseRevenue + getRevenueBase(), cast to int, plus factor * 50 / 100)
            // times 10. E.g. 100, 20 and factor 3 give (120 + 1) * 10 = 1210, before the sold
            // products' base revenues are added.
            i = (int) ((long) ((int) ((long) i + gameData.getRevenueBase()) + (gameData.getRevenueFactor() * 50) / 100) * 10L);
            i += totalBaseRevenue();
        }
        return i;
    }

    public final int getSlotCount() {
        return slotCount;
    }

    public final int rate() {
        int i = baseRate;
        if(key == 0) {
            // Key 0 earns 1.5% of revenue, at least 1; e.g. revenue 1210 gives 181500 / 10000 =
            // 18, and any revenue below 67 rounds to 0 and becomes 1.
            i = revenue() * 150 / 10000;
            if(i <= 0) {
                i = 1;
            }
        }
        return i;
    }

    public final int getSlotMax() {
        return slotMax;
    }

    public final int countSold() {
        int i = 0;
        if(key == 0) {
            // Counts only entries markSold has set to state 2; keys other than 0 always get 0.
            for(int j = 0; j < gameData.blockers.length; j++) {
                Product product = gameData.blockers[j];
                if(product != null && product.state == 2) {
                    i++;
                }
            }

        }
        return i;
    }

    public final int totalBaseRevenue() {
        int i = 0;
        if(key == 0) {
            for(int j = 0; j < gameData.blockers.length; j++) {
                Product product = gameData.blockers[j];
                if(product != null && product.state == 2) {
                    i += product.baseRevenue;
                }
            }

        }
        return i;
    }

    public final GameMenuScreen buildCondition() {
        // Gives null when there are no triggers.
        return triggers.length == 0 ? null : gameData.createElementChain(triggers, null, null, 0);
    }

    /**
     * Maps the first trigger's code to a category, or -1 when there are no triggers or the code is
     * unlisted. Codes 19 and 20 read the kind of buildings2 entry at the trigger's second value.
     */
    public final int triggerKind() {
        int i = -1;
        if(triggers.length != 0) {
            if(triggers[0][0] == 10) {
                i = 0;
            } else if(triggers[0][0] == 19) {
                // For code 19, kind 2 gives 2, kind 3 gives 3 and any other kind 6; for code 20,
                // kind 2 gives 2 and every other kind gives 3.
                i = gameData.buildings2[triggers[0][1]].kind == 2 ? 2 : ((gameData.buildings2[triggers[0][1]].kind != 3) ? 6 : 3);
            } else if(triggers[0][0] == 20) {
                i = gameData.buildings2[triggers[0][1]].kind == 2 ? 2 : 3;
            } else if(triggers[0][0] == 9) {
                i = 5;
            } else if(triggers[0][0] == 11) {
                i = 5;
            } else if(triggers[0][0] == 13) {
                i = 1;
            } else if(triggers[0][0] == 41) {
                i = 4;
            }
        }
        return i;
    }

    public final String triggerText() {
        // Needs at least one trigger, unlike triggerKind; codes 10, 19, 20, 9 and 41 share one
        // text, 11 and 13 have their own, and any other code gets the fallback.
        return triggers[0][0] == 10 ? "可取得！" : triggers[0][0] == 19 ? "可取得！" : triggers[0][0] == 20 ? "可取得！" : triggers[0][0] == 9 ? "可取得！" : triggers[0][0] == 11 ? "开始贩卖！" : triggers[0][0] == 13 ? "扩展开了！" : triggers[0][0] == 41 ? "可取得！" : "无";
    }
}
