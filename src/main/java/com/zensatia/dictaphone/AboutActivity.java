/*
 * Shows the about screen by setting the activity_about layout after the base activity's own setup.
 */
package com.zensatia.dictaphone;

import android.os.Bundle;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }

}
