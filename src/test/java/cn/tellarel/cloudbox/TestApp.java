package cn.tellarel.cloudbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import appserver.AppServer;

import cn.tellarel.lua.LuaScriptManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Helpers of the tests: the server stand-in, the app launched as Robolectric launches it, waiting. */
public final class TestApp {
    public static AppServer startServer(File scripts) throws Exception {
        // no connection is kept alive: it would reach an earlier test's server
        System.setProperty("http.keepAlive", "false");
        AppServer server = new AppServer(URI.create(Cloudbox.SERVER).getPort(), scripts);
        server.start();
        return server;
    }

    /** Launches Cloudbox; the Lua manager, a singleton, is made anew for this launch. */
    public static Cloudbox launch() throws Exception {
        // Reset before launch so that onCreate builds the manager with this launch's context.
        resetSingleton(LuaScriptManager.class);
        return Robolectric.buildActivity(Cloudbox.class).setup().get();
    }

    /** Drops a singleton that holds an earlier test's context. */
    public static void resetSingleton(Class<?> type) throws Exception {
        // The class needs a static field named instance; otherwise getDeclaredField throws.
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        // At most 200 rounds of 50 ms each, which is ten seconds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Fails the test if the condition is still false when time runs out.
        assertTrue(condition.getAsBoolean());
    }

    /** The status and body of a GET. */
    public static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        int status = conn.getResponseCode();
        // For a status of 400 or above the body is in the error stream. A missing stream gives an
        // empty body, for example "404 ".
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return status + " " + (in == null ? "" : new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
