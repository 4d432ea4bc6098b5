/*
 * Every job goes through one shared single-thread executor, so jobs run one at a time in the order
 * execute was called.
 */
package org.aldevan.taro.printing.async;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs print jobs one after another on a thread of their own, so a receipt is never sent to the
 * printer while another one is still printing.
 */
public enum PrintSerialExecutor implements Executor {
    INSTANCE;

    /**
     * The enum constant makes this executor once for the whole process. Its one worker thread
     * serves every caller, and no code here shuts it down.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void execute(Runnable command) {
        mExecutor.execute(command);
    }
}
