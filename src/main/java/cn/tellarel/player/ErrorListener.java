/*
 * Logs a playback error with its URL, frees the player and clears the owner's reference.
 */
package cn.tellarel.player;

import android.media.MediaPlayer;
import android.util.Log;

final class ErrorListener implements MediaPlayer.OnErrorListener {
	final JSInterface owner;
	final String url;

	ErrorListener(JSInterface owner, String url) {
		this.owner = owner;
		this.url = url;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("webplayer", "webview play error url=== " + url + " what=" + what);
		mp.release();
		owner.player = null;
		// Returning true marks the error as handled, so MediaPlayer does not call the completion
		// listener after it.
		return true;
	}
}
