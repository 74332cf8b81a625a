package com.zensatia.dictaphone.services;

/** Answers the phone's ACTION_GET_WEAR_CONFIG with the watch's formats and free space. */
public class ConfigSender extends Thread {
    private final WearRecorderService service;

    public ConfigSender(WearRecorderService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.sendWearConfig();
    }
}
