package cn.tellarel.cloudbox;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import cn.tellarel.buffer.TsRequestHandler;
import cn.tellarel.lua.LuaScriptManager;

import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxHelper;

/** The launcher: sets the engine, the Lua scripts and the segment proxy going. */
public class Cloudbox extends Activity {
    /** The app's server; ends with '/'. By default the server stand-in on this machine. */
    public static String SERVER = "http://127.0.0.1:9980/";

    /**
     * Set in onCreate; stays null until the activity has been created at least once.
     */
    private static AudioManager audioManager;

    public static AudioManager getAudioManager() {
        return audioManager;
    }

    /** Tells the game's native UI how a custom TV source import went: the rows given, or -1. */
    public static void nativeImportLiveStationDone(int result) {
        Cocos2dxHelper.importLiveStationDone(result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Cocos2dxHelper.init(this);
        // Runs after the engine is set up and before the proxy starts.
        LuaScriptManager.getInstance(this).init2();
        try {
            // A proxy that fails to start is only printed, and the activity still comes up without
            // it.
            new TsRequestHandler().start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
