package com.velnorel.android.rss.service;

import com.velnorel.android.rss.debug.Debugger;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fixed-size pool that keeps each BaseController by its ID from execute until afterExecute, so
 * running or queued tasks can be looked up and cancelled.
 */
public class ControllerThreadPool extends ThreadPoolExecutor {
    private ConcurrentHashMap<Integer, BaseController> mControllerMap = new ConcurrentHashMap<Integer, BaseController>();

    /**
     * Creates a pool with a fixed number of threads.
     * 
     * @param poolSize int - core and maximum ThreadPool size
     */
    public ControllerThreadPool(int poolSize) {
        // Core and maximum are equal and the queue is unbounded, so threads never time out and
        // execute never rejects for lack of room.
        super(poolSize, poolSize, 0, TimeUnit.SECONDS, new TaskQueue());
    }

    /**
     * @param controller BaseController
     * @return the task ID, or -1 when it could not be started
     */
    public int startTask(final BaseController controller) {
    	// Stays -1 when execute throws, for example once the pool has been shut down.
    	int taskId = -1;
        try {
            execute(controller);
            taskId = controller.getID();
        } catch (Exception e) {
        	Debugger.printError("ControllerThreadPool", "Execute " + controller.getClass().getName() + " Failed");
        } 

        return taskId;
    }

    /**
     * Cancel task by ID
     * 
     * @param taskId the ID of the task to be canceled
     * @return if this task has been canceled succeeded. This task isn't in this pool will return false
     */
    public boolean cancelTask(final int taskId) {
    	boolean success = false;
    	BaseController controller = mControllerMap.get(taskId);
    	if (controller != null) {
        	// remove only drops a task that is still queued; a running one is stopped only through
        	// cancelWork. A task removed from the queue never reaches afterExecute, so its map
        	// entry is removed here.
        	if (this.remove(controller)) {
        		mControllerMap.remove(taskId);
        	}
        	controller.cancelWork();
        	Debugger.print("Controller Pool", "Task " + controller.getID() + " Cancelled");
        	success = true;
        } else {
        	Debugger.printError("Controller Pool", "Cancel Task " + taskId + " Failed.");
        	success = false;
        }
        return success;
    }

    @Override
    protected void afterExecute(final Runnable r, final Throwable t) {
    	try {
    		// Runs on the worker thread even when run threw. A non-BaseController fails the cast
    		// and is only logged.
    		int id = ((BaseController) r).getID();
    		mControllerMap.remove(id);
    	} catch (Exception e) {
    		Debugger.printError("ControllerThreadPool Remove Controller", "This runnable maybe not a BaseController");
    	}
        super.afterExecute(r, t);
    }

    @Override
    protected void beforeExecute(final Thread t, final Runnable r) {
    	if ((r instanceof BaseController) == false) {
    		return;
    	}
    	
        BaseController bc = (BaseController) r;
        if (r instanceof ChannelRefreshController) {
        	// A worker thread keeps its priority between tasks, so it is set again for every
        	// controller.
        	t.setPriority(Thread.MIN_PRIORITY);
        } else {
        	t.setPriority(Thread.NORM_PRIORITY);
        }
        // Skipping super only skips the hook; the task still runs, so the controller must check
        // isCanceled itself.
        if (bc.isCanceled() == false) {
            super.beforeExecute(t, r);
        }
    }

    @Override
    public void execute(final Runnable command) {
        // Runnables that are not BaseController are silently dropped.
        if (command != null && command instanceof BaseController) {
            super.execute(command);
            BaseController controller = (BaseController) command;
            int taskId = controller.getID();
            // A later controller with the same ID replaces the earlier entry.
            mControllerMap.put(taskId, controller);
        }
    }
    
    public ArrayList<BaseController> getExecutingTasks() {
    	ArrayList<BaseController> list = null;
    	// Returns null rather than an empty list when nothing is tracked. Otherwise it returns a
    	// copy of the values.
    	if (mControllerMap != null && mControllerMap.size() > 0) {
    		list = new ArrayList<BaseController>(mControllerMap.values());
    	}
    	return list;
    }

    private static class TaskQueue extends LinkedBlockingQueue<Runnable> {
        private static final long serialVersionUID = 1259159405201859459L;

        public TaskQueue() {
            super();
        }

        @Override
        public Runnable take() throws InterruptedException {
            try {
                return super.take();
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                // Interrupts are rethrown so idle workers can stop. Any other failure retries, or
                // returns null when the queue is empty.
                return isEmpty() ? null : take();
            }
        }
    }
}
