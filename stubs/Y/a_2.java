// Stand-in for the Kotlin standard library's kotlin.text.Charsets, under its shrunk name; hands on
// to kotlin-stdlib.
package Y;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

public final class a_2 {
    private a_2() {}

    public static final Charset a = Charsets.UTF_8;
    public static final Charset b = Charsets.US_ASCII;
}
