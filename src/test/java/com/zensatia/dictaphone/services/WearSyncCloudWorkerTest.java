/*
 * Puts a three-byte talk.wav into the watch's writable folder, runs WearSyncCloudWorker.doWork
 * directly on the test thread and checks that it succeeds and that exactly one file named talk.wav
 * then exists under the app's files/drive folder. WorkManager is not involved. The
 * WorkerParameters are built by hand with empty input and an executor that runs tasks at once.
 */
package com.zensatia.dictaphone.services;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.zensatia.wear.service.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kotlin.coroutines.EmptyCoroutineContext;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WearSyncCloudWorkerTest {

    @Test
    public void workerUploadsTheWatchRecordingsToDrive() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File folder = new File(AppSettings.INSTANCE.getWriteableFolderPath());
        // mkdirs creates the folder if it is missing, so the write below cannot fail on a missing
        // parent.
        folder.mkdirs();
        Files.write(new File(folder, "talk.wav").toPath(), new byte[]{1, 2, 3});
        // Runnable::run as the executor runs any submitted task on the calling thread; the empty
        // Data means the worker gets no input.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, List.of(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, EmptyCoroutineContext.INSTANCE,
                null, null, null, null);

        ListenableWorker.Result result = new WearSyncCloudWorker(app, params).doWork();

        assertEquals(ListenableWorker.Result.success(), result);
        // Files.walk holds directory handles, so try-with-resources closes the stream; keeping
        // only names starting with talk ignores other files, while a one-element list also rules
        // out a second copy.
        try (Stream<java.nio.file.Path> drive = Files.walk(new File(app.getFilesDir(), "drive").toPath())) {
            List<String> uploaded = drive.filter(Files::isRegularFile).map(p -> p.getFileName().toString())
                    .filter(n -> n.startsWith("talk")).collect(Collectors.toList());
            assertEquals(List.of("talk.wav"), uploaded);
        }
    }
}
