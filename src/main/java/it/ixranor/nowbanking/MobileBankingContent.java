/*
 * A Cordova activity that loads the launch URL and keeps the engine's view in a public field. It
 * acts as its own CordovaInterface: getActivity and getContext answer with itself, while activity
 * results, the thread pool and permission calls are forwarded to the inherited cordovaInterface.
 * init replaces the base setup so that the field is filled once the plugins have been initialised.
 */
package it.ixranor.nowbanking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

import java.util.concurrent.ExecutorService;

/**
 * The Cordova activity that shows the bank's page. It is itself the plugins' {@link CordovaInterface},
 * so that plugins may cast {@code cordova} to it and reach {@link #viewGenerale}.
 */
public class MobileBankingContent extends CordovaActivity implements CordovaInterface {

    public WebView viewGenerale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }

    @Override
    protected void init() {
        appView = makeWebView();
        createViews();
        // The view is initialised only if makeWebView did not already do it.
        if (!appView.isInitialized()) {
            // Passing this activity rather than the inherited interface makes plugins receive it
            // as their cordova object.
            appView.init(this, pluginEntries, preferences);
        }
        // Hands the plugin manager to the inherited interface, which the forwarding methods below
        // depend on.
        cordovaInterface.onCordovaInit(appView.getPluginManager());
        // The cast holds only when the engine's view is an android WebView.
        viewGenerale = (WebView) appView.getView();
    }

    @Override
    public AppCompatActivity getActivity() {
        // Returning itself works because CordovaActivity is an AppCompatActivity.
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // Delegated so that the inherited interface still tracks which plugin is waiting for the
        // result.
        cordovaInterface.startActivityForResult(command, intent, requestCode);
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        cordovaInterface.setActivityResultCallback(plugin);
    }

    @Override
    public ExecutorService getThreadPool() {
        return cordovaInterface.getThreadPool();
    }

    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        cordovaInterface.requestPermission(plugin, requestCode, permission);
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        cordovaInterface.requestPermissions(plugin, requestCode, permissions);
    }

    @Override
    public boolean hasPermission(String permission) {
        return cordovaInterface.hasPermission(permission);
    }
}
