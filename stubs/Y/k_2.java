// Stand-in for the Kotlin standard library's string conversions (kotlin.text.StringsKt), under its
// shrunk name; hands on to kotlin-stdlib.
package Y;

import kotlin.text.StringsKt;

public final class k_2 {
    private k_2() {}

    /** The string as a Long, or null where it is not a whole number. */
    public static Long V(String s) {
        return StringsKt.toLongOrNull(s);
    }
}
