/*
 * Gives each subclass test the application and a freshly started WebApiServer on port 80 that
 * signs with the app's HMAC key. Stopping the server after every test frees the port for the next
 * test's start.
 */
package com.zensaro.client.android.webapi;

import com.zensaro.client.android.application.RaceManagerApplicationImpl;
import com.zensaro.stubserver.WebApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs each test with the web API stand-in listening on port 80, signing with the app's key. */
@RunWith(RobolectricTestRunner.class)
public abstract class WebApiServerTestBase {

    protected RaceManagerApplicationImpl app;
    protected WebApiServer server;

    @Before
    public void startServer() throws Exception {
        app = (RaceManagerApplicationImpl) RuntimeEnvironment.getApplication();
        server = WebApiServer.start(80, app.getHmacKey());
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
