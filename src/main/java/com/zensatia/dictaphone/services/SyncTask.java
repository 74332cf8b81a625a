package com.zensatia.dictaphone.services;

/**
 * A transfer of one recording to the phone on its own thread. cancelled is set when the phone is
 * not reachable or reports a failed receive; the recorder then keeps the recording on the watch.
 */
public class SyncTask extends Thread {
    public volatile boolean cancelled;
}
