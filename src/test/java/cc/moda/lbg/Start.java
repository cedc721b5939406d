/*
 * Helpers that the activity tests use, plus a runnable test that launches the activity on the
 * packaged pak. It prints the response for the URL the WebView loaded, then for each
 * space-separated path in the "get" system property, each with an optional "@range".
 */
package cc.moda.lbg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start, as the README tells; plain {@code mvn test} leaves it out. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Expects the WebView to be the first child of the content view.
     */
    static WebView web(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Asks the activity's WebViewClient for url as the WebView would; range is a Range header or null. */
    static WebResourceResponse fetch(Activity activity, String url, String range) {
        // Without a range, the request carries no headers at all.
        Map<String, String> headers = range == null ? Map.of() : Map.of("Range", range);
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            // Only the URL and headers vary. The request is always a GET on the main frame, with
            // no gesture and no redirect.
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
        WebView web = web(activity);
        // Calls the client directly, as the WebView would, so the response is whatever the client
        // returns, null included.
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String loaded = shadowOf(web(activity)).getLastLoadedUrl();
        print(activity, loaded, null);
        // For example, -Dget="/a.bin@bytes=0-9 /x" makes two requests. An unset property splits to
        // one empty string, which is skipped.
        for (String arg : System.getProperty("get", "").split(" ")) {
            if (arg.isEmpty()) continue;
            int at = arg.indexOf('@');
            String path = at < 0 ? arg : arg.substring(0, at);
            print(activity, path.startsWith("http") ? path : "https://moda.app" + path, at < 0 ? null : arg.substring(at + 1));
        }
    }

    private static void print(Activity activity, String url, String range) throws Exception {
        System.out.println("GET " + url + (range == null ? "" : " Range: " + range));
        WebResourceResponse r = fetch(activity, url, range);
        if (r == null) {
            System.out.println("null: the WebView loads it itself\n");
            return;
        }
        byte[] body = r.getData().readAllBytes();
        System.out.println(r.getStatusCode() + " " + r.getReasonPhrase() + ", " + r.getMimeType() + ", charset " + r.getEncoding());
        System.out.println(r.getResponseHeaders());
        // The body is decoded only when an encoding is given; otherwise only its byte count is
        // printed. An unknown encoding name throws UnsupportedEncodingException.
        System.out.println(r.getEncoding() != null ? new String(body, r.getEncoding()) : "(" + body.length + " bytes)");
        System.out.println();
    }
}
