/*
 * Keeps a remembered music-stream volume for the player screen and runs a signed heartbeat while
 * the activity is in the foreground. onCreate records the system volume and applies any volume
 * saved in CacheStore, and onDestroy saves the current volume and puts the recorded one back.
 * onResume sets isPlayerRunning and posts message 9999 to heartbeatHandler. processMsgHeartBeat
 * sends the request and queues 9999 again only while isPlayerRunning is true, so onPause stops
 * further rescheduling.
 */
package cn.tellarel.player;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;

import cn.tellarel.cloudbox.Cloudbox;
import cn.tellarel.core.util.Logger;
import cn.tellarel.core.util.SignUtils;
import cn.tellarel.db.CacheStore;

import net.tsz.afinal.FinalHttp;

import org.cocos2dx.lib.Cocos2dxHelper;

public class BasePlayerActivity extends Activity {
	static final String TAG = BasePlayerActivity.class.getSimpleName();
	private int originalVolume;
	private AudioManager audioManager;
	public boolean isPlayerRunning;

	// Sends the signed heartbeat for the logged-in user and, while the player
	// is running, schedules the next one in five minutes.
	static void processMsgHeartBeat(BasePlayerActivity activity) {
		try {
			String ucode = Cocos2dxHelper.getStringForKey("user_ucode", "");
			if (!SignUtils.isNotEmpty(ucode)) {
				Logger.debug(TAG, "startHeartBeat()  \u7528\u6237\u672a\u767b\u5f55");
			} else {
				// The signature is the md5 of the md5'd Wi-Fi MAC, "ucode=…", "$timestamp=…", the
				// device key and a fixed suffix joined in that order; changing any part or the
				// order changes the result.
				long timestamp = System.currentTimeMillis();
				String macHash = SignUtils.md5(Cocos2dxHelper.getWifiMacAddress());
				String ucodeParam = "ucode=" + ucode;
				String timestampParam = "$timestamp=" + timestamp;
				String signature = SignUtils.md5(macHash + ucodeParam
						+ timestampParam + SignUtils.getDeviceKey(activity)
						+ "YOUR_HEARTBEAT_SECRET");
				String url = String.format(Cloudbox.SERVER
						+ "user/heartbeat?ucode=%s&signature=%s&timestamp=%s",
						ucode, signature, timestamp);
				new FinalHttp().get(url, new HeartbeatCallback());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.debug(TAG, "processMsgHeartBeat() isPlayerRunning === "
				+ activity.isPlayerRunning);
		if (activity.isPlayerRunning) {
			// Dropping any queued 9999 first leaves at most one pending heartbeat; 300000 ms is
			// five minutes.
			activity.heartbeatHandler.removeMessages(9999);
			activity.heartbeatHandler.sendEmptyMessageDelayed(9999, 300000L);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		audioManager = Cloudbox.getAudioManager();
		
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) {
			originalVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			// The saved volume is stored as decimal text bytes, e.g. "7" becomes stream volume 7.
			byte[] b = CacheStore.getInstance(this).getBytes("volume");
			if (b != null) {
				String volume = new String(b);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						Integer.valueOf(volume), 0);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (audioManager != null) {
			// The current level is saved before the recorded system volume is restored, so the
			// next onCreate reapplies the player's level.
			CacheStore.getInstance(this).putBytes(
					"volume",
					(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + "")
							.getBytes());
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					originalVolume, 0);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPlayerRunning = false;
	}
	
	Handler heartbeatHandler = new HeartbeatHandler(this);

	@Override
	protected void onResume() {
		super.onResume();
		isPlayerRunning = true;
		// Each resume sends a heartbeat at once instead of waiting five minutes.
		heartbeatHandler.sendEmptyMessage(9999);
	}
	
}
