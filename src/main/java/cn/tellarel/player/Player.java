/*
 * Starts the segment cache for a stream on a background thread, then points a MediaPlayer at the
 * local proxy path that the playlist loader returns.
 */
package cn.tellarel.player;

import android.media.MediaPlayer;

import cn.tellarel.buffer.DownloadManager;
import cn.tellarel.buffer.Playlist;
import cn.tellarel.core.util.SignUtils;

/** Plays a stream through the local segment proxy on 127.0.0.1:9973. */
public final class Player {
	MediaPlayer mediaPlayer;

	public void play(final String url) {
		new Thread() {
			@Override
			public void run() {
				try {
					// The MD5 of the URL names the stream's cache, so the same URL reuses the same
					// key. The key is set before any download starts.
					DownloadManager.getInstance().cacheKey = SignUtils.md5(url);
					DownloadManager.getInstance().startAutoDownload();
					String path = Playlist.getInstance().load(url);
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setDataSource("http://127.0.0.1:9973" + path);
					// Playback starts once preparation completes.
					mediaPlayer.setOnPreparedListener(mp -> mp.start());
					mediaPlayer.prepareAsync();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
