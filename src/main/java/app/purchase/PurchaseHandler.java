/*
 * Turns purchase orders into in-game effects and keeps a time-ordered list of purchased coin slots
 * whose bonuses and expiry adjust coin values. The single instance from getInstance caches the
 * application, its scene manager and the game state in static fields that the other methods read,
 * so getInstance must run before any of them. load rebuilds the slot list from the base class's
 * stacks and sorts it. handlePurchase routes each order to deliver, updateAd or a billing form,
 * and deliver applies the effect by tag and appends new coin slots. adjustByPurchases, totalBonus
 * and expireOutdated then walk that list.
 */
package app.purchase;

import app.core.AppManager;
import app.core.TextTranslator;
import app.billing2.BillingForm;
import app.billing.PurchaseTime;
import app.purchase.model.BasePurchaseHandler;
import app.purchase.model.ItemSlot;
import app.purchase.model.ItemStack;
import app.purchase.model.PurchaseOrder;
import app.scene.GameMenuScreen;
import ralrarex.android.scene.BaseScene;
import ralrarex.android.scene.SceneManager;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.Flags;
import ralrarex.android.util.NetworkState;
import ralrarex.android.util.UrlText;
import game2.Game;

import java.io.IOException;
import java.util.Vector;

public final class PurchaseHandler extends BasePurchaseHandler {

    /**
     * ゲーム状態
     */
    protected static Game gameState;

    /**
     * アプリケーションへの参照
     */
    protected static IApplication app;

    /**
     * ダイアログへの参照
     */
    protected static SceneManager dialogs;

    /**
     * Public, and replaced by a fresh Vector on each load, so a reference kept across load no
     * longer tracks it; deliver appends coin slots here without re-sorting, so new slots sit at
     * the end whatever their time.
     */
    public Vector<ItemSlot> purchases;

    /**
     * Private, so instances come only from getInstance; it fills the shared static fields and the
     * inherited publicKey before the empty slot list is created.
     */
    private PurchaseHandler() {
        super();
        app = IApplication.getInstance();
        dialogs = app.getSceneManager();
        gameState = Game.getInstance();
        publicKey = new UrlText(

                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsaEn2WCJWuBXyAVM2OWzPjSzfPlOQxOM"
                + "bUbo4iM1jLTFbq7mDCdq0lMq9lterObHXonB1ONF6DVFuMj2Pu1PrywVzi2zUMe9yKJtvwKX"
                + "U7ZKsYP9v1gMbAzOq6vbDpVFMPcRdXdpm+f/C0sKc7vl/UrUzlSOWmSX+K0R4IOw2SZTjbe/"
                + "pLeL5B/qgfb9co3sq11Y/hN/70iAhM4UyGOoOMHNgZkfqr0GkS+WnVXc21sML7Z/UJZRmL3+"
                + "jvYIyOKpY/gvJwAlfH8vEx1C99LiJnCG+VB97heR+F+Hw4AKCGThviYU1m/4qqxzz8nprqhC"
                + "ob6n1/43tQPgiN4pmFQmIwIDAQAB");

        purchases = new Vector<ItemSlot>();
    }

    /**
     * Creates the handler on the first call and stores it in the inherited instance field; the
     * cast relies on that field holding a PurchaseHandler.
     */
    public static PurchaseHandler getInstance() {
        if (instance == null) {
            instance = new PurchaseHandler();
        }
        return (PurchaseHandler) instance;
    }

    /**
     * Bubble sort by slot time, where each outer pass carries the smallest remaining time back to
     * index i. Negating both times reverses the comparison, so a swap happens when the later
     * element has the earlier time; for times [5, 3], -3 > -5 swaps them to [3, 5].
     */
    private void sortPurchases() {
        Vector<ItemSlot> v = purchases;
        int sz = v.size();
        for (int i = 0; i < sz; i++) {
            for (int j = sz - 1; j > i; j--) {
                // 購入時刻の昇順に並べる
                ItemSlot tmp1 = v.elementAt(j);
                ItemSlot tmp2 = v.elementAt(j - 1);
                if (tmp1.getTime() * -1L > tmp2.getTime() * -1L) {
                    v.setElementAt(tmp1, j - 1);
                    v.setElementAt(tmp2, j);
                }
            }
        }
    }

    /**
     * Threads x through applyBonus of each valid slot in list order, so each slot receives the
     * previous slot's output; null and invalid slots pass x on unchanged, and an empty list
     * returns x as given.
     */
    public final int adjustByPurchases(int x) {
        // 有効なスロットで値を順に補正する
        Vector<ItemSlot> v = purchases;
        int sz = v.size();
        for (int i = 0; i < sz; i++) {
            ItemSlot s = v.elementAt(i);
            x = (s != null && s.isValid()) ? s.applyBonus(x) : x;
        }
        return x;
    }

    @Override
    public final void load(byte[] li) throws IOException {
        super.load(li);

        // 各スタックのスロットを集める
        Vector des = getStacks();
        // Replaces the list outright, so afterwards it holds just the slots found in the stacks
        // after super.load.
        purchases = new Vector<ItemSlot>();

        for (int i = 0; i < des.size(); i++) {
            Vector all = ((ItemStack) des.elementAt(i)).slots;
            for (int j = 0; j < all.size(); j++) {
                this.purchases.addElement((ItemSlot) all.elementAt(j));
            }
        }

        // Sorting after collection gives adjustByPurchases its earliest-first order.
        sortPurchases();
    }

    /**
     * Returns false only when the coin cap rejects an order; every other path returns true,
     * including kinds other than 0 and 1, which do nothing.
     */
    @Override
    public final boolean handlePurchase(PurchaseOrder ord) {
        // リクエストを処理
        boolean ret = true;
        // Verified orders with a payload skip the kind checks and the cap: the decoded payload is
        // shown on a screen, then the order is delivered.
        if (ord.isVerified() && ord.payload != null) {
            dialogs.add(GameMenuScreen.create(ord.productId, UrlText
                    .decode(ord.payload), ""));
            deliver(ord);
            return ret;
        }

        if (ord.kind == 0)
        {
            // matches needs the whole tag to equal coin. Cap example: 29000 coins plus an amount
            // of 1500 gives 30500, above 30000, so nothing is delivered and false is returned.
            if (ord.hasLimit() && ord.tag.matches("coin")
                    && gameState.getCoins() + ord.price.amount() > 30000) {
                // コインの所持数制限
                ret = false;
            } else if (ord.flagged) {
                // 簡易決済へ
                dialogs.add(new BillingForm(ord));
            } else {
                // 物品を付与
                deliver(ord);
            }
        } else if (ord.kind == 1)
        {
            // Kind 1 orders only update the ad state and are not delivered here.
            this.updateAd(ord);
        }

        return ret;
    }

    public final void initProducts() {
        // The locale is read once per call, so the product labels stay in the language seen when
        // initProducts last ran.
        boolean chinese = NetworkState.isChinese();
        // 商品情報
        load(new String[][]{
            {
                "1", "0100",
                "subscription_on_case0_00",
                (chinese ? "英雄护照" : "subscription"),
                (chinese ? "查看价格" : "buy"), "1",
                "奖励内容"
            },
            {
                "20", "1100",
                "coin_200_case0",
                (chinese ? "硬币|枚|枚组" : "Coins||Coins"),
                (chinese ? "查看价格" : "buy"), "0", ""
            },
            {
                "21", "1100",
                "coin_800_case0",
                (chinese ? "硬币|枚|枚组" : "Coins||Coins"),
                (chinese ? "查看价格" : "buy"), "0", ""
            },
            {
                "22", "1100",
                "coin_1500_case0",
                (chinese ? "硬币|枚|枚组" : "Coins||Coins"),
                (chinese ? "查看价格" : "buy"), "0", ""
            },
            {
                "23", "1100",
                "coin_4500_case0",
                (chinese ? "硬币|枚|枚组" : "Coins||Coins"),
                (chinese ? "查看价格" : "buy"), "0", ""
            },
            {
                "24", "1100",
                "coin_7500_case0",
                (chinese ? "硬币|枚|枚组" : "Coins||Coins"),
                (chinese ? "查看价格" : "buy"), "0", ""
            },
            {
                "25", "1100",
                "coin_10000_case0",
                (chinese ? "硬币|枚|枚组" : "Coins||Coins"),
                (chinese ? "查看价格" : "buy"), "0", ""
            },
            {
                "26", "1100",
                "item_0_case0",
                (chinese ? "无限耐力" : "Coins||Coins"),
                (chinese ? "查看价格" : "buy"), "0", ""
            },
            {
                "27", "1100",
                "item_1_case0",
                (chinese ? "轻松自动机能" : "Coins||Coins"),
                (chinese ? "查看价格" : "buy"), "0", ""
            }
        });
    }

    @Override
    public final void deliver(PurchaseOrder ord) {
        // The tag is read with UrlText.decode here, while updateAd reads it with
        // UrlText.getString.
        String tag = UrlText.decode(ord.tag);
        int price = ord.price.amount();
        // 実際にゲーム内で商品を付与する。
        if (tag.equals("ad")) {
            // 広告の除去
            BaseScene cur = dialogs.current();
            cur.setLayer(720896, -1);
            // Refresh failures are ignored so the announcements and the base deliver still run.
            try {
                gameState.refresh();
            } catch (Exception te) {
            }
            // 広告を消しました＞横画面に！
            if (ord.flagged) {
                // Only flagged orders queue these four dialogs on the captured scene, in the order
                // written.
                dialogs.addDialog(cur, GameMenuScreen.parseLayout("0&"
                        + TextTranslator.translate("画面变得宽广，<br>而且可以"
                        + "<co=60,100,200>横屏</co><br>游戏了!"), ""));

                // 広告を消しました！
                dialogs.addDialog(cur, GameMenuScreen.create(0,
                        TextTranslator.translate("平安解除了广告显示！"), ""));

                // 横画面の全画面制御で変更できるよ！
                dialogs.addDialog(cur, GameMenuScreen.create(0,
                        TextTranslator.translate("还可以旋转画面了!!"
                        + "菜单ｰ｢系统｣-｢设定变更｣中可切换横屏ON/OFF。"), ""));


                dialogs.addDialog(cur, GameMenuScreen.create(0,
                        TextTranslator.translate("画面改变了，带着新气象<br>继续经营吧！"), ""));
            }
        } else if (tag.equals("coin")) {
            // 有料コインの付与
            if (ord.isVerified()) {
                // Verified coin orders grant the amount at once and create no slot, so they never
                // enter purchases or expire.
                gameState.grant(price, Game.Reason.TICKET_SHOP);
            } else {
                ItemStack targ = ord.stack;
                // Unverified coin orders without a stack get no slot but still reach
                // super.deliver.
                if (targ != null) {
                    PurchaseTime p = targ.getPurchaseTime();
                    long expireTime = System.currentTimeMillis();
                    // Timestamp choice: the game's last-purchase time when it is neither -1 nor 0,
                    // else the stack's purchase time, else now; for example, a last purchase of -1
                    // and a stack time of 1000 gives 1000.
                    if (Game.getLastPurchase() != -1L
                            && Game.getLastPurchase() != 0L) {
                        expireTime = Game.getLastPurchase();//购买时间戳记
                    } else if (p != null) {
                        expireTime = p.getTime();
                    }
                    String debug = "purchaseTime = " + expireTime;
                    // The record gets the balance before and after adding price; this branch makes
                    // no grant call of its own.
                    int mon = gameState.getCoins();
                    // コインの増加
                    gameState.record(expireTime,
                            Game.Reason.TICKET_SHOP,
                            mon,
                            mon + price);
                    // The new slot goes into both its stack's slots and purchases, so the bonus
                    // methods see it without a reload.
                    ItemSlot slot = new ItemSlot(targ, expireTime);
                    targ.slots.addElement(slot);
                    purchases.addElement(slot);
                }
            }
        } else if (tag.equals("subscription")) {
            // Acts only when the stack carries a purchase time; otherwise just the base deliver
            // runs.
            if (ord.stack != null && ord.stack.getPurchaseTime() != null) {
                // 关闭窗口
                Dialog.getInstance().dismiss();
                Dialog.getInstance().getPanel().show();
                dialogs.add(GameMenuScreen.createPanel("英雄护照\n生效了！"));
                AppManager.login().addCounter(0, "getsugaku", true);
            }
        } else if (tag.equals("item")) {
            if (ord.isVerified()) {
                // Verified item orders match buildings by productKey, and the loop does not stop
                // at the first hit, so every building with that name is used, flagged and saved.
                for (int j = 0; j < gameState.buildingList.length; j++) {
                    if (gameState.buildingList[j] != null && gameState.buildingList[j].name.equals(ord.productKey.toString())) {
                        gameState.buildingList[j].use();

                        // 個別機能
                        if (gameState.buildingList[j].hasFlag(4194304)) {
                            gameState.flagStore.values[14] = 1;
                        } else if (gameState.buildingList[j].hasFlag(8388608)) {
                            gameState.flagStore.values[15] = 1;
                            gameState.setMode(gameState.getMode());
                            gameState.recoverySeconds = new Flags(0);
                            gameState.trigger(101, null,
                                    null);
                            AppManager.login().addCounter(0,
                                    "stamina_heranai", true);
                        } else if (gameState.buildingList[j].hasFlag(67108864)) {
                            gameState.options.values[43] = 1;
                            gameState.trigger(107, null, null);
                            AppManager.login().addCounter(0,
                                    "zidou_hojuu", true);
                            // Only the verified path posts this screen; the unverified branch
                            // below applies the same flag effect without it.
                            Game.postMessage(new GameMenuScreen(84));
                        }

                        //ゲーム状態をすぐ保存
                        try {
                            // Saves right after each matching building; a failure is reported to
                            // the player and the loop goes on.
                            gameState.save(false);
                        } catch (Exception e) {
                            //保存エラー
                            Game.postMessage(GameMenuScreen.createPanel("存档失败【" + gameState.saveName + "】"));

                        }
                    }
                }
            } else {
                // Unverified item orders match by stack name and need a purchase time, as
                // subscriptions do.
                if (ord.stack != null && ord.stack.getPurchaseTime() != null) {
                    for (int j = 0; j < gameState.buildingList.length; j++) {
                        if (gameState.buildingList[j] != null && gameState.buildingList[j].name.equals(ord.stack.getName())) {
                            gameState.buildingList[j].use();

                            // 個別機能
                            if (gameState.buildingList[j].hasFlag(4194304)) {
                                gameState.flagStore.values[14] = 1;
                            } else if (gameState.buildingList[j].hasFlag(8388608)) {
                                gameState.flagStore.values[15] = 1;
                                gameState.setMode(gameState.getMode());
                                gameState.recoverySeconds = new Flags(0);
                                gameState.trigger(101, null,
                                        null);
                                AppManager.login().addCounter(0,
                                        "stamina_heranai", true);
                            } else if (gameState.buildingList[j].hasFlag(67108864)) {
                                gameState.options.values[43] = 1;
                                gameState.trigger(107, null, null);
                                AppManager.login().addCounter(0,
                                        "zidou_hojuu", true);
                            }

                            //ゲーム状態をすぐ保存
                            try {
                                gameState.save(false);
                            } catch (Exception e) {
                                //保存エラー
                                Game.postMessage(GameMenuScreen.createPanel("存档失败【" + gameState.saveName + "】"));

                            }
                        }
                    }
                }
            }


        }
        // Runs for every tag, including unknown tags and branches that did nothing.
        super.deliver(ord);
    }

    @Override
    public final void updateAd(PurchaseOrder ord) {
        String tag = UrlText.getString(ord.tag);
        int price = ord.price.amount();
        if (tag.equals("ad"))
        {
            // In landscape the rotation moves on by one and wraps modulo 4; for example, rotation
            // 3 with width above height gives (3 + 1) % 4 = 0.
            int n = app.getRotation();
            if (app.getWidth() > app.getHeight()) {
                n++;
                n %= 4;
            }
            BaseScene p = dialogs.current();
            p.setLayer(720896, n);
            try {
                gameState.refresh();
            } catch (Exception te) {
            }
        } else if (tag.equals("coin"))
        {
        }
        // The base updateAd runs for every tag.
        super.updateAd(ord);
    }

    @Override
    public final boolean isReady() {
        // Ready when the base says so; otherwise only when the first scene exists, is active and
        // has an id other than 0 or 1, so an id of 2 gives true.
        boolean b = super.isReady();
        if (!b) {
            // 先頭のシーンが有効か
            BaseScene p = dialogs.sceneAt(0);
            if (p != null && p.isActive()) {
                int i = p.getSceneId();
                b = (i != 0 && i != 1);
            }
        }
        return b;
    }

    /**
     * Adds getBonus over non-null valid slots instead of chaining them as adjustByPurchases does;
     * an empty list gives 0.
     */
    public final int totalBonus() {
        // 有効なスロットの合計を得る
        Vector<ItemSlot> v = purchases;
        int r = 0;
        int sz = v.size();
        for (int i = 0; i < sz; i++) {
            ItemSlot s = v.elementAt(i);
            r = (s != null && s.isValid()) ? r + s.getBonus() : r;
        }
        return r;
    }

    /**
     * Synchronized on the handler so two calls cannot interleave their scans. Does nothing unless
     * the game's last-purchase time is neither 0 nor -1, and it expects every slot in the list to
     * be non-null.
     */
    public synchronized final void expireOutdated() {
        // コインの残時間処理
        if (Game.getLastPurchase() != 0 && Game.getLastPurchase() != -1L) {
            // 保存時刻が有効な場合のみ
            Vector<ItemSlot> v = purchases;
            int sz = v.size();
            for (int i = 0; i < sz; i++) {
                ItemSlot slot = v.elementAt(i);
                if (slot.isValid() && !slot.isUsedUp() && slot.isExpired()) {
                    // 有効でかつ使い切っていなくて、期限を過ぎた場合
                    int mon = gameState.getCoins() + slot.remainingTime(false);
                    gameState.record(slot.getTime(),
                            Game.Reason.VALIDITY_PERIOD_OUT,
                            mon,
                            gameState.getCoins());
                    slot.expire();
                }
            }
        }
    }
}
