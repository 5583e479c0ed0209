/*
 * Carries a caller's settings for one site script: where the file lives and how fresh it is, how
 * to run it, and when a run should be retried or logged.
 */
package cn.tellarel.lua;

/** What the caller knows of a site's script, and how to run it. */
public final class LuaControlInfo {
    public String siteName;
    public String filename;
    public long mtime;
    public boolean encrypted;
    public String download;
    public int type;
    public String params;
    public int retryTimes;
    /** The script statuses that need another run. */
    public int[] retryStatuses = {};
    /**
     * Logging is on unless the caller turns it off.
     */
    public boolean logable = true;
    public boolean finish;

    public String getSiteName() {
        return siteName;
    }

    public String getFilename() {
        return filename;
    }

    public long getMtime() {
        return mtime;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getDownload() {
        return download;
    }

    public int getType() {
        return type;
    }

    public String getParams() {
        return params;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public boolean isNeedRetry(int status) {
        // A linear scan over the retry list. With the empty default list no status asks for a
        // retry; with {2, 5}, status 5 retries and status 1 does not.
        for (int retryStatus : retryStatuses) {
            if (retryStatus == status) {
                return true;
            }
        }
        return false;
    }

    public boolean isLogable() {
        return logable;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }
}
