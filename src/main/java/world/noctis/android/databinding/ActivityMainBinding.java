/*
 * Builds a typed handle to the activity_main layout: inflate creates the view tree from the layout
 * resource, optionally adds it to a parent, and passes the root to bind. bind looks up the WebView
 * child by its ID and casts the root to FrameLayout. Callers then reach both views as fields
 * instead of repeating lookups.
 */
package world.noctis.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.noctis.android.R;

public final class ActivityMainBinding implements ViewBinding {

    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final WebView webView;

    private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull WebView webView) {
        this.rootView = rootView;
        this.webView = webView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // The layout is inflated unattached and added to the parent separately, so bind always
        // gets the inflated root itself rather than the parent.
        final View view = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        final int webViewId = R.id.webView;
        final WebView webView = ViewBindings.findChildViewById(rootView, webViewId);
        // A missing WebView fails at once, and the error message carries the ID's resource name.
        if (webView == null) {
            final String missingId = rootView.getResources().getResourceName(webViewId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        return new ActivityMainBinding((FrameLayout) rootView, webView);
    }

}
