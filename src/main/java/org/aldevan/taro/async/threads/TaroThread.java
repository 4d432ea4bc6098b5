/*
 * Base class for the app's background processes. A subclass supplies the ordered steps; run()
 * executes them on this thread and reports through the Handler, and interrupt() may be called from
 * any thread. The state shared across threads is the two volatile fields and the result bundle,
 * which the steps fill as they run and the final message carries.
 */
package org.aldevan.taro.async.threads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Collection;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.logs.TaroLogger;
import org.aldevan.taro.bundle.ProcessResultBundle;

/**
 * A background process run as a list of operations, one after the other. Progress goes to the
 * handler as bare message codes; the end goes as one message carrying the
 * {@link ProcessResultBundle} under "threadResultKey":
 * <ul>
 * <li>7 when an authentication error stopped the process,</li>
 * <li>9 when an app update is required, 10 when a downgrade is required,</li>
 * <li>4 otherwise (also after a cancel or an interruption).</li>
 * </ul>
 */
public abstract class TaroThread extends Thread {

    /**
     * Filled by the steps while they run and read once, by sendResultMessage(), at the end.
     */
    protected ProcessResultBundle mProcessResultBundle;
    protected TaroLogger mTaroLogger;
    protected String mTag;

    private final Handler mHandler;

    /**
     * Set by interrupt(); checked before each operation. Thread's own flag is not used for this,
     * because a caught InterruptedException clears it.
     */
    private volatile boolean mInterrupted;

    /**
     * The step now running, so that an interrupt() from another thread can stop it. It is null
     * before the first step and after the last.
     */
    private volatile OperationCallback mCurrentOperation;

    public TaroThread(Thread.UncaughtExceptionHandler uncaughtExceptionHandler, Handler handler) {
        mHandler = handler;
        mProcessResultBundle = new ProcessResultBundle();
        mTaroLogger = Taro.getInstance().getTaroLogger();
        mTag = getClass().getSimpleName();
        // An exception thrown by a step goes to this handler, and run() then ends without sending
        // any result message.
        setUncaughtExceptionHandler(uncaughtExceptionHandler);
    }

    /**
     * The operations in the order they run.
     */
    protected abstract Collection<OperationCallback> buildOperationList();

    /**
     * Runs the operations until one returns false or the thread is interrupted, then sends the
     * result.
     */
    @Override
    public void run() {
        mTaroLogger.logAction(mTag, "Process started.");
        // buildOperationList() is called here, on this thread, once per run.
        for (OperationCallback operation : buildOperationList()) {
            // Checked before every step, the first included. An interrupt during one step lets
            // that step end in its own way and skips every step after it.
            if (mInterrupted) {
                mTaroLogger.logAction(mTag, "Process interrupted. Remaining operations skipped.");
                break;
            }
            mCurrentOperation = operation;
            if (!operation.operate()) {
                break;
            }
        }
        // Cleared so that an interrupt() arriving after the steps have ended stops nothing.
        mCurrentOperation = null;
        // Reached after a break as well, so every run that does not throw sends exactly one result
        // message; for example, an empty operation list sends 4 at once.
        sendResultMessage();
    }

    /**
     * Marks the result as interrupted and stops the operation in progress; the operations left
     * are not started. Called from another thread (a cancel), it also interrupts this thread, so
     * a wait in progress ends; an operation that stops the process itself is not waiting.
     */
    @Override
    public void interrupt() {
        mProcessResultBundle.setSyncInterrupted();
        mInterrupted = true;
        // Read into a local so the null check and the call use the same step, even if run() moves
        // on in the meantime.
        OperationCallback currentOperation = mCurrentOperation;
        if (currentOperation != null) {
            currentOperation.interrupt();
        }
        // When the thread calls this on itself, its Thread interrupt flag stays unset;
        // mInterrupted alone stops the loop.
        if (Thread.currentThread() != this) {
            super.interrupt();
        }
    }

    /**
     * Marks the result as cancelled by the user; the caller then calls interrupt().
     */
    public void setSyncInterruptedByUser() {
        mProcessResultBundle.setSyncInterruptedByUser();
    }

    protected void sendMessage(int what) {
        Message message = new Message();
        message.what = what;
        sendMessage(message);
    }

    protected void sendMessage(Message message) {
        mHandler.sendMessage(message);
    }

    private void sendResultMessage() {
        Message message = new Message();
        // The checks run in this order and the first match wins: a result with both an
        // authentication error and an available update sends 7.
        if (mProcessResultBundle.isAuthenticationError()) {
            message.what = 7;
        } else if (mProcessResultBundle.isAppUpdateAvailable()) {
            message.what = 9;
        } else if (mProcessResultBundle.isAppDowngradeRequired()) {
            message.what = 10;
        } else {
            message.what = 4;
        }
        Bundle data = new Bundle();
        data.putSerializable("threadResultKey", mProcessResultBundle);
        message.setData(data);
        mTaroLogger.logAction(mTag, "Process ended with message code " + message.what + ".");
        sendMessage(message);
    }

    /**
     * One step of the process.
     */
    public interface OperationCallback {

        /**
         * @return false to end the process after this step
         */
        boolean operate();

        /**
         * Stops the step while it runs, as far as it can be stopped.
         */
        void interrupt();
    }
}
