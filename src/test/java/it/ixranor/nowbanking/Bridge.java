package it.ixranor.nowbanking;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Test helper: starts the app as the launcher does and calls plugins as the page's bridge does. */
public final class Bridge {
    public final MobileBankingContent activity;
    /**
     * Every PluginResult from every exec call, in arrival order.
     */
    public final List<PluginResult> results = new ArrayList<>();

    private Bridge(MobileBankingContent activity) {
        this.activity = activity;
    }

    /**
     * MobileBanking started, then the activity its intent names, whose web view then reports the
     * page loaded as a real one does (Robolectric's never does, and Cordova's load timeout would
     * show its error).
     */
    public static Bridge start() {
        MobileBanking launcher = Robolectric.buildActivity(MobileBanking.class).setup().get();
        // The launcher hands over through an intent, and that intent is replayed to build the
        // content activity.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Bridge bridge = new Bridge(Robolectric.buildActivity(MobileBankingContent.class, next).setup().get());
        WebView web = bridge.activity.viewGenerale;
        String url = shadowOf(web).getLastLoadedUrl();
        // Started comes before finished, in the order a real web view reports a load.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return bridge;
    }

    public PluginManager plugins() {
        return ((SystemWebView) activity.viewGenerale).getCordovaWebView().getPluginManager();
    }

    /** PluginManager's plugin for the service, executed with the page's raw JSON arguments. */
    public boolean exec(String service, String action, String jsonArgs) throws Exception {
        CordovaPlugin plugin = plugins().getPlugin(service);
        // The id is the service plus the result count, so each call gets a distinct id. Results go
        // into the list instead of to a web view.
        CallbackContext callback = new CallbackContext(service + results.size(), null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        boolean handled = plugin.execute(action, jsonArgs, callback);
        // Idling lets results posted to the main thread arrive before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    public String lastMessage() {
        if (results.isEmpty()) {
            return null;
        }
        PluginResult last = results.get(results.size() - 1);
        // String results are returned as they are. Other kinds, such as booleans, fall back to
        // getMessage.
        return last.getStrMessage() != null ? last.getStrMessage() : last.getMessage();
    }

    public String lastJavascript() {
        return shadowOf(activity.viewGenerale).getLastEvaluatedJavascript();
    }
}
