/*
 * Merges friend data, then stores the first pending request as the session's friend, or completes
 * the session when there are no requests. Errors advance to an error session, and removeProgress
 * always runs.
 */
package app.billing2;

import app.friend.model.Friend;
import ralrarex.android.resource.ErrorText;

final class PollTask implements Runnable {
  final ConnectSession this_;

  PollTask(ConnectSession this_) {
    this.this_ = this_;
  }

  public final void run() {
    try {
      this_.friendManager.mergeFriends();

      if (this_.friendManager.requests.size() > 0) {
        Friend friend = (Friend)this_.friendManager.requests.firstElement();
        this_.friend = friend;
      }
      else
        this_.complete();
    }
    catch (Exception e) {
      this_.advance(this_.errorSession(ErrorText.getMessage(), null));
    }
    finally {
      this_.removeProgress();
    }
  }
}
