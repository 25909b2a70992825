/*
 * One callback serves every button of the popup; viewId says which one was clicked.
 */
package com.zensaro.client.android.viewcallback;

/**
 * Called back by a popup with a string (a race uuid) and the id of the view that was clicked.
 */
public interface StringBasedCallback {

    public void callback(String uuid, int viewId);
}
