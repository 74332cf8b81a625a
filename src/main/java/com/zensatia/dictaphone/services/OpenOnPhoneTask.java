package com.zensatia.dictaphone.services;

/** Asks the phone to open one of its screens, named by its class. */
public class OpenOnPhoneTask extends Thread {
    private final WearRecorderService service;
    private final String activity;

    public OpenOnPhoneTask(WearRecorderService service, String activity) {
        this.service = service;
        this.activity = activity;
    }

    @Override
    public void run() {
        service.sendMessageWithData("/start-activity", activity);
    }
}
