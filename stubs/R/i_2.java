// Stand-in for the Kotlin standard library's kotlin.collections.MapsKt, under its shrunk name; hands
// on to kotlin-stdlib.
package R;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class i_2 {
    private i_2() {}

    /** A map of the pairs, in their order. */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> T(Q.a_2<K, V>[] pairs) {
        Pair<K, V>[] all = new Pair[pairs.length];
        for (int i = 0; i < pairs.length; i++) all[i] = pairs[i].pair;
        return MapsKt.mapOf(all);
    }
}
