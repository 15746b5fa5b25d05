// Stand-in for the push SDK's shared config: the running-process flag, null until set.
package cn.jpush.android.u;

public class a {
    private static final a INSTANCE = new a();
    private Boolean allowRunningProcess;

    public static a c() {
        return INSTANCE;
    }

    public Boolean isAllowRunningProcess() {
        return allowRunningProcess;
    }

    public void setAllowRunningProcess(boolean allow) {
        allowRunningProcess = allow;
    }
}
