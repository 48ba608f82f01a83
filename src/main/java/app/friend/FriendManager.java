/*
 * Builds and parses the comma- and pipe-delimited text exchanged with the server's friend112
 * scripts for friends, high scores, encounter lists and purchase totals, and keeps a rotating
 * cursor over the inherited sentFriends list. Outgoing methods join values into a single "data"
 * parameter and send it through AppManager.request. Incoming methods split the response on ","
 * into records and on "|" into fields, then build Friend objects from the fields. A record whose
 * name matches an entry in sentFriends updates that stored Friend in place, so the returned lists
 * and sentFriends can share objects. One instance is created lazily and kept in the inherited
 * static instance field.
 */
package app.friend;

import app.core.AppManager;
import app.core.TextTranslator;
import app.friend.model.Friend;
import app.battle.Unit;
import game2.Game;
import java.util.Vector;
import ralrarex.android.util.NetworkState;
import ralrarex.android.util.StringUtil;

public final class FriendManager extends app.friend.model.FriendManager
{
	/**
	 * Rotation cursor into sentFriends used by pickNextFriend; the modulo there keeps it usable
	 * even if the list has shrunk below this value.
	 */
	public int nextIndex;

	/**
	 * Creates the instance on first call and returns it on every later call; the cast relies on
	 * instance only ever being set here.
	 */
	public static FriendManager clearFlags()
	{
		if( instance == null)
		{
			instance = new FriendManager( );
		}

		return (FriendManager)instance;
	}

	/**
	 * Passes the value straight to the Game singleton's reset with no local state change.
	 */
	public static void sendReset( int r)
	{
		Game.getInstance().reset( r);
	}

	/**
	 * Sends the score category as "type" and the value as "score"; nothing is read back.
	 */
	public static void submitHighScore( int i, long j)
	{
		AppManager.request( "friend112/set_high_score.php" + AppManager.param( "type", String.valueOf( i)) + AppManager.param( "score", String.valueOf( j)));
	}

	/**
	 * Sends each friend's name joined by commas, with join sent as 1 or 0; for names "a" and "b"
	 * the data is "a,b".
	 */
	public static void submitEncounters( Vector<Friend> vector, boolean flag)
	{
		// An empty vector sends no request at all.
		if( vector.size( ) != 0)
		{
			String s = "";

			for (int j = 0; j < vector.size(); j++) {
				final Friend friend = vector.elementAt(j);
				s = (new StringBuilder()).append(s).append(friend.friendName.get()).toString();

				// The comma goes between names only, so the last name has none after it.
				if(j != vector.size( ) - 1)
				{
					s = (new StringBuilder()).append(s).append(",").toString();
				}
			}

			AppManager.request( "friend112/set_surechigai.php" + AppManager.param( "join", String.valueOf( flag ? 1 : 0)) + AppManager.param( "data", s));
		}
	}

	/**
	 * Reports purchase totals as comma-separated "tag&id&count" entries in a fixed order:
	 * buildings, gachas, clothes, then five shop counters. For example, a building with id 7
	 * bought twice plus three purchased clothes gives "item&7&2,cloth&0&3".
	 */
	public static void submitPurchases( )
	{
		String s = "";
		int i = 0;
		Game game = Game.getInstance( );

		for (int j = 0; j < game.buildingList.length; j++) {
			// Only buildings of kind 1 or 2 that have been bought at least once are reported, and
			// null slots are skipped.
			if (game.buildingList[j] != null && (game.buildingList[j].kind == 1 || game.buildingList[j].kind == 2) && game.buildingList[j].purchaseCount > 0) {
				// Each block adds a comma only when something already precedes it, which avoids a
				// leading comma whichever entries are absent.
				if( s.length( ) > 0)
				{
					s = (new StringBuilder()).append(s).append(",").toString();
				}

				s = (new StringBuilder()).append(s).append("item&").append(game.buildingList[j].id).append("&").append(game.buildingList[j].purchaseCount).toString();
			}
		}

		// Gachas need a non-zero status and a positive count to be listed.
		for (int k = 0; k < game.gachas.length; k++) {
			if (game.gachas[k] != null && game.gachas[k].status != 0 && game.gachas[k].purchaseCount > 0) {
				if(s.length( ) > 0)
				{
					s = (new StringBuilder()).append(s).append(",").toString();
				}

				s = (new StringBuilder()).append(s).append("gatya&").append(game.gachas[k].id).append("&").append(game.gachas[k].purchaseCount).toString();
			}
		}

		// Clothes are counted rather than listed by id, so they become one entry.
		for (int l = 0; l < game.clothes.length; l++) {
			if (game.clothes[l] != null && game.clothes[l].purchased) {
				i++;
			}
		}

		// The clothes entry uses a fixed id of 0 and carries the count of purchased clothes.
		if(i > 0)
		{
			if(s.length( ) > 0)
			{
				s = (new StringBuilder()).append(s).append(",").toString();
			}

			s = (new StringBuilder()).append(s).append("cloth&0&").append(i).toString();
		}

		// The next five blocks read shopRecord counters 54 to 58, each sent under its own tag with
		// id 0 when positive.
		if(game.shopRecord.counts[54] > 0)
		{
			if(s.length( ) > 0)
			{
				s = (new StringBuilder()).append(s).append(",").toString();
			}

			s = (new StringBuilder()).append(s).append("continue&0&").append(game.shopRecord.counts[54]).toString();
		}

		if(game.shopRecord.counts[55] > 0)
		{
			if(s.length( ) > 0)
			{
				s = (new StringBuilder()).append(s).append(",").toString();
			}

			s = (new StringBuilder()).append(s).append("stamina&0&").append(game.shopRecord.counts[55]).toString();
		}

		if(game.shopRecord.counts[56] > 0)
		{
			if(s.length( ) > 0)
			{
				s = (new StringBuilder()).append(s).append(",").toString();
			}

			s = (new StringBuilder()).append(s).append("patrol&0&").append(game.shopRecord.counts[56]).toString();
		}

		if(game.shopRecord.counts[57] > 0)
		{
			if(s.length( ) > 0)
			{
				s = (new StringBuilder()).append(s).append(",").toString();
			}

			s = (new StringBuilder()).append(s).append("soubi_box&0&").append(game.shopRecord.counts[57]).toString();
		}

		if(game.shopRecord.counts[58] > 0)
		{
			if(s.length( ) > 0)
			{
				s = (new StringBuilder()).append(s).append(",").toString();
			}

			s = (new StringBuilder()).append(s).append("zukan&0&").append(game.shopRecord.counts[58]).toString();
		}

		// When nothing qualifies, no request is sent.
		if(s.length( ) > 0)
		{
			AppManager.request( "friend112/set_kounyuu_naiyou.php" + AppManager.param( "data", String.valueOf( s)));
		}
	}

	/**
	 * Sets the inherited limits and the localized request and invite texts, then calls setAliases
	 * after every field is assigned.
	 */
	protected FriendManager( )
	{
		maxPerRequest = 5;
		// The language check chooses between the two text sets, and both sets append the same
		// download address to the invite text.
		if( NetworkState.isChineseLanguage( ))
		{
			applyTitle = TextTranslator.translate("\u597d\u53cb\u7533\u8acb \u5c45\u4f4f\u68a6\u7269\u8bed");
			refuseTitle = applyTitle;
			approveMessage = TextTranslator.translate("\u5c45\u4f4f\u68a6\u7269\u8bedfor Android\u4e2d\n\u8fdb\u884c\u4e86\u597d\u53cb\u7533\u8bf7!\n\u8bf7\u901a\u8fc7\u5427\u3002");
			// The invite text keeps a "<0>" marker where an ID goes, and the address is added
			// after translation, so it is never passed to TextTranslator.
			inviteMessage = (new StringBuilder()).append(TextTranslator.translate("\u5b89\u88c5\u5c45\u4f4f\u68a6\u7269\u8bedfor Android\n\u5728\u597d\u53cb\u4e2d\u5bfb\u627e\nID\uff1a\u300c<0>\u300d\u5427\u3002\n\n\nDL\u8d70\u8fd9\u8fb9\u3002\n")).append("http://games.example/friend/?gm=112&dl=store").toString();
		}
		else
		{
			applyTitle = TextTranslator.translate("Friend Request (Dream House Days)");
			refuseTitle = applyTitle;
			approveMessage = TextTranslator.translate("I'd like to be friends in Dream House Days for Android. Please approve my request!");
			inviteMessage = (new StringBuilder()).append(TextTranslator.translate("Try Dream House Days for Android and search for the ID \"<0>\" to find me.<br><br>You can download the app here:<br>")).append("http://games.example/friend/?gm=112&dl=store").toString();
		}
		slotCost = 40;
		maxSlots = 20;
		maxPending = 7;
		setAliases();
	}

	/**
	 * Does a linear search of sentFriends for an exact name match and returns the stored Friend,
	 * or null when none matches.
	 */
	public final Friend isValidName(final String name)
	{
		for( int i = 0; i < sentFriends.size( ); i++)
		{
			final Friend friend = sentFriends.elementAt( i);
			if( friend.friendName.get().compareTo(name) == 0)
			{
				return friend;
			}
		}

		return null;
	}

	// Returns the next friend, in rotation, that none of the given units already uses.
	public final Friend pickNextFriend(Vector<Unit> units) {
		// An empty sentFriends returns null without moving the cursor.
		if(sentFriends.size( ) != 0) {
			final int start = nextIndex;
			for(int i = 0; i < sentFriends.size(); i++) {
				// Scans at most one full lap starting from nextIndex; with 3 friends and nextIndex
				// 2 the order is 2, 0, 1.
				final Friend friend = sentFriends.elementAt( (i + start) % sentFriends.size());
				// The cursor moves past each friend as it is checked. If every friend is in use,
				// it ends back at its starting value: with 3 friends starting at 2, the last check
				// sets it to (2+2+1)%3 = 2.
				nextIndex = (i + start + 1) % sentFriends.size();

				boolean flag = false;
				for(int j = 0; j < units.size(); j++) {
					final Unit unit = units.elementAt(j);

					// Units without heroInfo never block a friend; the match is by exact name.
					if(unit.heroInfo != null && friend.friendName.get().compareTo(unit.heroInfo.friendName.get()) == 0) {
						flag = true;
						break;
					}
				}

				if(!flag) {
					return friend;
				}
			}
		}

		return null;
	}

	/**
	 * Requests one page of at most 8 entries from the given offset, sending a max of 100, and
	 * parses 23 fields per record. Fields 0 to 20 build the Friend, 21 is flags and 22 is
	 * timestamp. A malformed number throws NumberFormatException and no list is returned.
	 */
	public final Vector<Friend> fetchHighScores( int mode, int rank)
	{
		Vector<Friend> friendsList = new Vector<Friend>( );

		// An empty response yields an empty list.
		byte[] data = AppManager.request( "friend112/get_high_score.php" + AppManager.param( "type", String.valueOf( mode)) + AppManager.param( "offset", String.valueOf( rank)) + AppManager.param( "limit", String.valueOf( 8)) + AppManager.param( "max", String.valueOf( 100)));
		if(data.length != 0)
		{
			final String stringData = new String(data);
			final String as1[] = StringUtil.split(stringData, ",");
			for(int j = 0; j < as1.length; j++)
			{
				final String as3[] = StringUtil.split(as1[j], "|");
				// A name already in sentFriends reuses that object, so the update below changes
				// the stored friend as well.
				Friend friend = isValidName(as3[0]);

				if(friend == null) {
					friend = new Friend(as3[0], as3[1], Integer.parseInt(as3[2]), Integer.parseInt(as3[3]), Integer.parseInt(as3[4]), Integer.parseInt(as3[5]), Integer.parseInt(as3[6]), Integer.parseInt(as3[7]), Integer.parseInt(as3[8]), Integer.parseInt(as3[9]), Integer.parseInt(as3[10]), Integer.parseInt(as3[11]), Integer.parseInt(as3[12]), as3[13], Integer.parseInt(as3[14]), Integer.parseInt(as3[15]), Integer.parseInt(as3[16]), Integer.parseInt(as3[17]), Integer.parseInt(as3[18]), Integer.parseInt(as3[19]), Integer.parseInt(as3[20]), 0L, 0L, -1, -1);
				} else {
					// Reuse keeps the friend's own timeA, timeB, resultA, resultB and mode, while
					// a new friend starts with zero times and -1 results.
					friend.initFrom(as3[0], as3[1], Integer.parseInt(as3[2]), Integer.parseInt(as3[3]), Integer.parseInt(as3[4]), Integer.parseInt(as3[5]), Integer.parseInt(as3[6]), Integer.parseInt(as3[7]), Integer.parseInt(as3[8]), Integer.parseInt(as3[9]), Integer.parseInt(as3[10]), Integer.parseInt(as3[11]), Integer.parseInt(as3[12]), as3[13], Integer.parseInt(as3[14]), Integer.parseInt(as3[15]), Integer.parseInt(as3[16]), Integer.parseInt(as3[17]), Integer.parseInt(as3[18]), Integer.parseInt(as3[19]), Integer.parseInt(as3[20]), friend.timeA.get(), friend.timeB.get(), friend.resultA.get(), friend.resultB.get(), friend.mode.get());
				}

				// These two fields are set after either branch, so both new and reused friends get
				// them.
				friend.flags = Integer.parseInt(as3[21]);
				friend.timestamp = Long.parseLong(as3[22]);
				friendsList.addElement(friend);
			}
		}

		return friendsList;
	}

	/**
	 * Delegates unchanged to the base class, narrowing it only by being final.
	 */
	@Override
	public final Vector fetchFriends( )
	{
		return super.fetchFriends( );
	}

	/**
	 * Joins the given strings with commas into one "data" parameter and parses 21-field records
	 * the same way as the high-score list, but with no flags or timestamp; an empty input sends no
	 * request.
	 */
	public final Vector<Friend> fetchFriendData( Vector<String> vector)
	{
		Vector<Friend> vector1 = new Vector<Friend>();
		if(vector.size( ) != 0)
		{
			String s = "";
			for(int i = 0; i < vector.size(); i++)
			{
				final String s1 = vector.elementAt(i);
				// The comma is added before every element except the first, so "x","y" becomes
				// "x,y".
				if(i != 0)
				{
					s = (new StringBuilder()).append(s).append(",").toString();
				}
				s = (new StringBuilder()).append(s).append(s1).toString();
			}

			byte[] data = AppManager.request( "friend112/get_friend_data_list.php" + AppManager.param( "data", s));

			if(data.length != 0) {
				final String stringData = new String(data);
				final String as2[] = StringUtil.split(stringData, ",");
				for(int j = 0; j < as2.length; j++)
				{
					final String as3[] = StringUtil.split(as2[j], "|");

					Friend friend = isValidName(as3[0]);
					if(friend == null)
					{
						friend = new Friend(as3[0], as3[1], Integer.parseInt(as3[2]), Integer.parseInt(as3[3]), Integer.parseInt(as3[4]), Integer.parseInt(as3[5]), Integer.parseInt(as3[6]), Integer.parseInt(as3[7]), Integer.parseInt(as3[8]), Integer.parseInt(as3[9]), Integer.parseInt(as3[10]), Integer.parseInt(as3[11]), Integer.parseInt(as3[12]), as3[13], Integer.parseInt(as3[14]), Integer.parseInt(as3[15]), Integer.parseInt(as3[16]), Integer.parseInt(as3[17]), Integer.parseInt(as3[18]), Integer.parseInt(as3[19]), Integer.parseInt(as3[20]), 0L, 0L, -1, -1);
					}
					else
					{
						friend.initFrom(as3[0], as3[1], Integer.parseInt(as3[2]), Integer.parseInt(as3[3]), Integer.parseInt(as3[4]), Integer.parseInt(as3[5]), Integer.parseInt(as3[6]), Integer.parseInt(as3[7]), Integer.parseInt(as3[8]), Integer.parseInt(as3[9]), Integer.parseInt(as3[10]), Integer.parseInt(as3[11]), Integer.parseInt(as3[12]), as3[13], Integer.parseInt(as3[14]), Integer.parseInt(as3[15]), Integer.parseInt(as3[16]), Integer.parseInt(as3[17]), Integer.parseInt(as3[18]), Integer.parseInt(as3[19]), Integer.parseInt(as3[20]), friend.timeA.get(), friend.timeB.get(), friend.resultA.get(), friend.resultB.get(), friend.mode.get());
					}

					vector1.addElement(friend);
				}

			}
		}

		return vector1;
	}

	/**
	 * Requests up to 30 records, sending the player's rank; without a user ID it returns an empty
	 * list and sends nothing.
	 */
	public final Vector<Friend> fetchRandomFriends( )
	{
		Vector<Friend> vector = new Vector<Friend>();
		// The login user ID is only read after this check passes.
		if( hasUserId( ))
		{
			byte[] data = AppManager.request( "friend112/friend_random_list.php" + AppManager.param( "pid", String.valueOf( 112)) + AppManager.param( "userid", AppManager.login().getUserId()) + AppManager.param( "ver", String.valueOf( 109)) + AppManager.param( "rank", String.valueOf( Game.getInstance().getRank())) + AppManager.param( "num", String.valueOf( 30)));
			if(data.length != 0)
			{
				final String stringData = new String( data);

				final String as1[] = StringUtil.split( stringData, ",");
				for(int i = 0; i < as1.length; i++)
				{
					final String as3[] = StringUtil.split(as1[i], "|");

					Friend friend = isValidName(as3[0]);
					if(friend == null)
					{
						friend = new Friend(as3[0], as3[1], Integer.parseInt(as3[2]), Integer.parseInt(as3[3]), Integer.parseInt(as3[4]), Integer.parseInt(as3[5]), Integer.parseInt(as3[6]), Integer.parseInt(as3[7]), Integer.parseInt(as3[8]), Integer.parseInt(as3[9]), Integer.parseInt(as3[10]), Integer.parseInt(as3[11]), Integer.parseInt(as3[12]), as3[13], Integer.parseInt(as3[14]), Integer.parseInt(as3[15]), Integer.parseInt(as3[16]), Integer.parseInt(as3[17]), Integer.parseInt(as3[18]), Integer.parseInt(as3[19]), Integer.parseInt(as3[20]), 0L, 0L, -1, -1);
					}
					else
					{
						friend.initFrom(as3[0], as3[1], Integer.parseInt(as3[2]), Integer.parseInt(as3[3]), Integer.parseInt(as3[4]), Integer.parseInt(as3[5]), Integer.parseInt(as3[6]), Integer.parseInt(as3[7]), Integer.parseInt(as3[8]), Integer.parseInt(as3[9]), Integer.parseInt(as3[10]), Integer.parseInt(as3[11]), Integer.parseInt(as3[12]), as3[13], Integer.parseInt(as3[14]), Integer.parseInt(as3[15]), Integer.parseInt(as3[16]), Integer.parseInt(as3[17]), Integer.parseInt(as3[18]), Integer.parseInt(as3[19]), Integer.parseInt(as3[20]), friend.timeA.get(), friend.timeB.get(), friend.resultA.get(), friend.resultB.get(), friend.mode.get());
					}

					vector.addElement(friend);
				}

			}
		}
		return vector;
	}

	/**
	 * Unlike the other fetches, records here carry 25 fields, with the two times and two results
	 * coming from the server in fields 21 to 24.
	 */
	public final Vector<Friend> fetchEncounters( )
	{
		Vector<Friend> vector = new Vector<Friend>();
		if( hasUserId( ))
		{
			byte[] data = AppManager.request( "friend112/get_surechigai.php" + AppManager.param( "pid", String.valueOf( 112)) + AppManager.param( "userid", AppManager.login().getUserId()) + AppManager.param( "ver", String.valueOf( 109)));
			if(data.length != 0)
			{
				final String stringData = new String( data);
				final String as1[] = StringUtil.split( stringData, ",");
				for(int j = 0; j < as1.length; j++)
				{
					final String as3[] = StringUtil.split(as1[j], "|");

					Friend friend = isValidName(as3[0]);
					if(friend == null)
					{
						// New friends take their times and results from the server here instead of
						// the zero and -1 defaults.
						friend = new Friend(as3[0], as3[1], Integer.parseInt(as3[2]), Integer.parseInt(as3[3]), Integer.parseInt(as3[4]), Integer.parseInt(as3[5]), Integer.parseInt(as3[6]), Integer.parseInt(as3[7]), Integer.parseInt(as3[8]), Integer.parseInt(as3[9]), Integer.parseInt(as3[10]), Integer.parseInt(as3[11]), Integer.parseInt(as3[12]), as3[13], Integer.parseInt(as3[14]), Integer.parseInt(as3[15]), Integer.parseInt(as3[16]), Integer.parseInt(as3[17]), Integer.parseInt(as3[18]), Integer.parseInt(as3[19]), Integer.parseInt(as3[20]), Long.parseLong(as3[21]), Long.parseLong(as3[22]), Integer.parseInt(as3[23]), Integer.parseInt(as3[24]));
					}
					else
					{
						// A reused friend keeps only its own mode; times and results are
						// overwritten from the record.
						friend.initFrom(as3[0], as3[1], Integer.parseInt(as3[2]), Integer.parseInt(as3[3]), Integer.parseInt(as3[4]), Integer.parseInt(as3[5]), Integer.parseInt(as3[6]), Integer.parseInt(as3[7]), Integer.parseInt(as3[8]), Integer.parseInt(as3[9]), Integer.parseInt(as3[10]), Integer.parseInt(as3[11]), Integer.parseInt(as3[12]), as3[13], Integer.parseInt(as3[14]), Integer.parseInt(as3[15]), Integer.parseInt(as3[16]), Integer.parseInt(as3[17]), Integer.parseInt(as3[18]), Integer.parseInt(as3[19]), Integer.parseInt(as3[20]), Long.parseLong(as3[21]), Long.parseLong(as3[22]), Integer.parseInt(as3[23]), Integer.parseInt(as3[24]), friend.mode.get());
					}

					vector.addElement(friend);
				}

			}
		}
		return vector;
	}
}
