package app.billing2;

import app.friend.model.Friend;
import ralrarex.android.resource.ErrorText;

final class FetchTask implements Runnable {
  final ConnectSession this_;

  FetchTask(ConnectSession this_) {
    this.this_ = this_;
  }

  public final void run() {
    try {
      Friend fetched = this_.friendManager.searchFriend(this_.friendId);

      // State 4 carries whatever searchFriend returned.
      ConnectSession session = new ConnectSession(4);
      session.friend = fetched;

      this_.advance(session);
    }
    catch (Exception e) {
      // Errors show the generic title with no message body.
      this_.advance(this_.errorSession(ErrorText.getMessage(), null));
    }
    finally {
      this_.removeProgress();
    }
  }
}
