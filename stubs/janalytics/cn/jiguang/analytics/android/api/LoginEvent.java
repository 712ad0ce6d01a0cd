// Stand-in for the JAnalytics SDK (not served): a login event (method and outcome).
package cn.jiguang.analytics.android.api;

public class LoginEvent extends Event {

    private final String method;
    private final boolean success;

    public LoginEvent(String method, boolean success) {
        this.method = method;
        this.success = success;
    }

    @Override
    public String toString() {
        return method + (success ? " ok " : " failed ") + super.toString();
    }
}
