/*
 * Checks two things: every premium gate in MainActivity and SettingsActivity sends an unpaid user
 * to PurchaseActivity, and only a purchase whose signature the purchase screen can verify makes
 * the app premium. Each test starts MainActivity, which talks to the billing service bound in
 * setUp. The app reports the outcome as local broadcasts, which the receiver collects into
 * purchaseBroadcasts. A buy goes through answerFromStore, which runs the store's buy activity and
 * feeds its result back to the purchase screen. nextStarted takes started activities from a queue
 * in order, so its calls must follow the order in which the app starts them.
 */
package com.zensatia.dictaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.android.vending.billing.StandInBuyActivity;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Photo;
import com.zensatia.dictaphone.util.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;

/**
 * The premium purchase and its gates, run from the phone app's start against the stand-in store.
 * The app ships no billing key, so a paid purchase can only verify with a key pair a test makes:
 * such a test hands its public key to the purchase screen's IabHelper, where the app passes its
 * own, and makes the store sign with the private key.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Action of the app's local purchase-state broadcasts. The extras extra_premium and
     * extra_subscribed carry what is owned.
     */
    private static final String ACTION_SEND_PURCHASE = "com.zensatia.dictaphone.ACTION_SEND_PURCHASE";

    private Application app;
    /**
     * Every purchase broadcast since setUp, in arrival order. Tests read the last one as the
     * current state.
     */
    private final List<Intent> purchaseBroadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The billing service's owned items and buy behaviour are static, so they are cleared
        // before and after each test.
        StandInBillingService.resetForTest();
        // LocalBroadcastManager keeps one instance for the whole process. Clearing it makes
        // getInstance build a new one for this test's application, so receivers from an earlier
        // test are not kept.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Granted up front so that the app's permission checks pass during start and recording.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The device's store app: what binding its billing service reaches.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", StandInBillingService.class.getName()),
                Robolectric.setupService(StandInBillingService.class).onBind(null));
        // Registered after the reset above, so it listens on the new instance built for this
        // application.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                purchaseBroadcasts.add(intent);
            }
        }, new IntentFilter(ACTION_SEND_PURCHASE));
    }

    @After
    public void tearDown() {
        StandInBillingService.resetForTest();
    }

    @Test
    public void startQueriesTheStoreAndAcceptsNoPurchaseSignedWithAnotherKey() throws Exception {
        // The owned premium is signed with a fresh key that the app never receives, so its
        // signature cannot verify.
        StandInBillingService.setOwnedForTest("inapp", "premium", newKeyPair().getPrivate());

        MainActivity main = startMain();

        // A broadcast is still sent after the store is queried, but none of them reports premium
        // or a subscription, and the cloud entry stays disabled.
        assertFalse(purchaseBroadcasts.isEmpty());
        assertFalse(anyPaidBroadcast());
        assertFalse(((MyApplication) app).isPremium());
        assertFalse(drawerHeader(main).findViewById(R.id.cloud_dropbox).isEnabled());
    }

    @Test
    public void everyGateOpensThePurchaseScreenWhileUnpaid() throws Exception {
        MainActivity main = startMain();

        // The drawer header is a gate: tapping it starts the purchase screen for a result, with
        // request code 101.
        drawerHeader(main).performClick();
        assertEquals(101, shadowOf(main).getNextStartedActivityForResult().requestCode);
        nextStarted(PurchaseActivity.class);

        Spinner format = (Spinner) main.findViewById(R.id.choose_audio_format);
        // Choosing the first format is a paid choice. The purchase screen opens, the spinner falls
        // back to position 2, and the paid marker is shown.
        format.setSelection(0);
        ShadowLooper.idleMainLooper();
        nextStarted(PurchaseActivity.class);
        assertEquals(2, format.getSelectedItemPosition());
        assertEquals(View.VISIBLE, main.findViewById(R.id.choose_audio_format_paid).getVisibility());

        // With four photos already stored, adding a photo during a recording is gated.
        addPhotoWhileRecording(main);
        nextStarted(PurchaseActivity.class);

        SettingsActivity settings = openSettings(main);
        // Choosing the second record source is gated, and the preference keeps its first entry.
        ListPreference source = chooseRecordSource(settings, 1);
        nextStarted(PurchaseActivity.class);
        assertEquals(source.getEntryValues()[0], source.getValue());
    }

    @Test
    public void buyingEndsUnpaidWithEverythingLockedAndCancelCloses() throws Exception {
        MainActivity main = startMain();
        drawerHeader(main).performClick();
        // Built from the gate's intent without swapping the helper, so the screen runs with the
        // helper it makes itself.
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class,
                nextStarted(PurchaseActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.upgrade_button).getVisibility());
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.subscription).getVisibility());

        purchase.findViewById(R.id.upgrade_button).performClick();
        // The wait screen is shown while the buy flow is out at the store.
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.screen_wait).getVisibility());
        // answerFromStore returns the buy intent, whose standin.sku extra names the item
        // requested: the one-time premium here and the subscription next.
        assertEquals("premium", answerFromStore(purchase).getStringExtra("standin.sku"));
        purchase.findViewById(R.id.subscription).performClick();
        assertEquals("annual_subscription_one_and_half_dollar", answerFromStore(purchase).getStringExtra("standin.sku"));
        ShadowLooper.idleMainLooper();

        // Neither buy came back paid. The screen returns to its main view and stays open, and
        // nothing is unlocked.
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.screen_main).getVisibility());
        assertFalse(((MyApplication) app).isPremium() || ((MyApplication) app).isSubscribed());
        assertFalse(anyPaidBroadcast());
        assertFalse(drawerHeader(main).findViewById(R.id.cloud_dropbox).isEnabled());
        assertFalse(purchase.isFinishing());

        // After a failed buy, cancel finishes the screen.
        purchase.findViewById(R.id.cancel_button).performClick();
        assertTrue(purchase.isFinishing());
    }

    @Test
    public void paidPurchaseBroadcastUnlocksEveryGate() throws Exception {
        KeyPair developerKey = newKeyPair();
        // From here the store answers each buy with a purchase signed by the private half of the
        // key the test will hand to the purchase screen.
        StandInBillingService.setBuyPaysForTest(developerKey.getPrivate());
        MainActivity main = startMain();
        SettingsActivity settings = openSettings(main);
        // This gated choice opens the purchase screen now and is tried again after buying.
        ListPreference source = chooseRecordSource(settings, 1);

        PurchaseActivity purchase = openPurchaseScreenWithKey(nextStarted(PurchaseActivity.class), developerKey);
        purchase.findViewById(R.id.upgrade_button).performClick();
        answerFromStore(purchase);
        ShadowLooper.idleMainLooper();

        // A verified buy finishes the screen, marks the application premium and broadcasts
        // extra_premium.
        assertTrue(purchase.isFinishing());
        assertTrue(((MyApplication) app).isPremium());
        Intent broadcast = purchaseBroadcasts.get(purchaseBroadcasts.size() - 1);
        assertTrue(broadcast.getBooleanExtra("extra_premium", false));

        // Choosing the second source again now keeps it instead of falling back to the first.
        chooseRecordSource(settings, 1);
        assertEquals(source.getEntryValues()[1], source.getValue());
        View header = drawerHeader(main);
        assertTrue(header.findViewById(R.id.cloud_dropbox).isEnabled());
        assertTrue(header.findViewById(R.id.cloud_gdrive).isEnabled());
        assertEquals(main.getString(R.string.str_full_version_large),
                ((TextView) header.findViewById(R.id.title_type_account)).getText().toString());
        Spinner format = (Spinner) main.findViewById(R.id.choose_audio_format);
        format.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, format.getSelectedItemPosition());
        // With premium, format 0 stays selected and the paid marker is gone.
        assertEquals(View.GONE, main.findViewById(R.id.choose_audio_format_paid).getVisibility());
        addPhotoWhileRecording(main);
        // Every activity started since is drained, and none may be the purchase screen, so a fifth
        // photo is no longer gated.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertTrue(next.getComponent() == null || !PurchaseActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    public void premiumOwnerOpeningThePurchaseScreenIsOfferedNoUpgrade() throws Exception {
        KeyPair developerKey = newKeyPair();
        // The owned premium is signed with the key the purchase screen will check, so the store
        // query during its setup verifies it.
        StandInBillingService.setOwnedForTest("inapp", "premium", developerKey.getPrivate());
        MainActivity main = startMain();
        drawerHeader(main).performClick();

        PurchaseActivity purchase = openPurchaseScreenWithKey(nextStarted(PurchaseActivity.class), developerKey);

        assertTrue(((MyApplication) app).isPremium());
        // An owner gets no upgrade button, and both the broadcast and the drawer show premium.
        assertEquals(View.GONE, purchase.findViewById(R.id.upgrade_button).getVisibility());
        assertTrue(purchaseBroadcasts.get(purchaseBroadcasts.size() - 1).getBooleanExtra("extra_premium", false));
        assertTrue(drawerHeader(main).findViewById(R.id.cloud_dropbox).isEnabled());
    }

    /**
     * True if any collected broadcast reports premium or a subscription. An empty list gives
     * false.
     */
    private boolean anyPaidBroadcast() {
        for (Intent broadcast : purchaseBroadcasts) {
            if (broadcast.getBooleanExtra("extra_premium", false) || broadcast.getBooleanExtra("extra_subscribed", false)) {
                return true;
            }
        }
        return false;
    }

    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work MainActivity posted while starting, so the store's answer and the first
        // broadcast are in before the test looks.
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit RSA pair, made fresh on each call, so pairs from different calls never match.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /**
     * Opens the purchase screen as the app does, but with an IabHelper that checks signatures
     * against the test's public key in place of the one the app makes from its key constant.
     * Set up before the screen's own setup finishes, which then queries the inventory through it.
     */
    private PurchaseActivity openPurchaseScreenWithKey(Intent intent, KeyPair developerKey) {
        // IabHelper takes the public key as Base64 text of its encoded form, which for an RSA
        // public key from this generator is the X.509 encoding.
        IabHelper helper = new IabHelper(app, Base64.getEncoder().encodeToString(developerKey.getPublic().getEncoded()));
        // Setup binds to the billing service mapped in setUp. The idle lets the bind complete
        // before the screen uses the helper.
        helper.startSetup(null);
        ShadowLooper.idleMainLooper();
        ActivityController<PurchaseActivity> controller = Robolectric.buildActivity(PurchaseActivity.class, intent).create();
        // Assigned after create and before start, so it replaces any helper onCreate made, and the
        // remaining lifecycle steps use this one.
        controller.get().helper = helper;
        controller.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The store's buy screen that the purchase flow opened: runs it and hands its answer back. */
    private Intent answerFromStore(PurchaseActivity purchase) throws Exception {
        ShadowActivity.IntentSenderRequest request = shadowOf(purchase).getLastIntentSenderRequest();
        // Sending the request fires the store's pending intent, which starts the buy activity.
        // nextStarted then checks that this is the activity started.
        request.send();
        Intent buy = nextStarted(StandInBuyActivity.class);
        StandInBuyActivity store = Robolectric.buildActivity(StandInBuyActivity.class, buy).setup().get();
        // The buy activity's result is handed to the purchase screen under the request code the
        // screen used, as the system does when an activity returns.
        shadowOf(purchase).callOnActivityResult(request.requestCode,
                shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        return buy;
    }

    private View drawerHeader(MainActivity main) {
        RecyclerView menu = (RecyclerView) main.findViewById(R.id.drawer_menu_list_source);
        ShadowLooper.idleMainLooper();
        // The idle lets the drawer list lay out. Position 0 is its header, which holds the account
        // title and the cloud entries.
        return menu.findViewHolderForAdapterPosition(0).itemView;
    }

    private SettingsActivity openSettings(MainActivity main) {
        // The settings menu starts SettingsActivity, which is then built from that started intent.
        main.findViewById(R.id.menu_settings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                nextStarted(SettingsActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /** Taps the record source setting and picks an entry in its list dialog. */
    private ListPreference chooseRecordSource(SettingsActivity settings, int entry) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
        ListPreference source = (ListPreference) fragment.findPreference(settings.getString(R.string.prefs_source_record));
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // The items of the preference list are the Preference objects themselves, so the row to
        // tap is found by identity.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == source) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Tapping the row opens the choice dialog. The idles let the dialog appear and then let
        // the chosen entry's handling run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return source;
    }

    private void addPhotoWhileRecording(MainActivity main) {
        Realm realm = DBHelper.getRealm(main);
        realm.beginTransaction();
        // With four photos stored, the next photo is gated for an unpaid user.
        for (int i = 0; i < 4; i++) {
            realm.createObject(Photo.class).setName("photo" + i + ".jpg");
        }
        realm.commitTransaction();
        realm.close();
        // The photo is added while a recording runs, so the record button is tapped and the clock
        // advanced first.
        main.findViewById(R.id.btn_record).performClick();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        main.findViewById(R.id.btn_add_photo).performClick();
    }

    /** The next activity the app started (anywhere, past permission requests); it must be of the given class. */
    private Intent nextStarted(Class<? extends Activity> expected) {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Permission-request intents have no component and are skipped. If nothing else was
        // started, next ends up null and the call below throws.
        while (next.getComponent() == null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }
}
