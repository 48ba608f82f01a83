/*
 * Sends an application for the current friend's decoded name and advances to a new
 * ConnectSession(5) carrying that friend, then completes this session. Errors advance to an error
 * session with the profile text, and removeProgress always runs.
 */
package app.billing2;

import ralrarex.android.resource.ErrorText;
import ralrarex.android.util.UrlText;

final class SendTask implements Runnable {
  final ConnectSession this_;

  SendTask(ConnectSession this_) {
    this.this_ = this_;
  }

  public final void run() {
    try {
      this_.friendManager.applyFriend(UrlText.decode(this_.friend.friendName));

      ConnectSession session = new ConnectSession(5);
      session.friend = this_.friend;

      this_.advance(session);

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
