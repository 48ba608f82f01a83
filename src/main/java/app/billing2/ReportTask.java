/*
 * Approves the current friend by decoded name and advances to a new ConnectSession(7), kept in
 * nextForm, which carries the same friend. Errors advance to an error session with the profile
 * text, and removeProgress always runs.
 */
package app.billing2;

import ralrarex.android.resource.ErrorText;
import ralrarex.android.util.UrlText;

final class ReportTask implements Runnable {
  final ConnectSession this_;

  ReportTask(ConnectSession this_) {
    this.this_ = this_;
  }

  public final void run() {
    try {
      this_.friendManager.approveFriend(UrlText.decode(this_.friend.friendName));

      this_.nextForm = new ConnectSession(7);
      this_.nextForm.friend = this_.friend;

      this_.advance(this_.nextForm);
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
