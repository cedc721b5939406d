// Stand-in for the Kotlin standard library's kotlin.jvm.internal.Intrinsics, under its shrunk name;
// hands on to kotlin-stdlib.
package U;

import kotlin.jvm.internal.Intrinsics;

public final class e_2 {
    private e_2() {}

    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void d(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void e(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }
}
