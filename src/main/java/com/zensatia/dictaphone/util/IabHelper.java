/*
 * Puts the store's billing service behind callbacks and keeps the state each call checks.
 * startSetup must end in a success result before queryInventory or launchPurchaseFlow, which throw
 * otherwise. dispose ends the helper for good, after which setup, queries, purchases and
 * subscriptionsSupported throw. The two operations share one slot, mAsyncOperation; starting
 * either while the other is running returns IABHELPER_BUSY through its listener instead of
 * waiting. Every store answer's code is read through getResponseCode, and a purchase is built only
 * after verifyPurchase accepts its signature.
 */
package com.zensatia.dictaphone.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing (version 3) through the store's billing service.
 *
 * startSetup binds the service and checks billing support; queryInventory reads the owned in-app
 * items and subscriptions; launchPurchaseFlow starts the store's buy screen, whose answer the
 * activity hands to handleActivityResult. A purchase is only accepted when its signature verifies
 * against the public key (Base64, X.509) given to the constructor; with no valid key nothing verifies.
 * Listeners are called on the main thread.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Codes the billing service puts under RESPONSE_CODE; getResponseDesc turns each into text.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // The helper's own failures (negative, so they never clash with the store's codes)
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    /**
     * Reported through the listener, not thrown, when startAsync finds another operation holding
     * the slot.
     */
    public static final int IABHELPER_BUSY = -1011;

    /**
     * Item types passed to isBillingSupported and getPurchases; each Purchase is tagged with the
     * type it was read under.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Sent with every service call; setup fails unless in-app items are supported at this level.
     */
    static final int API_VERSION = 3;
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * setPackage limits the bind intent to this package, so no other app's service can answer the
     * action.
     */
    static final String STORE_PACKAGE = "com.android.vending";

    /**
     * Keys of the bundles and intents the service answers with.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * While getPurchases returns this token, readPurchases asks again with it for the next page.
     */
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    /**
     * Inventory is null only for the busy result. A started query always passes one, which may be
     * partly filled when a later page or the subscription read failed.
     */
    public interface OnInventoryListener {
        void onInventoryLoaded(IabResult result, Inventory inventory);
    }

    /**
     * Purchase is non-null only on a verified and parsed success; every failure path passes null.
     */
    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Binding and unbinding both go through this one context, which unbindService requires. It
     * falls back to ctx when no application context is returned.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * queryInventoryAsync posts its reads here, so they run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Gates logDebug only; warnings are logged whatever this is set to.
     */
    private boolean mDebugLog = false;

    /**
     * Set only after the service answered OK for in-app support; query and purchase calls throw
     * until then.
     */
    private boolean mSetupDone = false;
    /**
     * Once true, it stays true: entry points throw and late callbacks return early.
     */
    private boolean mDisposed = false;
    /**
     * True only if bindService succeeded; dispose unbinds only then.
     */
    private boolean mBound = false;
    /**
     * Found during setup; inventory queries read subscriptions only when this is true.
     */
    private boolean mSubscriptionsSupported = false;
    /**
     * Cleared when the service disconnects, so each user copies it into a local and checks it for
     * null.
     */
    private IInAppBillingService mService;
    /**
     * Non-null from startSetup until dispose; while it is set, a second startSetup throws.
     */
    private ServiceConnection mServiceConn;

    // The one operation (inventory query or purchase flow) that may be running; null if none
    private String mAsyncOperation;

    // The purchase flow waiting for its activity result
    private int mRequestCode;
    /**
     * Non-null only while a buy screen is out. handleActivityResult takes it and clears it, so
     * each flow delivers one result.
     */
    private PurchaseFinishedListener mPurchaseListener;

    /**
     * Nothing is bound here; startSetup must follow before the helper can be used.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        Context app = ctx.getApplicationContext();
        mContext = app != null ? app : ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Same effect as enableDebugLogging.
     */
    public void setDebugLogging(boolean enable) {
        enableDebugLogging(enable);
    }

    /**
     * The listener fires once: during this call if binding fails, otherwise from
     * onServiceConnected. A helper can be set up only once; trying again needs a new instance.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        checkNotDisposed();
        // mServiceConn is checked too, so a second call while the first bind is still pending also
        // throws.
        if (mSetupDone || mServiceConn != null) throw new IllegalStateException("IAB helper is already set up.");

        logDebug("Binding the billing service.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // If dispose ran before the connection arrived, nothing is set up and the listener
                // is not called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                // asInterface yields null for a null binder, which is reported as billing
                // unavailable.
                if (mService == null) {
                    finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                String packageName = mContext.getPackageName();
                try {
                    // In-app support is required; a non-OK code is passed on unchanged as the
                    // setup result.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        finishSetup(listener, new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscriptions are optional: a non-OK answer only clears the flag, and setup
                    // still succeeds.
                    response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
                    mSubscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK;
                    logDebug("Subscriptions " + (mSubscriptionsSupported ? "" : "NOT ") + "supported.");
                } catch (RemoteException e) {
                    finishSetup(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Set before the success callback, so the listener can start a query at once.
                mSetupDone = true;
                finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // The binding and mSetupDone stay as they are; later calls find a null service and
                // report SERVICE_UNAVAILABLE.
                mService = null;
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(STORE_PACKAGE);
        try {
            // BIND_AUTO_CREATE starts the store's service if it is not running; false means no
            // service matched or the bind was refused.
            mBound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            logWarn("Not allowed to bind the billing service: " + e);
            // A SecurityException is handled like a failed bind.
            mBound = false;
        }
        if (!mBound) {
            // This failure is reported before startSetup returns. mServiceConn stays set, so this
            // instance cannot be set up again.
            finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Every setup outcome ends here; it does not change mSetupDone.
     */
    private void finishSetup(OnSetupFinishedListener listener, IabResult result) {
        logDebug("Setup finished: " + result);
        if (listener != null) listener.onSetupFinished(result);
    }

    /**
     * Can be called more than once; a later call finds no connection and only resets the fields. A
     * pending purchase listener and a posted inventory query lose their callbacks.
     */
    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        if (mServiceConn != null && mBound) {
            try {
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                // unbindService throws when the connection is not registered; that is logged and
                // dispose carries on.
                logWarn("Billing service was not bound: " + e);
            }
        }
        mBound = false;
        mDisposed = true;
        mService = null;
        mServiceConn = null;
        mPurchaseListener = null;
        mAsyncOperation = null;
    }

    /**
     * Stays false until setup has succeeded.
     */
    public boolean subscriptionsSupported() {
        checkNotDisposed();
        return mSubscriptionsSupported;
    }

    /**
     * Same as queryInventoryAsync.
     */
    public void queryInventory(OnInventoryListener listener) {
        queryInventoryAsync(listener);
    }

    /** Reads the owned items and subscriptions; the listener is called later on the main thread. */
    public void queryInventoryAsync(final OnInventoryListener listener) {
        checkNotDisposed();
        // Throws IllegalStateException before setup succeeds. In contrast, the busy case goes to
        // the listener.
        checkSetupDone("queryInventory");
        if (!startAsync("refresh inventory")) {
            // Busy: the listener is called at once on the caller's thread with a null inventory,
            // and the running operation is left alone.
            if (listener != null) listener.onInventoryLoaded(busyResult("refresh inventory"), null);
            return;
        }
        // The service reads happen later in a main-thread message, and the slot stays taken until
        // they finish.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // dispose already freed the slot, so a query that was cancelled this way just
                // returns without a callback.
                if (mDisposed) return;
                Inventory inventory = new Inventory();
                IabResult result = readPurchases(inventory, ITEM_TYPE_INAPP);
                // Subscriptions go into the same inventory only if the in-app read succeeded and
                // setup found them supported; the result is that of the last read made.
                if (result.isSuccess() && mSubscriptionsSupported) {
                    result = readPurchases(inventory, ITEM_TYPE_SUBS);
                }
                // The slot is freed before the listener runs, so the listener may start another
                // operation.
                endAsync();
                logDebug("Inventory query finished: " + result);
                if (listener != null && !mDisposed) listener.onInventoryLoaded(result, inventory);
            }
        });
    }

    /**
     * Pages through getPurchases for one item type, adding each purchase whose signature verifies.
     * It returns OK after the last page, and the first error stops it while keeping what was
     * already added. Example: pages of 2 and 1 purchases, with one bad signature on the first
     * page, add 2 purchases and return OK.
     */
    private IabResult readPurchases(Inventory inventory, String itemType) {
        // Read once into a local, so a disconnect during the loop cannot null it between uses.
        IInAppBillingService service = mService;
        if (service == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, "Billing service disconnected.");
        }
        // A null token asks for the first page.
        String continueToken = null;
        try {
            do {
                Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
                if (owned == null) {
                    return new IabResult(IABHELPER_BAD_RESPONSE, "No answer to getPurchases.");
                }
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (" + itemType + ").");
                }
                ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                // Data and signature strings pair up by index, so a missing list or unequal
                // lengths make the whole page unusable.
                if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                    return new IabResult(IABHELPER_BAD_RESPONSE, "Purchase lists missing or unequal.");
                }
                for (int i = 0; i < dataList.size(); i++) {
                    String data = dataList.get(i);
                    String signature = signatureList.get(i);
                    // A failed signature drops only that purchase; the refresh still succeeds.
                    if (verifyPurchase(mSignatureBase64, data, signature)) {
                        // Parsing can throw JSONException, for example when productId is absent,
                        // and that ends the whole read as BAD_RESPONSE.
                        inventory.addPurchase(new Purchase(itemType, data, signature));
                    } else {
                        logWarn("Purchase signature verification FAILED; purchase not counted: " + data);
                    }
                }
                // A missing or empty token ends the paging.
                continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing purchase data.");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /** Starts the store's buy screen for sku as an in-app item; the answer comes to handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // The slot taken here stays taken until handleActivityResult runs for this request, a
        // failure below frees it, or dispose clears it.
        if (!startAsync("launchPurchaseFlow")) {
            // A busy helper answers through the listener with IABHELPER_BUSY and no purchase.
            if (listener != null) listener.onPurchaseFinished(busyResult("launchPurchaseFlow"), null);
            return;
        }
        IInAppBillingService service = mService;
        IabResult failure;
        try {
            if (service == null) {
                failure = new IabResult(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, "Billing service disconnected.");
            } else {
                logDebug("Buying " + sku + ".");
                // The sku is always bought as an in-app item, and extraData goes to the store with
                // the request.
                Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
                // A null bundle counts as a bad response; otherwise getResponseCode reads the
                // code, and a missing code counts as OK.
                int response = buyIntentBundle == null ? IABHELPER_BAD_RESPONSE : getResponseCode(buyIntentBundle);
                // The buy intent is read only after an OK code.
                PendingIntent pendingIntent = response == BILLING_RESPONSE_RESULT_OK
                        ? (PendingIntent) buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT) : null;
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    failure = new IabResult(response, "Unable to buy item.");
                } else if (pendingIntent == null) {
                    failure = new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent for " + sku + ".");
                } else {
                    // These are stored before launching, so handleActivityResult can match the
                    // answer to this flow.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    // Returns with the slot still taken; the flow ends in handleActivityResult.
                    return;
                }
            }
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // Every failure path comes here: the listener is cleared, the slot is freed, and then the
        // listener is told with no purchase.
        mPurchaseListener = null;
        endAsync();
        logWarn("Purchase flow failed: " + failure);
        if (listener != null) listener.onPurchaseFinished(failure, null);
    }

    /**
     * Takes the store's answer to a purchase flow started with launchPurchaseFlow. Returns false if the
     * result belongs to something else.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with a different request code, or one that comes when no flow is waiting, is
        // left to the caller. mRequestCode keeps its last value after a flow ends, so the listener
        // check is what turns away stale results.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        PurchaseFinishedListener listener = mPurchaseListener;
        // The listener and the slot are released before any check, so every matching result ends
        // the flow, whatever its outcome.
        mPurchaseListener = null;
        endAsync();

        IabResult result;
        Purchase purchase = null;
        // The checks run in this order: user cancel, any other non-OK activity result, missing
        // data, then the store's code, missing fields, the signature and finally JSON parsing.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result.");
        } else {
            // getExtras may be null; getResponseCode then reports OK, and the missing purchase
            // fields are caught two checks later.
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Purchase data or signature missing.");
            } else if (!verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                // A signature that does not verify rejects the purchase even though the store
                // reported success.
                logWarn("Purchase signature verification FAILED: " + purchaseData);
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    // Results of this flow are always typed in-app, matching what
                    // launchPurchaseFlow asked for.
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase finished: " + result);
        if (listener != null) listener.onPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * True only if signature is a valid SHA1withRSA signature of signedData under the given Base64
     * X.509 RSA public key. An empty or unusable key verifies nothing.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is Base64-decoded and then parsed as X.509. Bad Base64, a wrong key encoding
            // or an unavailable algorithm lands in the catch and gives false.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64Utils.decode(base64PublicKey)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the purchase JSON, so the string must
            // be passed exactly as the store sent it.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64Utils.decode(signature));
        } catch (Exception e) {
            // Catching Exception also covers a Base64DecoderException from decoding the signature.
            Log.w(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    // A missing code counts as OK; the store sends it as an Integer (some versions as a Long).
    static int getResponseCode(Bundle b) {
        // A null bundle is handled like a missing code.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return (Integer) o;
        // A Long is narrowed to int; any other type, such as a String, is reported as
        // BAD_RESPONSE.
        if (o instanceof Long) return (int) ((Long) o).longValue();
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * Codes not listed fall to the default with the number appended; for example, 9 gives "Unknown
     * response code 9".
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "User canceled";
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: return "Service unavailable";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "Billing unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "Developer error";
            case BILLING_RESPONSE_RESULT_ERROR: return "Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "Item already owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return "Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return "Send intent failed";
            case IABHELPER_USER_CANCELLED: return "User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "Unknown purchase response";
            case IABHELPER_UNKNOWN_ERROR: return "Unknown error";
            case IABHELPER_BUSY: return "Another billing operation is in progress";
            default: return "Unknown response code " + code;
        }
    }

    /**
     * Works as a single slot: true claims it under this name, and false leaves the current holder
     * in place.
     */
    private boolean startAsync(String operation) {
        if (mAsyncOperation != null) {
            logWarn("Can't start " + operation + ": " + mAsyncOperation + " is in progress.");
            return false;
        }
        mAsyncOperation = operation;
        return true;
    }

    /**
     * Frees the slot no matter which operation held it.
     */
    private void endAsync() {
        mAsyncOperation = null;
    }

    /**
     * It must be called while the other operation still holds the slot, so the message names the
     * running one.
     */
    private IabResult busyResult(String operation) {
        return new IabResult(IABHELPER_BUSY, "Can't start " + operation + " while " + mAsyncOperation + " is in progress.");
    }

    /**
     * Misuse before setup throws instead of going through a listener.
     */
    private void checkSetupDone(String operation) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform " + operation + ".");
    }

    /**
     * Throws after dispose; dispose itself and handleActivityResult do not call this.
     */
    private void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    private void logWarn(String msg) {
        Log.w(TAG, msg);
    }
}
