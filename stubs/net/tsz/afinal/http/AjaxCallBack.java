/* Stand-in for the afinal library's callback type: what FinalHttp.get hands the answer or the failure to. */
package net.tsz.afinal.http;

public abstract class AjaxCallBack {
    public abstract void onSuccess(String answer);

    public abstract void onFailure(Throwable error);
}
