// Stand-in for the beauty renderer's SDK entry: only its version, which the plug-in reports.
package com.tormeria.beautylibrary;

public class MHSDK {
    /**
     * Always this fixed text, unlike the real SDK, which reports its own version.
     */
    public static String getSDKVersion() {
        return "stand-in";
    }
}
