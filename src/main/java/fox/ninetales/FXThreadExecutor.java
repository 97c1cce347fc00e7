/*
 * Process-wide helper that runs tasks either on a cached background thread pool or on the Android
 * main thread through a main-looper Handler. Posting to the main thread can optionally block the
 * caller until the task has finished, using one lock and condition shared by all blocking callers.
 */
package fox.ninetales;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FXThreadExecutor
{
    private static FXThreadExecutor instance = new FXThreadExecutor();
    
    private Handler mainHandler;
    private ExecutorService threadPool;
    
    private Lock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();
    
    public static FXThreadExecutor getInstance()
    {
        return instance;
    }

    private FXThreadExecutor()
    {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.threadPool = Executors.newCachedThreadPool();
    }

    /**
     * 在非UI线程执行动作
     * 不等待该动作执行完毕
     * @param runnable
     */
    public void runOnThread(Runnable runnable)
    {
        this.threadPool.execute(runnable);
    }
    
    /**
     * 在UI线程执行动作
     * 不阻塞该动作执行完之前的操作
     * @param runnable
     */
    public void runOnUIThread(Runnable runnable)
    {
        this.runOnUIThread(runnable, true);
    }
    
    /**
     * 在UI线程执行动作
     * @param runnable
     */
    public void runOnUIThread(Runnable runnable, boolean nonBlocking)
    {
    	boolean isMainThread = (Looper.getMainLooper() == Looper.myLooper());
    	// On the main thread the task runs inline in both modes, because posting and then waiting
    	// here would block the very thread that has to run it.
    	if(isMainThread)
    	{
    		runnable.run();
    		return;
    	}
    	if(nonBlocking)
    	{
    		mainHandler.post(runnable);
    		return;
    	}
    	else
    	{
    		final boolean[] done = new boolean[1];
    		// The lock is held while posting; await releases it, which lets the posted task take
    		// the lock to set done and signal.
    		this.lock.lock();
    		try
    		{
    			this.mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    	try
                        {
                    	    runnable.run();
                        }
                    	finally
                        {
                    	    // This runs in finally so that a task that throws still releases the
                    	    // waiting caller; the exception itself propagates on the main thread.
                    	    lock.lock();
                    	    try
                            {
                    	    	done[0] = true;
                    	    	condition.signalAll();
                            }
                    	    finally
                            {
                    	    	lock.unlock();
                            }
                        }
                    }
                });
                try
                {
                    // One shared condition with signalAll: concurrent blocking callers wake on any
                    // task's completion (or spuriously), so each waits again until its own task is done.
                    while (!done[0])
                    {
                        this.condition.await();
                    }
                }
                catch (InterruptedException e)
                {
                    // On interruption the caller stops waiting and returns, whether or not the
                    // task has run yet; await has reacquired the lock, so the unlock in finally
                    // stays balanced.
                    Log.e("fox", e.getMessage(), e);
                }
    		}
    		finally
            {
    			this.lock.unlock();
            }
    	}
    }
}
