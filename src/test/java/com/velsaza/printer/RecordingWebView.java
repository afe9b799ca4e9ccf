/*
 * Shadows WebView so each script handed to evaluateJavascript is appended, with its callback, to
 * two static lists at the same index; tests answer a script through that index.
 */
package com.velsaza.printer;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script native code runs on the page (Robolectric's WebView keeps only the last). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<String> scripts = new ArrayList<String>();
    static final List<ValueCallback<String>> callbacks = new ArrayList<ValueCallback<String>>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Adding both under one lock keeps the indexes paired; the lists are never cleared, so
        // readers note the size first.
        synchronized (scripts) { scripts.add(script); callbacks.add(callback); }
        super.evaluateJavascript(script, callback);
    }
}
