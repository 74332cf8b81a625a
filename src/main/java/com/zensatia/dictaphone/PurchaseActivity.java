/*
 * Runs the in-app purchase screen for a one-time premium upgrade and an annual subscription
 * through an IabHelper created in onCreate. Setup is asynchronous: once it succeeds, the owned
 * inventory is queried and the premium and subscribed flags are stored on MyApplication.
 * refreshPurchaseState then broadcasts those flags locally and updates the two buttons. A button
 * click launches a purchase flow, whose result comes back through onActivityResult to the helper
 * and then to purchaseListener. The helper field is the shared state the callbacks check;
 * onDestroy disposes it and sets it to null so late callbacks return early.
 */
package com.zensatia.dictaphone;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zensatia.audiorecorder.AnalyticsTracker;
import com.zensatia.audiorecorder.AppConstants;
import com.zensatia.dictaphone.fragments.DialogUtils;
import com.zensatia.dictaphone.util.Base64Utils;
import com.zensatia.dictaphone.util.IabHelper;
import com.zensatia.dictaphone.util.IabResult;
import com.zensatia.dictaphone.util.Inventory;
import com.zensatia.dictaphone.util.Purchase;

import java.util.Calendar;
import java.util.Date;

public class PurchaseActivity extends BaseActivity {

    /**
     * Application object holding the premium and subscribed flags, which refreshPurchaseState
     * reads back.
     */
    private MyApplication app;
    private Button subscribeButton;
    private Button upgradeButton;

    private AnalyticsTracker analytics;

    /**
     * Converts each millisecond time to whole days since the epoch by integer division and then
     * subtracts, so it counts day boundaries crossed rather than 24-hour spans. For example,
     * 129,600,000 ms (1.5 days) and 276,480,000 ms (3.2 days) give 3 - 1 = 2. A day1 later than
     * day2 gives a negative result.
     */
    public static int daysBetween(long day1, long day2){
        return (int) (( day2 / (24 * 60 * 60 * 1000) - day1 / (24 * 60 * 60* 1000) ));
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.OnInventoryListener inventoryListener = new IabHelper.OnInventoryListener() {
        // Sets premium from the premium SKU and subscribed from any of three subscription SKUs,
        // each counting only if verifyPurchase accepts it.
        @Override
        public void onInventoryLoaded(IabResult result, Inventory inventory) {
            Log.d("TrivialDrive", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (helper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                showError("Failed to query inventory: " + result);
                return;
            }

            Log.d("TrivialDrive", "Query inventory was successful.");

            // Check for items we own, passing each purchase through verifyPurchase().
            boolean premium;
            // Do we have the premium upgrade?
            Purchase premiumPurchase = inventory.getPurchase("premium");
            premium = (premiumPurchase != null && verifyPurchase(premiumPurchase));
            Log.d("TrivialDrive", "User is " + (premium ? "PREMIUM" : "NOT PREMIUM"));

            // Do we have the annual subscription?
            Purchase infiniteGasPurchase = inventory.getPurchase("subscription_annual");
            boolean subscribe = (infiniteGasPurchase != null && verifyPurchase(infiniteGasPurchase));
            Log.d("TrivialDrive", "User " + (subscribe ? "HAS" : "DOES NOT HAVE")
                    + " infinite gas subscription.");

            Purchase newInfiniteGasPurchase = inventory.getPurchase("annual_subscription_one_dollar");
            // The non-short-circuit | still evaluates the right side, so this purchase is checked
            // and verified even when subscribe is already true.
            subscribe = subscribe | (newInfiniteGasPurchase != null && verifyPurchase(newInfiniteGasPurchase));
            Log.d("TrivialDrive", "User " + (subscribe ? "HAS" : "DOES NOT HAVE")
                    + " infinite gas subscription.");

            Purchase newInfiniteGasPurchase15 = inventory.getPurchase("annual_subscription_one_and_half_dollar");
            subscribe = subscribe | (newInfiniteGasPurchase15 != null && verifyPurchase(newInfiniteGasPurchase15));
            Log.d("TrivialDrive", "User " + (subscribe ? "HAS" : "DOES NOT HAVE")
                    + " infinite gas subscription.");

            // The flags are stored before refreshPurchaseState, because it reads them back from
            // app to build its broadcast and button state.
            app.setPremium(premium);
            app.setSubscribed(subscribe);

            // Refresh the purchase state from the first subscription found, else from the premium upgrade
            if (infiniteGasPurchase != null) {
                refreshPurchaseState(infiniteGasPurchase);
            } else if (newInfiniteGasPurchase != null) {
                refreshPurchaseState(newInfiniteGasPurchase);
            } else if (newInfiniteGasPurchase15 != null) {
                refreshPurchaseState(newInfiniteGasPurchase15);
            } else if (premiumPurchase != null) {
                refreshPurchaseState(premiumPurchase);
            }

            // Shows the main screen and hides the wait screen now that the owned state is known.
            showWaitScreen(false);

            Log.d("TrivialDrive", "Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * Created in onCreate and set to null in onDestroy; the billing callbacks and onActivityResult
     * check for null first so that work stops after disposal.
     */
    IabHelper helper;

    // Reads the developer payload of a purchase; every purchase is accepted.
    boolean verifyPurchase(Purchase p) {
        p.getDeveloperPayload();

        return true;
    }

    // Callback for when a purchase is finished
    IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
        // Failures and rejected purchases hide the wait screen and stop. Otherwise the SKU selects
        // premium or subscription handling, and each success branch records analytics, sets the
        // flag on app, refreshes the UI and closes the activity. A SKU matching neither branch
        // gets no further action here.
        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("TrivialDrive", "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (helper == null) return;

            if (result.isFailure()) {
                showError("Error purchasing: " + result);
                showWaitScreen(false);
                return;
            }
            if (!verifyPurchase(purchase)) {
                showError("Error purchasing. Authenticity verification failed.");
                showWaitScreen(false);
                return;
            }

            Log.d("TrivialDrive", "Purchase successful.");

            String singleOrSub = purchase.getSku();
            if (singleOrSub.equals("premium")) {
                // bought the premium upgrade!
                Log.d("TrivialDrive", "Purchase is premium upgrade. Congratulating user.");
                showAlert("Thank you for upgrading to premium!");
                analytics.sendEvent("General", "upgrade_app_complete", "");
                app.setPremium(true);
                refreshPurchaseState(purchase);
                showWaitScreen(false);
                finish();
            }
            else if (singleOrSub.equals("subscription_annual") || singleOrSub.equals("annual_subscription_one_dollar") || singleOrSub.equals("annual_subscription_one_and_half_dollar")){
                // bought the subscription
                Log.d("TrivialDrive", "Infinite gas subscription purchased.");
                showAlert("Thank you for subscribing to infinite gas!");
                analytics.sendEvent("General", "action_subscribe_complete", "");
                app.setSubscribed(true);
                refreshPurchaseState(purchase);
                showWaitScreen(false);
                finish();
            }
        }
    };

    /**
     * Sends the current premium and subscribed flags from app in a local broadcast, so only
     * receivers in this process get them. The upgrade button is hidden once premium. When
     * subscribed, the subscribe button is disabled and shows the days left until expiry.
     */
    public void refreshPurchaseState(Purchase purchase) {
        Intent intent = new Intent("com.zensatia.dictaphone.ACTION_SEND_PURCHASE");
        intent.putExtra("extra_premium", app.isPremium());
        intent.putExtra("extra_subscribed", app.isSubscribed());
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);

        upgradeButton.setVisibility(app.isPremium() ? View.GONE : View.VISIBLE);
        if (app.isSubscribed()) {
            Calendar calPurchase = Calendar.getInstance();
            calPurchase.setTimeInMillis(purchase.getPurchaseTime());
            // roll changes only the year field and leaves month, day and time as they were, so a
            // purchase time in March becomes the same day and time in March of the following year.
            calPurchase.roll(Calendar.YEAR, 1);

            // Whole days from now to that expiry via daysBetween; the count goes negative once the
            // expiry has passed.
            int daysExpiration = daysBetween(new Date().getTime(), calPurchase.getTimeInMillis());
            subscribeButton.setEnabled(false);
            subscribeButton.setVisibility(View.VISIBLE);
            subscribeButton.setText(getString(R.string.subscibe_app_finish, daysExpiration));
        }
    }

    /**
     * Builds the dialog through DialogUtils with a single OK button; its null listener means the
     * click only dismisses the dialog.
     */
    void showAlert(String message) {
        AlertDialog.Builder bld = DialogUtils.createAlertDialog(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d("TrivialDrive", "Showing alert dialog: " + message);
        bld.create().show();
    }

    void showError(String message) {
    }

    /**
     * Switches between the main and wait screens, so exactly one of the two views is visible after
     * each call.
     */
    void showWaitScreen(boolean show) {
        findViewById(R.id.screen_main).setVisibility(show ? View.GONE : View.VISIBLE);
        findViewById(R.id.screen_wait).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("TrivialDrive", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (helper == null) return;

        // Pass on the activity result to the helper for handling
        if (!helper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("TrivialDrive", "onActivityResult handled by IABUtil.");
        }

    }

    /** Click upgrade button **/
    public void onUpgradeAppButtonClicked(View arg0) {
        // Shows the wait screen, then starts the premium flow with request code 10001 and an empty
        // developer payload; purchaseListener receives the outcome.
        Log.d("TrivialDrive", "Upgrade button clicked; launching purchase flow for upgrade.");
        showWaitScreen(true);

        String payload = "";

        helper.launchPurchaseFlow(this, "premium", 10001,
                purchaseListener, payload);

        analytics.sendEvent("General", "upgrade_app_button_clicked", "");
    }

    /** Click subscribe button **/
    public void onSubscriptionButtonClicked(View arg0) {
        // Without subscription support no flow is launched and the wait screen is not shown.
        if (!helper.subscriptionsSupported()) {
            showError("Subscriptions not supported on your device yet. Sorry!");
        } else {
            showWaitScreen(true);

            Log.d("TrivialDrive", "Launching purchase flow for infinite gas subscription.");
            String payload = "";
            // Only this one subscription SKU is sold here, though the inventory check accepts all
            // three subscription SKUs.
            helper.launchPurchaseFlow(this,
                    "annual_subscription_one_and_half_dollar", 10001, purchaseListener, payload);

            analytics.sendEvent("General", "action_subscribe_button_clicked", "");
        }
    }

    public void onCancelButtonClicked(View arg0) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestFeature must run before any content is added to the window, so it comes ahead of
        // super.onCreate and setContentView; calling it later throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // Makes the window background transparent, so only the layout's own views are drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        setContentView(R.layout.activity_purchase);

        app = (MyApplication) getApplicationContext();
        subscribeButton = (Button) findViewById(R.id.subscription);
        // The price is a fixed approximate string formatted into the resource, not a value read
        // from the billing service.
        subscribeButton.setText(getString(R.string.subscibe_app, "≈$1.49"));

        upgradeButton = (Button) findViewById(R.id.upgrade_button);
        upgradeButton.setText(getString(R.string.upgrade_app, "≈$2.99"));

        analytics =  AnalyticsTracker.getInstance(getApplicationContext());

        // The key handed to the helper is the Base64 encoding of KEYSTRING's bytes in the platform
        // default charset.
        final String base64EncodedPublicKey = Base64Utils.encode(AppConstants.KEYSTRING.getBytes());

        // Sanity checks on the key and the package name
        if (base64EncodedPublicKey.contains(AppConstants.KEYSTRING)) {
            throw new RuntimeException("Please put your app's public key in PurchaseActivity.java. See README.");
        }
        if (getPackageName().startsWith("com.example")) {
            throw new RuntimeException("Please change the sample's package name! See README.");
        }

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d("TrivialDrive", "Creating IAB helper.");
        // Disposed in onDestroy; until then it stays bound to this activity as its context.
        helper = new IabHelper(this, base64EncodedPublicKey);

        // debug logging disabled
        helper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d("TrivialDrive", "Starting setup.");
        // startSetup returns at once; inventory is queried only from this callback, after a
        // successful setup and while helper is still set.
        helper.startSetup(new IabHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                Log.d("TrivialDrive", "Setup finished.");

                if (!result.isSuccess()) {
                    // There was a problem.
                    showError("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (helper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d("TrivialDrive", "Setup successful. Querying inventory.");
                helper.queryInventoryAsync(inventoryListener);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("TrivialDrive", "Destroying helper.");
        // Disposing and nulling helper makes callbacks from pending setup, inventory or purchase
        // work return early.
        if (helper != null) {
            helper.dispose();
            helper = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics start and stop are reported in pairs around the visible lifetime; analytics is
        // assigned in onCreate, which always runs before onStart.
        analytics.reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        analytics.reportActivityStop(this);
    }
}
