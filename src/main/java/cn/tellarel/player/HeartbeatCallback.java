/*
 * Logs the heartbeat server's reply or failure under the player's tag; the answer is not acted on
 * otherwise.
 */
package cn.tellarel.player;

import cn.tellarel.core.util.Logger;

import net.tsz.afinal.http.AjaxCallBack;

final class HeartbeatCallback extends AjaxCallBack {
	@Override
	public void onSuccess(String answer) {
		Logger.debug(BasePlayerActivity.TAG, "heartbeat answer: " + answer);
	}

	@Override
	public void onFailure(Throwable error) {
		Logger.debug(BasePlayerActivity.TAG, "heartbeat failed: " + error);
	}
}
