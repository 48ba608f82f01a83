/*
 * Turns display strings written in the source language into replacement text. Each lookup first
 * checks NetworkState.overrideText, then returns the input as is when NetworkState reports the
 * original language, and otherwise searches a static table of source and replacement pairs. On the
 * first lookup that reaches the table, newline characters in every entry are rewritten in place as
 * <br>, and the incoming text gets the same treatment before comparison. The value-taking variants
 * do this lookup first and then hand the result and the value to StringUtil.fillParam. The
 * remaining methods forward to these.
 */
package app.core;

import ralrarex.android.util.NetworkState;
import ralrarex.android.util.StringUtil;

public final class TextTranslator {
    /**
     * Each row holds the exact source text at index 0 and its replacement at index 1, markup such
     * as <br>, <co=...> and <0> included. The search stops at the first equal key, so for a
     * repeated key like 信息 or 昵称 only the earliest row is ever returned. Rows whose two columns
     * are identical make a match give back the source wording.
     */
    private static String[][] translations = new String[][]{{"画面变得宽广了，<br>并且可以<co=60,100,200>横向旋转</co>了！<br>", "<po=c>The display area is now larger and can also be viewed in <co=3366ff>landscape mode</co>!"}, {"平安解除了广告！", "You've successfully removed ads from the game!"}, {"还可以旋转画面了！！菜单「系统｣-｢设定变更｣可切换回转ON/OFF。", "You can also rotate the display if your device supports it! Toggle this on or off via \"System\" > \"Options.\""}, {"画面变了，以新气象<br>继续经营吧！", "Maybe the new display will offer fresh perspectives on the game! Enjoy!"}, {"请开启通信，确认信号后重启。\n关闭OFF时，一部分机能将无法使用。", "Please ensure connections are enabled, check your signal, and restart the app. Some features may be inaccessible with connections disabled."}, {"信息", "Message"}, {"信息", "Message"}, {"通信中", "Transmitting"}, {"了解", "OK"}, {"欢迎光临。", "Welcome!"}, {"售罄", "Sold Out"}, {"呵呵呵。\n选哪个呢？", "Heh heh. Which do you want?"}, {"通信失败。", "A communication error occurred."}, {"购买道具。", "Buy Items"}, {"阅读使用条款(必读)", "Read Terms of Use (Required)"}, {"同意使用条款，前往市场", "Accept terms and go to Google Play."}, {"购买后打开游戏即可获得", "Restart after purchase to claim items."}, {"去买", "Proceed"}, {"同意条款并去买", "Accept terms and proceed"}, {"报告", "Alert"}, {"道具送到了。\n", "Your purchase is here!"}, {"要进哪家店？", "Select a Shop"}, {"南瓜商会", "Pumpkin Products"}, {"券商店", "Ticket Shop"}, {"哦…<br>与本部的<co=60,100,200>通信失败</co>了。", "Oh, dear... We <co=60,100,200>can't seem to contact</co> corporate HQ."}, {"请查看信号与通信状态<br>再来店……", "Come back to the shop after checking your signal and communications status."}, {"就能看到原本的商品了。", "Our usual impressive selection of products should be available to you then."}, {"就是这样…<br>期待您再次光临。", "We'll be waiting!"}, {"这里是贩卖世界上超稀有的<br>｢券｣的商店。", "Here we sell tickets--premium items not easily found anywhere else in the world."}, {"价格不菲，请好好考虑再购买。", "They're a bit pricey, so think carefully before buying, okay?"}, {"呵呵呵。", "Heh heh."}, {"呵呵呵<br>欢迎光临。", "Welcome!"}, {"啊，十分遗憾，<br>那个已经<co=60,100,200>售罄</co>了。<br>请查看其它商品。", "Ah, unfortunately we're <co=60,100,200>sold out</co> of that, but please have a look at our other offerings."}, {"券已超过了最大值<0>枚。", "You can't exceed <0> tickets."}, {"啊，您真有品味。", "Ah, an excellent choice."}, {"这些是<co=60,100,200>用现实中的钱购买的</co>出色商品。", "This wonderful item can only be purchased with <co=60,100,200>actual, real-life money</co>."}, {"小孩子要向<co=60,100,200>监护人</co>确认后再购买哦。呵呵呵。", "Children must check with a <co=60,100,200>parent or guardian</co> before making purchases."}, {"店一直开着，随时都可以来。", "This shop will be open at all times now, so stop by anytime."}, {"呵呵呵。<br>请再来吧。", "Come again!"}, {"<0>", "<0>"}, {"游戏 <0>小时<1>分", "Play time: <0> hr <1> min"}, {"试着申请", "Friend Request"}, {"全国的用户中可将<br>最多<0>人<br>登录为好友。<br>根据好友合计游戏时间<br>启动时可取得<br>奖励。询问朋友的ID，<br>试着申请吧。", "You can register up to five<br>friends. You'll earn bonuses<br>at game startup based on their<br>total play time. Ask friends for<br>their IDs to add them."}, {"昵称", "Nickname"}, {"昵称", "nickname"}, {"请输入昵称。", "Enter a nickname."}, {"请不要输入空白。", "Nickname cannot include spaces."}, {"有无法使用的文字。", "Contains one or more unusable characters."}, {"好友ID", "Friend's ID"}, {"好友ID ", "friend's ID"}, {"请输入好友ID", "Enter your friend's ID."}, {"恭喜！<br>登录了新的<co=60,100,200>好友</co>，取得奖励了！", "Congratulations! You get a bonus for registering a new <co=60,100,200>friend</co>!"}, {"一起游戏，以后还会取得更多奖励！", "If you both continue playing, you'll earn more bonuses in the future!"}, {"顺便请不要<co=255,0,0>删除应用</co>。删除后，登录的好友将无法恢复。", "By the way, <co=255,0,0>don't delete this app</co> or all of your friend data will be lost for good."}, {"游戏之前，", "Getting Started"}, {"请输入你的昵称。", "Please enter your nickname."}, {"点击这里", "Tap here"}, {"※之后可以变更※", "It can be changed later."}, {"OK", "OK"}, {"请输入新的昵称", "Enter a new nickname."}, {"<0>  <1>小时 <2>分", "<0>  <1> hr <2> min"}, {"上次启动时", "Last Played"}, {"累计", "Total:"}, {"<0>小时<1>分", "<0> hr <1> min"}, {"发来了申请。", "has sent a friend request."}, {"另<0>件", "<0> other(s)"}, {"寻找好友", "Find a friend"}, {"好友说明", "Help"}, {"告知ID", "Share ID"}, {"您的ID在这里(请点击)", "Your ID (tap to share)"}, {"检索走这里", "Search here"}, {"在这里输入", "Enter here"}, {"检索", "Search"}, {"确认", "Message"}, {"通过需要时间。", "Approval may take time."}, {"申请", "Request"}, {"放弃", "Cancel"}, {"申请了。", "Friend request sent to"}, {"请等待对方通过。", "Please wait for approval."}, {"通知朋友", "Message"}, {"关闭", "Close"}, {"距离反映需要时间", "Updates may take time."}, {"承認する", "Approve"}, {"拒否する", "Decline"}, {"好友の承認", "Friend Added"}, {"好友増加", "New Friend"}, {"将<co=0070FF><0></co><br>通过了。", "<co=0070FF><0></co><br>added."}, {"继续游戏，可取得奖励。", "You may receive bonuses."}, {"※不会通知对方※", "The player will not be notified."}, {"删除", "Delete"}, {"返回", "Back"}, {"要将<0>\n删除吗？", "Delete<br><0>?"}, {"关于好友", "About Friends"}, {"好友奖励(每隔<0>分)", "Friend Bonus (every <0> min)"}, {"好友的 <co=254,233,1><0></co>小时<co=254,233,1><1></co>分 取得", "You got a friend bonus of <co=254,233,1><0></co> hr <co=254,233,1><1></co> min."}, {"(最大)", "(Max)"}, {"收取", "Claim"}, {"下次再说", "Next Time"}, {"好友奖励GET", "Friend Bonus"}, {"<co=0070FF>券<0>枚</co><br>取得了。", "You got<br><co=0070FF><0> tickets</co>."}, {"好友奖励", "Friend Bonus"}, {"好友增加到了<co=254,233,1><0>人</co>!", "New friends: <co=254,233,1><0></co>"}, {"<co=0,128,255><0></co><br>成为了好友!", "You've added<br><co=0,128,255><0></co>!"}, {"无法连接。|请查看设定|稍后重试。&好友最多可登陆<friend_max>人", "Transmission failed. Check your settings and try again later."}, {"请输入客服专用\n商店代码。", "请输入商店代码。"}, {"商店代码", "商店代码"}, {"接收游戏存档", "接收游戏存档"}, {"请输入客服专用\n咨询代码。", "请输入客服专用\n咨询代码。"}, {"咨询代码", "咨询代码"}, {"推荐应用情报", "Recommended Apps"}, {"前往标题画面", "Go to Title Screen"}, {"向朋友介绍本应用", "Invite your friends!"}, {"0P无法登录。", "You can't register 0 points."}, {"<0>无法登录。", "You can't register <0>."}, {"即将升级应用。", "即将升级应用。"}};
    /**
     * Static and shared by all callers. It stays false until the table has been rewritten once,
     * which keeps later calls from scanning the whole table again.
     */
    private static boolean newlinesConverted;

    public static String translate(String originalText) {
        // The check uses != (reference identity) on purpose. Any different String object returned
        // by overrideText wins, even over the original-language check below, while getting the
        // very same reference back means no override applies.
        String translatedText = NetworkState.overrideText(originalText);
        if (translatedText != originalText) {
            return translatedText;
        }
        // At this point translatedText is still the same reference as originalText, so the
        // caller's string comes back untouched.
        if (NetworkState.isOriginalLanguage()) {
            return translatedText;
        }
        // Table entries are normalized once so newlines compare as <br>.
        if (!newlinesConverted) {
            // Both columns are converted. Replacements that contained \n, such as the 咨询代码 prompt,
            // therefore come back with <br> instead.
            for (int i = 0; i < translations.length; i++) {
                for (int j = 0; j < translations[i].length; j++) {
                    translations[i][j] = StringUtil.replace(translations[i][j], "\n", "<br>");
                }
            }
            newlinesConverted = true;
        }
        // The input is normalized the same way as the table. A caller passing 请开启通信，确认信号后重启。
        // followed by \n and the next sentence turns the break into <br> and matches the converted
        // key. Apart from that, matching is exact: 道具送到了。 without its trailing newline finds
        // nothing.
        String pattern = StringUtil.replace(originalText, "\n", "<br>");
        for (int i2 = 0; i2 < translations.length; i2++) {
            // The length guard skips any row without a replacement column instead of throwing
            // ArrayIndexOutOfBoundsException.
            if (translations[i2].length > 1 && translations[i2][0].equals(pattern)) {
                return translations[i2][1];
            }
        }
        // With no override and no matching key, the original text is returned unchanged.
        return translatedText;
    }

    public static String translateWithNumber(String originalText, int value) {
        // The lookup runs before fillParam, so the key must be the unfilled source text with its
        // <0> marker. For example, 券已超过了最大值<0>枚。 with 5 looks up You can't exceed <0> tickets. and
        // passes it to fillParam with the string "5".
        return StringUtil.fillParam(translate(originalText), String.valueOf(value));
    }

    public static String translateWithValue(String originalText, String value) {
        // The string value goes to fillParam exactly as given, again after looking up the unfilled
        // source text.
        return StringUtil.fillParam(translate(originalText), value);
    }

    /** The same as translate. */
    public static String get(String originalText) {
        return translate(originalText);
    }

    /** The same as translateWithValue. */
    public static String translate(String originalText, String value) {
        // This overload differs from the one-argument translate only by the value parameter.
        // Adding an argument switches from plain lookup to lookup plus fill.
        return translateWithValue(originalText, value);
    }

    /** The same as translateWithValue. */
    public static String format(String originalText, String value) {
        return translateWithValue(originalText, value);
    }

    /** The same as translateWithNumber. */
    public static String format(String originalText, int value) {
        // Java picks between the two format overloads by the argument's static type. An int goes
        // through String.valueOf here, and a String is passed on as is.
        return translateWithNumber(originalText, value);
    }
}
