/*
 * Callback invoked once settings validation reports success.
 */
package com.zensatia.wear.service;

public interface IValidateSettingsCallback {
    public void onValidateOk();
}
