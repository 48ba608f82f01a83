package app.game;

import game2.Game;
import ralrarex.android.util.StringUtil;

public final class Blueprint extends Entity {
    public static Game gameData;
    public int priority;
    public int weight;
    public String title;
    public int level;
    public String description;
    public int price;
    public int stock;
    public int[] components;

    public Blueprint() {
    }

    /**
     * key ends up as column 0 of the row, replacing the argument assigned just above; a row needs
     * at least eight columns.
     */
    public Blueprint(int id, String s) {
        this.key = id;
        if(gameData == null) {
            gameData = Game.getInstance();
        }
        String as[] = StringUtil.split(s, "\t", true, false);
        this.key = Integer.parseInt(as[0]);
        title = as[1];
        level = Integer.parseInt(as[2]);
        description = as[3];
        price = Integer.parseInt(as[4]);
        stock = Integer.parseInt(as[5]);
        components = Game.parseIntList(as[6]);
        extra = Integer.parseInt(as[7]);
    }
}
