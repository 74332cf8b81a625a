/*
 * Shows a purchase screen whose single subscription button reflects the billing state. The billing
 * base class is extended, and its overrides fill in the price, show an already-paid state, or show
 * the days left on a subscription. onCreate must assign subscriptionButton before any of these
 * overrides run, because each one uses it. setLoading swaps between a wait screen and the main
 * screen.
 */
package com.zensatia.dictaphone.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.android.billingclient.api.SkuDetails;
import com.zensatia.dictaphone.R;

import ads.AdManager;
import analytics.AnalyticsFacade;
import billing.BaseBillingActivity;
import util.AppContextProvider;
import util.ViewUtils;

import java.util.Calendar;
import java.util.Date;

public final class PhonePurchaseActivity extends BaseBillingActivity {

    /**
     * Stays null until onCreate assigns it, so the show methods must not be called earlier.
     */
    private Button subscriptionButton;

    @Override
    public boolean isPremiumRequired() {
        return false;
    }

    @Override
    public void showAlreadyPaid() {
        subscriptionButton.setText(getString(R.string.str_already_paid));
        ViewUtils.updateButtonStyle(subscriptionButton);
        subscriptionButton.setEnabled(false);
    }

    @Override
    public void showSubscriptionExpiry(long expirationTime) {
        // The subscription runs for one year from the given time
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(expirationTime);
        // Rolling YEAR by one keeps the day and time but moves the year forward, so an expiry on a
        // March day gives the same March day a year later; daysLeft counts from the current moment
        // to that point.
        calendar.roll(Calendar.YEAR, 1);
        int daysLeft = BaseBillingActivity.Companion.daysBetween(new Date().getTime(), calendar.getTimeInMillis());

        subscriptionButton.setEnabled(false);
        ViewUtils.updateButtonStyle(subscriptionButton);
        subscriptionButton.setText(getString(R.string.subscibe_app_finish, daysLeft));
    }

    @Override
    public void showSubscriptionPrice(SkuDetails skuDetails) {
        setSkuDetails(skuDetails);
        String price = skuDetails.getPrice();
        ViewUtils.updateButtonStyle(subscriptionButton);
        String string = getString(R.string.subscibe_app);
        // The price string from the details fills the placeholder in the subscibe_app resource.
        String format = String.format(string, price);
        subscriptionButton.setText(format);
    }

    @Override
    public void setLoading(boolean loading) {
        // Exactly one of the two screens is visible: the wait screen while loading, the main
        // screen otherwise.
        findViewById(R.id.screen_main).setVisibility(loading ? View.GONE : View.VISIBLE);
        findViewById(R.id.screen_wait).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @SuppressWarnings("UnusedParameters")
    public final void onCancelButtonClicked(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must come before setContentView; Android throws if the content is already
        // set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        setContentView(R.layout.activity_purchase);

        AdManager.getInstance(this).attach(this);

        subscriptionButton = findViewById(R.id.subscription);
        ViewUtils.setupButton(subscriptionButton);
        // Runs on every creation, including recreation after a configuration change, so the event
        // can be logged more than once per visit.
        AnalyticsFacade.EventLogger.logEvent(AppContextProvider.Instance.get(), "upgrade_to_pro", null, 2, null);
    }
}
