/*
 * Stand-in for the crash reporter that NtApplication starts (a.a.a.a.c, not served by any
 * registry reachable here). It does nothing: crashes are not collected or sent anywhere.
 */
package a.a.a.a;

import android.content.Context;

public class c {
    public static void a(Context context, Object... kits) {
    }
}
