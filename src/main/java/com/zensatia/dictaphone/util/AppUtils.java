/*
 * Static helpers run from an Activity: prompting for a store rating, sending feedback email,
 * checking for installed packages and opening a URL. rateApp records an analytics event and then
 * hands off to AppRater. goToMail tries the compose screen of one fixed mail package first and
 * falls back to Emails.sendEmail when that package is missing or its screen cannot be started. The
 * package checks all go through isPackageInstalled, which asks the PackageManager.
 */
package com.zensatia.dictaphone.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zensatia.wear.service.R;
import com.zensatia.audiorecorder.AnalyticsTracker;
import com.zensatia.wear.service.utils.Emails;

import org.codechimp.apprater.AppRater;
import org.codechimp.apprater.GoogleMarket;

public class AppUtils {

    /**
     * The analytics event (category "General", action "Rate app") is sent before the prompt.
     * AppRater is then told the app launched and given the Google market before rateNow opens the
     * rating flow.
     */
    public static void rateApp(Activity activity) {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity);
        tracker.sendEvent("General", "Rate app", null);
        AppRater.app_launched(activity);
        AppRater.setMarket(new GoogleMarket());
        AppRater.rateNow(activity);
    }

    public static void goToMail(Activity activity) {
		/* Send it out to the email apps! */

        final String title = activity.getString(R.string.feedback_title);
        final String body = activity.getString(R.string.custom_msg_for_developer) + "\n";
        final String recipient = "feedback@voice-recorder.example";

        // The subject and recipient are the same on both paths, but the body string is passed only
        // to Emails.sendEmail.
        try {
            if (isPackageInstalled(activity, "com.google.android.gm")) {
                Intent localIntent = new Intent(android.content.Intent.ACTION_SEND);
                localIntent.setType("plain/text");
                localIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {recipient});
                localIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
                // Naming an explicit activity targets one component, so if that package is
                // installed but lacks this class, startActivity throws ActivityNotFoundException
                // and the catch below uses the generic sender.
                localIntent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
                activity.startActivity(Intent.createChooser(localIntent,""));
            } else {
                Emails.sendEmail(activity, recipient, title, body, null);
            }
        } catch (ActivityNotFoundException e) {

            Emails.sendEmail(activity, recipient, title, body, null);
        }
    }


    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception is the only way false is returned. GET_ACTIVITIES only adds activity details to
     * the lookup, which are then discarded.
     */
    public static boolean isPackageInstalled(Activity context, String packagename) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Looks up one hard-coded package name through isPackageInstalled.
     */
    public static boolean isFacebookInstalled(Activity context){
        String packagename = "com.facebook.katana";

        return AppUtils.isPackageInstalled(context, packagename);
    }

    /**
     * Looks up one hard-coded package name through isPackageInstalled.
     */
    public static boolean isGooglePlusInstalled(Activity context){
        String packagename = "com.google.android.gms";

        return AppUtils.isPackageInstalled(context, packagename);
    }

    public static void openUrlInBrowser(Activity activity, String url){

        // Uri.parse does not validate the string, and startActivity throws
        // ActivityNotFoundException if no app handles the URI; neither case is caught here.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(browserIntent);

    }
}
