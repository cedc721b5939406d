// Stand-in for AppCompat's context-available listener for its delegate, under its shrunk name.
// AppCompat is not here and no job needs it: it only lets MainActivity's constructor run.
package e;

public final class k_2 {
    public k_2(l_2 activity) {}
}
