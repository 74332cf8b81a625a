/*
 * Supplies the dictaphone's cloud sync to an inherited WorkManager-constructed worker by returning
 * a CloudSyncRunner as its sync task.
 */
package com.zensatia.dictaphone.services;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.zensatia.dictaphone.sync.CloudSyncRunner;
import com.zensatia.wear.service.cloud.PowerConnectWorker;

public final class WearSyncCloudWorker
  extends PowerConnectWorker
{
  public WearSyncCloudWorker(Context context, WorkerParameters params)
  {
    super(context, params);
  }
  
  @Override
  public com.zensatia.wear.service.sync.SyncTask createSyncTask()
  {
    // Each call builds a fresh runner bound to the application context.
    return new CloudSyncRunner(getApplicationContext());
  }
}
