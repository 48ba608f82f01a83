/*
 * Looks up the session's friend id through the friend manager and advances to a new
 * ConnectSession(4) that carries the found friend. A missing friend or any exception advances to
 * an error session with a translated or ErrorText message. removeProgress runs on every path,
 * including the early return.
 */
package app.billing2;

import app.core.TextTranslator;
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
      // No player has that ID: say so (state 4 has no friend to show).
      if (fetched == null) {
        this_.advance(this_.errorSession(TextTranslator.get("\u6ca1\u6709\u627e\u5230\u8be5\u597d\u53cbID\u3002"), null));
        return;
      }

      ConnectSession session = new ConnectSession(4);
      session.friend = fetched;

      this_.advance(session);
    }
    catch (Exception e) {
      this_.advance(this_.errorSession(ErrorText.getMessage(), null));
    }
    finally {
      this_.removeProgress();
    }
  }
}
