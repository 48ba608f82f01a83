package game2;

import analytics.AnalyticsTracker;
import battle.Board;
import app.battle.Countdown;
import app.battle.Effect;
import battle.Facility;
import app.battle.Tile;
import app.battle.TileGrid;
import battle.Unit;
import app.battle.UnitState;
import game.Building;
import app.game.Character;
import app.game.CharacterRecord;
import app.game.Energy;
import game.Hero;
import app.game.Item;
import app.game.RangeTable;
import app.game.SaveState;
import app.game.Stage;
import ralrarex.android.math.Interpolation;
import ralrarex.android.scene.BaseScene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Component;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.ImageSet;
import ralrarex.android.ui.SpriteLayout;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.Flags;
import ralrarex.android.util.NetworkState;
import ralrarex.android.util.SaveData;
import ralrarex.android.util.StringUtil;
import app.scene.BattleScreen;
import app.scene.GameLoop;
import app.scene.GameMenuScreen;
import app.scene.TitleForm;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class Game extends Component {

public static String[] labelNames;
public static final int[] ZERO_INDEX = {0};
public static final int COLOR_BLACK = Canvas.rgb(0, 0, 0);
public static final int COLOR_YELLOW = Canvas.rgb(255, 255, 84);
public static final int COLOR_BROWN = Canvas.rgb(171, 137, 110);
public static String[] dataNames = {"data1", "data2", "data3", "data4", "data5"};
public static final String LESS_THAN = String.valueOf('<');
public static final String LETTER_B = String.valueOf('B');
public Board mapData;        // 战斗地图 | Battle map instance
public Flags bonusTimer;    // 奖励计时 | Bonus timer

private Flags bonusCount; // 奖励计数 | Count raised by the bonus timer
public Character[] buildings2;
public ImageSet leftPanel; // 图片组 | Image set
public CharacterRecord[] buttons;
public Hero[] heroes;
public int[] cachedCounts;
public Vector<UnitState> armyList;  // 角色列表 | Unit list (UnitState items)
public Vector<Unit> items;
public Energy[] beacons;
public Stage[] bombs;
public SaveState[] effects;
public UnitState activeEntry;  // 当前条目 | Current entry
public SaveData saveData; // 存档数据 | Save data

public String[] itemNames;
public Item[] buildingList;    // 物品定义目录 | Item catalog
public Building[] units = new Building[0];   // 单位模板目录 | Unit template catalog
public Vector<GameMenuScreen> pendingCommands; // 待处理消息 | Pending message queue

public ImageSet cardBackSprites;

public TitleForm dataStore;
public BattleScreen controller;

/** 执行脚本命令序列 | Execute script command sequence */
private GameMenuScreen executeCommand(final int[] cmdList, final String type, final int[] params) {
 if (cmdList == null || cmdList.length == 0) {
  return null;
 }
 GameMenuScreen result = null;
 int cmd = cmdList[0];

 // 参数替换：不大于 MIN_VALUE+99 的值是 params 的下标 | Parameter substitution: values up to MIN_VALUE+99 index into params
 final int[] expandedCmd = new int[cmdList.length];
 System.arraycopy(cmdList, 0, expandedCmd, 0, expandedCmd.length);
 for (int i = 1; i < expandedCmd.length; i++) {
  // Only slots after the opcode are substituted. MIN_VALUE+2 becomes params[2], so any such slot
  // needs params to hold at least that many entries.
  if (expandedCmd[i] <= -2147483549) {
   expandedCmd[i] = params[expandedCmd[i] - Integer.MIN_VALUE];
  }
 }

 switch (cmd) {
  case 0: {
   // The sign of the argument selects decrease or increase, and the magnitude is passed on.
   if (expandedCmd[1] < 0) {
    this.decreaseAmount((long) -expandedCmd[1]);
   }
   else {
    this.increaseAmount((long) expandedCmd[1]);
   }
  }
  break;
  case 1: {
   result = this.createElement(expandedCmd[1], type, params);
  }
  break;
  case 2: {
   // Without params, slots from 3 on are formatted through RangeTable and joined by tabs. The
   // label is the last tab-separated part of labelNames[slot 1]. With exactly three slots the
   // description is type itself. With one param, a screen appears only if findItem finds that
   // item. Longer params show nothing.
   if (params == null || (params != null && params.length == 0)) {
    String descStr;
    if (expandedCmd.length > 2) {
     if (expandedCmd.length > 3) {
      descStr = "";
      for (int i = 3; i < expandedCmd.length; i++) {
       if (i != 3) {
        descStr += "\t";
       }
       descStr += StringUtil.format(RangeTable.names[expandedCmd[i]], type);
      }
     }
     else {
      descStr = type;
     }
     final String[] labelParts = StringUtil.split(Game.labelNames[expandedCmd[1]], "\t");
     result = GameMenuScreen.create(expandedCmd[2], labelParts[labelParts.length - 1], descStr);
    }
    else {
     result = GameMenuScreen.createFromIndex(expandedCmd[1], type);
    }
    this.enqueueScreen(result);
   }
   else if (params.length == 1) {
    if (this.findItem(params[0]) != null) {
     result = GameMenuScreen.createFromConfig(expandedCmd[1], params[0], type);
     this.enqueueScreen(result);
    }
   }
  }
  break;
  case 4: {
   String descStr2;
   // The description comes from slots 2 onward if present, else from the first param, else from
   // type.
   if (expandedCmd.length > 2) {
    descStr2 = "";
    for (int i = 2; i < expandedCmd.length; i++) {
     if (i != 2) {
      descStr2 += "\t";
     }
     descStr2 += StringUtil.format(RangeTable.names[expandedCmd[i]], type);
    }
   }
   else if (params != null) {
    descStr2 = String.valueOf(params[0]);
   }
   else {
    descStr2 = type;
   }
   result = GameMenuScreen.createMessage(this.itemNames[expandedCmd[1]], descStr2);
   this.enqueueScreen(result);
  }
  break;
  case 6: {
   result = GameMenuScreen.createWithType(expandedCmd[1]);
   this.enqueueScreen(result);
  }
  break;
  case 7: {
   this.changeCost(expandedCmd[1]);
  }
  break;
  case 8: {
   this.changeRank(expandedCmd[1]);
  }
  break;
  case 9: {
   result = new GameMenuScreen(96);
   result.selectedIndex2 = expandedCmd[1];
   // With no third slot the amount is 1, and the same value is both shown and passed to heal.
   if (expandedCmd.length <= 2) {
    result.subIndex = 1;
   }
   else {
    result.subIndex = expandedCmd[2];
   }
   this.buildingList[expandedCmd[1]].heal(result.subIndex);
   this.enqueueScreen(result);
  }
  break;
  case 10: {
   final int fidx = expandedCmd[1];
   // Only units flagged 0x40 are counted. A nextIndex other than -1 names a second entry that
   // rises by the same amount, one per command by default.
   if (this.units[fidx].hasFlag(0x40)) {
    if (expandedCmd.length <= 2) {
     ++this.cachedCounts[fidx];
     if (this.units[fidx].nextIndex != -1) {
      ++this.cachedCounts[this.units[fidx].nextIndex];
     }
    }
    else {
     this.cachedCounts[fidx] += expandedCmd[2];
     if (this.units[fidx].nextIndex != -1) {
      final int[] cachedCounts = this.cachedCounts;
      final int nextIndex = this.units[fidx].nextIndex;
      cachedCounts[nextIndex] += expandedCmd[2];
     }
    }
   }
   // Status is read before setStatus(1) below, so only the first upgrade shows the plain screen.
   // Later upgrades of a 0x40 unit show the variant with selectedIndex2 1.
   if (this.units[fidx].status == 0) {
    result = new GameMenuScreen(11);
    result.actionCursor = this.units[fidx];
    this.enqueueScreen(result);
   }
   else if (this.units[fidx].hasFlag(0x40)) {
    result = new GameMenuScreen(11);
    result.actionCursor = this.units[fidx];
    result.selectedIndex2 = 1;
    this.enqueueScreen(result);
   }
   this.units[fidx].setStatus(1);
   this.units[fidx].upgraded = true;
  }
  break;
  case 11: {
   result = new GameMenuScreen(97);
   result.selectedIndex2 = expandedCmd[1];
   this.enqueueScreen(result);
   this.buildingList[expandedCmd[1]].markUsed();
   this.buildingList[expandedCmd[1]].finished = true;
  }
  break;
  case 12: {
   this.buttons[expandedCmd[1]].activate();
   result = new GameMenuScreen(123);
   result.selectedIndex2 = expandedCmd[1];
   this.enqueueScreen(result);
  }
  break;
  case 13: {
   result = GameMenuScreen.createPanel("\u6269\u5f20\u5730\u56fe");
   this.controller.beginDrag();
  }
  break;
  case 15: {
   // Uses the first unit whose typeId matches slot 2. If none matches, no screen is queued and
   // null is returned.
   Unit firstUnit = null;
   for (int i = 0; i < this.items.size(); ++i) {
    final Unit tmpUnit = this.items.elementAt(i);
    if (tmpUnit.typeId == expandedCmd[2]) {
     firstUnit = tmpUnit;
     break;
    }
   }
   if (firstUnit != null) {
    result = GameMenuScreen.create(expandedCmd[1], firstUnit.label, type);
    this.enqueueScreen(result);
   }
  }
  break;
  case 16: {
   this.saveData.values[9] = 7;
  }
  break;
  case 19: {
   final UnitState t_e = new UnitState(this.buildings2[expandedCmd[1]]);
   this.armyList.addElement(t_e);
   if (t_e.level.kind == 0) {
    // activeEntry is taken only while empty, so the first qualifying kind-0 entry keeps it.
    if (t_e.level.hasFlag(0x4) && this.activeEntry == null) {
     this.activeEntry = t_e;
     result = new GameMenuScreen(46);
     result.cardEntry = t_e;
     result.selectedIndex2 = 2;
     this.enqueueScreen(result);
    }
   }
   else if (t_e.level.kind == 2 || t_e.level.kind == 3) {
    // Kinds 2 and 3 copy their template stats into the bonus fields before the card screen is
    // shown.
    t_e.bonusA = t_e.level.statWidth;
    t_e.bonusB = t_e.level.statHeight;
    t_e.bonusC = t_e.level.statDepth;
    t_e.bonusD = t_e.level.statWeight;
    result = new GameMenuScreen(124);
    result.cardEntry = t_e;
    result.cardTemplate = t_e.level;
    result.selectedIndex2 = 1;
    this.enqueueScreen(result);
   }
   else {
    result = new GameMenuScreen(124);
    result.cardEntry = t_e;
    result.cardTemplate = t_e.level;
    result.selectedIndex2 = 1;
    this.enqueueScreen(result);
   }
  }
  break;
  case 20: {
   // Templates at level 1 are left untouched.
   if (this.buildings2[expandedCmd[1]].level != 1) {
    result = new GameMenuScreen(124);
    result.cardTemplate = this.buildings2[expandedCmd[1]];
    this.enqueueScreen(result);
    this.buildings2[expandedCmd[1]].markActive();
   }
  }
  break;
  case 22: {
   result = new GameMenuScreen(85);
   result.selectedUnit = this.getLeadUnit();
   this.enqueueScreen(result);
  }
  break;
  case 23: {
   // Opcodes 23 to 34 each set one bit in values[6]. None of them clears a bit.
   this.saveData.values[6] = BitFlags.set(this.saveData.values[6], 2);
  }
  break;
  case 24: {
   this.saveData.values[6] = BitFlags.set(this.saveData.values[6], 4);
  }
  break;
  case 26: {
   this.saveData.values[6] = BitFlags.set(this.saveData.values[6], 16);
  }
  break;
  case 27: {
   this.saveData.values[6] = BitFlags.set(this.saveData.values[6], 32);
  }
  break;
  case 28: {
   this.saveData.values[6] = BitFlags.set(this.saveData.values[6], 64);
  }
  break;
  case 29: {
   this.saveData.values[6] = BitFlags.set(this.saveData.values[6], 128);
  }
  break;
  case 31: {
   this.saveData.values[6] = BitFlags.set(this.saveData.values[6], 512);
  }
  break;
  case 33: {
   this.saveData.values[6] = BitFlags.set(this.saveData.values[6], 2048);
  }
  break;
  case 34: {
   this.saveData.values[6] = BitFlags.set(this.saveData.values[6], 4096);
  }
  break;
  case 38: {
   this.beacons[expandedCmd[1]].add(expandedCmd[2]);
  }
  break;
  case 39: {
   result = new GameMenuScreen(112);
   result.selectedIndex2 = expandedCmd[1];
   this.enqueueScreen(result);
  }
  break;
  case 40: {
   result = GameMenuScreen.createForSkill(expandedCmd[1], this.heroes[expandedCmd[2]].lastBackupSkill().index, type);
   this.enqueueScreen(result);
  }
  break;
  case 41: {
   this.bombs[expandedCmd[1]].markCleared();
   result = new GameMenuScreen(126);
   result.selectedIndex2 = expandedCmd[1];
   this.enqueueScreen(result);
  }
  break;
  case 42: {
   result = new GameMenuScreen(127);
   result.selectedUnit = this.getAllItems().firstElement();
   this.enqueueScreen(result);
  }
  break;
 }
 // Null for unknown opcodes and for branches that build no screen.
 return result;
}

/** 数字转千分位字符串 | Format number with thousand separators */
public static String formatNumber(final long value) {
 final boolean neg = value < 0L;
 String digits = String.valueOf(neg ? (-value) : value);
 String formatted = "";
 int posCount = 0;
 for (int i = digits.length() - 1; i >= 0; --i) {
  // A comma goes before every third digit counted from the right, never at the front: 1234567
  // gives "1,234,567", and -1000 gives "-1,000".
  if (posCount > 0 && posCount % 3 == 0) {
   formatted = "," + formatted;
  }
  formatted = digits.charAt(i) + formatted;
  ++posCount;
 }
 return neg ? ("-" + formatted) : formatted;
}

/** 读取int数组列表 | Read int array list */
public static Vector readIntArrays(final InputStream in) {
 final Vector result = new Vector<>();
 // Layout: an array count, then for each array its length followed by its values. writeIntArrays
 // writes the same layout.
 final int count = DataIO.readInt(in);
 for (int i = 0; i < count; ++i) {
  final int[] arr = new int[DataIO.readInt(in)];
  for (int j = 0; j < arr.length; ++j) {
   arr[j] = DataIO.readInt(in);
  }
  result.addElement(arr);
 }
 return result;
}

/** 按经过的时间推进计时与地图对象 | Advance timers and map objects by the elapsed ticks */
private void advanceTime(final long elapsed, final boolean tickAll) {
 if (elapsed > 0L) {
  // When the elapsed time does not reach the bonus timer, it steps down one tick at a time. Each
  // multiple of 3599 it lands on raises the bonus count, capped at the maximum. From 7200 with
  // elapsed 5, it passes 7198 (2 × 3599) and adds one.
  if (elapsed < this.bonusTimer.getValue()) {
   for (int i = 0; i < elapsed; ++i) {
    this.bonusTimer = new Flags(max(this.bonusTimer.getValue() - 1, 0));
    if (this.bonusTimer.getValue() % 3599 == 0) {
     this.setBonusCount(clampInt(this.bonusCount.getValue() + 1, 0, this.getMaxBonusCount()));
    }
    if (this.bonusTimer.getValue() <= 0) {
     break;
    }
   }
  }
  else {
   // An elapsed time that reaches or passes the timer drains it at once and fills the bonus count
   // to its maximum, skipping the tick-by-tick loop.
   this.bonusTimer = new Flags(0);
   this.setBonusCount(this.getMaxBonusCount());
  }
  final TileGrid tempMainPage = this.mapData.getMainPage();
  for (int j = 0; j < tempMainPage.buildings.size(); ++j) {
   final Facility tempEntry = tempMainPage.buildings.elementAt(j);
   if (tempMainPage.isValid(tempEntry.col, tempEntry.row)) {
    if (tempEntry.linked.size() <= 0 || tempEntry.linked.firstElement().kind != 2) {
     tempEntry.reduceCooldown(elapsed);
     if (tempEntry.isBuilding() && !tempEntry.isAlive() && !tempEntry.dead) {
      tempEntry.updateDecay(elapsed);
     }
     if (tempEntry.target != null && !tempEntry.isAlive() && !tempEntry.dead) {
      // Without tickAll, only the first phase-0 countdown ticks and the scan stops there. A
      // phase-2 countdown that no item in items carries drops back to phase 1. With tickAll, every
      // phase-0 countdown ticks.
      if (!tickAll) {
       if (tempEntry.skills != null) {
        for (int k = 0; k < tempEntry.skills.size(); ++k) {
         final Countdown countdown = tempEntry.skills.elementAt(k);
         if (countdown.phase == 0) {
          countdown.tick(elapsed);
          break;
         }
         if (countdown.phase != 2) {
          continue;
         }
         boolean carried = false;
         for (int l = 0; l < this.items.size(); ++l) {
          if (this.items.elementAt(l).carried == countdown) {
           carried = true;
           break;
          }
         }
         if (!carried) {
          countdown.setPhase(1);
         }
        }
       }
      }
      else {
       for (int k = tempEntry.skills.size() - 1; k >= 0; --k) {
        final Countdown tempItem = tempEntry.skills.elementAt(k);
        if (tempItem.phase == 0) {
         tempItem.tick(elapsed);
        }
       }
      }
     }
     if (tempEntry.isAlive() && !tempEntry.dead) {
      tempEntry.takeDamage(elapsed);
     }
     if (!tempEntry.isAlive() && !tempEntry.dead) {
      tempEntry.advanceTimer(elapsed);
      tempEntry.autoAct();
     }
    }
   }
  }
  if (!tempMainPage.config.hasFlag(4)) {
   for (int i2 = tempMainPage.effects.size() - 1; i2 >= 0; --i2) {
    final Effect tempEffect = tempMainPage.effects.elementAt(i2);
    if (tempEffect.owner == null || !tempEffect.owner.isBuilding() || (!tempEffect.owner.isBuilding() && !tempEffect.owner.isAlive() && !tempEffect.owner.dead)) {
     tempEffect.updateTimer(elapsed);
    }
   }
  }
  for (int i2 = 0; i2 < this.effects.length; ++i2) {
   if (this.effects[i2] != null) {
    // A timeLeft of -1 or less means the entry has no timer. Entries that run out raise screen 76
    // at once only inside the menu scene in mode 72, adding card 75 first if it is absent.
    // Otherwise the screen waits in pendingCommands.
    if (this.effects[i2].timeLeft > -1L) {
     final SaveState bc = this.effects[i2];
     bc.timeLeft -= elapsed;
     if (!this.effects[i2].isActive()) {
      final GameMenuScreen screen = new GameMenuScreen(76);
      screen.selectedIndex2 = i2;
      final BaseScene scene = GameLoop.getInstance().currentScene();
      if (scene.getSceneId() == 4 && ((GameMenuScreen)scene).mode == 72) {
       if (!this.hasCard(75)) {
        this.createElement(75, null, null);
       }
       GameLoop.getInstance().pushScreen(screen);
      }
      else {
       this.pendingCommands.addElement(screen);
      }
     }
    }
   }
  }
  // Auto-send runs only while the main page is the page on screen. It gathers effects in state 0
  // once each, skipping beacon-type-3 targets whenever the scroll offset has reached the current
  // cost. It calls the controller only if something was gathered.
  if (this.saveData.values[43] == 1 && this.canAutoSend(this.controller)) {
   final TileGrid tempMainPage2 = this.mapData.getMainPage();
   if (tempMainPage2 == this.mapData.currentPage) {
    final Vector<Effect> tempBlueprint = new Vector<>();
    for (int k2 = 0; k2 < tempMainPage2.effects.size(); ++k2) {
     final Effect tempCommand = tempMainPage2.effects.elementAt(k2);
     final int[] tempPos = tempMainPage2.toIndex(tempCommand.posX, tempCommand.posY);
     final Tile tempItemData = tempMainPage2.tiles[tempPos[1]][tempPos[0]];
     final Building terrainObj = tempItemData.getTerrain();
     final Facility buildingObj = tempItemData.getFacility();
     if (buildingObj == null && terrainObj == null) {
      final int x = tempCommand.posX;
      final int y = tempCommand.posY;
      if (tempCommand.state != 0) {
       continue;
      }
      if (tempCommand.targetIndex != -1 && this.beacons[tempCommand.targetIndex].type == 3 && this.getScrollOffset() >= this.getCurrentCost()) {
       continue;
      }
      if (tempBlueprint.contains(tempCommand)) {
       continue;
      }
      tempBlueprint.addElement(tempCommand);
     }
     else {
      final int recipeIdx = terrainObj.target;
      // A facility on the tile is refreshed before its effect is judged, whether or not the effect
      // is then sent.
      if (buildingObj != null) {
       buildingObj.refreshState();
       buildingObj.refreshView();
      }
      if (tempCommand.state != 0) {
       continue;
      }
      if (tempCommand.targetIndex != -1 && this.beacons[tempCommand.targetIndex].type == 3 && this.getScrollOffset() >= this.getCurrentCost()) {
       continue;
      }
      if (tempBlueprint.contains(tempCommand)) {
       continue;
      }
      tempBlueprint.addElement(tempCommand);
     }
    }
    if (tempBlueprint.size() > 0) {
     this.controller.processActions(tempBlueprint);
    }
   }
  }
 }
}

/** 写入int数组列表 | Write int array list */
public static void writeIntArrays(final OutputStream out, final Vector vec) throws IOException {
 DataIO.writeInt(out, vec.size());
 for (int i = 0; i < vec.size(); ++i) {
  // Every element of vec must be an int[]; any other type fails the cast.
  final int[] arr = (int[])vec.elementAt(i);
  DataIO.writeInt(out, arr.length);
  for (int j = 0; j < arr.length; ++j) {
   DataIO.writeInt(out, arr[j]);
  }
 }
}

public static void trackPage(final String category, final String page) {
 try {
  // The path is "en/category/page" or "ja/category/page". Any exception is dropped so tracking
  // never reaches the caller.
  AnalyticsTracker.trackPage(String.valueOf(NetworkState.isEnglish() ? "en" : "ja") + "/" + category + "/" + page);
 } catch (final Exception e) {}
}

/** 追加类型为2的命令 | Append a type-2 command */
public static void addRecord2(final Vector vector, final int int1, final int int2) {
 // Layout is {2, 0, 0, int1, int2}. The other addRecord helpers use leading codes 0 and 8 the same
 // way.
 vector.addElement(new int[] { 2, 0, 0, int1, int2 });
}

public static void addRecord3(final Vector v, final int a, final int b, final int c) {
 v.addElement(new int[] { 0, 0, 0, a, b, c });
}

public static void addRecord6(final Vector v, final int a, final int b, final int c, final int d, final int f, final int g) {
 v.addElement(new int[] { 8, 0, 0, a, b, c, d, f, g });
}

public static void fillLines(final Canvas canvas, final float x, final float y, final float endX, final float endY, final int color) {
 canvas.setColor(color);
 // Draws 1-unit-wide vertical stripes every 3 units. An x at or past endX draws nothing.
 for (float j = x; j < endX; j += 3.0f) {
  canvas.fillBounds(j, y, 1.0f + j, endY);
 }
}

/** 绘制带边框的矩形 | Draw a filled rectangle with a border */
public static void drawFrame(final Canvas canvas, final float x, final float y, final float width, final float height, final int borderColor, final int fillColor) {
 setColorRect(canvas, x, y, width - 1.0f, height - 1.0f, borderColor);
 // The fill is inset by one pixel on each side, so a frame 10 wide gets an 8-wide fill.
 setClipRect(canvas, x + 1.0f, y + 1.0f, width - 2.0f, height - 2.0f, fillColor);
}

public static void drawGradient(final Canvas canvas, final float x, final float y, final float width, final float height, final int fromColor, final int toColor, final float curve) {
 // An empty or negative size draws nothing.
 if (width <= 0.0f || height <= 0.0f) {
  return;
 }
 final int fromRed = fromColor >> 16 & 0xFF;
 final int fromGreen = fromColor >> 8 & 0xFF;
 final int fromBlue = fromColor & 0xFF;
 final int toRed = toColor >> 16 & 0xFF;
 final int toGreen = toColor >> 8 & 0xFF;
 final int toBlue = toColor & 0xFF;
 final float bottom = y + height;
 double red = Interpolation.interpolateFloat(fromRed, toRed, height, y - y, curve);
 double green = Interpolation.interpolateFloat(fromGreen, toGreen, height, y - y, curve);
 double blue = Interpolation.interpolateFloat(fromBlue, toBlue, height, y - y, curve);
 float rowY = y;
 // 每次绘制最多2像素高的色带 | Paint bands at most 2 pixels high
 while (rowY < bottom) {
  // Each band takes the colour sampled at its top edge. A height of 5 gives bands of 2, 2 and 1.
  canvas.setColor(Canvas.rgb((int)red, (int)green, (int)blue));
  float step;
  if (2.0f + rowY > bottom) {
   step = bottom - rowY;
  }
  else {
   step = 2.0f;
  }
  canvas.fillRect(x, rowY, width, step);
  rowY += step;
  red = Interpolation.interpolateFloat(fromRed, toRed, height, rowY - y, curve);
  green = Interpolation.interpolateFloat(fromGreen, toGreen, height, rowY - y, curve);
  blue = Interpolation.interpolateFloat(fromBlue, toBlue, height, rowY - y, curve);
 }
}

public static void drawBevel(final Canvas canvas, final float x, final float y, final float width, final float height, final int outerColor, final int innerColor, final int fillColor) {
 setColorRect(canvas, x, y, width - 1.0f, height - 1.0f, outerColor);
 setColorRect(canvas, x + 1.0f, y + 1.0f, width - 3.0f, height - 3.0f, innerColor);
 // Two nested rings, then a fill inset by two pixels on each side.
 setClipRect(canvas, x + 2.0f, y + 2.0f, width - 4.0f, height - 4.0f, fillColor);
}

public static void drawUiSprite(final Canvas canvas, final float x, final float y, float width, float height, final SpriteLayout layout, final int group, final int index, int srcX, int srcY, int srcWidth, int srcHeight) {
 final ImageSet imageSet = layout.getImages();
 layout.load(group);
 final int[] frame = layout.getFrame(group, index);
 // A negative image index in the frame means nothing is drawn.
 if (frame[1] < 0) {
  return;
 }
 // A value of -1 for any size or source argument falls back to the frame's own value.
 if (width == -1.0f) {
  width = (float)frame[4];
 }
 if (height == -1.0f) {
  height = (float)frame[5];
 }
 if (srcX == -1) {
  srcX = frame[2];
 }
 if (srcY == -1) {
  srcY = frame[3];
 }
 if (srcWidth == -1) {
  srcWidth = frame[4];
 }
 if (srcHeight == -1) {
  srcHeight = frame[5];
 }
 final Image image = imageSet.images[frame[1]];
 if (frame[8] != 0) {
  canvas.setFlipMode(1);
 }
 // Offsets from the frame are added to the position. The flip mode is set to 0 again afterwards.
 canvas.drawImage(image, x + frame[6], y + frame[7], width, height, srcX, srcY, srcWidth, srcHeight);
 if (frame[8] != 0) {
  canvas.setFlipMode(0);
 }
}

public static void drawSprite(final Canvas canvas, final float x, final float y, final Image image, final int[] frame, final int scale) {
 if (frame[8] != 0) {
  canvas.setFlipMode(1);
 }
 if (frame[9] != 0) {
  canvas.setFlipMode(2);
 }
 // Scale is a percentage: at 50, a 40-wide frame is drawn 20 wide and its offsets are halved. The
 // source rectangle stays unscaled. If both flip slots are set, mode 2 is the one in effect.
 canvas.drawImage(image, x + frame[6] * scale / 100.0f, y + frame[7] * scale / 100.0f, frame[4] * scale / 100.0f, frame[5] * scale / 100.0f, frame[2], frame[3], frame[4], frame[5]);
 if (frame[8] != 0) {
  canvas.setFlipMode(0);
 }
 if (frame[9] != 0) {
  canvas.setFlipMode(0);
 }
}

}
