/*
 * Opens PlayerActivity through Robolectric with a VIEW intent for a web page, against an AppServer
 * that serves the app's bundled Lua scripts. The tests cover restoring and saving the music
 * volume, the signed user heartbeat and its five-minute schedule, and the page's "android"
 * JavaScript interface that plays audio through MediaPlayer. idleFor advances the main looper's
 * simulated clock, then sleeps so that requests made off the main thread reach the server before
 * the asserts run.
 */
package cn.tellarel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import appserver.AppServer;

import cn.tellarel.cloudbox.Cloudbox;
import cn.tellarel.cloudbox.TestApp;
import cn.tellarel.core.util.SignUtils;
import cn.tellarel.db.CacheStore;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    static final String PAGE = "http://localhost/page.html";
    Cloudbox app;
    AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer(new File("src/main/assets/lua/luaScripts"));
        app = TestApp.launch();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivityController<PlayerActivity> open(String url) {
        // setup() takes the activity through create, start and resume, so any work done on resume
        // has already happened when this returns.
        return Robolectric.buildActivity(PlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
    }

    private static void idleFor(Duration time) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        // Real time for background HTTP calls, which the looper's simulated clock does not
        // advance.
        Thread.sleep(500);
    }

    @Test
    public void restoresSavedVolumeThenSavesItAndPutsBackTheOriginal() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The system volume is 5 and the saved volume is "3". Opening the screen applies 3. The
        // user then sets 7, and destroying the screen saves "7" and restores the system's 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        CacheStore.getInstance(app).putBytes("volume", "3".getBytes());

        ActivityController<PlayerActivity> screen = open(PAGE);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        screen.pause().stop().destroy();
        assertEquals("7", new String(CacheStore.getInstance(app).getBytes("volume")));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void sendsSignedHeartbeatOnResumeAndEveryFiveMinutesUntilPaused() throws Exception {
        // The heartbeat's ucode comes from the Cocos2dxPrefsFile preferences, the same file
        // Cocos2dxHelper.getStringForKey reads.
        app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit().putString("user_ucode", "u42").commit();
        ActivityController<PlayerActivity> screen = open(PAGE);
        TestApp.waitFor(() -> server.heartbeats.size() == 1);
        Map<String, String> beat = server.heartbeats.get(0);
        assertEquals("u42", beat.get("ucode"));
        // signature = md5(md5(Wi-Fi MAC) + "ucode=u42$timestamp=" + the sent timestamp + the
        // device key + the fixed suffix).
        assertEquals(SignUtils.md5(SignUtils.md5(Cocos2dxHelper.getWifiMacAddress()) + "ucode=u42$timestamp=" + beat.get("timestamp")
                + SignUtils.getDeviceKey(app) + "YOUR_HEARTBEAT_SECRET"), beat.get("signature"));

        // One beat is sent on resume and one after 5 simulated minutes. After pause, one more
        // arrives within the next 5 minutes, and none in the 10 minutes after that.
        idleFor(Duration.ofMinutes(5));
        assertEquals(2, server.heartbeats.size());
        screen.pause();
        idleFor(Duration.ofMinutes(5));
        assertEquals(3, server.heartbeats.size());
        idleFor(Duration.ofMinutes(10));
        assertEquals(3, server.heartbeats.size());
    }

    @Test
    public void sendsNoHeartbeatWhenNoUserIsSignedIn() throws Exception {
        // With no user_ucode stored, no heartbeat is sent in the first five minutes.
        open(PAGE);
        idleFor(Duration.ofMinutes(5));
        assertEquals(0, server.heartbeats.size());
    }

    @Test
    public void pageGetsTheJsInterfaceThatPlaysAudio() throws Exception {
        PlayerActivity screen = open(PAGE).get();
        // currentDomain is set from the host of the opened URL.
        assertEquals("localhost", PlayerActivity.currentDomain);
        // The WebView is the first child of the content view. Its interface is registered under
        // the name "android".
        WebView webView = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        JSInterface js = (JSInterface) shadowOf(webView).getJavascriptInterface("android");
        for (String url : new String[]{"http://localhost/a.mp3", "http://localhost/b.mp3"}) {
            // ShadowMediaPlayer plays only data sources it was given info for: here 1000 ms long,
            // with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }

        // Preparation finishes only once the looper idles. A new URL then releases the old player
        // (END) and creates a new one, while an empty URL leaves the player as it was.
        js.playAudio("http://localhost/a.mp3");
        MediaPlayer first = js.player;
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isPlaying());
        js.playAudio("http://localhost/b.mp3");
        assertNotSame(first, js.player);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer second = js.player;
        js.playAudio("");
        assertSame(second, js.player);
        // a call while the player is still preparing replaces it too: a device refuses stop() there
        shadowOf(second).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        js.playAudio("http://localhost/a.mp3");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertTrue(js.player.isPlaying());
        // a page on a current Android reaches only annotated methods
        assertTrue(JSInterface.class.getMethod("playAudio", String.class).isAnnotationPresent(JavascriptInterface.class));
    }
}
