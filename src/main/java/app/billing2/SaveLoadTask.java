/*
 * Registers the nickname with the value -1, stores it in the first string slot of the friend
 * manager's store, saves sync state and completes. Any exception advances to the plain error
 * session, and removeProgress always runs.
 */
package app.billing2;

import app.friend.model.FriendManager;
import ralrarex.android.service.SyncService;
import ralrarex.android.util.UrlText;

final class SaveLoadTask implements Runnable {
  final ConnectSession this_;

  SaveLoadTask(ConnectSession this_) {
    this.this_ = this_;
  }

  public final void run() {
    try {
      FriendManager.registerFriend(this_.nickname, -1L);
      this_.friendManager.store.strings[0] = this_.nickname;

      SyncService.getInstance().saveState();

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
