/*
 * Manages Lua scripts that ship as app assets and are copied into the app's files directory, and
 * runs them on a LuaJava state. On the first init2 call, the asset lua/conf.json is parsed into a
 * LuaConfig and a list of script items. These are stored as Gson JSON in CacheStore under LUA_CONF
 * and LUA_SCRIPT_<NAME>, and a ScriptInstaller thread copies the script files; after that, init2
 * only asks the server for updates. Before a run, checkExecute compares the requested mtime with
 * the stored item and starts a background download instead of running when the local copy is
 * missing or older. A run loads the script (decrypting it first when flagged), calls its Lua
 * function getByUrlJson with the request params, parses the returned string into a ScriptResult,
 * and may post the enriched result and log records to the server.
 */
package cn.tellarel.lua;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.tellarel.cloudbox.Cloudbox;
import cn.tellarel.core.callback.ScriptResultHandler;
import cn.tellarel.core.util.Logger;
import cn.tellarel.core.util.SignUtils;
import cn.tellarel.db.CacheStore;
import cn.tellarel.lua.http.HttpResponseHandler;
import cn.tellarel.lua.http.RequestParams;
import cn.tellarel.player.PlayerActivity;
import cn.tellarel.utils.AssetUtils;
import cn.tellarel.utils.CollectionUtils;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

/**
 * Single shared instance; the helper classes it starts (installer, download task, result
 * committer, HTTP handlers) are given this object as their owner.
 */
public class LuaScriptManager {

    /**
     * Also used as the log tag by ScriptInstaller.
     */
    static final String TAG = LuaScriptManager.class.getSimpleName();

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static LuaScriptManager instance;

    /**
     * context and activity hold the same Activity: context is used for storage, directories and
     * HTTP calls, and activity for reading assets.
     */
    Context context;
    Activity activity;

    /**
     * Guards runningCount, which incrementRunningCount and decrementRunningCount change from other
     * threads.
     */
    Object lock = new Object();

    int runningCount = 0;

    LuaScriptListener listener;

    private LuaScriptManager(Activity activity)
    {
        context = activity;
        this.activity = activity;
    }

    /**
     * Only the first activity passed is kept; later calls return the existing instance whatever
     * argument they pass.
     */
    public static LuaScriptManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new LuaScriptManager(activity);
        }
        return instance;
    }

    /**
     * Returns null when json is empty, is not valid JSON, or lacks either "version" or
     * "encrypt_able"; failures are printed, not thrown. The same conf.json text also goes to
     * parseScriptList, so these keys sit beside "items" at the top level.
     */
    private LuaConfig parseConfig(final String json)
    {
        Logger.debug(TAG, "loadConfigObject()");

        LuaConfig config = null;

        if (!TextUtils.isEmpty(json))
        {
            try {
                JSONObject obj = new JSONObject(json);

                if (!obj.has("version") || !obj.has("encrypt_able")) {
                    throw new Exception("config file invalid.");
                }

                String version = obj.getString("version");
                boolean encrypted = obj.getBoolean("encrypt_able");

                config = new LuaConfig(version, encrypted);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return config;
    }

    /**
     * Resolves <filesDir>/luascript and creates it if missing; returns null if building or
     * creating it throws.
     */
    static File getScriptDir(Context context)
    {
        File scriptDir = null;

        try {
            scriptDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + "luascript");
            if (!scriptDir.exists()) {
                scriptDir.mkdirs();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            scriptDir = null;
        }

        return scriptDir;
    }


    /**
     * Serializes object with Gson and stores the JSON under key; getStoredObject reads it back, so
     * both sides must use the same class for a given key.
     */
    private void storeObject(String key, Object object)
    {
        Logger.debug(TAG, "setObjectItem() key: " + key + " object: " + object);
        final String json = new Gson().toJson(object);
        CacheStore.getInstance(context).putString(key, json);
    }

    /**
     * Reverse of storeObject: type picks the class Gson builds, and the caller casts the result.
     */
    private Object getStoredObject(String key, Class type)
    {
        final String json = CacheStore.getInstance(context).getString(key);
        return new Gson().fromJson(json, type);
    }

    /**
     * Runs the bundled postserver.lua with result as its input, after making sure a stored entry
     * with a path exists for it. Does nothing for a null or empty result, and the script's return
     * value is discarded.
     */
    void runCommitScript(final LuaControlInfo controlInfo, final String result)
    {
        Logger.debug(TAG, "runCommitScript() result: " + result);

        if (!TextUtils.isEmpty(result))
        {
            // make sure the commit script is known and installed
            try {
                // Repair step: with no stored entry, the entry is taken from the bundled
                // conf.json; with an entry that has no path, the path is set to
                // <scriptDir>/postserver.lua. In both cases installScriptItem then copies the
                // asset and stores the entry.
                LuaScriptItem item = getScriptItem("postserver.lua");
                if (item == null || TextUtils.isEmpty(item.path)) {
                    Logger.debug(TAG, "before commitScriptProtection() item: " + item);
                    if (item == null) {
                        Logger.debug(TAG, "item null. loadConfigItemByName()");
                        item = findConfigItem("postserver.lua");
                    }
                    else if (TextUtils.isEmpty(item.path)) {
                        Logger.debug(TAG, "item path null. reset path");
                        item.path = getScriptDir(context).getAbsolutePath() + File.separator + "postserver.lua";
                    }
                    Logger.debug(TAG, "after commitScriptProtection() item: " + item);
                    installScriptItem(item);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Read again from the store because installScriptItem may just have written a new
            // entry.
            LuaScriptItem commitItem = getScriptItem("postserver.lua");

            if (commitItem != null && !TextUtils.isEmpty(commitItem.path)) {
                try {
                    long beginTime = System.currentTimeMillis();

                    LuaState lua = LuaStateFactory.newLuaState();
                    lua.openLibs();

                    // Encrypted scripts are decrypted to a string and run with LdoString; plain
                    // ones are run straight from the file with LdoFile.
                    if (commitItem.encrypted) {
                        String decryptedString = ScriptDecryptor.decryptFile(commitItem.path);
                        // On a decrypt failure the asset copy is reinstalled and decryption is
                        // tried once more; msg captures lastError from the first attempt before
                        // that retry.
                        if (TextUtils.isEmpty(decryptedString)) {
                            // reinstall the bundled script and try once more
                            final String msg = commitItem.toString() + " error: " + ScriptDecryptor.lastError;
                            installScriptItem(commitItem);
                            decryptedString = ScriptDecryptor.decryptFile(commitItem.path);
                            // Second failure: send code 37 with the first error, close the Lua
                            // state and stop.
                            if (TextUtils.isEmpty(decryptedString)) {
                                commitLuaLog2(controlInfo, 37, " decrypt error " + commitItem.scriptName + "error:" + msg);
                                lua.close();
                                return;
                            }
                        }
                        lua.LdoString(decryptedString);
                    } else {
                        Logger.debug(TAG, "run unencrypted commit file");
                        lua.LdoFile(commitItem.path);
                    }

                    // Calls getByUrlJson(result) and asks for one return value, which is not used.
                    lua.getLuaObject("getByUrlJson").call(new Object[]{result}, 1);

                    lua.close();

                    long endTime = System.currentTimeMillis();

                    // Elapsed milliseconds divided by 1000 as a float, so 1250 ms logs as 1.25.
                    Logger.debug(TAG, "runCommitScript() take time: " + ((float) (endTime - beginTime) / 1000));
                }
                catch (LuaException luaException) {
                    luaException.printStackTrace();
                    commitLuaLog2(controlInfo, 32, luaException.getMessage());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                // No usable entry: a dump of every LUA_SCRIPT_ key is sent with code 33 to show
                // what is stored.
                final String allScriptInfo = CacheStore.getInstance(context).dumpWithPrefix("LUA_SCRIPT_");
                Logger.debug(TAG, "runCommitScript() invoke commitLuaLog()");
                commitLuaLog2(controlInfo, 33, "can not find lua script file postserver.lua. all script: " + allScriptInfo);
            }
        }
    }

    /**
     * Returns true when scriptName should be downloaded: there is no stored entry, the entry has
     * no path, or the remote mtime is newer. Returns false for an empty name and whenever the
     * stored config's encryptable flag differs from encrypted.
     */
    boolean needsUpdate(final String scriptName, final long scriptMtime, final boolean encrypted)
    {
        boolean isNeedToUpdate = false;

        Logger.debug(TAG, "checkUpdateOrStoreScript() scriptName: " + scriptName + " mtime: " + scriptMtime + " encrypted: " + encrypted);

        if (!TextUtils.isEmpty(scriptName))
        {
            // check configFile

            LuaConfig configInfo = (LuaConfig) getStoredObject("LUA_CONF", LuaConfig.class);

            // The XOR is true when the flags differ, so this branch runs when no config is stored
            // or when encryptable equals encrypted. For example, config true and request false
            // gives true ^ false = true, which is negated to false, and the update is refused.
            if (configInfo == null || !(configInfo.encryptable ^ encrypted)) {
                // is needs update or store

                // check local mtime
                LuaScriptItem luaScriptItem = getScriptItem(scriptName);

                Logger.debug(TAG, "checkUpdateOrStoreScript(): itemFromDB: " + luaScriptItem);

                if (luaScriptItem == null || TextUtils.isEmpty(luaScriptItem.path)) {
                    Logger.debug(TAG, "Script not exists local. download. scriptName: " + scriptName);
                    // invoke update
                    isNeedToUpdate = true;
                }
                else {
                    Logger.debug(TAG, "Script need update or not: " + (scriptMtime > luaScriptItem.mtime) + " scriptMtime: " + scriptMtime
                            + " local_mtime: " + luaScriptItem.mtime);
                    // Only a strictly newer mtime counts: remote 1700 against local 1600 updates,
                    // while equal values do not.
                    if (scriptMtime > luaScriptItem.mtime) {
                        isNeedToUpdate = true;
                    }
                }
            }
            else {
                Logger.debug(TAG, "The encrypted parameter didn't match. do not update encrypted script.");
            }
        }

        return isNeedToUpdate;
    }


    /**
     * Reuses the stored entry, changing only its mtime and download URL in memory, or builds a new
     * one from the arguments; then it downloads on a new thread and returns at once. The store is
     * not written here, and source and runtimeType are used only for a new entry.
     */
    final void updateOrStoreScript(final String source, final String scriptName, final long scriptMtime, final boolean encrypted, final String scriptUrl, final int runtimeType)
    {
        Logger.debug(TAG, "doUpdateOrStore() source: " + source + " scriptName: " + scriptName + " mtime: " + scriptMtime + " encrypted: " + encrypted + " scriptUrl: " + scriptUrl);

        // check local mtime
        LuaScriptItem localScript = getScriptItem(scriptName);

        if (localScript == null)
        {
            localScript = new LuaScriptItem(this, source, scriptName, scriptMtime, encrypted, runtimeType, scriptUrl);
        }
        else {
            localScript.mtime = scriptMtime;
            localScript.downloadUrl = scriptUrl;
        }
        // The download runs off the calling thread, so the caller returns before the new script is
        // usable.
        new Thread(new ScriptDownloadTask(this, localScript)).start();
    }


    /**
     * Parses the "items" array of conf.json into LuaScriptItem objects. Returns null for empty
     * input, a missing or empty array, or any item lacking source, script, mtime or encrypt.
     * "type" is read without a has-check, so a missing type also throws and yields null; one bad
     * item discards the whole list.
     */
    private List<LuaScriptItem> parseScriptList(final String json)
    {
        List<LuaScriptItem> contents = null;

        if (!TextUtils.isEmpty(json))
        {
            try {
                JSONObject obj = new JSONObject(json);

                if (!obj.has("items")) {
                    throw new Exception("config file invalid.");
                }

                JSONArray jsonArray = obj.getJSONArray("items");
                if (jsonArray == null || jsonArray.length() <= 0) {
                    throw new Exception("config file invalid. items empty.");
                }

                contents = new ArrayList<LuaScriptItem>();

                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    if (!item.has("source") || !item.has("script")
                            || !item.has("mtime") || !item.has("encrypt")) {
                        throw new Exception("config file invalid. item invalid.");
                    }
                    String source = item.getString("source");
                    String script = item.getString("script");
                    long mtime = item.getLong("mtime");
                    boolean encrypt = item.getBoolean("encrypt");
                    int type = item.getInt("type");
                    contents.add(new LuaScriptItem(this, source, script, mtime, encrypt, type));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                contents = null;
            }
        }

        return contents;
    }

    /**
     * Case-insensitive lookup by name in the bundled conf.json; returns null when nothing matches
     * or the name is empty.
     */
    private LuaScriptItem findConfigItem(final String scriptName) {

        LuaScriptItem item = null;

        if (!TextUtils.isEmpty(scriptName))
        {
            final String configJson = readConfigFile();

            List<LuaScriptItem> scriptList = parseScriptList(configJson);
            for (LuaScriptItem scriptItem : scriptList) {
                if (scriptItem.scriptName.toUpperCase().equals(scriptName.toUpperCase())) {
                    item = scriptItem;
                    break;
                }
            }
        }

        return item;
    }

    /**
     * Returns true when the script may run now. When needsUpdate reports the local copy missing or
     * stale, a download is started and false is returned, so this request is skipped and a later
     * request runs the new copy. A null controlInfo gives false; exceptions are printed and leave
     * the result true.
     */
    private boolean checkExecute(final LuaControlInfo controlInfo)
    {
        Logger.debug(TAG, "checkExecute()");

        boolean isNeedExecute = true;

        try
        {
            if (controlInfo == null) {
                Logger.debug(TAG, "checkExecute() controlInfo is null.");
                isNeedExecute = false;
            }
            else if (needsUpdate(controlInfo.getFilename(), controlInfo.getMtime(), controlInfo.isEncrypted()))
            {
                Logger.debug(TAG, "checkExecute() script not exists or need to update.");

                updateOrStoreScript(controlInfo.getSiteName(), controlInfo.getFilename(), controlInfo.getMtime(),
                        controlInfo.isEncrypted(), controlInfo.getDownload(), controlInfo.getType());

                isNeedExecute = false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return isNeedExecute;
    }

    /**
     * The store key is LUA_SCRIPT_ plus the upper-cased name, e.g. "postserver.lua" becomes
     * LUA_SCRIPT_POSTSERVER.LUA, so lookups ignore case.
     */
    private LuaScriptItem getScriptItem(final String scriptName)
    {
        LuaScriptItem luaScriptItem = null;

        Object luaScriptItemObject = getStoredObject("LUA_SCRIPT_" + scriptName.toUpperCase(), LuaScriptItem.class);

        if(luaScriptItemObject != null) {
            luaScriptItem = (LuaScriptItem) luaScriptItemObject;
        }

        return luaScriptItem;
    }

    /**
     * Returns null when no stored entry or path exists (after sending code 33), ScriptResult(17)
     * on a decrypt failure, 16 on a LuaException, 18 on any other exception, and otherwise the
     * parsed result of the last attempt.
     */
    private ScriptResult runScript(final LuaControlInfo controlInfo)
    {
        Logger.debug(TAG, "runScript() " + controlInfo);

        ScriptResult scriptResult = null;

        try {

            long beginTime = System.currentTimeMillis();

            LuaScriptItem luaScriptItem = getScriptItem(controlInfo.getFilename());

            if (luaScriptItem == null || TextUtils.isEmpty(luaScriptItem.path)) {
                final String allScriptInfo = CacheStore.getInstance(context).dumpWithPrefix("LUA_SCRIPT_");
                Logger.debug(TAG, "runScript() invoke commitLuaLog()");
                commitLuaLog2(controlInfo, 33, "can not find lua script file " + controlInfo.getFilename() + ". all script: " + allScriptInfo);
            }
            else {
                LuaState lua = LuaStateFactory.newLuaState();
                lua.openLibs();

                if (luaScriptItem.encrypted) {
                    Logger.debug(TAG, "run encrypted file");

                    final String decryptedString = ScriptDecryptor.decryptFile(luaScriptItem.path);

                    if (!TextUtils.isEmpty(decryptedString)) {
                        lua.LdoString(decryptedString);
                    } else {
                        // script file error.
                        final String msg = luaScriptItem.toString() + " error: " + ScriptDecryptor.lastError;
                        commitLuaLog2(controlInfo, 37, " decrypt error "
                                + controlInfo.getFilename() + "error:" + msg);
                        // A re-download is started only when the entry has a URL that is neither
                        // empty nor the literal text "null".
                        if (!TextUtils.isEmpty(luaScriptItem.downloadUrl) && !"null".equals(luaScriptItem.downloadUrl)) {
                            // check update
                            Logger.debug(TAG, "Try to redownload script " + luaScriptItem.scriptName);
                            new Thread(new ScriptDownloadTask(this, luaScriptItem)).start();
                        }
                        lua.close();
                        return new ScriptResult(17);
                    }
                } else {
                    Logger.debug(TAG, "run unencrypted file");
                    lua.LdoFile(luaScriptItem.path);
                }

                // The script must define a global getByUrlJson that takes the request params and
                // returns one string that ScriptResult.parse accepts.
                LuaObject getByUrlJson = lua.getLuaObject("getByUrlJson");

                int retryTimes = 0;

                // Runs at least once, then repeats while isNeedRetry accepts the status and
                // retryTimes has not passed getRetryTimes. With getRetryTimes() of 2, the checks
                // after attempts 1 and 2 pass (1 <= 2, 2 <= 2) and the check after attempt 3
                // fails, so there are at most retries plus one calls.
                do {
                    Object[] objects = getByUrlJson.call(new Object[]{controlInfo.getParams()}, 1);
                    // The single return value is cast to String; a non-string return throws and
                    // ends in ScriptResult(18).
                    String commandResult = (String) objects[0];
                    scriptResult = ScriptResult.parse(commandResult);
                    retryTimes++;

                    Logger.debug(TAG, "run lua script " + luaScriptItem.scriptName + " " + retryTimes + " time. scriptResult: "
                            + scriptResult.getStatus() + " isNeedRetry: " + controlInfo.isNeedRetry(scriptResult.getStatus())
                            + ". maxRetryTimes: " + controlInfo.getRetryTimes());

                } while (controlInfo.isNeedRetry(scriptResult.getStatus()) && retryTimes <= controlInfo.getRetryTimes());

                long endTime = System.currentTimeMillis();

                Logger.debug(TAG, "runScript() " + controlInfo.getFilename() + " take time: " + ((float) (endTime - beginTime) / 1000));

                lua.close();

                // A finished result marks the control info as done; an invalid one is reported
                // with code 34.
                if (scriptResult != null && scriptResult.isFinished()) {
                    controlInfo.setFinish(true);
                }
                else if (scriptResult != null && !scriptResult.isValid()) {

                    commitLuaLog2(controlInfo, 34, "Return data invalid. error desc: " + scriptResult.getErrorDesc());
                }

                Logger.debug(TAG, "scriptResult: " + scriptResult);

                // commit result
                try {
                    // Only valid results with data are posted. The data must be a JSON object
                    // string, which gets uuid (an MD5 of the Wi-Fi MAC address), the app version
                    // and the stored script mtime as lua_version.
                    if ((scriptResult.isValid() && !TextUtils.isEmpty(scriptResult.getData())) && controlInfo != null) {

                            JSONObject object = new JSONObject(scriptResult.getData());

                            object.put("uuid", SignUtils.md5(Cocos2dxHelper.getWifiMacAddress()));
                            object.put("version", Cocos2dxHelper.getAppVersion());
                            object.put("lua_version", getScriptItem(controlInfo.getFilename()).mtime);

                            // isChanged stays false in this method, so isCommit is true only when
                            // the result reports a script error; a finished run also sends a code
                            // 0 log.
                            boolean isChanged = false;

                            if (scriptResult.isFinished()) {
                                Logger.debug(TAG, "commitResult() data changed: " + isChanged);

                                commitLuaLog2(controlInfo, 0, "lua script run success.");
                            }

                            boolean isCommit = true;

                            if (scriptResult.isScriptError()) {
                                Logger.debug(TAG, "commitResult() script catch error.");
                            }
                            else {
                                isCommit = isChanged;
                            }

                            if (isCommit) {
                                Logger.debug(TAG, "commitResult() commit result");
                                // ResultCommitter is a thread that receives the enriched object
                                // and runs on its own.
                                new ResultCommitter(this, controlInfo, object).start();
                            }
                            else {
                                Logger.debug(TAG, "commitResult() do not commit result");
                            }
                    }
                    else {
                        Logger.debug(TAG, "commitResult() dont satisfy condition. do not commit result");
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (LuaException luaException) {
            luaException.printStackTrace();
            commitLuaLog2(controlInfo, 32, luaException.getMessage());
            scriptResult = new ScriptResult(16);
        }
        catch(Exception e) {
            e.printStackTrace();
            scriptResult = new ScriptResult(18);
        }

        return scriptResult;
    }

    /**
     * True only after both steps have completed once: init2 sets LUA_CONF_LOADED after storing the
     * config, and ScriptInstaller sets LUA_SCRIPTS_INSTALLED after copying the assets.
     */
    private boolean isConfLoaded()
    {
        Logger.debug(TAG, "checkConf()");

        return !TextUtils.isEmpty(CacheStore.getInstance(context).getString("LUA_CONF_LOADED"))
                && !TextUtils.isEmpty(CacheStore.getInstance(context).getString("LUA_SCRIPTS_INSTALLED"));
    }

    /**
     * Reads the asset lua/conf.json and joins its lines with no separator. Returns an empty string
     * if the asset cannot be read, which both parsers turn into null.
     */
    private String readConfigFile() {

        Logger.debug(TAG, "loadConfigFile()");

        StringBuffer json = new StringBuffer();

        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(activity.getAssets().open("lua/conf.json")))) {
            String line;
            while ((line = br.readLine()) != null) {
                json.append(line);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Counter changes go through lock so that concurrent callers do not lose updates.
     */
    void incrementRunningCount()
    {
        synchronized (lock) {
            runningCount++;
        }
    }

    void decrementRunningCount()
    {
        synchronized (lock) {
            runningCount--;
        }
    }

    /**
     * Receives the response of the update check that checkUpdateAllScripts sends.
     */
    protected HttpResponseHandler updateListener = new ScriptUpdateHandler(this);

    /**
     * Skipped until both install flags are set and LuaSettings.updateEnabled is true. The GET
     * request is asynchronous and its response goes to updateListener; LuaSettings.debug selects a
     * separate test server.
     */
    final void checkUpdateAllScripts()
    {
        if (isConfLoaded() && LuaSettings.updateEnabled) {
            Logger.debug(TAG, "checkUpdateAllScripts()");
            String checkScriptUrl = LuaSettings.debug ? "http://192.168.1.65:81/lua/checkscript?format=json"
                    : Cloudbox.SERVER + "/lua/checkscript?format=json";
            LuaHttpClient.get(context, checkScriptUrl, updateListener);
        }
    }

    /**
     * Copies the bundled postserver.lua asset into the script directory, and stores item under its
     * LUA_SCRIPT_ key only when the copy reports success; errors are printed.
     */
    private void installScriptItem(final LuaScriptItem item)
    {
        try {
            File scriptDir = getScriptDir(context);

            boolean ret = AssetUtils.copyAssetFile(activity, "lua/luaScripts", "postserver.lua", scriptDir.getAbsolutePath());
            if (ret) {
                if (!TextUtils.isEmpty(item.scriptName)) {
                    storeObject("LUA_SCRIPT_" + item.scriptName.toUpperCase(), item);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as getScriptDir, but for the luascript/temp subdirectory.
     */
    static File getTempDir(Context context)
    {
        File scriptDir = null;

        try {
            scriptDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + "luascript/temp");
            if (!scriptDir.exists()) {
                scriptDir.mkdirs();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            scriptDir = null;
        }

        return scriptDir;
    }

    /**
     * Same flow and result codes as runScript, except that the result is posted only when callback
     * and a non-empty siteName are given, and the callback decides whether the data changed.
     */
    private ScriptResult runScriptWithCommit(final String siteName, final LuaControlInfo controlInfo, ScriptResultHandler callback)
    {
        Logger.debug(TAG, "runScript() " + controlInfo);

        ScriptResult scriptResult = null;

        try {

            long beginTime = System.currentTimeMillis();

            LuaScriptItem luaScriptItem = getScriptItem(controlInfo.getFilename());

            if (luaScriptItem == null || TextUtils.isEmpty(luaScriptItem.path)) {
                final String allScriptInfo = CacheStore.getInstance(context).dumpWithPrefix("LUA_SCRIPT_");
                Logger.debug(TAG, "runScript() invoke commitLuaLog()");
                commitLuaLog2(controlInfo, 33, "can not find lua script file " + controlInfo.getFilename() + ". all script: " + allScriptInfo);
            }
            else {
                LuaState lua = LuaStateFactory.newLuaState();
                lua.openLibs();

                if (luaScriptItem.encrypted) {
                    Logger.debug(TAG, "run encrypted file");

                    final String decryptedString = ScriptDecryptor.decryptFile(luaScriptItem.path);

                    if (!TextUtils.isEmpty(decryptedString)) {
                        lua.LdoString(decryptedString);
                    } else {
                        // script file error.
                        final String msg = luaScriptItem.toString() + " error: " + ScriptDecryptor.lastError;
                        commitLuaLog2(controlInfo, 37, " decrypt error "
                                + controlInfo.getFilename() + "error:" + msg);
                        if (!TextUtils.isEmpty(luaScriptItem.downloadUrl) && !"null".equals(luaScriptItem.downloadUrl)) {
                            // check update
                            Logger.debug(TAG, "Try to redownload script " + luaScriptItem.scriptName);
                            new Thread(new ScriptDownloadTask(this, luaScriptItem)).start();
                        }
                        lua.close();
                        return new ScriptResult(17);
                    }
                } else {
                    Logger.debug(TAG, "run unencrypted file");
                    lua.LdoFile(luaScriptItem.path);
                }

                LuaObject getByUrlJson = lua.getLuaObject("getByUrlJson");

                int retryTimes = 0;

                do {
                    Object[] objects = getByUrlJson.call(new Object[]{controlInfo.getParams()}, 1);
                    String commandResult = (String) objects[0];
                    scriptResult = ScriptResult.parse(commandResult);
                    retryTimes++;

                    Logger.debug(TAG, "run lua script " + luaScriptItem.scriptName + " " + retryTimes + " time. scriptResult: "
                            + scriptResult.getStatus() + " isNeedRetry: " + controlInfo.isNeedRetry(scriptResult.getStatus())
                            + ". maxRetryTimes: " + controlInfo.getRetryTimes());

                } while (controlInfo.isNeedRetry(scriptResult.getStatus()) && retryTimes <= controlInfo.getRetryTimes());

                long endTime = System.currentTimeMillis();

                Logger.debug(TAG, "runScript() " + controlInfo.getFilename() + " take time: " + ((float) (endTime - beginTime) / 1000));

                lua.close();

                if (scriptResult != null && scriptResult.isFinished()) {
                    controlInfo.setFinish(true);
                }
                else if (scriptResult != null && !scriptResult.isValid()) {

                    commitLuaLog2(controlInfo, 34, "Return data invalid. error desc: " + scriptResult.getErrorDesc());
                }

                Logger.debug(TAG, "scriptResult: " + scriptResult);

                // commit result
                try {
                    if ((scriptResult.isValid() && !TextUtils.isEmpty(scriptResult.getData()))
                            && callback != null && !TextUtils.isEmpty(siteName) && controlInfo != null) {

                        JSONObject object = new JSONObject(scriptResult.getData());

                        object.put("uuid", SignUtils.md5(Cocos2dxHelper.getWifiMacAddress()));
                        object.put("version", Cocos2dxHelper.getAppVersion());
                        object.put("lua_version", getScriptItem(controlInfo.getFilename()).mtime);

                        boolean isChanged = false;

                        if (scriptResult.isFinished()) {
                            // handleResult returns whether the site's data changed. That value
                            // decides the commit, unless the result reports a script error, which
                            // is committed regardless.
                            isChanged = callback.handleResult(siteName, scriptResult);

                            Logger.debug(TAG, "commitResult() data changed: " + isChanged);

                            commitLuaLog2(controlInfo, 0, "lua script run success.");
                        }

                        boolean isCommit = true;

                        if (scriptResult.isScriptError()) {
                            Logger.debug(TAG, "commitResult() script catch error.");
                        }
                        else {
                            isCommit = isChanged;
                        }

                        if (isCommit) {
                            Logger.debug(TAG, "commitResult() commit result");
                            new ResultCommitter(this, controlInfo, object).start();
                        }
                        else {
                            Logger.debug(TAG, "commitResult() do not commit result");
                        }
                    }
                    else {
                        Logger.debug(TAG, "commitResult() dont satisfy condition. do not commit result");
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (LuaException luaException) {
            luaException.printStackTrace();
            commitLuaLog2(controlInfo, 32, luaException.getMessage());
            scriptResult = new ScriptResult(16);
        }
        catch(Exception e) {
            e.printStackTrace();
            scriptResult = new ScriptResult(18);
        }

        return scriptResult;
    }

    /**
     * Any call made before both flags are set stores the config and items from conf.json and
     * starts the asset copy; once both flags are set, the call only triggers an update check. The
     * installer thread starts even when parsing failed, and in that case LUA_CONF_LOADED stays
     * unset and the next call reads the config again.
     */
    public final void init2()
    {
        Logger.debug(TAG, "init()");

        try {

            if (!isConfLoaded()) {
                Logger.debug(TAG, "loadConf()");

                final String json = readConfigFile();

                LuaConfig configObject = parseConfig(json);

                List<LuaScriptItem> scriptItems = parseScriptList(json);


                if (configObject != null && CollectionUtils.isNotEmpty(scriptItems)) {

                    storeObject("LUA_CONF", configObject);

                    // Items with an empty name are not stored.
                    for (LuaScriptItem item : scriptItems) {
                        if (!TextUtils.isEmpty(item.scriptName)) {
                            storeObject("LUA_SCRIPT_" + item.scriptName.toUpperCase(), item);
                        }
                    }

                    // Set only after every item is stored, so if storing throws, the flag stays
                    // unset and the next init2 repeats the load.
                    CacheStore.getInstance(context).putString("LUA_CONF_LOADED", "1");
                }

                Logger.debug(TAG, "installLuaScripts()");
                new ScriptInstaller(this).start();

            }
            else {
                checkUpdateAllScripts();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the stored entry under the item's upper-cased name.
     */
    public final void updateItem(final LuaScriptItem item)
    {
        Logger.debug(TAG, "updateItem: " + item);
        storeObject("LUA_SCRIPT_" + item.scriptName.toUpperCase(), item);
    }

    /**
     * Returns null when checkExecute skips the run (null control info, or a missing or stale
     * script that is now downloading) and also when runScript finds no usable entry.
     */
    public final ScriptResult runScriptSync2(final LuaControlInfo controlInfo)
    {
        Logger.debug(TAG, "runScriptSync()");

        ScriptResult result = null;

        if (!checkExecute(controlInfo)) {
            Logger.debug(TAG, "do not execute script.");
        }
        else {
            result = runScript(controlInfo);
        }

        return result;
    }

    /**
     * Same gate as runScriptSync2, followed by runScriptWithCommit.
     */
    public final ScriptResult runScriptSyncWithCommit(final String siteName, final LuaControlInfo controlInfo, final ScriptResultHandler callback)
    {
        Logger.debug(TAG, "runScriptSync()");

        ScriptResult result = null;

        if (!checkExecute(controlInfo)) {
            Logger.debug(TAG, "do not execute script.");
        }
        else {
            result = runScriptWithCommit(siteName, controlInfo, callback);
        }

        return result;
    }

    /**
     * Passes the site, file name and params from controlInfo, together with the code and message,
     * to uploadLuaLog.
     */
    public final void commitLuaLog2(final LuaControlInfo controlInfo, final int resultCode, final String log)
    {
        Logger.debug(TAG, "commitLuaLog() source: " + controlInfo.getSiteName() + " code: " + resultCode + " log: " + log);

        if (!controlInfo.isLogable()) {
            Logger.debug(TAG, "Base configuration. Donot commit log controlInfo: " + controlInfo);
        }

        if (controlInfo == null) {
            Logger.debug(TAG, "commitLuaLog() controlInfo is null");
        }
        else {
            uploadLuaLog(
                    controlInfo.getSiteName(),
                    controlInfo.getFilename(),
                    controlInfo.getParams(),
                    resultCode,
                    log
            );
        }
    }

    public final void setListener(LuaScriptListener listener)
    {
        this.listener = listener;
    }

    /**
     * Posts one log record as form field "info", holding {"data": record, "code": 10}. The record
     * adds the device uuid, the app version, PlayerActivity's current domain and the stored script
     * mtime, or 0 when no entry is stored. The upload is asynchronous and its response goes to a
     * LogCommitHandler; errors while building the record are printed.
     */
    public final void uploadLuaLog(String siteName, String filename, String urlParams, int resultCode, String log)
    {
        Logger.debug(TAG, "commitLuaLog() siteName: " + siteName + " fileName: " + filename + " urlParams: " + urlParams + " code: " + resultCode + " log: " + log);

        String uploadUrl = LuaSettings.debug ?
                "http://192.168.1.65:81/lua/exception" :
                Cloudbox.SERVER + "/lua/log";

        try {
            String uuid = SignUtils.md5(Cocos2dxHelper.getWifiMacAddress());

            JSONObject object = new JSONObject();
            object.put("site", siteName);
            object.put("filename", filename);
            object.put("vate", 1);
            object.put("code", resultCode);
            object.put("domain", PlayerActivity.currentDomain);
            object.put("msg", log);
            object.put("url", urlParams);
            object.put("uuid", uuid);
            object.put("version", Cocos2dxHelper.getAppVersion());
            LuaScriptItem item = getScriptItem(filename);
            object.put("lua_version", item != null ? item.mtime : 0L);

            JSONObject result = new JSONObject();
            result.put("data", object);
            result.put("code", 10);

            RequestParams params = new RequestParams();
            params.put("info", result.toString());

            Logger.debug(TAG, "requestUrl: " + uploadUrl + " info: " + result.toString());

            LuaHttpClient.post(context, uploadUrl, params, new LogCommitHandler(this));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
