package cn.tellarel.buffer;

import android.util.SparseArray;

import cn.tellarel.player.Player;

import java.io.FileInputStream;
import java.util.Vector;

public final class Playlist {
    private static Playlist m_instance = null;
    private SparseArray<String> contentTypes = new SparseArray();
    private boolean isInit = false;
    public int segCount = 0;
    boolean prepared = false;
    String playlistUrl = "http://hot.vrs.sohu.com/ipad1795674_462193650_451062.m3u8";
    String baseUrl = null;
    String content = null;
    public Vector<SegmentInfo> segments = new Vector();
    FileInputStream fileStream = null;
    Player player = null;

    public static Playlist getInstance() {
        if (m_instance == null) {
            m_instance = new Playlist();
        }
        return m_instance;
    }

    public final String getContentType(int index) {
        String type = contentTypes.get(index);
        return type == null ? "application/octet-stream" : type;
    }

    public final void setContentType(int index, String type) {
        contentTypes.append(index, type);
    }
}
