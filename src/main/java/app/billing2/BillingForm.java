package app.billing2;

import app.billing.ActionMessage;
import app.billing.BillingHelper;
import app.core.TextTranslator;
import app.purchase.model.BasePurchaseHandler;
import app.purchase.model.ItemStack;
import app.purchase.model.PurchaseOrder;
import app.scene.BaseScreen;
import app.scene.GameMenuScreen;

import java.util.Vector;

/**
 * The shop (scene id 904), a run of popups. Mode 3: the product list (none when selectedItem is
 * given), the product with its price and the terms, then Play's purchase screen; what is bought
 * comes back through BasePurchaseHandler.onActivityResult. Mode 9: the coins the install bonus
 * gave (coinsReceived). Made with an order: the product bought has arrived, and it is delivered
 * when the player closes the notice.
 */
public final class BillingForm extends BaseScreen {
	private static final int LIST = 1, TERMS = 2, DELIVER = 3, CLOSE = 4;

	/** The product to buy. */
	public ItemStack selectedItem;
	/** The coins the install bonus gave (mode 9). */
	public int coinsReceived;
	private final int mode;
	private final PurchaseOrder order;
	private Vector<ItemStack> products;
	private int step;

	public BillingForm(int mode) {
		super(904);
		this.mode = mode;
		this.order = null;
	}

	public BillingForm(PurchaseOrder order) {
		super(904);
		this.mode = 0;
		this.order = order;
	}

	/** Runs when the form is the top scene: at the start and each time its popup has closed. */
	@Override
	public boolean update() throws InterruptedException {
		super.update();
		BasePurchaseHandler handler = BasePurchaseHandler.getInstance();
		int answer = dialog == null ? -1 : dialog.resultCode;
		if (step == 0 && order != null) {
			popup(TextTranslator.translate("道具送到了。\n") + order.stack.getLabel(), DELIVER);
		} else if (step == 0 && mode == 9) {
			popup(TextTranslator.translateWithNumber("<co=0070FF>券<0>枚</co><br>取得了。", coinsReceived), CLOSE);
		} else if (step == 0 && selectedItem == null) {
			products = handler.getStacks();
			StringBuilder rows = new StringBuilder();
			for (ItemStack s : products) {
				rows.append(rows.length() > 0 ? "\t" : "").append(s.getLabel()).append("  ").append(s.getPrice());
			}
			showChoice(TextTranslator.translate("呵呵呵。\n选哪个呢？"), rows.toString());
			step = LIST;
		} else if (step == 0 || (step == LIST && answer >= 0)) {
			if (step == LIST) {
				selectedItem = products.elementAt(answer);
			}
			showChoice(selectedItem.getLabel() + "  " + selectedItem.getPrice(),
					TextTranslator.translate("同意使用条款，前往市场") + "\t" + TextTranslator.translate("返回"));
			step = TERMS;
		} else if (step == TERMS && answer == 0) {
			ActionMessage result = handler.purchase(selectedItem);
			if (result.isSuccess() || result.getCode() == BillingHelper.RESULT_USER_CANCELED) {
				finish();
			} else {
				popup(TextTranslator.translate("通信失败。"), CLOSE);
			}
		} else if (step == DELIVER) {
			handler.deliver(order);
			finish();
		} else {
			finish();
		}
		return true;
	}

	private void popup(String text, int next) {
		dialog = GameMenuScreen.createPanel(text);
		pushScreen(dialog);
		step = next;
	}

	@Override
	public String toString() {
		return "BillingForm:" + mode;
	}
}
