/*
 * Uploads a profile record for the selected unit, then reconciles the friend list held by the
 * manager from clearFlags. It removes duplicate names, drops friends that match no unit's hero,
 * adds fetched encounters, submits flagged friends and requests data for qualifying heroes. On
 * success it saves sync state and calls onSyncFinished. An exception instead advances to the error
 * session, completes and saves, and removeProgress runs on every path.
 */
package app.billing2;

import app.battle.Unit;
import game2.Game;
import app.friend.model.Friend;
import app.friend.model.FriendManager;
import app.game.Character;
import ralrarex.android.service.RecordSet;
import ralrarex.android.service.SyncService;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.Flags;
import ralrarex.android.util.UrlText;

import java.util.Vector;

final class SyncProgressTask implements Runnable {
  final ConnectSession this_;

  SyncProgressTask(ConnectSession this_) {
    this.this_ = this_;
  }

  public final void run() {
    try {
      // st Populate profile to server
      SyncService ss = SyncService.getInstance();
      if (this_.friendManager.hasUserId()) {
        // A failed registration is ignored, so the upload and the friend sync still run.
        try {
          FriendManager.registerFriend(this_.friendManager.store.strings[0],
                                       this_.friendManager.store.values[1]);
        }
        catch (Exception e) { }
      }

      Unit unit = this_.game.getSelectedUnit();
      if (unit != null) {
        // Without a selected unit no record is sent, but the friend sync still runs.
        RecordSet record = new RecordSet((byte) 0);
        int rank = this_.game.getRank();
        // Ranks of 0 or below are sent as 1.
        record.put("rank", (rank <= 0) ? 1 : rank);
        record.put("gender", unit.gender);
        record.put("kosei", unit.getPage().index);
        record.put("syumi", unit.getHeroSlot().index);
        // Empty slots send -1, and so do the extra equip0 fields when slot 0 is empty.
        for (int i = 0; i < 4; i++)
          record.put("equip" + i, (unit.equipSlots[i] != null) ? unit.equipSlots[i].level.key : -1);
        record.put("equip0_level", (unit.equipSlots[0] != null) ? unit.equipSlots[0].position : -1);
        record.put("equip0_skill", (unit.equipSlots[0] != null) ? unit.equipSlots[0].level.currentItemId : -1);
        record.put("equip0_kaizou_lv", (unit.equipSlots[0] != null) ? unit.equipSlots[0].level.durability : -1);
        // s0 joins one digit per partsTable row of slot 0 with '&': 1 when the row's column 3 is
        // 1, otherwise 0. Rows holding 1, 0, 1 there give "1&0&1", and an empty slot gives "".
        String s = "";
        if (unit.equipSlots[0] != null) {
          Character hold = unit.equipSlots[0].level;
          for (int i = 0; i < hold.partsTable.length; i++) {
            if (s.length() > 0)
              s += "&";
            if (hold.partsTable[i][3] == 1)
              s += "1";
            else
              s += "0";
          }
        }
        record.put("s0", s);
        record.put("cloth0", unit.cloth0);
        record.put("cloth1", unit.cloth1);
        record.put("cloth2", unit.cloth2);
        record.put("p0", unit.getStatFor(0));
        record.put("p1", unit.getStatFor(1));
        record.put("p2", unit.getStatFor(2));
        record.put("p3", unit.getStatFor(3));
        record.put("kairoclub", Game.isInstalled("net.pelratra.android.kairoclub") ? 1L : 0L);
        record.put("getsugaku", Game.isGetsugakuUnlocked() ? 1L : 0L);
        record.put("stageid", this_.game.options.values[44]);
        record.put("difficulty", this_.game.options.values[45]);
        record.put("login_day_count", this_.game.options.counts[4]);
        record.put("ver", 109L);
        record.put("is_alive", 1L);
  
        SyncService.syncRecord(record);
      }
      // ed Populate profile to server

      // st Synchronize friend data
      // st Remove duplicates
      app.friend.FriendManager fm = app.friend.FriendManager.clearFlags();
      app.friend.FriendManager.submitPurchases();
      // Keeps the first entry for each exact name. j scans downward, so a removal does not shift
      // entries still to be checked; names A, B, A, A leave A, B.
      for (int i = 0; i < fm.friendList.size(); i++) {
        Friend friend = fm.friendList.elementAt(i);
        for (int j = fm.friendList.size() - 1; j > i; j--) {
          Friend toFriend = fm.friendList.elementAt(j);
          if (friend.friendName.getName().compareTo(toFriend.friendName.getName()) == 0)
            fm.friendList.removeElementAt(j);
        }
      }
      
      // st Drop friends whose hero matches none of the units
      for (int i = fm.friendList.size() - 1; i >= 0; i--) {
        // Scanning backward means removeElementAt(i) skips no entry. A friend stays only if its
        // built record's heroInfo == some unit's non-null heroInfo.
        Friend friend = fm.friendList.elementAt(i);
        boolean remove = true;
        for (int j = 0; j < this_.game.items.size(); j++) {
          Unit member = this_.game.items.elementAt(j);
          if (member.heroInfo == null) continue;
          
          if (friend.buildRecord().heroInfo == member.heroInfo) {
            remove = false;
            break;
          }
        }
        
        if (remove)
          fm.friendList.removeElementAt(i);
      }
      // ed Drop friends whose hero matches none of the units
      
      Vector random = fm.fetchEncounters();
      // A fetched encounter is added only when no listed friend has the same name, so existing
      // entries win.
      for (int i = 0; i < random.size(); i++) {
        Friend r = (Friend)random.elementAt(i);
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
      
      // st Submit encounter record
      Vector encounters = new Vector();
      // Friends with mode flag 1 are gathered, and that flag is cleared before they are submitted
      // with true. Flag 2 below is submitted with false, so a friend with both flags appears in
      // both batches.
      for (int i = 0; i < fm.friendList.size(); i++) {
        Friend f = fm.friendList.elementAt(i);
        if (BitUtil.isSet(f.mode.value(), 1)) {
          encounters.addElement(f);
          f.mode = new Flags(BitUtil.clearBit(f.mode.value(), 1));
        }
      }
      if (encounters.size() > 0)
        app.friend.FriendManager.submitEncounters(encounters, true);
      
      encounters = new Vector();
      for (int i = 0; i < fm.friendList.size(); i++) {
        Friend f = fm.friendList.elementAt(i);
        if (BitUtil.isSet(f.mode.value(), 2)) {
          encounters.addElement(f);
          f.mode = new Flags(BitUtil.clearBit(f.mode.value(), 2));
        }
      }
      if (encounters.size() > 0)
        app.friend.FriendManager.submitEncounters(encounters, false);
      // ed Submit encounter record
      
      // st Fetch profiles of the units' heroes
      Vector user = new Vector();
      // Only units with heroInfo, side 0 and status flag 8 clear add their decoded hero name to
      // the fetch list.
      for (int i = 0; i < this_.game.items.size(); i++) {
        Unit member = this_.game.items.elementAt(i);
        if (member.heroInfo == null) continue;
        if (member.side != 0) continue;
        if (BitUtil.isSet(member.statusFlags, 8)) continue;
        
        user.addElement(UrlText.decode(member.heroInfo.friendName));
      }
      app.friend.FriendManager.clearFlags().fetchFriendData(user);
      // ed Synchronize friend data
      
      ss.saveState();

      this_.onSyncFinished();
    }
    catch (Exception e) {
      // Work already done, such as the uploaded record or the list edits, stays in place before
      // the task advances to the error session.
      this_.advance(this_.errorSession());
      this_.complete();

      this_.save();
    }
    finally {
      this_.removeProgress();
    }
  }
}
