/*
 * Supplies the single LobiLauncher, creating it on the first getInstance call and keeping it in
 * the base class's shared instance field.
 */
package app.galdavia;

import game2.Game;

public final class LobiLauncherSingleton extends LobiLauncher {
    private LobiLauncherSingleton() {
    }

    private Game game = Game.getInstance();

    public static LobiLauncherSingleton getInstance() {
        if (instance == null) {
            instance = new LobiLauncherSingleton();
        }
        return (LobiLauncherSingleton)instance;
    }
}
