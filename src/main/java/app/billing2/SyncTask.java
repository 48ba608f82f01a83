/*
 * Fetches encounters and random friends from the friend manager, appends each random friend whose
 * name is not already listed, saves sync state and calls onFriendsFetched. On any exception it
 * advances to the error session, completes and calls onFriendsFetchFailed. removeProgress runs
 * last in every case.
 */
package app.billing2;

import app.friend.FriendManager;
import app.friend.model.Friend;
import ralrarex.android.service.SyncService;

import java.util.Vector;

final class SyncTask implements Runnable {
  final ConnectSession this_;

  SyncTask(ConnectSession this_) {
    this.this_ = this_;
  }

  public final void run() {
    try {
      SyncService ss = SyncService.getInstance();
      FriendManager fm = FriendManager.clearFlags();

      fm.fetchEncounters();

      Vector random = fm.fetchRandomFriends();
      for (int i = 0; i < random.size(); i++) {
        Friend r = (Friend)random.elementAt(i);
        // Names match only on exact compareTo equality, so an already listed friend is kept and
        // the fetched copy is skipped.
        boolean exist = false;
        for (int k = 0; k < fm.friendList.size(); k++) {
          Friend f = fm.friendList.elementAt(k);
          if (r.friendName.getName().compareTo(f.friendName.getName()) == 0) {
            exist = true;
            break;
          }
        }
        if (!exist)
          fm.friendList.addElement(r);
      }

      ss.saveState();

      this_.onFriendsFetched();
    }
    catch (Exception e) {
      this_.advance(this_.errorSession());
      this_.complete();

      this_.onFriendsFetchFailed();
    }
    finally {
      this_.removeProgress();
    }
  }
}
