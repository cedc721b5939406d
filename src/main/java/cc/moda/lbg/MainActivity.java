/*
 * Shows one full-screen WebView whose page comes from an encrypted archive instead of the network.
 * onCreate first records the APK path so the Pak constructor can open the archive, then sets up
 * the window and the WebView and loads index.html from a host name that its WebViewClient answers
 * itself. Each request for that host is matched to a Pak entry and decrypted on demand, with
 * partial responses for byte ranges and a small script injected into index.html. Pause and resume
 * reach the page through a global JavaScript hook, and onDestroy releases the WebView before the
 * archive.
 */
package cc.moda.lbg;

import C.b_2;

import L.a_2;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import e.k_2;
import e.l_2;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import y.b0;
import y.o0;
import y.p0;

public final class MainActivity extends l_2 {
    private Pak pak;
    private WebView web;
    /**
     * Every request to this host gets a response from the interceptor below, either an entry or a
     * 404, so this WebView never fetches the name over the network.
     */
    private final String host = "moda.app";

    public MainActivity() {
        getSavedStateRegistry().c("androidx:appcompat", new a_2(this));
        addOnContextAvailableListener(new k_2(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the Pak is built, because its constructor opens the APK through this
        // static path.
        Pak.Companion.setApkPath(getApplicationInfo().sourceDir);
        pak = new Pak(getAssets(), BuildConfig.SEED);

        Window window = getWindow();
        // Older versions use the legacy system UI flags to lay the content out behind the status
        // and navigation bars, with a layout that stays stable as the bars show and hide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            b0.a(window, false);
        } else {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        View decor = window.getDecorView();
        C.e_2 insets = new C.e_2(decor);
        b_2 controller;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            controller = new p0(window, insets);
        } else {
            controller = new o0(window, insets);
        }
        controller.A();
        controller.Q();
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        web = new WebView(this);
        web.setBackgroundColor(0xfff4ece0);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setHapticFeedbackEnabled(true);

        WebSettings set = web.getSettings();
        set.setJavaScriptEnabled(true);
        // Resources are not taken from the HTTP cache.
        set.setCacheMode(WebSettings.LOAD_NO_CACHE);
        set.setDomStorageEnabled(true);
        set.setMediaPlaybackRequiresUserGesture(false);
        // The page cannot load file: or content: URLs.
        set.setAllowFileAccess(false);
        set.setAllowContentAccess(false);
        set.setUseWideViewPort(true);
        set.setLoadWithOverviewMode(true);
        set.setSupportZoom(false);
        set.setBuiltInZoomControls(false);
        set.setDisplayZoomControls(false);
        // Fixes text scaling at 100 percent, so the system font size does not reflow the page.
        set.setTextZoom(100);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // areEqual also copes with a null host, such as a data: URL, which then loads
                // normally.
                if (!Intrinsics.areEqual(url.getHost(), host)) return null;
                String path = url.getPath();
                if (path == null) path = "/";
                // strip leading slashes
                int from = 0;
                while (from < path.length() && path.charAt(from) == '/') from++;
                String name = path.substring(from);
                // A bare "/" or "///" leaves an empty name, which maps to index.html.
                // "//css/a.css" becomes "css/a.css". The query string is not part of getPath, so
                // it plays no part in the lookup.
                if (name.length() == 0) name = "index.html";
                Pak.Entry e = pak.getFiles().get(name);
                // An unknown name gets a plain-text 404 here instead of falling through to the
                // network.
                if (e == null) {
                    byte[] b = ("404 " + name).getBytes(Charsets.UTF_8);
                    return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, new ByteArrayInputStream(b));
                }
                String mime = e.getMime();
                // The stored type may carry parameters. "text/html; charset=utf-8" is cut to
                // "text/html" and trimmed, since WebResourceResponse takes the encoding
                // separately.
                int semi = mime.indexOf(';');
                if (semi != -1) mime = mime.substring(0, semi);
                int lo = 0, hi = mime.length();
                while (lo < hi && (Character.isWhitespace(mime.charAt(lo)) || Character.isSpaceChar(mime.charAt(lo)))) lo++;
                while (hi > lo && (Character.isWhitespace(mime.charAt(hi - 1)) || Character.isSpaceChar(mime.charAt(hi - 1)))) hi--;
                mime = mime.substring(lo, hi);
                // charset only for text-ish types
                String charset = null;
                if (mime.startsWith("text/") || mime.equals("application/json")) charset = "utf-8";
                // Range support
                String range = request.getRequestHeaders().get("Range");
                // Only the "bytes=" form is handled. Any other Range value falls through to a full
                // 200 response.
                if (range != null && range.startsWith("bytes=")) {
                    String spec = range.substring(6);
                    List<String> r = new ArrayList<>();
                    int at = 0;
                    int dash;
                    // Splits on every dash and uses only the first two parts. On a 1000-byte
                    // entry, "bytes=100-199" gives start 100, end 199, Content-Range "bytes
                    // 100-199/1000" and 100 bytes. "bytes=500-" leaves the second part empty, so
                    // end stays 999.
                    while ((dash = spec.indexOf('-', at)) != -1) {
                        r.add(spec.substring(at, dash));
                        at = dash + 1;
                    }
                    r.add(spec.substring(at));
                    Long sv = StringsKt.toLongOrNull(r.get(0));
                    long start = sv != null ? sv : 0L;
                    long end = e.getLen() - 1;
                    if (r.size() > 1) {
                        Long ev = StringsKt.toLongOrNull(r.get(1));
                        // The end is capped at the last byte, so a range past the entry is
                        // shortened, not rejected.
                        if (ev != null) end = Math.min(ev, e.getLen() - 1);
                    }
                    // A start past the entry, or after the end, skips the partial response, and
                    // the whole entry is sent with status 200.
                    if (start < e.getLen() && start <= end) {
                        // read takes an exclusive end, hence end + 1.
                        byte[] data = pak.read(e, start, end + 1);
                        Map<String, String> headers = MapsKt.mapOf(new Pair[]{
                                new Pair<>("Accept-Ranges", "bytes"),
                                new Pair<>("Content-Range", "bytes " + start + "-" + end + "/" + e.getLen()),
                                new Pair<>("Content-Length", String.valueOf(data.length))});
                        return new WebResourceResponse(mime, charset, 206, "Partial Content", headers, new ByteArrayInputStream(data));
                    }
                }

                // A ranged response above never gets the script, so only full loads of index.html
                // carry it.
                byte[] data = pak.read(e, 0L, e.getLen());
                // mark the page as running inside the app shell
                if (name.equals("index.html")) {
                    String html = new String(data, Charsets.UTF_8);
                    // Only the first exact "<head>" tag is matched. A tag with attributes or in
                    // another case is not found, and the page is sent unchanged. The script sits
                    // right after the tag, so it runs before scripts later in the head.
                    int i = html.indexOf("<head>");
                    String inject = "<head>" +
                            "<script>" +
                            "window.__MODA壳=true;" +
                            "document.documentElement.classList.add('壳');" +
                            "</script>";
                    if (i >= 0) html = html.substring(0, i) + inject + html.substring(i + 6);
                    data = html.getBytes(Charsets.UTF_8);
                }
                Map<String, String> headers = MapsKt.mapOf(new Pair[]{
                        new Pair<>("Accept-Ranges", "bytes"),
                        new Pair<>("Content-Length", String.valueOf(data.length))});
                return new WebResourceResponse(mime, charset, 200, "OK", headers, new ByteArrayInputStream(data));
            }
        });
        setContentView(web);
        web.loadUrl("https://" + host + "/index.html");
    }

    // Back navigation is intentionally ignored.
    @Override public void onBackPressed() { }

    @Override public void onPause() {
        super.onPause();
        // The hook runs before web.onPause, while the WebView is still active. The && guard makes
        // the call a no-op when the page has not defined the hook.
        web.evaluateJavascript("window.__MODA后台 && window.__MODA后台(true)", null);
        web.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        // This mirrors onPause: the WebView resumes first, then the page is told with false that
        // it is back in the foreground.
        web.onResume();
        web.evaluateJavascript("window.__MODA后台 && window.__MODA后台(false)", null);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // The WebView goes first, so that no request reads the pak after its file is closed.
        web.destroy();
        pak.close();
    }
}
