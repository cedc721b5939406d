// Stand-in for the Kotlin standard library's kotlin.jvm.internal.DefaultConstructorMarker, under its
// shrunk name: the marker type of a synthetic constructor, always passed as null.
package U;

public final class d_2 {
    private d_2() {}
}
