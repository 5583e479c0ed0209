/*
 * When playback ends, frees the player and clears the owner's reference, so the owner no longer
 * holds a released player.
 */
package cn.tellarel.player;

import android.media.MediaPlayer;

final class CompletionListener implements MediaPlayer.OnCompletionListener {
	final JSInterface owner;

	CompletionListener(JSInterface owner) {
		this.owner = owner;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.release();
		owner.player = null;
	}
}
