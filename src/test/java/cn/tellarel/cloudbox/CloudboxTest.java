package cn.tellarel.cloudbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import appserver.AppServer;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudboxTest {
    @Test
    public void startSetsEngineScriptsAndProxyGoing() throws Exception {
        AppServer server = TestApp.startServer(new File("src/main/assets/lua/luaScripts"));
        try {
            Cloudbox app = TestApp.launch();
            // The engine was initialised, since its writable path is the app's files folder.
            assertEquals(app.getFilesDir().getAbsolutePath(), Cocos2dxHelper.getCocos2dxWritablePath());
            // Exactly one script update check reaches the server after launch.
            TestApp.waitFor(() -> server.scriptChecks.size() == 1);
            assertTrue(new File(app.getFilesDir(), "luascript/postserver.lua").isFile());
            // the proxy answers; this path is in no cache
            assertTrue(TestApp.get("http://127.0.0.1:9973/none.m3u8").startsWith("500"));
        } finally {
            // The server is stopped even when an assertion fails, so its port is free for the next
            // test.
            server.stop();
        }
    }
}
