// Stand-in for AndroidX's SoftwareKeyboardControllerCompat, under its shrunk name: the soft-keyboard
// controller of a view. Only its constructor is called; nothing here shows or hides the keyboard.
package C;

import android.view.View;

public final class e_2 {
    /**
     * Ignores view, unlike AndroidX, which keeps it to show or hide the keyboard.
     */
    public e_2(View view) {}
}
