// Stand-in for AppCompat's saved-state provider for its delegate, under its shrunk name. AppCompat is
// not here and no job needs it: it only lets MainActivity's constructor run.
package L;

import e.l_2;

public final class a_2 {
    public a_2(l_2 activity) {}
}
