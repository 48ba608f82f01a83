/*
 * Weapon parses one tab-separated row into a title, five integer columns and extra. gameData is
 * static and is fetched from Game.getInstance by the first Weapon built.
 */
package app.game;

import game2.Game;
import ralrarex.android.util.StringUtil;

public final class Weapon extends Entity {
    public static Game gameData;
    public String title;
    public int duration;
    public int range;
    public int speed;
    public int damage;
    public int ammo;

    public Weapon() {
    }

    public Weapon(int i, String s) {
        key = i;
        if(gameData == null) {
            gameData = Game.getInstance();
        }
        String as[] = StringUtil.split(s, "\t", true, false);
        // Column 0 replaces the id assigned above; a row needs at least eight columns.
        key = Integer.parseInt(as[0]);
        title = as[1];
        duration = Integer.parseInt(as[2]);
        range = Integer.parseInt(as[3]);
        speed = Integer.parseInt(as[4]);
        damage = Integer.parseInt(as[5]);
        ammo = Integer.parseInt(as[6]);
        extra = Integer.parseInt(as[7]);
    }
}
