package com.zensatia.dictaphone.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import com.zensatia.dictaphone.services.WearRecorderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The watch app as a user runs it: started with its permissions, its recorder service driven by the intents it starts. */
final class WatchRun {
    private WatchRun() {
    }

    static WearActivity start() {
        // The view-model factory would keep the Application of the run that first used it, and the
        // watch's settings (its database among them) would follow that run's files.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        WearActivity activity = Robolectric.buildActivity(WearActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The next intent the app started for a service; it must have the given action. */
    static Intent nextService(String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) fail("no service started, expected " + action);
        assertEquals(action, intent.getAction());
        return intent;
    }

    /** Hands the intent the app started to the recorder service, creating it first if needed. */
    static ServiceController<WearRecorderService> deliver(ServiceController<WearRecorderService> service, Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(WearRecorderService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
        return service;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
    }

    /** Idles the main looper until condition holds, for up to 60 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A microphone that hears a 440 Hz tone for the given number of samples, then silence that gives nothing. */
    static final class Tone implements ShadowAudioRecord.AudioRecordSource {
        final int samples;
        final int rate;
        final AtomicInteger given = new AtomicInteger();

        Tone(int samples, int rate) {
            this.samples = samples;
            this.rate = rate;
            ShadowAudioRecord.setSource(this);
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            int done = given.get();
            int n = Math.min(size, samples - done);
            if (n <= 0) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
            for (int i = 0; i < n; i++) {
                data[offset + i] = (short) (12000 * Math.sin(2 * Math.PI * 440 * (done + i) / rate));
            }
            given.addAndGet(n);
            return n;
        }

        boolean heard() {
            return given.get() >= samples;
        }
    }
}
