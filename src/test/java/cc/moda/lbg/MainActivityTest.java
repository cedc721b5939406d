/*
 * Robolectric tests of MainActivity as a server of pak files to its WebView. Each test builds a
 * pak with Packer and puts it in place through PakTest.install, then launches the activity.
 * Requests go straight to the WebView's client through Start.fetch, and the test checks the
 * status, MIME type, charset, headers and body that come back. Other tests check the full-screen
 * window, the back key, that the pak's APK descriptor is closed on recreation, and the order of
 * the pause and resume calls.
 */
package cc.moda.lbg;

import static cc.moda.lbg.Start.fetch;
import static cc.moda.lbg.Start.web;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The second "<head>" sits inside the body, so the injection test can show that only the first
     * one is followed by the script.
     */
    private static final String INDEX = "<html><head><title>壳</title></head><body><head></body></html>";
    /**
     * Non-ASCII text, so comparing bytes shows that UTF-8 passes through unchanged.
     */
    private static final byte[] JS = "let 壳 = 1;".getBytes(UTF_8);
    /**
     * Byte i is i*7+3 mod 256, and all 100 values differ, so a range read from the wrong offset
     * cannot match.
     */
    private static final byte[] BIN = PakTest.bytes(100);

    /**
     * install must run before setup(), because setup drives the activity through create, start and
     * resume, and the activity should find this pak rather than an earlier one.
     */
    private static ActivityController<MainActivity> launch(Packer.File... files) throws Exception {
        PakTest.install(files);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static MainActivity game() throws Exception {
        // The MIME type of d.json has padding and a gbk charset parameter, so a test can check
        // that both are dropped.
        return launch(new Packer.File("index.html", "text/html", INDEX.getBytes(UTF_8)),
                new Packer.File("js/a.js", "text/javascript", JS),
                new Packer.File("d.json", " application/json ; charset=gbk", "{}".getBytes(UTF_8)),
                new Packer.File("a.bin", "application/octet-stream", BIN)).get();
    }

    private static byte[] body(WebResourceResponse r) throws Exception {
        return r.getData().readAllBytes();
    }

    private static String text(WebResourceResponse r) throws Exception {
        return new String(body(r), UTF_8);
    }

    @Test
    public void startsFullScreenOnTheShippedPak() throws Exception {
        // No install here, so the activity serves the pak packaged with the app.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Window window = activity.getWindow();
        WindowInsetsController insets = window.getInsetsController();
        assertFalse(window.decorFitsSystemWindows());
        assertEquals(0, insets.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.getSystemBarsBehavior());
        assertNotEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(0xfff4ece0, shadowOf(web(activity)).getBackgroundColor());
        String url = shadowOf(web(activity)).getLastLoadedUrl();
        assertEquals("https://moda.app/index.html", url);
        // The index of the shipped pak must contain this ready paragraph.
        assertTrue(text(fetch(activity, url, null)).contains("<p>游戏已就绪</p>"));
    }

    @Test
    public void servesAGameFileFromThePak() throws Exception {
        // The doubled slash is expected to resolve to js/a.js. A full response carries only
        // Accept-Ranges and Content-Length, and no Content-Range.
        WebResourceResponse r = fetch(game(), "https://moda.app//js/a.js", null);
        assertEquals(200, r.getStatusCode());
        assertEquals("OK", r.getReasonPhrase());
        assertEquals("text/javascript", r.getMimeType());
        assertEquals("utf-8", r.getEncoding());
        assertEquals(Map.of("Accept-Ranges", "bytes", "Content-Length", String.valueOf(JS.length)), r.getResponseHeaders());
        assertArrayEquals(JS, body(r));
    }

    @Test
    public void answersAMissingFileWith404() throws Exception {
        WebResourceResponse r = fetch(game(), "https://moda.app/js/b.js", null);
        assertEquals(404, r.getStatusCode());
        assertEquals("Not Found", r.getReasonPhrase());
        assertEquals("text/plain", r.getMimeType());
        // The 404 body is "404 " followed by the path without its leading slash.
        assertEquals("404 js/b.js", text(r));
    }

    @Test
    public void servesARange() throws Exception {
        MainActivity activity = game();
        // Range ends are inclusive: 10-19 gives 10 bytes and Content-Range "bytes 10-19/100".
        WebResourceResponse r = fetch(activity, "https://moda.app/a.bin", "bytes=10-19");
        assertEquals(206, r.getStatusCode());
        assertEquals("Partial Content", r.getReasonPhrase());
        assertEquals("bytes 10-19/100", r.getResponseHeaders().get("Content-Range"));
        assertEquals("10", r.getResponseHeaders().get("Content-Length"));
        assertArrayEquals(Arrays.copyOfRange(BIN, 10, 20), body(r));

        // An end past the file is clamped to the last byte, so 90-5000 gives 90-99, which is 10
        // bytes.
        r = fetch(activity, "https://moda.app/a.bin", "bytes=90-5000");
        assertEquals("bytes 90-99/100", r.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(BIN, 90, 100), body(r));

        // A start equal to the length (100) is expected to give a plain 200 with the whole file,
        // not an error.
        r = fetch(activity, "https://moda.app/a.bin", "bytes=100-");
        assertEquals(200, r.getStatusCode());
        assertArrayEquals(BIN, body(r));
    }

    @Test
    public void marksTheIndexAfterItsFirstHead() throws Exception {
        // "/" is served as the index. The script goes right after the first "<head>", and
        // Content-Length must count the added UTF-8 bytes.
        WebResourceResponse r = fetch(game(), "https://moda.app/", null);
        byte[] served = body(r);
        assertEquals("<html><head><script>window.__MODA壳=true;document.documentElement.classList.add('壳');</script>"
                + "<title>壳</title></head><body><head></body></html>", new String(served, UTF_8));
        assertEquals(String.valueOf(served.length), r.getResponseHeaders().get("Content-Length"));
    }

    @Test
    public void servesAPageWithoutHeadUnchanged() throws Exception {
        // A page with no "<head>" must come back byte for byte.
        byte[] page = "<body>游戏</body>".getBytes(UTF_8);
        MainActivity activity = launch(new Packer.File("index.html", "text/html", page)).get();
        assertArrayEquals(page, body(fetch(activity, "https://moda.app/index.html", null)));
    }

    @Test
    public void dropsMimeParametersAndGivesBinaryNoCharset() throws Exception {
        MainActivity activity = game();
        // The gbk parameter is ignored, so JSON is still reported as utf-8. Binary gets no
        // charset.
        WebResourceResponse json = fetch(activity, "https://moda.app/d.json", null);
        assertEquals("application/json", json.getMimeType());
        assertEquals("utf-8", json.getEncoding());
        WebResourceResponse bin = fetch(activity, "https://moda.app/a.bin", null);
        assertEquals("application/octet-stream", bin.getMimeType());
        assertNull(bin.getEncoding());
    }

    @Test
    public void leavesOtherHostsToTheWebView() throws Exception {
        // null tells the WebView to load the URL itself.
        assertNull(fetch(game(), "https://example.com/index.html", null));
    }

    @Test
    public void ignoresBack() throws Exception {
        MainActivity activity = game();
        // After back is pressed the activity must not be finishing.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closesThePakWhenRecreated() throws Exception {
        // After launch the APK is open once. recreate() destroys the activity and creates a new
        // one, so a count of 1 again means the old descriptor was closed. The fetch that follows
        // shows the new activity can still serve.
        ActivityController<MainActivity> controller = launch(new Packer.File("index.html", "text/html", new byte[0]));
        String apk = controller.get().getApplicationInfo().sourceDir;
        assertEquals(1, PakTest.descriptors(apk));
        controller.recreate();
        assertEquals(1, PakTest.descriptors(apk));
        assertEquals(200, fetch(controller.get(), "https://moda.app/", null).getStatusCode());
    }

    /** Logs, in order, what the page is told and when the WebView pauses or resumes. */
    @Implements(WebView.class)
    public static class LoggingWebView extends ShadowWebView {
        /**
         * The log is static and shared by every test using this shadow, so a test clears it before
         * the steps it checks.
         */
        static final List<String> log = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            log.add(script);
        }

        @Implementation
        protected void onPause() {
            log.add("onPause");
        }

        @Implementation
        protected void onResume() {
            log.add("onResume");
        }
    }

    @Test
    @Config(shadows = LoggingWebView.class)
    public void tellsThePageOfPauseAndResume() throws Exception {
        ActivityController<MainActivity> controller = launch(new Packer.File("index.html", "text/html", new byte[0]));
        LoggingWebView.log.clear();
        // The expected order: the page hears true before the WebView pauses, and the WebView
        // resumes before the page hears false.
        controller.pause().resume();
        assertEquals(List.of("window.__MODA后台 && window.__MODA后台(true)", "onPause",
                "onResume", "window.__MODA后台 && window.__MODA后台(false)"), LoggingWebView.log);
    }
}
