package com.zensaro.client.android.viewcontroller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zensaro.client.android.R;
import com.zensaro.client.android.service.RaceSharingService;
import com.zensaro.model.Race;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadSharedRaceDialogActivity extends ApplicationAwareActivity {

    protected static final String TAG = "DownloadSharedRaceDialogActivity";

    private TextView message;

    Button okButton;

    Button cancelButton;

    TextView from;

    int raceStatus;

    private static final Pattern p = Pattern.compile("zensaro://race/download/([a-z0-9_-]{8})");

    String shortRaceId;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.download_shared_race_dialog);

        message = (TextView) findViewById(R.id.text__download_race_dialog__message);

        okButton = (Button) findViewById(R.id.button_ok);

        cancelButton = (Button) findViewById(R.id.button_cancel);

        from = (TextView) findViewById(R.id.race_from_field);

        // if we were opened from a race link, take the id from the url
        Intent i = getIntent();
        Uri u = i.getData();

        if (u != null && match(u.toString()) && ! getRaceIdFromUrl(u.toString()).equals("")) {
            shortRaceId = getRaceIdFromUrl(u.toString());

            // add a race stub
            app.addRaceStub(shortRaceId, "Web");

            // now mark that the race needs to be downloaded AFTER the stub has been created
            app.getDB().setRaceForDownloading(shortRaceId);

            // now queue up the download
            Intent intent = new Intent(this, RaceSharingService.class);
            // A link carries no sender, so an empty sender address is sent.
            intent.putExtra("SENDER_ADDRESS", "");
            intent.putExtra("RACE_SHORT_ID", shortRaceId);
            intent.putExtra("SERVICE_TASK", "DOWNLOAD_SHARED_RACES");
            startService(intent);

            // the download runs in the background, so we don't need to prompt the user
            finish();
        }
        else {
            // Without a link, the id has to come from the launcher's extra. It is null when that
            // extra is absent, and the next check reports that case.
            shortRaceId = getIntent().getStringExtra("RACE_SHORT_ID");
        }

        // finish() above only schedules the close, so on the link path this block still runs,
        // using the id taken from the URL.
        if(shortRaceId == null) {

            message.setText("Sorry. The race short code was not found");
            okButton.setVisibility(View.GONE);
            cancelButton.setText(R.string.button_close);
            cancelButton.setVisibility(View.VISIBLE);

        } else {

            raceStatus = app.getRaceStatus(shortRaceId);

            switch (raceStatus) {
                case Race.RACE_STATUS_NEW:
                    message.setText(R.string.text_shared_race_received);
                    okButton.setVisibility(View.VISIBLE);
                    okButton.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            app.getDB().setRaceForDownloading(shortRaceId);
                            Intent intent = new Intent(DownloadSharedRaceDialogActivity.this, RaceSharingService.class);
                            // These extras are copied from the launching intent, including its own
                            // sender address and RACE_SHORT_ID extra.
                            intent.putExtra("SENDER_ADDRESS", DownloadSharedRaceDialogActivity.this.getIntent().getStringExtra("SENDER_ADDRESS"));
                            intent.putExtra("RACE_SHORT_ID", DownloadSharedRaceDialogActivity.this.getIntent().getStringExtra("RACE_SHORT_ID"));
                            intent.putExtra("SERVICE_TASK", "DOWNLOAD_SHARED_RACES");
                            startService(intent);
                            finish();
                        }
                    });
                    break;

                case Race.RACE_STATUS_AUTHD:
                    message.setText("This race is already in the queue to be downloaded");
                    okButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setText(R.string.button_ok);
                    break;

                case Race.RACE_STATUS_DOWNLOADING:
                    message.setText("This race is currently being downloaded");
                    okButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setText(R.string.button_ok);
                    break;

                // Any other status leaves the cancel button as the layout defines it.
                default:
                    message.setText("hmm, why are are here?");
                    okButton.setVisibility(View.GONE);
                    break;
            }

        }

        // Set after every branch, so the cancel button always just closes the dialog, whatever
        // text it shows.
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    public static final boolean match(String from) {
        return p.matcher(from).find();
    }

    public static String getRaceIdFromUrl(String from) {
        Matcher m = p.matcher(from);

        if (m.find()) {
            return m.group(1);
        } else {
            return "";
        }
    }
}
