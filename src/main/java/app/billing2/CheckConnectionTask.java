package app.billing2;

import app.battle.Unit;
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
      FriendManager.registerFriend(this_.playerName,
                                   this_.friendManager.store.slots[1].getId());
      // The user id is set only after registration succeeds.
      this_.friendManager.setUserId(this_.playerName);

      SyncService ss = SyncService.getInstance();
      ss.saveState();

      GameLoop gameLoop = GameLoop.getInstance();

      // Advance to state 2 when no unit has a default speed of 0
      boolean invalid = true;
      // invalid stays true when no unit has default speed 0, which includes having no units at
      // all.
      for (int i = 0; i < gameLoop.getUnitCount(); i++) {
        Unit unit = gameLoop.getUnit(i);
        if (unit.getDefaultSpeed() == 0) {
          invalid = false;
          break;
        }
      }
      if (invalid) {
        this_.advance(new ConnectSession(2));
      }

      // Runs whether or not state 2 was entered. An exception skips it.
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
