// Stand-in for the Localytics analytics library: a no-network session that sends nothing anywhere.
package com.localytics.android;

import android.content.Context;

import java.util.Map;

public class LocalyticsSession {

    public LocalyticsSession(Context context, String applicationKey) {
    }

    public void open() {
    }

    public void close() {
    }

    public void upload() {
    }

    public void tagEvent(String event) {
    }

    /**
     * The attributes are ignored here, while Localytics stores them with the event in the open
     * session.
     */
    public void tagEvent(String event, Map<String, String> attributes) {
    }
}
