/*
 * Tests SourceDatabase's store of named TV source URLs on a Robolectric-launched app. Name/URL
 * lists go in through importSources, come back through getAllSources, getCount and getSourcePage,
 * and are removed by deleteAll. Each import's outcome is read from
 * Cocos2dxHelper.lastImportLiveStationDone.
 */
package cn.tellarel.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.tellarel.cloudbox.Cloudbox;
import cn.tellarel.cloudbox.TestApp;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SourceDatabaseTest {
    Cloudbox app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.launch();
        TestApp.resetSingleton(SourceDatabase.class);
    }

    /**
     * Pairs consecutive arguments into {name, url} rows: ("a", "u", "b", "v") gives [{a, u}, {b,
     * v}]. An odd count throws on nameUrl[i + 1].
     */
    private static ArrayList<String[]> sources(String... nameUrl) {
        ArrayList<String[]> list = new ArrayList<>();
        for (int i = 0; i < nameUrl.length; i += 2) {
            list.add(new String[]{nameUrl[i], nameUrl[i + 1]});
        }
        return list;
    }

    @Test
    public void importsListsCountsPagesAndDeletes() {
        // The spaces around the name and URL are stripped, as the rows below expect. Ids start at
        // 5001 in import order, and each URL is stored with a trailing newline.
        SourceDatabase.getInstance(app).importSources(sources(" CCTV1 ", "http://a/1 ", "CCTV2", "http://a/2"));
        assertEquals(2, Cocos2dxHelper.lastImportLiveStationDone);

        String[][] all = SourceDatabase.getInstance(app).getAllSources();
        assertArrayEquals(new String[]{"5001", "CCTV1", "http://a/1\n"}, all[0]);
        assertArrayEquals(new String[]{"5002", "CCTV2", "http://a/2\n"}, all[1]);
        assertEquals(2, SourceDatabase.getInstance(app).getCount());
        // Each page entry is the id, the literal [seprator], then the name. Both rows fit in page
        // 0, so page 1 gives null.
        assertArrayEquals(new String[]{"5001[seprator]CCTV1", "5002[seprator]CCTV2"}, SourceDatabase.getInstance(app).getSourcePage(0));
        assertNull(SourceDatabase.getInstance(app).getSourcePage(1));

        assertEquals(2, SourceDatabase.getInstance(app).deleteAll());
        assertEquals(0, SourceDatabase.getInstance(app).getCount());
    }

    @Test
    public void knownNameGetsOnlyNewUrlsAppendedAndEmptyImportReportsMinusOne() {
        SourceDatabase.getInstance(app).importSources(sources("CCTV1", "http://a/1"));
        SourceDatabase.getInstance(app).importSources(sources("CCTV1", "http://b/1", "CCTV1", "http://a/1"));
        assertEquals(2, Cocos2dxHelper.lastImportLiveStationDone);

        // An empty list and a null list both report -1, and the row stays as it was.
        SourceDatabase.getInstance(app).importSources(new ArrayList<>());
        assertEquals(-1, Cocos2dxHelper.lastImportLiveStationDone);
        SourceDatabase.getInstance(app).importSources(null);
        assertEquals(-1, Cocos2dxHelper.lastImportLiveStationDone);

        String[][] all = SourceDatabase.getInstance(app).getAllSources();
        assertEquals(1, all.length);
        assertEquals("http://a/1\nhttp://b/1\n", all[0][2]);
    }
}
