// Stand-in for the push SDK's page check: a page passes when a class of its name loads here.
package cn.jpush.android.au;

public class e {
    public static boolean a(String pageName) {
        try {
            Class.forName(pageName, false, e.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }
}
