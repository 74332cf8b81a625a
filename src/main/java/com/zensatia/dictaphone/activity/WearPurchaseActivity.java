/*
 * Shows a subscription prompt on the watch with a subscribe button and a cancel button.
 * Subscribing sends an open-on-phone request to WearConnectService through ServiceStarter, and
 * both buttons close the screen.
 */
package com.zensatia.dictaphone.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.services.WearConnectService;
import com.zensatia.wear.service.utils.ServiceStarter;

public final class WearPurchaseActivity extends AppCompatActivity {

    private Button subscriptionText;

    /**
     * Takes a View so it has the signature an android:onClick handler needs.
     */
    public final void onCancelButtonClicked(View view) {
        finish();
    }

    @Override
    @SuppressLint("StringFormatInvalid")
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_purchase);
        this.subscriptionText = findViewById(R.id.subscription);
        // The "open app on phone" string is put into the format placeholder of the subscibe_app
        // template.
        this.subscriptionText.setText(String.format(getString(R.string.subscibe_app),
                getString(R.string.str_open_app_on_phone)));
    }

    public final void onSubscriptionButtonClicked(View view) {
        // Uses an explicit intent with both an action and the service class, so only
        // WearConnectService receives the open-on-phone request.
        ServiceStarter.INSTANCE.start(this, new Intent("com.zensatia.dictaphone.ACTION_OPEN_ON_PHONE", null, this, WearConnectService.class));
        finish();
    }
}
