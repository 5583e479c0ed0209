package cn.tellarel.player;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

/** The player screen: an .m3u8 stream plays through Player, any other page opens in a WebView. */
public class PlayerActivity extends BasePlayerActivity {
	public static String currentDomain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getDataString();
		// Static and shared across the app; each new player screen replaces it.
		currentDomain = Uri.parse(url).getHost();
		// A plain substring test: ".m3u8" anywhere in the URL, including the query, sends it to
		// Player.
		if (url.contains(".m3u8")) {
			new Player().play(url);
		} else {
			WebView webView = new WebView(this);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.addJavascriptInterface(new JSInterface(this, webView), "android");
			setContentView(webView);
			webView.loadUrl(url);
		}
	}
}
