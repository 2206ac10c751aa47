// Stand-in for the hotel emulator's API, written from what the VoteScript plug-in calls (see README.md).
package com.eu.habbo.threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPooling {
    private final ExecutorService worker = Executors.newSingleThreadExecutor(code -> {
        Thread thread = new Thread(code, "Emulator worker");
        thread.setDaemon(true);
        return thread;
    });

    /** Runs the code on a worker thread. */
    public void run(Runnable code) {
        worker.execute(code);
    }
}
