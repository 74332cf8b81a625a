package com.zensatia.wear.service.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a prepared e-mail to whatever mail app the user picks.
 */
public class Emails {
    /**
     * @param attachment a file to attach, or null
     */
    public static void sendEmail(Activity activity, String recipient, String subject, String body, Uri attachment) {
        Intent intent = new Intent(attachment == null ? Intent.ACTION_SENDTO : Intent.ACTION_SEND,
                attachment == null ? Uri.parse("mailto:" + recipient) : null);
        if (attachment != null) {
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
        }
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(intent, subject));
    }
}
