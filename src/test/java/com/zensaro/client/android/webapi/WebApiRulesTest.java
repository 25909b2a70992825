/*
 * Checks the web API rules against the server that WebApiServerTestBase starts: the HMAC helper's
 * output form, the four outcomes of WebRequestFetcherImpl, which URLs give a race short id, and
 * the message and buttons of the download dialog for each stored race status. Outcome captures the
 * last callback the fetcher made, as a string that can be compared.
 */
package com.zensaro.client.android.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zensaro.client.android.R;
import com.zensaro.client.android.model.AndroidRace;
import com.zensaro.client.android.sms.SmsReceiver;
import com.zensaro.client.android.viewcontroller.DownloadSharedRaceDialogActivity;
import com.zensaro.util.HmacUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebApiRulesTest extends WebApiServerTestBase {

    @Test
    public void hmacIsBase64HmacSha256() throws Exception {
        // RFC 4231 test case 2
        assertEquals("W9zBRr9gdU5qBCQmCJV1x1oAPwidJzmDnexYuWTsOEM=", HmacUtil.computeHmacSha256("Jefe", "what do ya want for nothing?"));
    }

    @Test
    public void fetcherChecksTheSignatureOfTheGunzippedReply() {
        Outcome ok = new Outcome();
        // The server stores the posted race, which the second assertion reads back. Its signed
        // reply carries a new eight-character shortId and echoes the uuid.
        new WebRequestFetcherImpl(app.getHmacKey(), "1.0").doWebPost("http://api.raceshare.example/1.0/r",
                "{\"uuid\":\"ra__1\",\"name\":\"Gzipped\"}", ok);
        assertTrue(ok.result, ok.result.matches("valid \\{\"shortId\":\"[a-z0-9]{8}\",\"uuid\":\"ra__1\"}"));
        assertEquals("Gzipped", server.races.values().iterator().next().get("name").getAsString());

        Outcome wrongKey = new Outcome();
        // The server signs with the app key, so a fetcher holding another key reports invalidHmac.
        // It still passes on the body, which echoes the requested url.
        new WebRequestFetcherImpl("another key", "1.0").doWebRequest("http://api.raceshare.example/1.0", wrongKey);
        assertEquals("invalidHmac {\"url\":\"http://api.raceshare.example/1.0\"}", wrongKey.result);

        Outcome down = new Outcome();
        // Nothing listens on port 1, so the connection fails and httperror is reported.
        new WebRequestFetcherImpl(app.getHmacKey(), "1.0").doWebRequest("http://localhost:1/1.0", down);
        assertEquals("httperror", down.result);
        Outcome badUrl = new Outcome();
        // The space in the path makes the URL invalid, so invalidUrl is reported.
        new WebRequestFetcherImpl(app.getHmacKey(), "1.0").doWebRequest("http://api.raceshare.example/1.0/r/a b", badUrl);
        assertEquals("invalidUrl", badUrl.result);
    }

    @Test
    public void shortIdsAreEightLowercaseLettersDigitsUnderscoresOrHyphens() {
        // SmsReceiver takes exactly the eight allowed characters after /r/ ("ab12cd34xyz" gives
        // "ab12cd34"). Seven characters or upper case do not match, and the app's own scheme gives
        // an empty string. DownloadSharedRaceDialogActivity accepts only that scheme.
        assertEquals("ab12_-yz", SmsReceiver.getRaceIdFromUrl("Join: http://m.raceshare.example/r/ab12_-yz please"));
        assertEquals("ab12cd34", SmsReceiver.getRaceIdFromUrl("http://m.raceshare.example/r/ab12cd34xyz"));
        assertFalse(SmsReceiver.match("http://m.raceshare.example/r/ab12cd3"));
        assertFalse(SmsReceiver.match("http://m.raceshare.example/r/AB12CD34"));
        assertEquals("", SmsReceiver.getRaceIdFromUrl("zensaro://race/download/ab12cd34"));
        assertEquals("ab12cd34", DownloadSharedRaceDialogActivity.getRaceIdFromUrl("zensaro://race/download/ab12cd34"));
        assertFalse(DownloadSharedRaceDialogActivity.match("zensaro://race/download/ab12"));
        assertEquals("", DownloadSharedRaceDialogActivity.getRaceIdFromUrl("http://m.raceshare.example/r/ab12cd34"));
    }

    @Test
    public void downloadDialogShowsTheRaceStatus() {
        // The status00 and status05 stubs keep whatever status addRaceStub gives. status05 is then
        // marked for downloading, while status10 and status12 get explicit status values.
        app.addRaceStub("status00", "Web");
        app.addRaceStub("status05", "Web");
        app.getDB().setRaceForDownloading("status05");
        setStatus("status10", 10);
        setStatus("status12", 12);

        // A null short id finds no race, so only the Close button is offered.
        assertDialog(null, "Sorry. The race short code was not found", false, "Close");
        assertDialog("status00", app.getString(R.string.text_shared_race_received), true, "Cancel");
        assertDialog("status05", "This race is already in the queue to be downloaded", false, "OK");
        assertDialog("status10", "This race is currently being downloaded", false, "OK");
        assertDialog("status12", "hmm, why are are here?", false, "Cancel");
    }

    private void setStatus(String shortId, int status) {
        app.addRaceStub(shortId, "Web");
        AndroidRace race = app.getDB().fetchRaceWithShortId(shortId);
        race.setStatus(status);
        race.persist(app.getDB(), true);
    }

    /** cancel is the text of the cancel button, which closes the dialog, or null when it is hidden. */
    private void assertDialog(String shortId, String message, boolean okShown, String cancel) {
        // The dialog reads the short id from the RACE_SHORT_ID extra.
        Intent open = new Intent(app, DownloadSharedRaceDialogActivity.class).putExtra("RACE_SHORT_ID", shortId);
        DownloadSharedRaceDialogActivity dialog = Robolectric.buildActivity(DownloadSharedRaceDialogActivity.class, open).setup().get();
        assertEquals(message, ((TextView) dialog.findViewById(R.id.text__download_race_dialog__message)).getText().toString());
        assertEquals(okShown, dialog.findViewById(R.id.button_ok).getVisibility() == View.VISIBLE);
        TextView cancelButton = dialog.findViewById(R.id.button_cancel);
        assertEquals(cancel, cancelButton.getVisibility() == View.VISIBLE ? cancelButton.getText().toString() : null);
        // Each case also checks that the cancel button closes the dialog, whatever its text.
        cancelButton.performClick();
        assertTrue("closed by its button", dialog.isFinishing());
    }

    /** Records which callback the fetcher called, with the reply it passed on. */
    private static class Outcome implements WebResponseCallback {
        String result;

        public void invalidUrl(String url) {
            result = "invalidUrl";
        }

        public void valid(String response, String hash) {
            result = "valid " + response;
        }

        public void invalidHmac(String response, String hash) {
            result = "invalidHmac " + response;
        }

        public void httperror() {
            result = "httperror";
        }

        public void shaError(String error) {
            result = "shaError";
        }
    }
}
