// Stand-in for AndroidX's WindowInsetsControllerCompat, under its shrunk name: the window-insets
// controller. y.p0 and y.o0 do the work through the Android framework.
package C;

public abstract class b_2 {
    /** Hides the system bars (status and navigation bars). */
    public abstract void A();

    /** Lets a swipe show the hidden system bars transiently. */
    public abstract void Q();
}
