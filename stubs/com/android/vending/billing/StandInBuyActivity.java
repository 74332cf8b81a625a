// Stand-in for the Play Store's purchase screen that a billing BUY_INTENT opens. It answers at once:
// cancelled (RESPONSE_CODE 1, user canceled) unless a test made the stand-in store pay
// (StandInBillingService.setBuyPaysForTest); then RESULT_OK with the signed purchase data.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StandInBuyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Intent paid = StandInBillingService.completeBuy(
                in.getStringExtra(StandInBillingService.EXTRA_PACKAGE),
                in.getStringExtra(StandInBillingService.EXTRA_SKU),
                in.getStringExtra(StandInBillingService.EXTRA_TYPE),
                in.getStringExtra(StandInBillingService.EXTRA_PAYLOAD));
        if (paid != null) {
            setResult(RESULT_OK, paid);
        } else {
            Intent cancelled = new Intent();
            cancelled.putExtra("RESPONSE_CODE", StandInBillingService.RESULT_USER_CANCELED);
            setResult(RESULT_CANCELED, cancelled);
        }
        finish();
    }
}
