/*
 * Runs as a worker job and keeps the manager's running count raised for the whole download,
 * lowering it in finally even when the download fails.
 */
package cn.tellarel.lua;

import java.io.File;
import java.io.FileOutputStream;

/** Downloads a script into the temp folder, moves it to the item's path and stores the item. */
final class ScriptDownloadTask implements Runnable {
    final LuaScriptManager manager;
    final LuaScriptItem item;

    ScriptDownloadTask(LuaScriptManager manager, LuaScriptItem item) {
        this.manager = manager;
        this.item = item;
    }

    @Override
    public void run() {
        manager.incrementRunningCount();
        try {
            // Writing to the temp folder first keeps a half-written download out of the script
            // folder.
            File temp = new File(LuaScriptManager.getTempDir(manager.context), item.scriptName);
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(LuaHttpClient.request(item.downloadUrl, null));
            }
            // The item is stored only if the rename succeeds, so a failed move stores nothing.
            if (temp.renameTo(new File(item.path))) {
                manager.updateItem(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            manager.decrementRunningCount();
        }
    }
}
