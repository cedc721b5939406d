// Stand-in for AndroidX's WindowInsetsControllerCompat on API 30 and up, under its shrunk name;
// hands on to the window's WindowInsetsController.
package y;

import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import C.b_2;
import C.e_2;

public final class p0 extends b_2 {
    private final WindowInsetsController controller;

    public p0(Window window, e_2 keyboard) {
        this.controller = window.getInsetsController();
    }

    @Override
    public void A() {
        controller.hide(WindowInsets.Type.systemBars());
    }

    @Override
    public void Q() {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
