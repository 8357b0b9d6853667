package com.syleren.a2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the bundled web page: calls the bridges the activity registered on its WebView the
 * way page script does (by name, arguments by position) and reads the replies the activity sends
 * back to the page's window functions.
 */
public final class Page {
    public final WebView web;
    private final PageWebView shadow;
    private final java.util.Set<Integer> read = new java.util.HashSet<>();

    public Page(Activity activity) {
        web = find(activity.getWindow().getDecorView());
        shadow = Shadow.extract(web);
    }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** The document finished loading, as the WebView reports it to the activity's client. */
    public Page loaded() {
        // Both callbacks fire at once, back to back, with a null favicon and whenever the test
        // asks, not when a real WebView finishes fetching the document.
        shadow.getWebViewClient().onPageStarted(web, shadow.getLastLoadedUrl(), null);
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        return this;
    }

    public Object bridge(String name) { return shadow.getJavascriptInterface(name); }

    /** Calls a bridge method as page script does; only @JavascriptInterface methods are reachable. */
    public Object call(String bridge, String method, Object... arguments) {
        Object target = bridge(bridge);
        if (target == null) throw new IllegalStateException("no bridge " + bridge);
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass())
            for (Method candidate : type.getDeclaredMethods())
                if (candidate.getName().equals(method) && candidate.getParameterCount() == arguments.length
                        && candidate.isAnnotationPresent(JavascriptInterface.class)) {
                    try {
                        candidate.setAccessible(true);
                        Object result = candidate.invoke(target, arguments);
                        idle();
                        return result;
                    } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
                }
        throw new IllegalStateException("no method " + bridge + "." + method);
    }

    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Waits (running the main looper) for the next script that calls window.FUNCTION whose
     * arguments match, and returns those arguments. A script is read once.
     */
    public JSONArray await(String function, Predicate<JSONArray> wanted) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            idle();
            for (int i = 0; i < shadow.scripts.size(); i++) {
                JSONArray arguments = read.contains(i) ? null : arguments(shadow.scripts.get(i), function);
                if (arguments != null && wanted.test(arguments)) { read.add(i); return arguments; }
            }
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        throw new AssertionError("no " + function + " reply; scripts: " + shadow.scripts);
    }

    /** The arguments of a script that calls window.FUNCTION as the activities send it, or null. */
    public static JSONArray arguments(String script, String function) {
        String prefix = "window." + function + "&&window." + function + "(";
        if (!script.startsWith(prefix)) return null;
        try { return new JSONArray("[" + script.substring(prefix.length(), script.length() - 1) + "]"); }
        catch (org.json.JSONException notArguments) { return null; }
    }

    /** The reply to window.FUNCTION(id, result) for this id. */
    public org.json.JSONObject reply(String function, String id) {
        return await(function, arguments -> id.equals(arguments.opt(0))).optJSONObject(1);
    }

    public java.util.List<String> scripts() { return shadow.scripts; }
}
