/*
 * Refuses the current friend by decoded name, merges friends and completes the session. On failure
 * it advances to an error session carrying the decoded profile, and removeProgress always runs.
 */
package app.billing2;

import ralrarex.android.resource.ErrorText;
import ralrarex.android.util.UrlText;

final class ReconnectTask implements Runnable {
  final ConnectSession this_;

  ReconnectTask(ConnectSession this_) {
    this.this_ = this_;
  }

  public final void run() {
    try {
      this_.friendManager.refuseFriend(UrlText.decode(this_.friend.friendName));

      this_.friendManager.mergeFriends();

      this_.complete();
    }
    catch (Exception e) {
      this_.advance(this_.errorSession(ErrorText.getMessage(),
                                       UrlText.decode(this_.friend.profile)));
    }
    finally {
      this_.removeProgress();
    }
  }
}
