// Stand-in for the Play Store's in-app billing service (what binding
// "com.android.vending.billing.InAppBillingService.BIND" in package com.android.vending reaches).
// A plain store that answers UNPAID: nobody owns anything and its buy screen (StandInBuyActivity)
// ends every purchase cancelled. Only a test's own call to setOwnedForTest / setBuyPaysForTest
// makes it answer paid; it then signs purchase data with the developer key the test passes, as the
// real store signs with the app's key. Main code never calls those methods.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StandInBillingService extends Service {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_DEVELOPER_ERROR = 5;
    static final int RESULT_ERROR = 6;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;

    static final String EXTRA_PACKAGE = "standin.packageName";
    static final String EXTRA_SKU = "standin.sku";
    static final String EXTRA_TYPE = "standin.type";
    static final String EXTRA_PAYLOAD = "standin.developerPayload";

    // The store's records: what is owned, and the key the buy screen pays with (null: it cancels).
    private static final List<Owned> sOwned = new ArrayList<Owned>();
    private static PrivateKey sPayKey;
    private static int sOrderCount;
    private static int sBuyRequestCount;

    private static class Owned {
        String packageName; // null: owned by whichever app asks
        String sku;
        String type;
        String orderId;
        long purchaseTime;
        String developerPayload;
        String token;
        PrivateKey developerKey;
    }

    /** Test only: the user owns sku (itemType "inapp" or "subs"); its data is signed with developerKey. */
    public static synchronized void setOwnedForTest(String itemType, String sku, PrivateKey developerKey) {
        record(null, sku, itemType, "", developerKey);
    }

    /** Test only: the buy screen completes payments, signing with developerKey; null makes it cancel again. */
    public static synchronized void setBuyPaysForTest(PrivateKey developerKey) {
        sPayKey = developerKey;
    }

    /** Test only: back to the unpaid store. */
    public static synchronized void resetForTest() {
        sOwned.clear();
        sPayKey = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                if (apiVersion < 3 || !isItemType(type)) return RESULT_BILLING_UNAVAILABLE;
                return RESULT_OK;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                       String developerPayload) {
                Bundle answer = new Bundle();
                if (apiVersion < 3 || !isItemType(type) || TextUtils.isEmpty(sku) || TextUtils.isEmpty(packageName)) {
                    answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                    return answer;
                }
                // This stub has no consumePurchase call, so an item once recorded keeps getting
                // this answer until resetForTest; the store lets a consumed in-app item be bought
                // again.
                if (isOwned(packageName, sku)) {
                    answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                    return answer;
                }
                Intent buy = new Intent(StandInBillingService.this, StandInBuyActivity.class);
                buy.putExtra(EXTRA_PACKAGE, packageName);
                buy.putExtra(EXTRA_SKU, sku);
                buy.putExtra(EXTRA_TYPE, type);
                buy.putExtra(EXTRA_PAYLOAD, developerPayload);
                int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putParcelable("BUY_INTENT",
                        PendingIntent.getActivity(StandInBillingService.this, nextBuyRequest(), buy, flags));
                return answer;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle answer = new Bundle();
                if (apiVersion < 3 || !isItemType(type) || TextUtils.isEmpty(packageName)) {
                    answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                    return answer;
                }
                // continuationToken is ignored, and every matching record goes back in this one
                // answer with no INAPP_CONTINUATION_TOKEN set, whereas the store may split a long
                // list and hand back a token for the next call.
                ArrayList<String> skus = new ArrayList<String>();
                ArrayList<String> dataList = new ArrayList<String>();
                ArrayList<String> signatures = new ArrayList<String>();
                try {
                    synchronized (StandInBillingService.class) {
                        for (Owned o : sOwned) {
                            if (!type.equals(o.type) || !ownedBy(o, packageName)) continue;
                            String data = purchaseJson(o, packageName);
                            skus.add(o.sku);
                            dataList.add(data);
                            signatures.add(sign(data, o.developerKey));
                        }
                    }
                } catch (JSONException | GeneralSecurityException e) {
                    answer.putInt("RESPONSE_CODE", RESULT_ERROR);
                    return answer;
                }
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return answer;
            }
        };
    }

    /**
     * The buy screen's answer: the result data of a completed payment, or null when the purchase is
     * not paid (the only outcome unless a test called setBuyPaysForTest).
     */
    static synchronized Intent completeBuy(String packageName, String sku, String type, String developerPayload) {
        if (sPayKey == null || TextUtils.isEmpty(sku) || !isItemType(type) || isOwned(packageName, sku)) {
            return null;
        }
        Owned o = record(packageName, sku, type, developerPayload, sPayKey);
        try {
            String data = purchaseJson(o, packageName);
            Intent result = new Intent();
            result.putExtra("RESPONSE_CODE", RESULT_OK);
            result.putExtra("INAPP_PURCHASE_DATA", data);
            result.putExtra("INAPP_DATA_SIGNATURE", sign(data, o.developerKey));
            return result;
        } catch (JSONException | GeneralSecurityException e) {
            sOwned.remove(o);
            return null;
        }
    }

    private static Owned record(String packageName, String sku, String type, String developerPayload, PrivateKey key) {
        Owned o = new Owned();
        o.packageName = packageName;
        o.sku = sku;
        o.type = type;
        o.orderId = "GPA.STANDIN-" + (++sOrderCount);
        o.purchaseTime = System.currentTimeMillis();
        o.developerPayload = developerPayload == null ? "" : developerPayload;
        o.token = UUID.randomUUID().toString();
        o.developerKey = key;
        sOwned.add(o);
        return o;
    }

    private static synchronized boolean isOwned(String packageName, String sku) {
        for (Owned o : sOwned) {
            if (o.sku.equals(sku) && ownedBy(o, packageName)) return true;
        }
        return false;
    }

    private static boolean ownedBy(Owned o, String packageName) {
        return o.packageName == null || o.packageName.equals(packageName);
    }

    private static synchronized int nextBuyRequest() {
        return ++sBuyRequestCount;
    }

    private static boolean isItemType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    private static String purchaseJson(Owned o, String packageName) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("orderId", o.orderId);
        json.put("packageName", packageName);
        json.put("productId", o.sku);
        json.put("purchaseTime", o.purchaseTime);
        // This is always 0 (purchased) here, while the store's purchase data can also carry 1
        // (cancelled) or 2 (refunded).
        json.put("purchaseState", 0);
        json.put("developerPayload", o.developerPayload);
        json.put("purchaseToken", o.token);
        return json.toString();
    }

    private static String sign(String data, PrivateKey key) throws GeneralSecurityException {
        if (key == null) throw new GeneralSecurityException("no developer key");
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(key);
        try {
            s.update(data.getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e);
        }
        return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
    }
}
