package app.scene;

import app.battle.UnitState;
import app.effects.Renderer;

import app.dialog.TextInputDialog;
import app.game.Item;
import app.game.Mission;
import app.game.Recipe;
import app.game.RequirementRecord;
import app.game.SaveState;
import app.game.SkillCurve;
import app.game.Stage;

import java.util.Vector;

import ralrarex.android.layer.Anchor;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.TextRenderer;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.NetworkState;
import ralrarex.android.util.StringUtil;

/**
 * A popup over the game (scene id 4): a message, or a message with choices to pick from. The
 * cursor is selectedIndex2; select picks it (resultCode = its index), the back key cancels
 * (resultCode = -1), and the popup closes. mode tells which popup of the game it is (2: the
 * game menu). The game menu's lists (createMenu) stay open after a pick: the shop, the items,
 * the members and buildings, the settings; the back key closes them.
 */
public class GameMenuScreen extends BaseScreen {
	private static final int UP = 0x20000, DOWN = 0x80000, LEFT = 0x10000, RIGHT = 0x40000;
	/** The value key of the cursor, for touch slots. */
	private static final int CURSOR = 0x20000;
	private static final int SELECT = 0x100000, BACK = 0x400000;

	public int mode;
	/** The choice under the cursor. */
	public int selectedIndex2;
	/** The chosen index once closed; -1 when cancelled. */
	public int resultCode = -1;
	/** A tag the opener may give the popup. */
	public int cursorX;
	/** What the popup is about, as its opener gives it: an index and an amount, a building, a unit's
	 * card and its template, a unit, the record of the command chain it belongs to, its owner. */
	public int selectedIndex, subIndex;
	public app.game.Building actionCursor;
	public app.battle.UnitState cardEntry;
	public app.game.Character cardTemplate;
	public app.battle.Unit selectedUnit;
	public app.battle.SaveRecord battleInfo;
	public Object owner;
	/** The popup's text laid out, when its opener lays it out. */
	public ralrarex.android.ui.TextBox textBox;
	protected String text = "";
	protected final Vector<String> choices = new Vector<String>();
	/** The game menu's lists, by their Game.buttonLabels ids: 8 the menu, 35 shop, 37 members, 25 items, 34 settings. */
	public static final int MENU = 8, SHOP = 35, MEMBERS = 37, ITEMS = 25, SETTINGS = 34;
	/** The game menu's rows of the companion apps: the install bonus (InstallForm 0) and the Lobi chat. */
	public static final int INSTALL_BONUS = 905, LOBI = 906;
	/** The shop's two shops: the item shop (南瓜商会, this list) and the ticket shop (券商店, BillingForm). */
	public static final int GOODS = 135, TICKETS = 235;
	/** The companies open to a challenge (state 1), under the battle's label: a pick starts its company battle. */
	public static final int COMPANIES = 36;
	/** The base's lists (100 + their button's id): other (34: achievements, the manual, the news) and base (42: the team's
	 * name, the base equipment, the patrols); the teams a patrol may take. */
	public static final int OTHER = 134, BASE = 142, TEAMS = 242;
	/** The lottery (fukubiki.txt), the shop's third row. */
	public static final int LOTTERY = 335;
	/** Which list this is (0: a plain popup), and what each of its rows is about. */
	private int menu;
	private final Vector<Object> rows = new Vector<Object>();

	public GameMenuScreen(int mode) {
		super(4);
		this.mode = mode;
	}

	/** A message that select closes. */
	public static GameMenuScreen createPanel(String text) {
		return create(text, NetworkState.localize("确定"));
	}

	/** A message with its choices, TAB-separated. */
	public static GameMenuScreen create(String text, String choices) {
		GameMenuScreen s = new GameMenuScreen(0);
		s.text = text;
		for (String c : StringUtil.split(choices, "\t", false, false)) {
			s.choices.addElement(c);
		}
		return s;
	}

	/** A message of the given kind: its text, then more text (TAB-separated lines). */
	public static GameMenuScreen create(int kind, String text, String more) {
		GameMenuScreen s = createPanel(more == null || more.length() == 0 ? text : text + "\n" + StringUtil.replace(more, "\t", "\n"));
		s.mode = kind;
		return s;
	}

	/** The same as create(kind, text, more). */
	public static GameMenuScreen createMessage(int kind, String text, String more) {
		return create(kind, text, more);
	}

	/** A message with a title (a name) and its description. */
	public static GameMenuScreen createMessage(String title, String description) {
		return create(0, title, description);
	}

	/** A message given as "kind&amp;text". */
	public static GameMenuScreen parseLayout(String layout, String more) {
		int amp = layout.indexOf('&');
		return create(amp < 0 ? 0 : Integer.parseInt(layout.substring(0, amp)), layout.substring(amp + 1), more);
	}

	/** A message popup of the given kind (id) with its text. */
	public static GameMenuScreen createFromIndex(int id, String text) {
		GameMenuScreen s = createPanel(text);
		s.mode = id;
		return s;
	}

	/** A message popup of the given kind (id) about one thing (param, e.g. a unit's id). */
	public static GameMenuScreen createFromConfig(int id, int param, String text) {
		GameMenuScreen s = createFromIndex(id, text);
		s.subIndex = param;
		return s;
	}

	/** The popup of the given kind. */
	public static GameMenuScreen createWithType(int id) {
		return new GameMenuScreen(id);
	}

	/** A message popup of the given kind about a skill. */
	public static GameMenuScreen createForSkill(int id, int skillKey, String text) {
		GameMenuScreen s = createFromIndex(id, text);
		s.selectedIndex = skillKey;
		return s;
	}

	/** The game menu (mode 2) list of the given id (MENU, SHOP, GOODS, MEMBERS, ITEMS, SETTINGS). */
	public static GameMenuScreen createMenu(int menu) {
		GameMenuScreen s = new GameMenuScreen(2);
		s.menu = menu;
		s.fill();
		return s;
	}

	/** Lays the list's rows out again from the game's state. */
	private void fill() {
		choices.removeAllElements();
		rows.removeAllElements();
		if (menu == MENU) {
			text = game2.Game.buttonLabels[MENU];
			for (int id : new int[] {SHOP, MEMBERS, ITEMS}) {
				addRow(id, game2.Game.buttonLabels[id]);
			}
			addRow(SETTINGS, localize("设定变更"));
			addRow(COMPANIES, game2.Game.buttonLabels[COMPANIES]);
			addRow(INSTALL_BONUS, localize("安装奖励"));
			addRow(LOBI, "Lobi");
		} else if (menu == SHOP) {
			text = localize("要进哪家店？");
			addRow(GOODS, localize("南瓜商会"));
			addRow(TICKETS, localize("券商店"));
		} else if (menu == GOODS) {
			text = localize("购买道具。") + "  " + engine.getTime2();
			for (Item item : engine.buildingList) {
				if (item != null && item.buyPrice > 0) {
					addRow(item, item.name + "  " + item.buyPrice);
				}
			}
		} else if (menu == ITEMS) {
			text = game2.Game.buttonLabels[ITEMS];
			for (Item item : engine.buildingList) {
				if (item != null && item.state == 1 && item.getHealth() > 0) {
					addRow(item, item.name + "  x" + item.getHealth());
				}
			}
		} else if (menu == MEMBERS) {
			text = game2.Game.buttonLabels[MEMBERS];
			for (app.battle.Unit unit : engine.items) {
				if (unit.side == 0) {
					addRow(unit, unit.getName() + "  HP " + unit.getMaxHp(true) + "  ATK " + unit.getAttack(true));
				}
			}
			for (app.battle.Building b : engine.mapData.getMainPage().buildings) {
				addRow(b, b.getType().name + "  Lv" + (b.getLevel() + 1));
			}
		} else if (menu == SETTINGS) {
			text = localize("设定变更");
			addRow(3, "BGM  " + engine.archive.values[3]);
			addRow(4, "SE  " + engine.archive.values[4]);
		} else if (menu == COMPANIES) {
			text = game2.Game.buttonLabels[COMPANIES];
			for (app.game.Product company : engine.companies) {
				if (company != null && company.state == 1) {
					addRow(company, company.title + "  " + company.summary);
				}
			}
		}
		fillBase();
		selectedIndex2 = Math.max(0, Math.min(selectedIndex2, choices.size() - 1));
	}

	/**
	 * The rows of the base's lists: the base (seen now: its button's first-view mark goes) has the
	 * team's name, each base equipment had (Stage state 1; seen now) with its step, its effect and
	 * the next step's price, and each patrol (team_patrol.txt) with its area and, while out, the time
	 * left; the teams list has each team with its members; other has each achievement shown
	 * (RequirementRecord.requiredLevel 1 shown, 2 reached, 3 taken) with its progress, the manual
	 * (manual.txt) and the news (news.txt); the shop has the lottery too, which has each lottery open
	 * (its conditions hold) with prizes, its price and a day-limited one's time left; the members have
	 * their equipment too, each with its next upgrade (upgradeOf).
	 */
	private void fillBase() {
		if (menu == BASE) {
			text = engine.bombs[0].getTeamName() + " " + game2.Game.buttonLabels[42] + "  " + engine.getTime2();
			engine.saveData.values[6] = BitFlags.set(engine.saveData.values[6], 32768);
			addRow(47, game2.Game.buttonLabels[47]);
			for (Stage s : engine.bombs) {
				if (s != null && s.state == 1) {
					s.locked = false;
					addRow(s, s.title + " Lv" + s.currentStep + "  " + s.getCurrentPosition() + Stage.unitSuffixes[s.rank]
							+ (s.currentStep < s.stepCount ? "  " + s.getTargetX() : ""));
				}
			}
			for (SaveState patrol : engine.effects) {
				addRow(patrol, engine.hazards[patrol.id].displayLabel() + (patrol.isActive() ? "  " + game2.Game.formatDuration(patrol.timeLeft) : ""));
			}
		} else if (menu == OTHER) {
			text = game2.Game.buttonLabels[34];
			for (RequirementRecord a : engine.animations) {
				if (a != null && a.requiredLevel > 0) {
					addRow(a, a.buildDescription() + "  " + (a.requiredLevel == 2 ? localize("收取") : a.requiredLevel == 3 ? localize("取得了。") : a.buildStatus()));
				}
			}
			addRow(-1, localize("说明"));
			for (int i = 0; i < engine.newsTitles.length; i++) {
				addRow(i, engine.newsTitles[i]);
			}
		} else if (menu == SHOP) {
			addRow(LOTTERY, engine.shapes[0].title);
		} else if (menu == LOTTERY) {
			text = engine.shapes[0].title + "  " + localize("券") + " " + engine.getPendingTickets();
			for (Mission m : engine.shapes) {
				if (m != null && engine.allValid(m.ranges) && engine.filterProducts(m).size() > 0) {
					addRow(m, m.title + "  " + localize("券") + m.reward
							+ (m.secondsUntilDeadline() > 0 ? "  " + game2.Game.formatDuration(m.secondsUntilDeadline()) : ""));
				}
			}
		} else if (menu == MEMBERS) {
			for (UnitState e : engine.armyList) {
				int[] next = upgradeOf(e);
				addRow(e, e.getName() + " Lv" + e.position + (next[1] < 0 ? "" : "  " + localize(next[0] < 0 ? "强化" : "进化") + " " + next[1]));
			}
		} else if (menu == TEAMS) {
			text = engine.hazards[((SaveState) owner).id].displayLabel();
			for (int i = 0; i < engine.cellUnits.length; i++) {
				if (engine.cellUnits[i].size() > 0) {
					addRow(engine.cellUnits[i], localize("队伍") + (i + 1) + "  " + engine.cellUnits[i].size() + localize("人"));
				}
			}
		}
	}

	/**
	 * A picked row of the base's lists: the team's name is asked (TextInputDialog); a base equipment
	 * advances a step for its price (Stage.getTargetX) from the money, refused without it; an idle
	 * patrol asks which team goes, and that team goes out for the area's time (SaveState.applyBattle);
	 * a reached achievement is taken (its reward script runs); the manual or a news item shows; the
	 * shop's lottery opens, and a lottery is drawn for its price in tickets (Game.addTickets: from the
	 * battles), each prize an equipment of its pool (Game.filterProducts) got as script command 19 gets
	 * one; a member's equipment is upgraded for its price from the money (upgradeOf). False for the
	 * rows of the other lists.
	 */
	private boolean pickBase(Object row) {
		if (menu == BASE && row instanceof Integer) {
			uiManager.clearInput();
			String name = new TextInputDialog(game2.Game.buttonLabels[47], app.friend.FriendManager.clearFlags().store.strings[1], 12, null).show(uiManager);
			if (name != null) {
				app.friend.FriendManager.clearFlags().store.strings[1] = name;
			}
		} else if (row instanceof Stage && ((Stage) row).currentStep < ((Stage) row).stepCount) {
			Stage s = (Stage) row;
			if (engine.getTime2() < s.getTargetX()) {
				display.showToast(localize("钱不够。"));
			} else {
				engine.elapsedSince(s.getTargetX());
				s.advance(s.getCurrentValue());
			}
		} else if (row instanceof SaveState && !((SaveState) row).isActive()) {
			GameMenuScreen teams = new GameMenuScreen(2);
			teams.menu = TEAMS;
			teams.owner = row;
			teams.fill();
			gameLoop.add(teams);
		} else if (menu == TEAMS) {
			SaveState patrol = (SaveState) owner;
			patrol.units = new Vector<app.battle.Unit>((Vector<app.battle.Unit>) row);
			patrol.applyBattle(engine.hazards[patrol.id]);
			finish();
		} else if (row instanceof RequirementRecord && ((RequirementRecord) row).requiredLevel == 2) {
			engine.createElementChain(((RequirementRecord) row).conditions, null, null, 0);
			((RequirementRecord) row).setRequiredLevel(3);
		} else if (menu == OTHER && row instanceof Integer) {
			int i = (Integer) row;
			gameLoop.add(i < 0 ? createMessage(localize("说明"), String.join("\t", engine.manualLines))
					: createMessage(engine.newsTitles[i], engine.newsBodies[i]));
		} else if (menu == SHOP && row.equals(LOTTERY)) {
			gameLoop.add(createMenu(LOTTERY));
		} else if (row instanceof Mission && engine.getPendingTickets() < ((Mission) row).reward) {
			display.showToast(localize("券不够。"));
		} else if (row instanceof Mission) {
			Mission m = (Mission) row;
			engine.addCounter(m.reward, false);
			m.count++;
			String prizes = "";
			for (int i = 0; i < m.target; i++) {
				Vector<app.game.Character> pool = engine.filterProducts(m);
				app.game.Character prize = pool.elementAt(game2.Game.randomInt(pool.size()));
				engine.runCommand(new int[] {19, prize.key});
				prizes += "\t" + prize.name;
			}
			gameLoop.add(createMessage(m.title, localize("取得了。") + prizes));
		} else if (row instanceof UnitState && upgradeOf((UnitState) row)[1] >= 0) {
			UnitState e = (UnitState) row;
			int[] next = upgradeOf(e);
			if (engine.getTime2() < next[1]) {
				display.showToast(localize("钱不够。"));
			} else if (next[0] >= 0) {
				engine.elapsedSince(next[1]);
				e.level = e.monster = engine.buildings2[next[0]];
				e.complete = false;
			} else {
				engine.elapsedSince(next[1]);
				e.advance();
			}
		} else {
			return menu == BASE || menu == OTHER || menu == LOTTERY || row instanceof UnitState;
		}
		return true;
	}

	/**
	 * The next upgrade of an equipment: {the equipment it becomes, the price}. A complete one (UnitState.advance)
	 * evolves as its evolution pattern (Recipe: {that equipment, the price}) says, if it has one; else it is
	 * strengthened a level, at the price of the last row of its kind's strengthening levels (SkillCurve.levelsFor:
	 * {from level, price}) that its level reached, {-1, price}; at the most level the price is -1.
	 */
	private static int[] upgradeOf(UnitState e) {
		Recipe evolution = e.complete ? Recipe.find(e.level.key, 0) : null;
		if (evolution != null) {
			return evolution.values;
		}
		SkillCurve curve = SkillCurve.find(e.level.kind, 0);
		int[] next = {-1, -1};
		for (int[] step : curve == null || e.getCurrentIndex() < 0 ? new int[0][] : curve.levelsFor(e.level)) {
			next[1] = step[0] <= e.position ? step[1] : next[1];
		}
		return next;
	}

	private void addRow(Object row, String label) {
		rows.addElement(row);
		choices.addElement(label);
	}

	/**
	 * A picked row of a list: a list of the menu opens, the install bonus asks the club app for its
	 * coins, Lobi opens its chat (in Japan); the shop asks which shop, the item shop or
	 * the ticket shop (the Play products, BillingForm); the item shop sells the item for its price
	 * from the money (Game.timer, as the base pays buildings), refused without it; an item in stock
	 * is used (one less, its effects run), or tells what it is; a member is renamed (an empty name
	 * is refused); a volume steps up (after 5 back to 0, off) and goes to SoundPlayer's channel
	 * (BGM 0, SE 1); a company is challenged (CompanyBattleScreen).
	 */
	private void pick(Object row) {
		if (pickBase(row)) {
			fill();
			return;
		}
		if (menu == MENU && (Integer) row == INSTALL_BONUS) {
			gameLoop.add(new app.billing2.InstallForm(0));
		} else if (menu == MENU && (Integer) row == LOBI) {
			app.galdavia.LobiLauncherSingleton.getInstance().launch();
		} else if (menu == MENU || menu == SHOP && (Integer) row == GOODS) {
			gameLoop.add(createMenu((Integer) row));
		} else if (menu == SHOP) {
			app.billing2.BillingForm tickets = new app.billing2.BillingForm(3);
			tickets.selectedItem = app.purchase.PurchaseHandler.getInstance().getPurchase(0);
			gameLoop.add(tickets);
		} else if (menu == GOODS) {
			Item item = (Item) row;
			if (engine.getTime2() < item.buyPrice) {
				display.showToast(localize("钱不够。"));
			} else {
				engine.elapsedSince(item.buyPrice);
				item.heal(1);
			}
		} else if (menu == ITEMS && ((Item) row).usable) {
			Item item = (Item) row;
			item.damage(1);
			item.usedCount++;
			engine.createElementChain(item.effects, null, null, 0);
		} else if (menu == ITEMS) {
			gameLoop.add(createMessage(((Item) row).name, ((Item) row).description));
		} else if (row instanceof app.battle.Unit) {
			app.battle.Unit unit = (app.battle.Unit) row;
			uiManager.clearInput();
			String name = new TextInputDialog(game2.Game.buttonLabels[17], unit.getName(), 12, null).show(uiManager);
			if (name != null) {
				unit.label = name;
			}
		} else if (menu == SETTINGS) {
			int index = (Integer) row, level = (engine.archive.values[index] + 1) % 6;
			engine.archive.values[index] = level;
			SoundPlayer.getInstance().setVolume(index - 3, level * 51);
			SoundPlayer.getInstance().setMuted(index - 3, level == 0);
			// the system record keeps the settings
			engine.saveSettings();
		} else if (menu == COMPANIES) {
			// the menus close: the battle runs over the base, which shows again when it ends
			game2.Game.clearAllTasks();
			gameLoop.add(new CompanyBattleScreen((app.game.Product) row));
		}
		fill();
	}

	/**
	 * A popup of the game's rules tells its subject, as its opener set it: the item got (96, script
	 * command 9: the item selectedIndex2, how many subIndex), the boot's notice (111), a level up (21,
	 * the player's level), the auto refill bought (84), a building type to be had (11; selectedIndex2
	 * 1: how many now), a card (46, 124), a unit (85, 127), an item on sale (97) or got (112), a
	 * member (123) or a base facility (126) to be had; such a popup closes with its OK.
	 */
	@Override
	public boolean onEnter() {
		String got = localize("可取得！");
		if (mode == 96) {
			text = engine.buildingList[selectedIndex2].name + "  x" + subIndex + "\n" + localize("取得了。");
		} else if (mode == 111) {
			text = app.core.TextTranslator.translate("请开启通信，确认信号后重启。\n关闭OFF时，一部分机能将无法使用。");
		} else if (mode == 21) {
			text = StringUtil.format(localize("现在 等级<0>"), String.valueOf(engine.getLevel()));
		} else if (mode == 84) {
			text = localize("轻松自动机能") + "\n" + localize("生效了！");
		} else if (mode == 11) {
			text = actionCursor.name + "\n" + (selectedIndex2 == 1 ? "x" + engine.cachedCounts[actionCursor.key] : got);
		} else if (mode == 46 || mode == 124) {
			text = (cardTemplate != null ? cardTemplate.name : cardEntry.getName()) + "\n" + got;
		} else if (mode == 85 || mode == 127) {
			text = selectedUnit.getName() + "\nHP " + selectedUnit.getMaxHp(true) + "  ATK " + selectedUnit.getAttack(true);
		} else if (mode == 97 || mode == 112) {
			text = engine.buildingList[selectedIndex2].name + "\n" + localize(mode == 97 ? "开始贩卖！" : "取得了。");
		} else if (mode == 123) {
			text = engine.buttons[selectedIndex2].getTitle() + "\n" + got;
		} else if (mode == 126) {
			text = engine.bombs[selectedIndex2].title + "\n" + got;
		}
		// a patrol back (76, Game.advanceTime): each of its members brings the area's reward in money
		SaveState patrol = mode == 76 ? engine.effects[selectedIndex2] : null;
		if (patrol != null && patrol.state >= 0) {
			app.game.UnitGroup area = engine.hazards[patrol.state];
			engine.addMoney(area.rewardBase * patrol.units.size());
			text = area.displayLabel() + "\n" + area.rewardBase * patrol.units.size() + "  " + localize("取得了。");
			patrol.reset();
		}
		if (mode != 0 && menu == 0 && choices.isEmpty() && text.length() > 0) {
			choices.addElement(localize("确定"));
		}
		return true;
	}

	/** Whether the popup is leaving the stack. */
	public boolean isClosing() {
		return getState() == 3;
	}

	public boolean isMode2() {
		return mode == 2;
	}

	/**
	 * One frame: a list first opens the popups the game queued (an item's effects), one at a
	 * time; the cursor moves; select picks. A popup that a command chain opened (battleInfo) goes
	 * on with the chain's next steps when it closes.
	 */
	@Override
	public boolean update() throws InterruptedException {
		super.update();
		if (menu == BASE) {
			// the patrols' time left counts down as the list shows
			fill();
		}
		if (menu != 0 && !engine.pendingCommands.isEmpty()) {
			gameLoop.add(engine.pendingCommands.remove(0));
			return true;
		}
		if (battleInfo != null && (uiManager.wasPressed(SELECT) || uiManager.wasPressed(BACK))) {
			engine.createElementChain(engine.getPartTable(battleInfo.type), battleInfo.name, battleInfo.values, battleInfo.subtype);
		}
		int n = choices.size();
		if (n > 0 && (uiManager.wasPressed(UP) || uiManager.wasPressed(LEFT))) {
			selectedIndex2 = (selectedIndex2 + n - 1) % n;
		}
		if (n > 0 && (uiManager.wasPressed(DOWN) || uiManager.wasPressed(RIGHT))) {
			selectedIndex2 = (selectedIndex2 + 1) % n;
		}
		if (menu != 0 && uiManager.wasPressed(SELECT)) {
			if (n > 0) {
				pick(rows.elementAt(selectedIndex2));
			}
		} else if (uiManager.wasPressed(SELECT)) {
			resultCode = selectedIndex2;
			finish();
		} else if (uiManager.wasPressed(BACK)) {
			resultCode = -1;
			finish();
		}
		if (mode == 111 && (uiManager.wasPressed(SELECT) || uiManager.wasPressed(BACK))) {
			// the boot's notice is read: it shows no more, and the boot counts boots (settings value 12)
			engine.settings.values[12] = 1;
			engine.saveSettings();
		}
		return true;
	}

	@Override
	public int getValue(int key, int defaultValue) {
		return (key & 0xFFFF0000) == CURSOR ? selectedIndex2 : super.getValue(key, defaultValue);
	}

	@Override
	public void setValue(int key, int value) {
		if ((key & 0xFFFF0000) == CURSOR && value < choices.size()) {
			selectedIndex2 = value;
		} else {
			super.setValue(key, value);
		}
	}

	/** A window in the middle of the layout: the text, then the choices, the cursor's one marked. */
	@Override
	public void draw(Canvas g) {
		g.translate((display.getWidth() - 240) / 2, (display.getHeight() - 240) / 2);
		int rowH = 18;
		// the text's lines as they wrap in the window, and a line's room
		ralrarex.android.ui.TextBox lines = new ralrarex.android.ui.TextBox();
		lines.setSize(188, 0);
		lines.setText(text);
		lines.build();
		int textH = Math.max(32, lines.getHeight() + g.getFont().getHeight());
		// at most 8 rows show, the cursor's among them (a popup's selectedIndex2 may name its subject instead)
		int first = Math.max(0, Math.min(selectedIndex2, choices.size() - 1) - 7), shown = Math.min(choices.size(), 8);
		int[] r = drawPanelWithSize(g, 200, textH + rowH * shown + 30, "", 6, 6, 0);
		g.setColor(30, 30, 30);
		TextRenderer.drawCaption(g, text, r[9], r[6], r[7] - r[9], textH, 0x1E1E1E, 0, 2);
		for (int i = first; i < first + shown; i++) {
			int y = r[6] + textH + (i - first) * rowH;
			if (i == selectedIndex2) {
				g.setColor(200, 200, 255);
				g.fillRect(r[9], y, r[7] - r[9], rowH - 2);
			}
			g.setColor(30, 30, 30);
			g.drawAligned(choices.elementAt(i), (r[9] + r[7]) / 2, y + 2, Canvas.CENTER);
			Renderer.drawSlot(g, 3, r[9], y, r[7] - r[9], rowH - 2, CURSOR | i, Anchor.create(0, 0, 1, 1));
		}
		g.translate(0, 0);
	}
}
