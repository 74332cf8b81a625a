package com.zensatia.dictaphone.services;

/** Tells the phone what the watch recorder is doing, as a log event of its state. */
public class StateSender extends Thread {
    private final WearRecorderService service;

    public StateSender(WearRecorderService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.isRecording()) {
            service.sendMessage(service.getCurrentState() == 2
                    ? "com.zensatia.dictaphone.ACTION_LOG_PAUSE_REC"
                    : "com.zensatia.dictaphone.ACTION_LOG_START_REC");
        }
    }
}
