// Stand-in for the Kotlin standard library's kotlin.Pair, under its shrunk name; holds a kotlin.Pair.
package Q;

import kotlin.Pair;

public final class a_2<A, B> {
    public final Pair<A, B> pair;

    public a_2(A first, B second) {
        this.pair = new Pair<>(first, second);
    }
}
