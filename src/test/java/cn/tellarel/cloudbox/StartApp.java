package cn.tellarel.cloudbox;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import appserver.AppServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, not a test (its name matches no test pattern): starts the server stand-in
 * on the scripts of -Dscripts, launches Cloudbox under Robolectric and keeps serving for -Dseconds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        // -Dscripts defaults to the bundled script folder.
        AppServer server = TestApp.startServer(new File(System.getProperty("scripts", "src/main/assets/lua/luaScripts")));
        TestApp.launch();
        System.out.println("Cloudbox started: segment proxy on http://127.0.0.1:9973/, app server on " + Cloudbox.SERVER);
        // -Dseconds defaults to 60. For example, -Dseconds=5 serves for 5000 ms.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 60);
        while (System.currentTimeMillis() < end) {
            // The main looper is idled by hand because under Robolectric nothing else runs its
            // posted messages.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("Cloudbox stopped; the app server saw " + server.scriptChecks.size() + " script update check(s)");
        server.stop();
    }
}
