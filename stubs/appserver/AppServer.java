/*
 * Stand-in for the app's server (Cloudbox.SERVER), which can't be had here. It answers only what the app
 * asks of it, from what it holds and receives: user/heartbeat, lua/checkscript (the .lua files of the folder
 * it is given), lua/script/NAME (those files), lua/log and lua/commit (the result postserver.lua sends).
 */
package appserver;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

public class AppServer extends NanoHTTPD {
    /** The parameters of each heartbeat: ucode, timestamp, signature. */
    public final List<Map<String, String>> heartbeats = new CopyOnWriteArrayList<>();
    /** Each posted log's info, each committed result, and each script list asked for. */
    public final List<String> logs = new CopyOnWriteArrayList<>();
    public final List<String> commits = new CopyOnWriteArrayList<>();
    public final List<String> scriptChecks = new CopyOnWriteArrayList<>();
    private final File scripts;

    public AppServer(int port, File scripts) {
        super("127.0.0.1", port);
        this.scripts = scripts;
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            Map<String, String> body = new HashMap<>();
            session.parseBody(body);
            Map<String, String> parms = session.getParms();
            String path = session.getUri().replaceAll("/+", "/");
            if (path.equals("/user/heartbeat")) {
                heartbeats.add(new HashMap<>(parms));
            } else if (path.equals("/lua/checkscript")) {
                scriptChecks.add(path);
                return newFixedLengthResponse(scriptList());
            } else if (path.startsWith("/lua/script/")) {
                File file = new File(scripts, path.substring("/lua/script/".length()));
                if (file.getParentFile().equals(scripts) && file.isFile()) {
                    return newFixedLengthResponse(Response.Status.OK, "text/plain", new FileInputStream(file), file.length());
                }
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no such script");
            } else if (path.equals("/lua/log")) {
                logs.add(parms.get("info"));
            } else if (path.equals("/lua/commit")) {
                commits.add(parms.get("result"));
            } else {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
            }
            return newFixedLengthResponse("{\"code\":0}");
        } catch (Exception e) {
            e.printStackTrace();
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    // the .lua files it holds, as conf.json lists them (mtime in seconds), each with the URL it serves it at
    private String scriptList() throws Exception {
        JSONArray items = new JSONArray();
        for (File file : scripts.listFiles((dir, name) -> name.endsWith(".lua"))) {
            String name = file.getName();
            items.put(new JSONObject().put("source", name.substring(0, name.length() - 4)).put("script", name)
                    .put("mtime", file.lastModified() / 1000).put("encrypt", false).put("type", 0)
                    .put("download", "http://127.0.0.1:" + getListeningPort() + "/lua/script/" + name));
        }
        return new JSONObject().put("items", items).toString();
    }
}
