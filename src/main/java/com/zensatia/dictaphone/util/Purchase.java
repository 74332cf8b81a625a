/*
 * Parses the purchase JSON that the billing service returns and keeps the raw text and signature
 * next to the fields read from it. Only productId is required: without it the constructor throws
 * JSONException. Every other field falls back to an empty string or zero.
 */
package com.zensatia.dictaphone.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reported it: the signed purchase JSON, its signature and the fields read
 * from it.
 */
public class Purchase {
    String mItemType;
    String mOrderId;
    String mPackageName;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        // This is the exact text the signature was checked against; toString prints it.
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.getString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    /**
     * Inventory stores purchases under this value, so a second purchase with the same sku replaces
     * the first.
     */
    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public String getDeveloperPayload() { return mDeveloperPayload; }

    @Override
    public String toString() { return "Purchase(type:" + mItemType + "): " + mOriginalJson; }
}
