// Stand-in for AndroidX's WindowInsetsControllerCompat below API 30, under its shrunk name; hands on
// to the decor view's system UI visibility flags.
package y;

import android.view.View;
import android.view.Window;

import C.b_2;
import C.e_2;

@SuppressWarnings("deprecation")
public final class o0 extends b_2 {
    private final View decor;

    public o0(Window window, e_2 keyboard) {
        this.decor = window.getDecorView();
    }

    @Override
    public void A() {
        flags(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, 0);
    }

    @Override
    public void Q() {
        flags(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    private void flags(int set, int clear) {
        decor.setSystemUiVisibility((decor.getSystemUiVisibility() | set) & ~clear);
    }
}
