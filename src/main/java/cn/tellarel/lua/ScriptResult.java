package cn.tellarel.lua;

import org.json.JSONObject;

/** What a site script's getByUrlJson answers, or the manager's own failure. */
public final class ScriptResult {
    private int status;
    private boolean valid;
    private String data;
    private String errorDesc;

    /** The manager's own failures: 16 Lua error, 17 decrypt error, 18 other. */
    public ScriptResult(int status) {
        // valid stays false here, so both isFinished and isScriptError are false for these
        // results.
        this.status = status;
    }

    /**
     * getByUrlJson answers a JSON object {"status": n, "data": {...}, "error": "..."}. Status 0: finished,
     * data holds the result; 1: the script caught an error of its own, data tells of it; any other
     * status is a failure the caller may retry on. An answer that is no such object is invalid.
     */
    public static ScriptResult parse(String answer) {
        // -1 marks an answer that could not be parsed; it stays -1 if "status" cannot be read.
        ScriptResult result = new ScriptResult(-1);
        try {
            JSONObject object = new JSONObject(answer);
            result.status = object.getInt("status");
            JSONObject data = object.optJSONObject("data");
            // A missing "data" key, or one that is not an object, gives null.
            result.data = data == null ? null : data.toString();
            result.errorDesc = object.optString("error", null);
            result.valid = true;
        } catch (Exception e) {
            // In this case status is -1, valid is false, and errorDesc carries the raw answer.
            result.errorDesc = "not a result: " + answer;
        }
        return result;
    }

    public int getStatus() {
        return status;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isFinished() {
        // For example, {"status":0} with no data counts as finished, with data null.
        return valid && status == 0;
    }

    public boolean isScriptError() {
        return valid && status == 1;
    }

    public String getData() {
        return data;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    @Override
    public String toString() {
        return "ScriptResult{status=" + status + ", valid=" + valid + ", data=" + data + ", error=" + errorDesc + "}";
    }
}
