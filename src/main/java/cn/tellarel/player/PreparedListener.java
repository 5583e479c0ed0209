/*
 * Starts playback as soon as the owner's player has prepared its source.
 */
package cn.tellarel.player;

import android.media.MediaPlayer;

final class PreparedListener implements MediaPlayer.OnPreparedListener {
	final JSInterface owner;

	PreparedListener(JSInterface owner) {
		this.owner = owner;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}
}
