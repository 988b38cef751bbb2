/*
 * Stand-in for the hybrid-app host's web view (the host itself is not here): it holds the app's
 * Context and the app's config.xml that the host is given.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;

import java.io.File;

public class UZWebView {
    private final Context context;
    private final File config;

    public UZWebView(Context context, File config) {
        this.context = context;
        this.config = config;
    }

    public Context getContext() {
        return context;
    }

    public File getConfig() {
        return config;
    }
}
