/*
 * Hosts SettingsFragment under a toolbar and tells its caller whether a restart is needed. The
 * fragment reports changes through onSettingsChanged, which sets restartNeeded. Leaving by the
 * back key or the home arrow returns RESULT_OK with that flag in extra_restart_activity.
 */
package com.zensatia.dictaphone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.zensatia.audiorecorder.AnalyticsTracker;

public class SettingsActivity extends BaseActivity implements SettingsFragment.SettingsChangeListener {
    private Toolbar toolbar;

    private boolean restartNeeded = false;
    private Intent resultIntent;
    private boolean needShowWear;

    @Override
    public void onSettingsChanged() {
        restartNeeded = true;
    }

    @Override
    public void onBackPressed() {
        // resultIntent is built once and reused, so the flag is rewritten on each back press.
        if (resultIntent == null) {
            Bundle bundle = new Bundle();
            resultIntent = new Intent();
            resultIntent.putExtras(bundle);
        }

        resultIntent.putExtra("extra_restart_activity", restartNeeded);
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        setResult(RESULT_OK, resultIntent);

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.action_settings);

        AnalyticsTracker.getInstance(this).sendScreenView(SettingsActivity.class.getSimpleName());

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras, since bundle is used without a null check.
        needShowWear = bundle.getBoolean("extra_need_show_wear", false);

        // Display the first page of the settings
        if (savedInstanceState == null) {
            // Runs only on first creation, because after recreation the fragment manager restores
            // the fragment it already holds.
            SettingsFragment settingsFragment = new SettingsFragment();

            Bundle extras = new Bundle();
            extras.putBoolean("extra_need_show_wear", needShowWear);

            settingsFragment.setArguments(extras);
            settingsFragment.setSettingsChangeListener(this);

            getFragmentManager().beginTransaction().replace(R.id.content, settingsFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId())
        {
            case android.R.id.home:
                // The home arrow goes through onBackPressed so it returns the same result as the
                // back key.
                onBackPressed();

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start and stop are reported in pairs around the visible lifetime.
        AnalyticsTracker.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.getInstance(this).reportActivityStop(this);
    }
}
