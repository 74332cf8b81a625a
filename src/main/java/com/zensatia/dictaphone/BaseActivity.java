/*
 * Applies the language from LocaleHelper before the standard onCreate runs, for any subclass that
 * calls super.onCreate.
 */
package com.zensatia.dictaphone;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zensatia.audiorecorder.LocaleHelper;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LocaleHelper.applyLanguage(this);

        super.onCreate(savedInstanceState);
    }
}
