// Stand-in for the JAnalytics SDK (not served): a register event (method and outcome).
package cn.jiguang.analytics.android.api;

public class RegisterEvent extends Event {

    private final String method;
    private final boolean success;

    public RegisterEvent(String method, boolean success) {
        this.method = method;
        this.success = success;
    }

    @Override
    public String toString() {
        return method + (success ? " ok " : " failed ") + super.toString();
    }
}
