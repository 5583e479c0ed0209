/*
 * Exposes playAudio to page JavaScript in a WebView and plays the given string as a URL through
 * the single MediaPlayer held in player. playUrl replaces any earlier player, attaches prepared,
 * completion and error listeners built around this object, and starts asynchronous preparation.
 */
package cn.tellarel.player;

import android.app.Activity;
import android.media.MediaPlayer;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.tellarel.core.util.SignUtils;

/**
 * 与JS交互对象
 */
public class JSInterface {
	MediaPlayer player;

	WebView webview;
	private Activity activity;

	public JSInterface(final Activity activity, WebView webView) {
		this.webview = webView;
		this.activity = activity;
	}

	private void playUrl(String url) {
		Log.e("webplayer", "webview playUrl url=== " + url);

		try {
			// Any earlier player is reset and released before a new one is created, so at most
			// one instance is held.
			if (player == null)
				player = new MediaPlayer();
			else {
				player.reset();
				player.release();
				player = new MediaPlayer();
			}
			player.setDataSource(url);
			player.setOnPreparedListener(new PreparedListener(this));

			player.setOnCompletionListener(new CompletionListener(this));
			player.setOnErrorListener(new ErrorListener(this, url));
			// prepareAsync returns at once, so playback depends on the prepared listener;
			// exceptions such as a bad data source are only printed.
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * webview内播放音频函数。
	 */
	@JavascriptInterface
	public void playAudio(String json) {
		Log.e("webplayer", "webview playAudio json=== " + json);
		// Null or empty input is ignored, so the current player keeps playing.
		if (SignUtils.isNotEmpty(json))
			playUrl(json);
	}

}
