/*
 * Implementers get only the settled screen's index, through afterSnap.
 */
package com.zensaro.client.android.viewlistener;

/**
 * Told which screen a swiped view has settled on.
 */
public interface SnapListener {

    public void afterSnap(int screen);
}
