/*
 * Runs on the main looper and turns each message with code 9999 into a heartbeat for its activity;
 * any other code is ignored.
 */
package cn.tellarel.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class HeartbeatHandler extends Handler {
	final BasePlayerActivity activity;

	HeartbeatHandler(BasePlayerActivity activity) {
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 9999) {
			BasePlayerActivity.processMsgHeartBeat(activity);
		}
	}
}
