/*
 * Registers the session nickname with the stored value at index 1, makes it the user id and saves
 * sync state. It then scans the game loop's scenes and, if none has id 0, advances to a new
 * ConnectSession(2) before completing. Any exception advances to the session's plain error session
 * instead, and removeProgress runs on every path.
 */
package app.billing2;

import ralrarex.android.scene.BaseScene;
import app.friend.model.FriendManager;
import app.scene.GameLoop;
import ralrarex.android.service.SyncService;

final class CheckConnectionTask implements Runnable {
  final ConnectSession this_;

  CheckConnectionTask(ConnectSession this_) {
    this.this_ = this_;
  }

  public final void run() {
    try {
      FriendManager.registerFriend(this_.nickname,
                                   this_.friendManager.store.values[1]);
      this_.friendManager.setUserId(this_.nickname);

      SyncService ss = SyncService.getInstance();
      // Saved before the scene scan, so the new id is persisted even if advancing later throws.
      ss.saveState();

      GameLoop gameLoop = GameLoop.getInstance();

      // Advance to state 2 when no scene on the stack has id 0
      boolean invalid = true;
      // invalid stays true when no scene has id 0.
      for (int i = 0; i < gameLoop.getSceneCount(); i++) {
        BaseScene unit = gameLoop.getScene(i);
        if (unit.getSceneId() == 0) {
          invalid = false;
          break;
        }
      }
      if (invalid) {
        this_.advance(new ConnectSession(2));
      }

      this_.complete();
    }
    catch (Exception e) {
      this_.advance(this_.errorSession());
    }
    finally {
      this_.removeProgress();
    }
  }
}
