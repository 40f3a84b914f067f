package com.zenlenor.mostaza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

/**
 * The "LocalStorage" object of the e-commerce pages: keeps their values in the app, so they
 * outlive the WebView.
 */
public class LocalStorageJavaScriptInterface {

    private final SharedPreferences storage;

    public LocalStorageJavaScriptInterface(Context context) {
        // Every instance opens the same file, so a value set from one WebView is read by any later
        // instance.
        storage = context.getSharedPreferences("LOCAL_STORAGE", Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public String getItem(String key) {
        // An unset key gives null, as the page's own localStorage would.
        return storage.getString(key, null);
    }

    @JavascriptInterface
    public void setItem(String key, String value) {
        // apply() writes to disk later, but getItem() sees the value at once.
        storage.edit().putString(key, value).apply();
    }

    @JavascriptInterface
    public void removeItem(String key) {
        storage.edit().remove(key).apply();
    }
}
