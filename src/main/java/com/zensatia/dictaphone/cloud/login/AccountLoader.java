/*
 * Fetches the current user's account from a Dropbox client on a background thread and hands it
 * back on the main thread through AccountCallback, with any DbxException sent to onError instead.
 */
package com.zensatia.dictaphone.cloud.login;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

/**
 * AsyncTask that loads the account information for the current user.
 */
public class AccountLoader extends AsyncTask<Void, Void, FullAccount> {

    private final DbxClientV2 client;
    private final AccountCallback callback;
    /**
     * Set on the background thread only when the request fails; onPostExecute reads it afterwards
     * to choose which callback runs.
     */
    private Exception error;

    public AccountLoader(DbxClientV2 client, AccountCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected FullAccount doInBackground(Void... params) {
        try {
            return client.users().getCurrentAccount();
        } catch (DbxException e) {
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(FullAccount result) {
        super.onPostExecute(result);
        deliverResult(result);
    }

    private void deliverResult(FullAccount account) {
        // A failure takes precedence, so onSuccess is never called with the null that
        // doInBackground returns after an exception.
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess(account);
        }
    }

    public interface AccountCallback {
        void onSuccess(FullAccount account);
        void onError(Exception error);
    }
}
