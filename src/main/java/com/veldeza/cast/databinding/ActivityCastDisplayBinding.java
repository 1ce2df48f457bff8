/*
 * Binds the activity_cast_display layout's child views to typed public fields, so callers reach
 * them without repeated lookups. Callers either inflate the layout through one of the inflate
 * overloads, which hand the new root to bind, or pass an already inflated root to bind directly.
 * bind looks up each required child by ID in a fixed order and builds the binding only when every
 * lookup succeeds. Otherwise it throws, naming the first ID that was not found. The root
 * FrameLayout is held twice: as the field behind getRoot and as the public root field.
 */
package com.veldeza.cast.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veldeza.cast.R;

/**
 * View binding for the activity_cast_display layout.
 */
public final class ActivityCastDisplayBinding implements ViewBinding {

    /**
     * Backs getRoot; when built through bind it is the same object as the public root field.
     */
    private final FrameLayout rootView;

    public final TextView errorMessage;
    public final LinearLayout errorOverlay;
    public final TextView errorUrl;
    public final TextView identifyOverlay;
    public final LinearLayout loadingOverlay;
    public final TextView offlineIndicator;
    public final Button retryButton;
    public final TextView retryCountdown;
    /**
     * Not found by ID: bind casts the root view itself, so this is the same object that getRoot
     * returns.
     */
    public final FrameLayout root;
    public final View screenOffOverlay;
    public final FrameLayout webviewContainer;

    /**
     * Private, so instances come only from bind, which guarantees that no field is null.
     */
    private ActivityCastDisplayBinding(FrameLayout rootView,
                                        TextView errorMessage,
                                        LinearLayout errorOverlay,
                                        TextView errorUrl,
                                        TextView identifyOverlay,
                                        LinearLayout loadingOverlay,
                                        TextView offlineIndicator,
                                        Button retryButton,
                                        TextView retryCountdown,
                                        FrameLayout root,
                                        View screenOffOverlay,
                                        FrameLayout webviewContainer) {
        this.rootView = rootView;
        this.errorMessage = errorMessage;
        this.errorOverlay = errorOverlay;
        this.errorUrl = errorUrl;
        this.identifyOverlay = identifyOverlay;
        this.loadingOverlay = loadingOverlay;
        this.offlineIndicator = offlineIndicator;
        this.retryButton = retryButton;
        this.retryCountdown = retryCountdown;
        this.root = root;
        this.screenOffOverlay = screenOffOverlay;
        this.webviewContainer = webviewContainer;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attachment, so the caller must attach the returned root
     * itself.
     */
    public static ActivityCastDisplayBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityCastDisplayBinding inflate(LayoutInflater inflater,
                                                      ViewGroup parent,
                                                      boolean attachToParent) {
        // Always inflates without attaching and adds the view separately afterwards; the parent is
        // still passed so the root can take layout params from it. When attachToParent is true,
        // parent must be non-null, or addView fails.
        View root = inflater.inflate(R.layout.activity_cast_display, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityCastDisplayBinding bind(View rootView) {
        // Holds the ID of the most recent lookup, so that after a failed lookup it identifies the
        // missing view for the error message.
        int id;
        id = R.id.error_message;
        // Lookups run in a fixed order and stop at the first miss. If both error_url and
        // retry_button are absent, only error_url is reported.
        TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
        if (errorMessage != null) {
            id = R.id.error_overlay;
            LinearLayout errorOverlay = ViewBindings.findChildViewById(rootView, id);
            if (errorOverlay != null) {
                id = R.id.error_url;
                TextView errorUrl = ViewBindings.findChildViewById(rootView, id);
                if (errorUrl != null) {
                    id = R.id.identify_overlay;
                    TextView identifyOverlay = ViewBindings.findChildViewById(rootView, id);
                    if (identifyOverlay != null) {
                        id = R.id.loading_overlay;
                        LinearLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
                        if (loadingOverlay != null) {
                            id = R.id.offline_indicator;
                            TextView offlineIndicator = ViewBindings.findChildViewById(rootView, id);
                            if (offlineIndicator != null) {
                                id = R.id.retry_button;
                                Button retryButton = ViewBindings.findChildViewById(rootView, id);
                                if (retryButton != null) {
                                    id = R.id.retry_countdown;
                                    TextView retryCountdown = ViewBindings.findChildViewById(rootView, id);
                                    if (retryCountdown != null) {
                                        // Throws ClassCastException when the root is not a
                                        // FrameLayout, but only after the eight earlier lookups
                                        // have succeeded.
                                        FrameLayout root = (FrameLayout) rootView;
                                        id = R.id.screen_off_overlay;
                                        View screenOffOverlay = ViewBindings.findChildViewById(rootView, id);
                                        if (screenOffOverlay != null) {
                                            id = R.id.webview_container;
                                            FrameLayout webviewContainer = ViewBindings.findChildViewById(rootView, id);
                                            if (webviewContainer != null) {
                                                // The same root object fills both the rootView and
                                                // root parameters.
                                                return new ActivityCastDisplayBinding(
                                                        root,
                                                        errorMessage,
                                                        errorOverlay,
                                                        errorUrl,
                                                        identifyOverlay,
                                                        loadingOverlay,
                                                        offlineIndicator,
                                                        retryButton,
                                                        retryCountdown,
                                                        root,
                                                        screenOffOverlay,
                                                        webviewContainer);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; id still holds that lookup's ID because each
        // branch assigns id before searching. getResourceName returns the full package:type/entry
        // form.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
