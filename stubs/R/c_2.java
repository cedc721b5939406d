// Stand-in for the Kotlin standard library's kotlin.collections.ArraysKt, under its shrunk name;
// hands on to kotlin-stdlib.
package R;

import kotlin.collections.ArraysKt;

public final class c_2 {
    private c_2() {}

    /** A copy of bytes from index from (inclusive) to to (exclusive). */
    public static byte[] T(byte[] bytes, int from, int to) {
        return ArraysKt.copyOfRange(bytes, from, to);
    }
}
