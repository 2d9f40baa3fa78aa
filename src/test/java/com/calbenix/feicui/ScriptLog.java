package com.calbenix.feicui;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script the bridges evaluate, where ShadowWebView keeps only the last. */
@Implements(WebView.class)
public class ScriptLog extends ShadowWebView {

    static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }

    static String last() {
        return SCRIPTS.isEmpty() ? null : SCRIPTS.get(SCRIPTS.size() - 1);
    }

    /** The script a bridge evaluates to hand the page's resolver a result. */
    static String resolve(String resolver, int cb, boolean ok, String payload) {
        return "window." + resolver + "&&window." + resolver + "(" + cb + "," + ok + "," + JSONObject.quote(payload) + ")";
    }

    /** The quoted string a resolve script hands the page, decoded. */
    static String payload(String script) throws Exception {
        return (String) new JSONTokener(script.substring(script.indexOf(",\"") + 1)).nextValue();
    }
}
