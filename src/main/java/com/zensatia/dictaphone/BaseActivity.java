package com.zensatia.dictaphone;

import android.os.Bundle;
import android.support.v7.a.f;

import com.zensatia.audiorecorder.LocaleHelper;

public class BaseActivity extends f {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LocaleHelper.applyLanguage(this);

        super.onCreate(savedInstanceState);
    }
}
