/*
 * Binds the views of the activity_web layout into typed fields, so callers don't have to look them
 * up by ID. inflate builds the layout from a LayoutInflater, optionally adds it to a parent, then
 * hands it to bind. bind finds each required child by ID in a fixed order and throws on the first
 * one that is absent. The root is a SwipeRefreshLayout stored twice: as the private root that
 * getRoot returns, and as the public swipe field.
 */
package com.selnera.memberapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selnera.memberapp.R;

public final class ActivityWebBinding implements ViewBinding {
    public final Button btnRetry;
    public final LinearLayout errorView;
    public final ProgressBar progress;
    /**
     * rootView and swipe always hold the same object, because bind passes the cast root view for
     * both.
     */
    private final SwipeRefreshLayout rootView;
    public final SwipeRefreshLayout swipe;
    public final TextView tvErrorTip;
    public final WebView web;
    public final FrameLayout webRoot;

    private ActivityWebBinding(SwipeRefreshLayout rootView, Button btnRetry, LinearLayout errorView, ProgressBar progress, SwipeRefreshLayout swipe, TextView tvErrorTip, WebView web, FrameLayout webRoot) {
        this.rootView = rootView;
        this.btnRetry = btnRetry;
        this.errorView = errorView;
        this.progress = progress;
        this.swipe = swipe;
        this.tvErrorTip = tvErrorTip;
        this.web = web;
        this.webRoot = webRoot;
    }

    /**
     * Passes a null parent and false, so the returned root has no parent and no layout params
     * taken from one.
     */
    public static ActivityWebBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static ActivityWebBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // Inflates with attachToRoot false so the parent's layout params still apply; attaching is
        // done separately below only when attachToParent is true.
        View view = layoutInflater.inflate(R.layout.activity_web, viewGroup, false);
        // When attachToParent is true, viewGroup must be non-null or addView throws.
        if (attachToParent) {
            viewGroup.addView(view);
        }
        return bind(view);
    }

    public static ActivityWebBinding bind(View view) {
        // viewId is reassigned before each lookup, so that when a lookup returns null it still
        // holds the failing ID for the exception message at the end.
        int viewId = R.id.btnRetry;
        Button button = ViewBindings.findChildViewById(view, viewId);
        if (button != null) {
            viewId = R.id.errorView;
            LinearLayout linearLayout = ViewBindings.findChildViewById(view, viewId);
            if (linearLayout != null) {
                viewId = R.id.progress;
                ProgressBar progressBar = ViewBindings.findChildViewById(view, viewId);
                // If the root view is not a SwipeRefreshLayout, the cast below throws
                // ClassCastException instead of the NullPointerException used for missing
                // children.
                if (progressBar != null) {
                    // The root view itself is the swipe layout
                    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view;
                    viewId = R.id.tvErrorTip;
                    TextView textView = ViewBindings.findChildViewById(view, viewId);
                    if (textView != null) {
                        viewId = R.id.web;
                        WebView webView = ViewBindings.findChildViewById(view, viewId);
                        if (webView != null) {
                            viewId = R.id.webRoot;
                            FrameLayout frameLayout = ViewBindings.findChildViewById(view, viewId);
                            if (frameLayout != null) {
                                return new ActivityWebBinding(swipeRefreshLayout, button, linearLayout, progressBar, swipeRefreshLayout, textView, webView, frameLayout);
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null; getResourceName turns the numeric ID into
        // its resource name, so the message identifies the missing view.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(viewId)));
    }

    @Override // androidx.viewbinding.ViewBinding
    public SwipeRefreshLayout getRoot() {
        return this.rootView;
    }
}
