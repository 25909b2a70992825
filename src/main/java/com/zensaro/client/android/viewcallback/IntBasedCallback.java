/*
 * Lets one callback serve several popup buttons by switching on viewId.
 */
package com.zensaro.client.android.viewcallback;

/**
 * Called back by a popup with a number (a leg number) and the id of the view that was clicked.
 */
public interface IntBasedCallback {

    public void callback(int legNumber, int viewId);
}
