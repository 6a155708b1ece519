/*
 * Robolectric tests that start MainActivity with different intents and then check the URL its
 * WebView last loaded, read through the Robolectric shadow. The helpers build fake requests and
 * errors and pass them straight to the activity's WebViewClient, so mirror failover, link routing
 * and back handling run without a network. Each test launches its own activity. fail reads the
 * currently loaded URL, so it only makes sense after the activity has loaded a page.
 */
package world.noctis.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import world.noctis.android.databinding.ActivityMainBinding;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A plain launch loads this URL, and it stays loaded when a link is refused or an error comes
     * from a subframe.
     */
    private static final String FIRST = "https://web.mirror-one.example/";

    private static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static String loaded(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /**
     * Only the URL and the main-frame flag vary here; every request is a GET with a gesture and no
     * redirect.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Reports a host-lookup failure for the page currently shown, as a failed navigation would.
     */
    private static void fail(MainActivity activity, boolean mainFrame) {
        WebView view = webView(activity);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        view.getWebViewClient().onReceivedError(view, request(loaded(activity), mainFrame), error);
    }

    @Test
    public void startLoadsFirstCandidateWithJavaScriptAndUserAgent() {
        MainActivity activity = launch(new Intent());
        assertEquals(FIRST, loaded(activity));
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
        assertTrue(webView(activity).getSettings().getUserAgentString().endsWith(" NoctisAndroid/0.1.1"));
    }

    @Test
    public void linkGivenToActivityIsLoadedOnlyWhenAllowed() {
        // The double dot inside a file name is accepted, because only a real parent-directory
        // segment, as in the refused list, escapes the asset folder. The http form of an app host
        // is also refused.
        for (String allowed : new String[] {"https://app.main-site.example/x", "file:///android_asset/www/a..b.html"}) {
            assertEquals(allowed, loaded(launch(new Intent(Intent.ACTION_VIEW, Uri.parse(allowed)))));
        }
        for (String refused : new String[] {
            "https://other.example/", "http://web.main-site.example/", "file:///android_asset/../secret.html"}) {
            assertEquals(FIRST, loaded(launch(new Intent(Intent.ACTION_VIEW, Uri.parse(refused)))));
        }
    }

    @Test
    public void localModeLoadsBundledPageAndKeepsItOnError() throws Exception {
        MainActivity activity = launch(new Intent().putExtra("noctis_local", true));
        assertEquals("file:///android_asset/www/index.html", loaded(activity));
        // Throws IOException if the bundled page is not packaged, which proves the local URL
        // points at a real asset.
        activity.getAssets().open("www/index.html").close();
        // In local mode a main-frame error keeps the bundled page and does not fall back to a
        // remote mirror.
        fail(activity, true);
        assertEquals("file:///android_asset/www/index.html", loaded(activity));
    }

    @Test
    public void mainFrameErrorsWalkTheCandidatesOnceAndStopAtTheLast() {
        MainActivity activity = launch(new Intent());
        // Subframe errors are ignored and do not advance the candidate list.
        fail(activity, false);
        assertEquals(FIRST, loaded(activity));
        String[] next = {
            "https://web.main-site.example/", "https://web.mirror-two.example/", "https://web.mirror-three.example/"};
        // Each main-frame error moves to the next candidate in turn: FIRST, then main-site,
        // mirror-two and mirror-three.
        for (String url : next) {
            fail(activity, true);
            assertEquals(url, loaded(activity));
        }
        // After the last candidate, another error keeps it loaded; the list does not wrap around
        // to the start.
        fail(activity, true);
        assertEquals("https://web.mirror-three.example/", loaded(activity));
    }

    @Test
    public void appHostsStayInWebViewOtherHostsOpenInBrowser() {
        MainActivity activity = launch(new Intent());
        WebView view = webView(activity);
        WebViewClient client = view.getWebViewClient();
        // A subdomain of an app host, loopback with a port, and about:blank all return false, so
        // the WebView loads them itself.
        for (String inside : new String[] {"https://sub.mirror-two.example/p", "http://127.0.0.1:8080/", "about:blank"}) {
            assertFalse(client.shouldOverrideUrlLoading(view, request(inside, true)));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        // othermain-site only shares a suffix with an app host, without a dot boundary, so it is
        // sent to an external browser.
        for (String outside : new String[] {"https://othermain-site.example/", "https://news.example/a"}) {
            assertTrue(client.shouldOverrideUrlLoading(view, request(outside, true)));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(outside, started.getDataString());
        }
        // With this check on, Robolectric throws ActivityNotFoundException when no app handles the
        // intent. The next call still returns true, so the client handles that failure itself.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, request("nohandler://news.example/a", true)));
    }

    @Test
    public void backGoesBackInHistoryThenFinishes() {
        MainActivity activity = launch(new Intent());
        // While the page has history, back calls goBack and the activity keeps running.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView(activity)).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        // The back callback stays active even after finishing has begun, so back still goes back
        // in history.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, shadowOf(webView(activity)).getGoBackInvocations());
    }

    @Test
    public void bindingWithoutWebViewNamesTheMissingId() {
        // A bare FrameLayout has no child with the webView id, so bind cannot find the view and
        // throws.
        FrameLayout root = new FrameLayout(launch(new Intent()));
        NullPointerException e = assertThrows(NullPointerException.class, () -> ActivityMainBinding.bind(root));
        assertEquals("Missing required view with ID: world.noctis.android:id/webView", e.getMessage());
    }
}
