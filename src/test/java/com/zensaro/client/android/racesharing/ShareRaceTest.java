/*
 * Drives race sharing end to end against a stub web server. A race is built, saved and shared from
 * its row in the race list, and the short code the server hands back is read from the database and
 * from the SMS composer intent. The receiving tests then wipe the local tables, so the race can
 * only come back from the server, either by an incoming SMS broadcast or by a link intent, and
 * compare it with the sent race through describe. The server field and app come from the base
 * class, and waits go through settle with a condition.
 */
package com.zensaro.client.android.racesharing;

import static com.zensaro.client.android.webapi.WebApiTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensaro.client.android.R;
import com.zensaro.client.android.adaptor.SelectRaceArrayAdaptor;
import com.zensaro.client.android.model.AndroidMark;
import com.zensaro.client.android.model.AndroidRace;
import com.zensaro.client.android.model.AndroidWaypoint;
import com.zensaro.client.android.service.RaceSharingService;
import com.zensaro.client.android.viewcontroller.DownloadSharedRaceDialogActivity;
import com.zensaro.client.android.viewcontroller.EditRaceTabbedActivity;
import com.zensaro.client.android.viewcontroller.SelectRaceActivity;
import com.zensaro.client.android.webapi.WebApiServerTestBase;
import com.zensaro.client.android.webapi.WebRequestFetcherImpl;
import com.zensaro.stubserver.WebApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class ShareRaceTest extends WebApiServerTestBase {

    @Test
    public void shareFromRaceListSavesCodeAndOpensSmsComposer() throws Exception {
        AndroidRace race = buildRace();
        String code = share(race);
        // Keeps the server's stored entry so that the second share can be checked against the very
        // same object.
        Object posted = server.races.get(code);
        // A race that has its code is not posted again; the composer opens with the same link.
        assertEquals(code, share(race));
        // Compared with == rather than equals: a second post would store a fresh object under the
        // same code, and this identity check catches that even if the contents matched.
        assertTrue("posted again", posted == server.races.get(code));
        // A sticky restart of the sharing service hands it no intent.
        Robolectric.buildService(RaceSharingService.class).create().get().onStartCommand(null, 0, 1);
    }

    @Test
    public void wronglySignedRepliesAreRefused() throws Exception {
        AndroidRace race = buildRace();
        // The race now has a code on the server, and the code is used below to ask for a shared
        // race that exists.
        String code = share(race);
        // A second race that has never been shared, so any short code it gets could only come from
        // the wrongly signed server.
        AndroidRace other = buildRace();
        URL api = app.getWebApiUrl();
        // With no stored base URL the tasks must first get one from the server, so these calls
        // exercise the reply that would supply it.
        app.setWebApiUrl(null);
        // The stored races are carried over to the new server, so a refusal below can only come
        // from the signature and not from an unknown code.
        Map<String, JsonObject> races = server.races;
        server.stop();
        // The new server signs its replies with a key other than the app's, while the fetcher
        // below checks them with the app's own key.
        server = WebApiServer.start(80, "not the app's key");
        server.races.putAll(races);
        WebRequestFetcherImpl fetcher = new WebRequestFetcherImpl(app.getHmacKey(), "1.0");

        // The base URL is not taken from a wrongly signed reply.
        assertEquals(false, new ShareRaceAsyncTask(app, fetcher).doInBackground(other.getUuid()));
        assertNull(app.getWebApiUrl());
        // A list holding only the code shared above.
        ArrayList<String> ids = new ArrayList<>(Arrays.asList(code));
        assertEquals(false, new RetrieveSharedRacesAsyncTask(app, fetcher).doInBackground(ids));
        assertNull(app.getWebApiUrl());
        // Nor a short code, nor a race.
        app.setWebApiUrl(api);
        assertEquals(false, new ShareRaceAsyncTask(app, fetcher).doInBackground(other.getUuid()));
        assertNull(app.getDB().fetchRace(other.getUuid()).getShortcode());
        // Wipes the local tables and adds back only a stub row for the code, so a refused download
        // leaves that row without a name.
        app.recreateAllTables();
        app.addRaceStub(code, "Web");
        assertEquals(false, new RetrieveSharedRacesAsyncTask(app, fetcher).doInBackground(ids));
        assertNull(app.getDB().fetchRaceWithShortId(code).getName());
    }

    @Test
    public void raceSharedBySmsArrivesWholeOnAFreshDatabase() throws Exception {
        AndroidRace sent = buildRace();
        String code = share(sent);
        // Wipes the local tables so the race, its name and its marks can only arrive from the
        // server.
        app.recreateAllTables();

        // Another boat's race first; then this one, twice.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { pdu("447700900999", "http://m.raceshare.example/r/other123") }));
        // Waits for the first message's notification before the second is sent, so the two arrive
        // in the order the list check below relies on.
        settle(() -> shadowOf(nm).getNotification(R.string.text_new_shared_race_received) != null);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { pdu("447700900123", "Race with me http://m.raceshare.example/r/" + code) });
        app.sendBroadcast(sms);
        // Waits until the code has a status; the very same message is then delivered a second
        // time.
        settle(() -> app.getRaceStatus(code) == 0);
        app.sendBroadcast(sms);
        // Runs the main looper's queued work from the repeated broadcast, then waits until no
        // started service is left queued, so both messages have been handled.
        shadowOf(Looper.getMainLooper()).idle();
        settle(() -> shadowOf(app).peekNextStartedService() == null);
        assertEquals(0, app.getRaceStatus(code));
        // Both codes are at state 0 in arrival order, and the repeated message added no second row
        // for the code.
        assertEquals(Arrays.asList("other123", code), app.getDB().getRacesWithState(0));
        // Both messages post under the same notification id, so the one left is the latest, and
        // its tap intent carries this code rather than other123.
        Intent open = shadowOf(shadowOf(nm).getNotification(R.string.text_new_shared_race_received).contentIntent).getSavedIntent();
        assertEquals(code, open.getStringExtra("RACE_SHORT_ID"));

        // The dialog is built from the notification's own intent, just as a tap would start it.
        DownloadSharedRaceDialogActivity dialog = Robolectric.buildActivity(DownloadSharedRaceDialogActivity.class, open).setup().get();
        assertEquals(app.getString(R.string.text_shared_race_received),
                ((TextView) dialog.findViewById(R.id.text__download_race_dialog__message)).getText().toString());
        // Pressing OK starts the download; the wait ends once the row has a name, that is, once
        // the race body has been stored.
        dialog.findViewById(R.id.button_ok).performClick();
        settle(() -> app.getDB().fetchRaceWithShortId(code).getName() != null);
        assertEquals(describe(sent), describe(app.getDB().fetchRaceWithShortId(code)));

        // It shows in the race list, and its "edit" opens it in the editor.
        pickInRaceList(app.getDB().fetchRaceWithShortId(code).getUuid(), R.id.edit);
        // Built without an intent, the editor shows whichever race the list's edit action made
        // current.
        EditRaceTabbedActivity editor = Robolectric.buildActivity(EditRaceTabbedActivity.class).setup().get();
        assertEquals("Harbour Race", ((TextView) editor.findViewById(R.id.text_edit_race_name)).getText().toString());
        assertEquals(describe(sent), describe(app.getRaceManager().getCurrentRace()));
    }

    @Test
    public void raceSharedByZensaroLinkArrivesWholeOnAFreshDatabase() throws Exception {
        AndroidRace sent = buildRace();
        String code = share(sent);
        app.recreateAllTables();

        // The link is resolved through the package manager, so the manifest's intent filter is
        // checked as well as the activity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zensaro://race/download/" + code));
        assertEquals(DownloadSharedRaceDialogActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // No button is pressed here: building the dialog with the link is enough for the download
        // to happen.
        Robolectric.buildActivity(DownloadSharedRaceDialogActivity.class, link).setup();
        // The row may not exist yet on the fresh tables, so the wait checks for the row before
        // reading its name.
        settle(() -> app.getDB().fetchRaceWithShortId(code) != null && app.getDB().fetchRaceWithShortId(code).getName() != null);
        assertEquals(describe(sent), describe(app.getDB().fetchRaceWithShortId(code)));
    }

    /** Shares the race from its row in the race list; returns its code once the SMS composer opens. */
    private String share(AndroidRace race) throws Exception {
        pickInRaceList(race.getUuid(), R.id.share);
        // A one-element array, because the lambda needs an effectively final variable and still
        // has to hand the matched intent out.
        Intent[] composer = { null };
        // Each poll takes the next started activity off the queue, so activities started before
        // the composer are passed over until a VIEW one turns up.
        settle(() -> (composer[0] = shadowOf(app).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(composer[0].getAction()));
        String code = app.getDB().fetchRace(race.getUuid()).getShortcode();
        // The code must be exactly eight characters of lowercase letters, digits, underscores or
        // hyphens; if it is not, the failure message shows the code.
        assertTrue(code, code.matches("[a-z0-9_-]{8}"));
        assertEquals("vnd.android-dir/mms-sms", composer[0].getType());
        assertEquals("http://m.raceshare.example/r/" + code, composer[0].getStringExtra("sms_body"));
        return code;
    }

    /** Opens the race list, waits for the race's row and picks the action from its popup. */
    private void pickInRaceList(String uuid, int action) throws Exception {
        ListView list = Robolectric.buildActivity(SelectRaceActivity.class).setup().get().findViewById(R.id.listview_select_race);
        // Waits until the adapter lists the race and its row view exists, since neither need be
        // there when setup returns.
        settle(() -> rowOf(list, uuid) >= 0 && list.getChildAt(rowOf(list, uuid)) != null);
        int row = rowOf(list, uuid);
        // row serves as the child index as well as the position; this holds because a freshly
        // built list shows from its first row.
        list.performItemClick(list.getChildAt(row), row, row);
        // The row click opens a popup, and the action is clicked in the latest popup window's
        // content.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(action).performClick();
    }

    /**
     * A linear search of the adapter by UUID; it returns -1 when the race is not listed, which the
     * wait above treats as not yet.
     */
    private static int rowOf(ListView list, String uuid) {
        SelectRaceArrayAdaptor rows = (SelectRaceArrayAdaptor) list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (uuid.equals(rows.getUUID(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Six marks: two ends each for the start (type S) and the finish (type F), and two M marks
     * between them. The race is persisted so the race list and the share task can find it.
     */
    private AndroidRace buildRace() throws Exception {
        AndroidRace race = AndroidRace.create("Harbour Race");
        race.addMark(mark("Pin End", 50.790, -1.310, "pl", "S"));
        race.addMark(mark("Committee Boat", 50.791, -1.300, "sl", "S"));
        race.addMark(mark("Bramble", 50.800, -1.290, "p", "M"));
        race.addMark(mark("Calshot", 50.817, -1.300, "s", "M"));
        race.addMark(mark("Finish Pin", 50.780, -1.320, "pl", "F"));
        race.addMark(mark("Finish Boat", 50.781, -1.330, "sl", "F"));
        race.persist(app.getDB(), true);
        return race;
    }

    /**
     * Every mark is created with 0 as its first argument and an empty second waypoint field; only
     * the name, position, rounding and type differ.
     */
    private static AndroidMark mark(String name, double lat, double lon, String rounding, String type) throws Exception {
        return AndroidMark.create(0, new AndroidWaypoint(name, "", lat, lon), rounding, type);
    }

    /**
     * Builds a string on which two races compare equal: the name, the four line ends read through
     * their own getters, then every entry of the mark list with its rounding and position.
     */
    private static String describe(AndroidRace r) {
        StringBuilder s = new StringBuilder(r.getName());
        // Reading the ends through their getters checks that each one came back in its own slot,
        // not just somewhere in the race.
        AndroidMark[] lines = { r.getStartLinePort(), r.getStartLineStarboard(), r.getFinishLinePort(), r.getFinishLineStarboard() };
        for (AndroidMark m : lines) {
            // A missing end appends "null". A present end gives name, type and rounding run
            // together, so a start end built from Pin End with rounding pl reads "|Pin End Spl".
            s.append('|').append(m == null ? null : m.getWaypoint().getName() + ' ' + m.getType() + m.getRounding());
        }
        for (AndroidMark m : r.getMarkList()) {
            s.append('|').append(m.getWaypoint().getName()).append(' ').append(m.getRounding())
                    .append(' ').append(m.getWaypoint().getLatitude()).append(',').append(m.getWaypoint().getLongitude());
        }
        return s.toString();
    }

    /** A GSM SMS-DELIVER PDU with a UCS-2 body. */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        b.write(0x04);
        // The address length byte counts digits, not bytes: twelve digits take six bytes below.
        b.write(from.length());
        b.write(0x91);
        // Digits are packed two to a byte with the second digit in the high nibble, and an odd
        // count pads the last high nibble with 0xF. For "4477…" the first byte is 0x44; "123"
        // would give 0x21 and then 0xF3.
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            b.write(high << 4 | (from.charAt(i) - '0'));
        }
        b.write(0);
        b.write(0x08);
        b.writeBytes(new byte[] { 0x52, 0x10, 0x01, 0x21, 0x43, 0x00, 0x00 });
        // Each character of the text is two bytes in UTF-16BE, so the length byte below is twice
        // the character count; the 50-character message sent above gives 100.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // write(int) keeps only the low eight bits, so the length byte is right only for bodies
        // under 256 bytes.
        b.write(body.length);
        b.writeBytes(body);
        return b.toByteArray();
    }
}
