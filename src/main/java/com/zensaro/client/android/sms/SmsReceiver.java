/*
 * Scans incoming SMS messages for a race share link. For each message that carries one, it
 * broadcasts an explicit intent to ZensaroProtocolBroadcastReceiver with the sender's address and
 * the eight-character race id taken from the link. match and getRaceIdFromUrl share one static
 * pattern, so they agree on what counts as a link.
 */
package com.zensaro.client.android.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsReceiver extends BroadcastReceiver {

    /**
     * Group 1 captures exactly eight lowercase letters, digits, underscores or hyphens after the
     * /r/ path. find is used, so the link may sit anywhere in the body.
     */
    private static final Pattern p = Pattern.compile("http://m.raceshare.example/r/([a-z0-9_-]{8})");
    private static final String TAG = "SmsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        SmsMessage[] msgs = null;
        String str = "";
        if (bundle != null) {
            // Each PDU in the standard pdus extra is one raw message part, and each part is
            // decoded and checked separately.
            Object[] pdus = (Object[]) bundle.get("pdus");
            msgs = new SmsMessage[pdus.length];
            for (int i = 0; i < msgs.length; i++) {
                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                str += "SMS from " + msgs[i].getOriginatingAddress();
                str += " :";
                str += msgs[i].getMessageBody().toString();
                str += "\n";
                if (match(msgs[i].getMessageBody().toString())) {
                    if (!getRaceIdFromUrl(msgs[i].getMessageBody()).equals("")) {
                        Intent myIntent = new Intent();
                        myIntent.setClass(context, ZensaroProtocolBroadcastReceiver.class);
                        myIntent.setAction(ZensaroProtocolBroadcastReceiver.START_FROM_CUSTOM_SCHEME);
                        myIntent.putExtra(ZensaroProtocolBroadcastReceiver.FROM_STRING, msgs[i].getOriginatingAddress());
                        myIntent.putExtra(ZensaroProtocolBroadcastReceiver.RACE_SHORT_ID, getRaceIdFromUrl(msgs[i].getMessageBody()));
                        context.sendBroadcast(myIntent);
                    }
                }
            }
        }
    }

    public static final boolean match(String s) {
        return p.matcher(s).find();
    }
    
    public static String getRaceIdFromUrl(String url) {
        Matcher m = p.matcher(url);
        // Only the first link's id is returned, and an empty string means no link was found.
        if (m.find()) {
            return m.group(1);
        } else
            return "";
    }
}
