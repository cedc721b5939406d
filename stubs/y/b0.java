// Stand-in for AndroidX's WindowCompat, under its shrunk name; hands on to the Android framework.
package y;

import android.view.Window;

public final class b0 {
    private b0() {}

    /** Whether the decor view fits the system windows; API 30 and up. */
    public static void a(Window window, boolean decorFitsSystemWindows) {
        // No path below API 30, unlike WindowCompat, which sets layout flags there.
        window.setDecorFitsSystemWindows(decorFitsSystemWindows);
    }
}
