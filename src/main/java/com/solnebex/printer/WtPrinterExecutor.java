/*
 * Singleton that runs submitted Callables one at a time on a single worker thread, in submit
 * order. It keeps their Futures so that cancelAllTasks can interrupt unfinished ones. Both methods
 * lock the instance, so adding and cancelling never interleave.
 */
package com.solnebex.printer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

public class WtPrinterExecutor {

    public static final String MESSAGE_BODY = "MESSAGE_BODY";
    public static final int MESSAGE_ID = 1;
    public static final String EMPTY_MESSAGE = "<EMPTY_MESSAGE>";

    private static final String TAG = WtPrinterExecutor.class.getCanonicalName();

    private static WtPrinterExecutor sInstance = new WtPrinterExecutor();
    private final BlockingQueue<Runnable> mTaskQueue = new LinkedBlockingQueue<>();
    private final ExecutorService mExecutorService;

    private WeakReference<UiThreadCallback> uiThreadCallbackWeakReference;

    /**
     * Grows with every addCallable and is emptied only by cancelAllTasks, so finished Futures stay
     * listed until then.
     */
    private List<Future> mRunningTaskList = new ArrayList<>();

    public static WtPrinterExecutor getsInstance() {
        return sInstance;
    }

    private WtPrinterExecutor() {
        this.mExecutorService = Executors.newSingleThreadExecutor();
    }

    public synchronized void addCallable(Callable callable){
        Future future = this.mExecutorService.submit(callable);

        this.mRunningTaskList.add(future);
    }

    /**
     * cancel(true) interrupts a running task and keeps queued ones from starting; finished tasks
     * are skipped.
     */
    public void cancelAllTasks(){

        synchronized (this){
            mTaskQueue.clear();
            for (Future f: mRunningTaskList) {
                if(!f.isDone()){
                    f.cancel(true);
                }
            }
            mRunningTaskList.clear();
        }
    }
}
