/*
 * Saves sync state, re-registers when the stored value at index 1 differs from lastPoints, then
 * merges friends. On failure it advances to the error session and completes, and removeProgress
 * always runs.
 */
package app.billing2;

import app.friend.model.FriendManager;
import ralrarex.android.service.SyncService;
import ralrarex.android.util.Flags;

final class VersionCheckTask implements Runnable {
  final ConnectSession  this_;

  
  VersionCheckTask(ConnectSession this_) {
    this.this_  = this_;
  }

  public final void run() {
    try {
      SyncService.getInstance().saveState();
      // Re-register when the stored id has changed
      if (this_.friendManager.lastPoints.value() != this_.friendManager.store.values[1]) {
        FriendManager.registerFriend(null, this_.friendManager.store.values[1]);

        // Recording the value after a successful register makes later runs skip registration until
        // the stored value changes again.
        this_.friendManager.lastPoints = new Flags(this_.friendManager.store.values[1]);
      }
      
      this_.friendManager.mergeFriends();
    }
    catch (Exception e) {
      this_.advance(this_.errorSession());
      this_.complete();
    }
    finally {
      this_.removeProgress();
    }
  }
}
