/*
 * Follows the same flow as ReconnectTask (refuse the current friend, merge, complete), but reads
 * the name and profile through UrlText.getString rather than decode. Errors go to an error
 * session, and removeProgress always runs.
 */
package app.billing2;

import ralrarex.android.resource.ErrorText;
import ralrarex.android.util.UrlText;

final class RetryConnectTask implements Runnable {
  final ConnectSession this_;

  RetryConnectTask(ConnectSession this_) {
    this.this_ = this_;
  }

  public final void run() {
    try {
      this_.friendManager.refuseFriend(UrlText.getString(this_.friend.friendName));

      this_.friendManager.mergeFriends();

      this_.complete();
    }
    catch (Exception e) {
      this_.advance(this_.errorSession(ErrorText.getMessage(),
                                       UrlText.getString(this_.friend.profile)));
    }
    finally {
      this_.removeProgress();
    }
  }
}
