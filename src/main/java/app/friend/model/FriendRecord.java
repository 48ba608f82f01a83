/*
 * Remembers one friend between merges: the name used for matching, the points seen at the last
 * merge and the last relation state, which mergeFriends sets to -1 once the friend is no longer
 * listed.
 */
package app.friend.model;

import ralrarex.android.util.Flags;
import ralrarex.android.util.UrlText;

public final class FriendRecord
{
    public Flags points = new Flags();
    public Flags state = new Flags();
    public UrlText name;

    public FriendRecord() {
    }

    public FriendRecord(final String name, final int points, final int state) {
        this.name = UrlText.of(name);
        this.points = new Flags(points);
        this.state = new Flags(state);
    }
}
