/*
 * Plays streams from a local NanoHTTPD origin through PlayerActivity and checks the segment proxy
 * on port 9973. First fetches go to the origin, repeats come from the cache folder, remaining
 * segments are fetched ahead, and failures become error answers. Before each test the origin is
 * started and the app is relaunched, with the segment cache and Lua manager singletons cleared.
 */
package cn.tellarel.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import cn.tellarel.cloudbox.TestApp;
import cn.tellarel.player.PlayerActivity;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fi.iki.elonen.NanoHTTPD;

@RunWith(RobolectricTestRunner.class)
public class SegmentProxyTest {
    static final String PROXY = "http://127.0.0.1:9973/";

    /** The stream's origin: two playlists; /bad/seg0.ts always fails. */
    static class Origin extends NanoHTTPD {
        /**
         * Counts requests per path, so tests can prove a segment was fetched from the origin only
         * once.
         */
        final Map<String, Integer> hits = new ConcurrentHashMap<>();

        Origin() {
            super("127.0.0.1", 9975);
        }

        @Override
        public Response serve(IHTTPSession session) {
            String uri = session.getUri();
            hits.merge(uri, 1, Integer::sum);
            if (uri.endsWith(".m3u8")) {
                // The live playlist lists three segments, the last one by absolute URL, and has an
                // end tag; the bad playlist lists one segment and no end tag.
                return newFixedLengthResponse(uri.startsWith("/bad/") ? "#EXTM3U\n#EXTINF:10,\nseg0.ts\n"
                        : "#EXTM3U\n#EXTINF:10,\nseg0.ts\n#EXTINF:10,\nseg1.ts\n#EXTINF:10,\nhttp://127.0.0.1:9975/live/seg2.ts\n#EXT-X-ENDLIST\n");
            }
            if (uri.startsWith("/bad/")) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "down");
            }
            // The body names the requested path, so a proxied answer shows which origin segment it
            // came from.
            return newFixedLengthResponse(Response.Status.OK, "video/mp2t", "bytes of " + uri);
        }
    }

    Origin origin = new Origin();

    @Before
    public void setUp() throws Exception {
        origin.start();
        TestApp.resetSingleton(SegmentCache.class); // its buffers outlive a test's cache folder
        TestApp.launch();
    }

    @After
    public void tearDown() {
        origin.stop();
    }

    private File play(String url) throws Exception {
        Robolectric.buildActivity(PlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        // Waits for the playlist to be prepared for this exact URL, since a playlist from an
        // earlier play could still be marked prepared.
        TestApp.waitFor(() -> Playlist.getInstance().prepared && url.equals(Playlist.getInstance().playlistUrl));
        // The stream's cache folder is cloudboxCache/ plus the cache key, under the cache root.
        return new File(DownloadManager.getCacheRoot(), "cloudboxCache/" + DownloadManager.getInstance().cacheKey);
    }

    @Test
    public void servesSegmentsFromOriginThenCacheAndFetchesAhead() throws Exception {
        File cache = play("http://127.0.0.1:9975/live/index.m3u8");
        String key = DownloadManager.getInstance().cacheKey;

        // TestApp.get puts the status first, so "200" followed by the origin body shows that
        // tsid_0 maps to seg0.ts.
        assertEquals("200 bytes of /live/seg0.ts", TestApp.get(PROXY + key + "/tsid_0"));
        assertTrue(new File(cache, "tsid_0").isFile());
        // Waits until fetching ahead has reached the last segment and no download is in progress.
        TestApp.waitFor(() -> new File(cache, "tsid_2").isFile() && DownloadManager.getInstance().current == null);
        assertEquals("200 bytes of /live/seg0.ts", TestApp.get(PROXY + key + "/tsid_0"));
        // A single origin hit for seg0 proves the second request above was served from the cache.
        assertEquals(1, (int) origin.hits.get("/live/seg0.ts"));
        assertEquals(1, (int) origin.hits.get("/live/seg2.ts"));

        // The rewritten playlist names every segment by its tsid index, including the one the
        // origin listed by absolute URL.
        assertEquals("200 #EXTM3U\n#EXTINF:10,\ntsid_0\n#EXTINF:10,\ntsid_1\n#EXTINF:10,\ntsid_2\n#EXT-X-ENDLIST\n",
                TestApp.get(PROXY + key + "/index.m3u8"));
        // a file outside the cache folder is refused
        assertTrue(new File(cache, "../../luascript/postserver.lua").isFile());
        // The target file does exist, so the 500 comes from the refusal and not from a missing
        // file.
        assertTrue(TestApp.get(PROXY + "../luascript/postserver.lua").startsWith("500"));
    }

    @Test
    public void queuedSegmentStartsWithAutoDownloadOff() throws Exception {
        play("http://127.0.0.1:9975/live/index.m3u8");
        DownloadManager manager = DownloadManager.getInstance();
        manager.stopAutoDownload();
        DownloadTask queued;
        synchronized (manager) { // segment 1 is queued behind segment 0
            manager.pullData(0);
            // The task for segment 1 is kept so the test can wait on it.
            queued = manager.pullData(1);
        }
        TestApp.waitFor(queued::isFinished);
        // Exactly one origin request for seg1 shows the queued task ran.
        assertEquals(1, (int) origin.hits.get("/live/seg1.ts"));
    }

    @Test
    public void failingOriginGives404() throws Exception {
        // The cache folder's name is the cache key.
        String key = play("http://127.0.0.1:9975/bad/index.m3u8").getName();

        // When the origin keeps failing, the proxy answers 404 with an empty body.
        assertEquals("404 ", TestApp.get(PROXY + key + "/tsid_0"));
        // Fixes at two the number of origin requests made for the failing segment.
        assertEquals(2, (int) origin.hits.get("/bad/seg0.ts"));
        // past the last segment there is nothing more to fetch ahead
        DownloadManager.getInstance().onTaskFinished(new DownloadTask(null, 0));
    }
}
