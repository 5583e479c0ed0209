/*
 * Drives LuaScriptManager against a local AppServer that serves a temporary folder of .lua files.
 * It checks the install at first start, updates only for newer scripts, runs scripts through the
 * LuaJ-backed LuaJava stubs, retries, error statuses and logs, commits through postserver.lua, and
 * log uploads. The manager's state is read from CacheStore entries named LUA_SCRIPT_<NAME> and
 * from the script folder. setUp writes site.lua before the server and app start, so the first
 * script check lists it. tearDown waits until no script is running before stopping the server.
 */
package cn.tellarel.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import appserver.AppServer;

import cn.tellarel.cloudbox.Cloudbox;
import cn.tellarel.cloudbox.TestApp;
import cn.tellarel.core.util.SignUtils;
import cn.tellarel.db.CacheStore;

import java.io.File;
import java.nio.file.Files;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuaScriptManagerTest {
    /**
     * Lua test script that counts its calls in the global calls. The argument "fail" raises a Lua
     * error. "retry" answers status 2 while calls is below 3. Any other argument answers status 0
     * with the argument as data.link.
     */
    static final String SITE_SCRIPT = "function getByUrlJson(params)\n"
            + "    calls = (calls or 0) + 1\n"
            + "    if params == 'fail' then error('site down') end\n"
            + "    if params == 'retry' and calls < 3 then return '{\"status\":2}' end\n"
            + "    return '{\"status\":0,\"data\":{\"link\":\"' .. params .. '\"}}'\n"
            + "end\n";

    /**
     * Served folder: a file written here can be downloaded at lua/script/NAME, and its mtime is
     * listed as lastModified / 1000.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    AppServer server;
    Cloudbox app;
    LuaScriptManager manager;

    @Before
    public void setUp() throws Exception {
        Files.writeString(served.newFile("site.lua").toPath(), SITE_SCRIPT);
        server = TestApp.startServer(served.getRoot());
        start();
        // The scripts are installed in the background, so the test waits for site.lua's entry
        // before it runs.
        TestApp.waitFor(() -> stored("site.lua") != null);
    }

    @After
    public void tearDown() throws Exception {
        // Waits until runningCount is 0, so a script still running cannot reach a server that has
        // already stopped.
        TestApp.waitFor(() -> manager.runningCount == 0);
        server.stop();
    }

    /**
     * Launches the app again and takes the manager's instance; each call simulates a new app
     * start.
     */
    private void start() throws Exception {
        app = TestApp.launch();
        manager = LuaScriptManager.getInstance(app);
    }

    private JSONObject stored(String script) {
        // The key uppercases the whole file name, so "site.lua" reads LUA_SCRIPT_SITE.LUA. A
        // missing entry gives null, and JSON that cannot be parsed fails the test.
        String json = CacheStore.getInstance(app).getString("LUA_SCRIPT_" + script.toUpperCase());
        try {
            return json == null ? null : new JSONObject(json);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private File local(String script) {
        return new File(LuaScriptManager.getScriptDir(app), script);
    }

    /**
     * Control info for a served script. The mtime is in seconds to match the server's list, and
     * the download URL assumes the server listens on port 9980.
     */
    private LuaControlInfo info(String script, String params) {
        LuaControlInfo info = new LuaControlInfo();
        info.siteName = "site";
        info.filename = script;
        info.mtime = new File(served.getRoot(), script).lastModified() / 1000;
        info.download = "http://127.0.0.1:9980/lua/script/" + script;
        info.params = params;
        return info;
    }

    private boolean logged(int code) {
        // Matches `"code":N,` anywhere in the posted info text. The comma keeps code 3 from
        // matching a log with code 37.
        return server.logs.stream().anyMatch(log -> log.contains("\"code\":" + code + ","));
    }

    @Test
    public void firstStartInstallsScriptsAndLaterStartsOnlyUpdateNewerOnes() throws Exception {
        // After the first start: LUA_CONF holds version 1.0, the bundled postserver.lua is stored
        // and on disk, the installed flag is "1", and exactly one script check has been made.
        assertEquals("1.0", new JSONObject(CacheStore.getInstance(app).getString("LUA_CONF")).getString("version"));
        assertEquals(local("postserver.lua").getPath(), stored("postserver.lua").getString("path"));
        assertTrue(local("postserver.lua").isFile());
        assertEquals("1", CacheStore.getInstance(app).getString("LUA_SCRIPTS_INSTALLED"));
        assertEquals(1, server.scriptChecks.size());
        File site = new File(served.getRoot(), "site.lua");
        assertEquals(site.lastModified() / 1000, stored("site.lua").getLong("mtime"));
        assertEquals(SITE_SCRIPT, Files.readString(local("site.lua").toPath()));

        // a later start only checks: nothing is installed again, and a script that is not newer stays
        Files.writeString(local("site.lua").toPath(), "-- local");
        assertTrue(local("postserver.lua").delete());
        start();
        TestApp.waitFor(() -> server.scriptChecks.size() == 2);
        // Gives any download the check started one second to finish before the file contents are
        // checked.
        Thread.sleep(1000);
        assertEquals("-- local", Files.readString(local("site.lua").toPath()));
        assertFalse(local("postserver.lua").exists());

        // Moves the served mtime 100 s forward, so the listed seconds exceed the stored ones and
        // the next start replaces the local copy.
        assertTrue(site.setLastModified(site.lastModified() + 100000));
        start();
        TestApp.waitFor(() -> stored("site.lua").optLong("mtime") == site.lastModified() / 1000);
        assertEquals(SITE_SCRIPT, Files.readString(local("site.lua").toPath()));
    }

    @Test
    public void updatesOnlyMissingOrNewerScriptsWithTheConfigsEncryption() throws Exception {
        long mtime = stored("site.lua").getLong("mtime");
        // A missing script needs an update only when the third argument is false. A stored script
        // needs one only when the offered mtime is strictly greater: mtime + 1 gives true, mtime
        // gives false.
        assertTrue(manager.needsUpdate("other.lua", 1, false));
        assertFalse(manager.needsUpdate("other.lua", 1, true));
        assertTrue(manager.needsUpdate("site.lua", mtime + 1, false));
        assertFalse(manager.needsUpdate("site.lua", mtime, false));
    }

    @Test
    public void runsAScriptOnceDownloadedAndLogsItsSuccess() throws Exception {
        Files.writeString(served.newFile("late.lua").toPath(), SITE_SCRIPT);
        LuaControlInfo info = info("late.lua", "http://v/1");
        // late.lua appeared after the startup check and is not stored yet. The first run answers
        // null, and the file is fetched and stored before the second run executes it.
        assertNull(manager.runScriptSync2(info));
        TestApp.waitFor(() -> local("late.lua").isFile() && stored("late.lua") != null);

        ScriptResult result = manager.runScriptSync2(info);
        assertEquals(0, result.getStatus());
        assertEquals("{\"link\":\"http:\\/\\/v\\/1\"}", result.getData());
        TestApp.waitFor(() -> logged(0));
    }

    @Test
    public void commitsAResultThroughPostserverOnlyWhenItsDataChanged() throws Exception {
        // When the callback answers true, the result goes through postserver.lua to lua/commit. It
        // carries the link, the md5 of the Wi-Fi MAC as uuid, the LUA_CONF version, and the
        // script's stored mtime as lua_version.
        manager.runScriptSyncWithCommit("site", info("site.lua", "http://v/2"), (site, result) -> true);
        TestApp.waitFor(() -> server.commits.size() == 1);
        JSONObject commit = new JSONObject(server.commits.get(0));
        assertEquals("http://v/2", commit.getString("link"));
        assertEquals(SignUtils.md5(Cocos2dxHelper.getWifiMacAddress()), commit.getString("uuid"));
        assertEquals("1.0", commit.getString("version"));
        assertEquals(stored("site.lua").getLong("mtime"), commit.getLong("lua_version"));

        // When the callback answers false, nothing is committed; after a one-second wait the count
        // is still 1.
        manager.runScriptSyncWithCommit("site", info("site.lua", "http://v/3"), (site, result) -> false);
        Thread.sleep(1000);
        assertEquals(1, server.commits.size());
    }

    @Test
    public void retriesAStatusThatNeedsItUpToTheRetryTimes() {
        LuaControlInfo info = info("site.lua", "retry");
        // Status 2 is retryable here. With one retry the script still answers 2; with two retries
        // it reaches calls == 3 and answers 0.
        info.retryStatuses = new int[]{2};
        info.retryTimes = 1;
        assertEquals(2, manager.runScriptSync2(info).getStatus());
        info.retryTimes = 2;
        assertEquals(0, manager.runScriptSync2(info).getStatus());
    }

    @Test
    public void luaAndDecryptErrorsGiveTheirStatusesAndLogs() throws Exception {
        // A Lua error in the script gives status 16 and posts a log with code 32.
        assertEquals(16, manager.runScriptSync2(info("site.lua", "fail")).getStatus());
        TestApp.waitFor(() -> logged(32));

        // Stores secret.lua marked as encrypted but backed by site.lua's plain file. The decryptor
        // stub answers null, which gives status 17 and log code 37.
        manager.updateOrStoreScript("site", "secret.lua", 1, true, info("site.lua", null).download, 0);
        TestApp.waitFor(() -> stored("secret.lua") != null);
        LuaControlInfo secret = info("site.lua", null);
        secret.filename = "secret.lua";
        secret.encrypted = true;
        assertEquals(17, manager.runScriptSync2(secret).getStatus());
        TestApp.waitFor(() -> logged(37));
    }

    @Test
    public void uploadsALuaLog() throws Exception {
        // The posted info has the outer code 10. Its data object holds the site, the given code 5,
        // the note, the URL, and the script's stored mtime.
        manager.uploadLuaLog("site", "site.lua", "http://v/4", 5, "a note");
        TestApp.waitFor(() -> server.logs.size() == 1);
        JSONObject info = new JSONObject(server.logs.get(0));
        assertEquals(10, info.getInt("code"));
        JSONObject data = info.getJSONObject("data");
        assertEquals("site", data.getString("site"));
        assertEquals(5, data.getInt("code"));
        assertEquals("a note", data.getString("msg"));
        assertEquals("http://v/4", data.getString("url"));
        assertEquals(stored("site.lua").getLong("mtime"), data.getLong("lua_version"));
    }
}
