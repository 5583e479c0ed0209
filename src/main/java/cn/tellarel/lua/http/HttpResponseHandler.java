package cn.tellarel.lua.http;

/** What an HTTP call of the Lua manager answers. */
public abstract class HttpResponseHandler {
    public abstract void onSuccess(String answer);

    /**
     * The default only prints. Subclasses override this to act on a failure.
     */
    public void onFailure(Throwable error) {
        error.printStackTrace();
    }
}
