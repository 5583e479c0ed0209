/*
 * Holds the single in-memory playlist: the segments parsed by load, indexed by position, and the
 * Content-Type each segment's response reported. DownloadManager reads segment URLs from segments,
 * and TsRequestHandler reads the content types. load writes the rewritten index.m3u8 into the
 * cache folder for the current cacheKey, so cacheKey must be set before load.
 */
package cn.tellarel.buffer;

import android.util.SparseArray;

import cn.tellarel.player.Player;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

public final class Playlist {
    private static Playlist m_instance = null;
    private SparseArray<String> contentTypes = new SparseArray<>();
    private boolean isInit = false;
    public int segCount = 0;
    /**
     * prepared is false from the start of load until the local file is written; an exception
     * during load leaves it false.
     */
    boolean prepared = false;
    String playlistUrl = "http://hot.vrs.sohu.com/ipad1795674_462193650_451062.m3u8";
    String baseUrl = null;
    String content = null;
    public Vector<SegmentInfo> segments = new Vector<>();
    FileInputStream fileStream = null;
    Player player = null;

    public static Playlist getInstance() {
        if (m_instance == null) {
            m_instance = new Playlist();
        }
        return m_instance;
    }

    // Fetches the .m3u8 at url, one SegmentInfo per segment line, and writes the local copy that the
    // media player reads through the proxy, its segment lines pointing at tsid_N. Returns its path there.
    public final synchronized String load(String url) throws IOException {
        prepared = false;
        playlistUrl = url;
        // The base keeps its trailing slash, so a segment line such as seg1.ts resolves beside the
        // playlist, while an absolute segment line replaces the base.
        baseUrl = url.substring(0, url.lastIndexOf('/') + 1);
        try (InputStream in = new URL(url).openStream()) {
            content = new String(in.readAllBytes(), "UTF-8");
        }
        segments.clear();
        StringBuilder local = new StringBuilder();
        for (String line : content.split("\n")) {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#")) {
                SegmentInfo info = new SegmentInfo();
                // Index equals position in segments, which is how tsid_N, the cache file names and
                // pullData refer to a segment.
                info.index = segments.size();
                info.url = new URL(new URL(baseUrl), line).toString();
                segments.add(info);
                line = "tsid_" + info.index;
            }
            local.append(line).append('\n');
        }
        segCount = segments.size();
        String dir = "/" + DownloadManager.getInstance().cacheKey;
        File folder = new File(DownloadManager.getCacheRoot(), "cloudboxCache" + dir);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "index.m3u8"))) {
            out.write(local.toString().getBytes("UTF-8"));
        }
        prepared = true;
        return dir + "/index.m3u8";
    }

    public final String getContentType(int index) {
        String type = contentTypes.get(index);
        // Segments whose response had no Content-Type are served as application/octet-stream.
        return type == null ? "application/octet-stream" : type;
    }

    public final void setContentType(int index, String type) {
        // SparseArray.append falls back to put for a key that is not larger than the last one, so
        // a repeated index takes the latest type.
        contentTypes.append(index, type);
    }
}
