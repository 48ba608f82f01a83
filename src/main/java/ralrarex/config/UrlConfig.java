package ralrarex.config;

import ralrarex.android.util.NetworkState;
import ralrarex.android.util.StringUtil;

public final class UrlConfig  {
	public static boolean enableCache = true;
	public static boolean enableLog = true;
	public static int unitId = 0;
	public static String gatewayId = "NULLGWDOCOMO";
	public static boolean enableDebug = false;
	public static boolean enableVerify = true;
	private static boolean[] flags = null;

	public static int carrierCode;

	public static String jarUrl;
	public static String registUrl;			// 登録用URL
	public static String rankingUrl;			// ランキングURL
	public static String registScoreUrl;	// スコア登録用URL
	public static String getScoreUrl;			// スコア情報取得URL
	public static String dataUrl;
	public static String homeUrl;
	public static String saveUrl;

	/**
	 * The system property that points the game server's hosts at another one, "host:port" (the
	 * stand-in server of stubs/server sets it); unset, the hosts are those the code names.
	 */
	public static final String SERVER_PROPERTY = "game.server";

	/** The host to ask in place of host: the one SERVER_PROPERTY names, else host itself. */
	public static String host(String host) {
		String other = System.getProperty(SERVER_PROPERTY);
		return other == null || other.length() == 0 ? host : other;
	}

	/** url ("http://host/...") with its host replaced as host() does. */
	public static String local(String url) {
		int start = url.indexOf("://") + 3;
		int end = url.indexOf('/', start);
		return url.substring(0, start) + host(url.substring(start, end)) + url.substring(end);
	}

	/* リソースの拡張子変換 */
	public static String toDeviceAsset(String original_path) {
		original_path = StringUtil.replace(original_path, ".gif", ".png");
		original_path = StringUtil.replace(original_path, ".mld", ".ogg");
		return original_path;
	}

	/*URL等変更*/
	public static void initUrls() {
		int index="fight_android_ja".indexOf('_');
		String carrier="UNKWOWN";
		if(index!=-1) {
			carrier="fight_android_ja".substring(0,index);
		}
		jarUrl="http://portal.example/j7hjT4ua/gm112/fight_android_ja.jar";

		String dir=jarUrl.substring(0,jarUrl.lastIndexOf('/')+1);
		String server= dir.substring(0,dir.indexOf("/",7))+"/";

		String uid="1";
		String pos="";

		String option="uid="+uid+"&sid=PL91";

		registUrl=dir+pos+"regist.php?"+option+"&pid=112";
		rankingUrl=dir+pos+"ranking.php?"+option+"&pid=112";
		registScoreUrl=dir+pos+"regist_score.php?"+option+"&pid=112";
		getScoreUrl=dir+pos+"get_score.php?"+option+"&pid=112";

		dataUrl=dir+"903/";
		homeUrl=server+"?"+option+"&from=gm112";
		saveUrl=dir+pos+"save.php?uid=1&sid=PL91&pid=112";

		jarUrl="http://portal.example/j7hjT4ua/gm112/fight_android_ja.jar";
		// This overwrites the homeUrl set above, so the language-dependent address is the one
		// used.
		homeUrl=NetworkState.isJapanese()
				? "http://portal.example/android/?pid=112&from=on50"
				: "http://portal.example/android/en/?pid=112&from=on50";
		saveUrl = local(saveUrl);
	}
}
