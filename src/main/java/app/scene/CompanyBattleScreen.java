package app.scene;

import app.battle.Battle;
import app.effects.Renderer;
import app.game.Blueprint;
import app.game.Product;
import game2.Game;

import ralrarex.android.ui.Canvas;

/**
 * A company battle (scene id 5): app.battle.Battle on a company open to a challenge, one tick a
 * frame. The company's side launches its waves by itself and offers skills (popup 80, blueprint
 * selectedIndex: taken, it is queued for the player's side with its level as its strength,
 * queueAttack). The player launches a wave of the chosen size (spawnDefense) once the last one has
 * landed (defenseCooldown 0) and the gold in hand pays it. Won when the company's defence breaks
 * (the company is sold, its triggers run, the game is saved); lost when the company lands half
 * of the shares or the player's side is depleted with no wave under way. Then the base shows again.
 */
public final class CompanyBattleScreen extends BaseScreen {
	private static final int LEFT = 0x10000, RIGHT = 0x40000, SELECT = 0x100000;
	/** The value key of the chosen wave size (its index in getWaveSizes), for touch slots. */
	private static final int SIZE = 0x130000;

	public final Battle battle;
	/** The popup the battle opened, until it has been answered. */
	private GameMenuScreen offer;
	/** 1 won, 2 lost; frames since the end. */
	private int result, endTimer;

	public CompanyBattleScreen(Product company) {
		super(5);
		battle = new Battle(company);
	}

	@Override
	public boolean update() throws InterruptedException {
		super.update();
		if (offer != null && offer.resultCode == 0) {
			Blueprint skill = engine.blueprints[offer.selectedIndex];
			battle.queueAttack(skill, skill.level);
		}
		offer = null;
		if (result != 0) {
			if (++endTimer == 40) {
				close();
			}
			return true;
		}
		int[] sizes = battle.getWaveSizes();
		int choice = (getValue(SIZE, 0) + sizes.length + (uiManager.wasPressed(RIGHT) ? 1 : 0) - (uiManager.wasPressed(LEFT) ? 1 : 0)) % sizes.length;
		setValue(SIZE, choice);
		if (uiManager.wasPressed(SELECT) && battle.defenseCooldown == 0 && battle.enemyGold >= battle.costOf(sizes[choice])) {
			battle.spawnDefense(sizes[choice]);
		}
		offer = battle.update();
		if (offer != null) {
			Blueprint skill = engine.blueprints[offer.selectedIndex];
			offer.text = skill.title + "\n" + skill.description;
			offer.choices.addElement(Game.buttonLabels[4]);
			offer.choices.addElement(Game.buttonLabels[5]);
			pushScreen(offer);
		}
		if (battle.isDefenseBroken()) {
			result = 1;
			battle.level.markSold();
			battle.level.buildCondition();
			engine.saveState(false);
		} else if (battle.attacksLanded * 100 / battle.level.maxAmount >= 50 || battle.isDepleted() && battle.defenseCooldown == 0) {
			result = 2;
		}
		return true;
	}

	/**
	 * Both sides (the player's company on the left, the challenged one on the right) with their
	 * gold in hand and still to come, the battle's banner and subtitle, the shares each side has
	 * landed (drawDefenseBar, drawAttackBar) beside those still free (drawUnits), the wave sizes
	 * with their price (the chosen one marked, grey while none can go), and the result.
	 */
	@Override
	public void draw(Canvas g) {
		int w = display.getWidth(), h = display.getHeight(), cx = w / 2;
		g.setColor(30, 30, 60);
		g.fillRect(0, 0, w, h);
		g.setColor(255, 255, 255);
		g.drawAligned(battle.unitType.title, cx - 100, 10, Canvas.CENTER);
		g.drawAligned(battle.enemyGold + " / " + battle.enemyReserve, cx - 100, 30, Canvas.CENTER);
		g.drawAligned(battle.level.title, cx + 100, 10, Canvas.CENTER);
		g.drawAligned(battle.playerFunds + " / " + battle.playerGold, cx + 100, 30, Canvas.CENTER);
		g.setColor(255, 220, 120);
		g.drawAligned(battle.bannerText == null ? "" : battle.bannerText, cx, 60, Canvas.CENTER);
		g.drawAligned(battle.subtitleText == null ? "" : battle.subtitleText, cx, 80, Canvas.CENTER);
		battle.drawDefenseBar(g, cx - 45, 150);
		battle.drawUnits(g, cx - 37, 150);
		battle.drawAttackBar(g, cx + 45, 150);
		g.setColor(255, 255, 255);
		g.drawAligned(battle.defensesLost * 100 / battle.level.maxAmount + "%", cx - 83, 160, Canvas.CENTER);
		g.drawAligned(String.valueOf(battle.unitCost), cx, 160, Canvas.CENTER);
		g.drawAligned(battle.attacksLanded * 100 / battle.level.maxAmount + "%", cx + 83, 160, Canvas.CENTER);
		int[] sizes = battle.getWaveSizes();
		for (int i = 0; i < sizes.length; i++) {
			int x = cx - 180 + i * 90, y = h - 70;
			boolean ready = battle.defenseCooldown == 0 && battle.enemyGold >= battle.costOf(sizes[i]);
			g.setColor(ready ? Canvas.rgb(200, 200, 255) : Canvas.rgb(110, 110, 110));
			g.fillRect(x, y, 80, 40);
			g.setColor(255, 220, 120);
			if (i == getValue(SIZE, 0)) {
				g.drawRect(x - 2, y - 2, 83, 43);
			}
			g.setColor(30, 30, 30);
			g.drawAligned(sizes[i] + "  (" + battle.costOf(sizes[i]) + ")", x + 40, y + 12, Canvas.CENTER);
			Renderer.drawSlot(g, 3, x, y, 80, 40, SIZE | i, null);
		}
		if (result != 0) {
			g.setColor(255, 255, 255);
			g.drawAligned(result == 1 ? battle.level.title + "  " + battle.level.triggerText() : localize("失败"), cx, 190, Canvas.CENTER);
		}
	}
}
