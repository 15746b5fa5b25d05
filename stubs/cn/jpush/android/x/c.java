// Stand-in for the push SDK's in-app message entity: only the fields the task reads.
package cn.jpush.android.x;

public class c {
    /** Display style. */
    public int h;
    /** Message id. */
    public String a_4;
    /** Name of the page the message is for. */
    public String ac;
    /** Position id. */
    public String ad;
    /** Position gap. */
    public int aj;
}
