package ralrarex.android.resource;

import ralrarex.android.util.NetworkState;

/**
 * The text shown to the player when a request to a server failed, after Transport's last status.
 */
public final class ErrorText {
	private ErrorText() {
	}

	public static String getMessage() {
		if (Transport.getStatus() == Transport.OFFLINE) {
			return NetworkState.localize("无法连接网络。\n请在信号良好的地方再试。");
		}
		return NetworkState.localize("通信失败。\n请稍后再试。") + "(" + Transport.getLastCode() + ")";
	}
}
