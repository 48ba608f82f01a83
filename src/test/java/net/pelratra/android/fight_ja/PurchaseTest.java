package net.pelratra.android.fight_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.billing2.BillingForm;
import app.purchase.PurchaseHandler;
import app.scene.GameLoop;
import game2.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The ticket shop as the base opens it: the product list, then buying on Play answers unpaid and leaves the game as it was. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class PurchaseTest {
	@Test
	public void buyingAProductIsCancelledAndChangesNothing() throws Exception {
		Main main = Launcher.toBase();
		Game game = Game.getInstance();
		long money = game.getTime2();
		int balance = game.getBalance();
		// the base's shop button, its second shop (the ticket shop, BillingForm): Play's product list over it
		Launcher.play(main, "310:tap=462,85 330:key=down 340:key=ok 360:end".split(" "));
		GameLoop loop = GameLoop.getInstance();
		BillingForm shop = (BillingForm) loop.getScene(loop.getSceneCount() - 2);
		// the second product (coin_200), then the terms' "go to the market"
		Launcher.play(main, "380:key=down 390:key=ok 420:key=ok 460:end".split(" "));
		assertEquals("coin_200_case0", shop.selectedItem.sku);
		assertFalse(shop.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
		// no paid coins for the balance, nothing owned, no unlock, the money as it was
		PurchaseHandler handler = PurchaseHandler.getInstance();
		assertEquals(0, handler.totalBonus());
		assertTrue(handler.getItems().isEmpty());
		assertFalse(Game.hasUnlockedLevel());
		assertEquals(balance, game.getBalance());
		assertEquals(money, game.getTime2());
		main.requestStop();
	}
}
