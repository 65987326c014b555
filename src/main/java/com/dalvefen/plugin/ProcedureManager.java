/*
 * Queues procedures and runs them on a pool of ProcedureThread workers that is started lazily on
 * the first accepted submission. Each procedure is tracked in a synchronized map keyed by ID from
 * submission until it finishes, fails or is cancelled. submit binds every step to an engine from
 * the plugin manager, registers the procedure with the timeout thread, obtains license managers
 * and only then enqueues it; the queue, the token pool, the shutdown semaphore and this manager as
 * listener are handed to every worker. Shutdown asks threads to quit once the queue is empty, and
 * a monitor thread calls the subclass hook after collecting one semaphore permit per requested
 * thread. When isProxy is overridden to return true, no worker threads are started, and engines
 * are never bound or queued.
 */
package com.dalvefen.plugin;

import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.iplugin.IComputeEngine.TerminateMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ProcedureManager class is responsible for managing a queue of procedures and doing
 * concurrent processing of those based on a set of plugins. It also implements
 * ProcedureListener interface to receive status updates from procedures being
 * processed in the thread pool.
 */
public abstract class ProcedureManager implements ProcedureListener, Thread.UncaughtExceptionHandler
{
    /** log4j logger */
    private static Logger m_log = LogManager.getLogger(ProcedureManager.class);
    /**
     * System property that getCalcThreadCount reads to override the default thread count.
     */
    private static final String THREADCOUNT_PROPERTY = "com.dalvefen.plugin.threadcount";
    
    public static final String SCIGRESS_SERVER_RELATIVE_PATH = "SCIGRESS_server";
    
    /**
     * FIFO queue of procedures that are waiting to be processed by the processor
     * threads (threads is a reference to the whole set of threads)
     */
    protected LinkedBlockingQueue<Procedure> procQueue;
    
    /* Every single procedure thread for processing the procedures */
    protected List<ProcedureThread> threads;
    protected PluginManager pluginManager;
    /**
     * Holds each procedure from submission until a finish, failure or cancellation callback
     * removes it; iterating its views requires locking on the map itself.
     */
    protected Map<String, Procedure> managedProcedures;
    /**
     * Used when threads are lazily started, and as the number of permits the shutdown monitor
     * waits for.
     */
    private int requestedThreadsCount;
    /**
     * Token pool shared with every worker thread; null until the first submission starts the
     * threads.
     */
    private AvailableThreads availableThreads;
    private TimeoutThread timeoutThread;
    /**
     * Shared with every worker thread; released directly by submitShutdown only when no threads
     * were ever started.
     */
    private Semaphore shutdownSemaphore;
    /**
     * Null until submitShutdown; a non-null value is what makes isShutdown(false) true and submit
     * reject work.
     */
    private ShutdownMonitor shutdownMonitor;
    
    /**
     * Initialize the procedure manager with a plugin manager and number
     * of threads used for calculating procedures against those plugins
     * 
     * @param pluginManager pluginSet
     * @param threadsCount Number of threads needed for processing procedures
     */
    public ProcedureManager(PluginManager pluginManager, int threadsCount)
    {
        this.pluginManager = pluginManager;
        
        // Wrapped because worker callbacks and uncaughtException touch the map from other threads,
        // outside the manager's lock.
        managedProcedures = Collections.synchronizedMap(new HashMap<String, Procedure>());

        /* Queue up every procedure submitted for processing */
        procQueue = new LinkedBlockingQueue<Procedure>();

        // Threads are not created here; submit starts them on the first accepted procedure.
        requestedThreadsCount = threadsCount;
        
        timeoutThread = new TimeoutThread(this);
        
        // Starts with zero permits, so the shutdown monitor blocks until permits are released.
        shutdownSemaphore = new Semaphore(0);
    }

    /**
     * Queue up a new procedure.
     * 
     * @param procedure
     */
    public synchronized void submit(Procedure procedure)
    {
        // After shutdown is requested, procedures are dropped with a warning; they are never added
        // to the map and no event is fired.
        if(isShutdown(false))
        {
            m_log.warn("This ProcedureManager has been shutdown. Ignoring the submition of "+procedure.toString());
            return;
        }
        
        // threads stays null until this point, which is why other methods treat null as "not
        // started yet".
        if(threads == null) startProcedureThreads(requestedThreadsCount);
        
        if(!isProxy())
        {
            /* Check if any of the required plugin engines are not available */
            for (int i = 0; i < procedure.getStepCount(); i++)
            {
                // TODO check if this instance can be shared or needs to be copied
                ProcedureStep step = procedure.getStep(i);
                // A missing engine stops binding at that step; procedureFailed then only logs,
                // because the procedure is not yet in the managed map.
                IComputeEngine engine = pluginManager.getEngine(step.getEngineName());

                /* If the required plugin is not found fail the procedure */
                if (engine == null)
                {
                    m_log.error(step.getEngineName() + " compute engine not found !!!" + 
                            " - Procedure (ID: " + procedure.getID() + ") can't be processed.");
                    ProcedureEvent event = new ProcedureEvent(procedure.getID(), null, ProcedureEventType.APPLICATION_ERROR);
                    procedureFailed(event);
                    return;
                }
                /* Set the username for this step based on the procedure username, allows
                 * engine specific functionality based on the user, e.g. local execution */
                engine.setUserName(procedure.getUserName());
                // setEngine asserts the step is unbound, so a step must be released before it is
                // bound again.
                step.setEngine(engine);
            }
        }

        m_log.debug("Submitting procedure " + procedure.getWorkDir().getName() + " for calculation");
        procedure.setState(ProcedureState.SUBMITTED);
        // Registered before the timeout entry and the queue, so callbacks from a worker always
        // find it managed.
        managedProcedures.put(procedure.getID(), procedure);
        
        /* Create entries in any of the configured timeout threads, if necessary */
        timeoutThread.addProcedure(procedure);
        
        // In proxy mode the procedure is registered and timed but never queued locally.
        if(!isProxy())
        {
            try {
                /* Obtain the plugin license managers before queueing the procedure */
                PluginLicenseManager4J.getPluginLicenseManagers(procedure);
                // Queued only after license managers are obtained; if that throws, the procedure
                // is already managed, so procedureFailed removes it, unbinds its engines and marks
                // it FAILED.
                procQueue.add(procedure);
                
            }
            catch (Exception ex) {
                String procid = procedure.getID();
                m_log.error(ex.toString()+" <Procedure "+procid+">");
                ProcedureEvent event = new ProcedureEvent(procid, null, ProcedureEventType.APPLICATION_ERROR);
                event.put("Exception", ex);
                procedureFailed(event);
            }
        }
    }

    @Override
    public void procedureStarted(ProcedureEvent info)
    {
        // Logs each thread's state, the queue length and the free token count.
        m_log.debug(getLoadInfo());
    }

    /**
     * Removes a queued procedure or asks the thread running it to terminate.
     * @param procedureID Procedure ID
     * @param method {@link TerminateMethod}
     */
    public void terminateProcedure(String procedureID, TerminateMethod method)
    {
        m_log.info(method.name() + " requested for: " + procedureID);
        Procedure procedure = managedProcedures.get(procedureID);
        
        if(procedure == null)
        {
            m_log.warn("Cannot terminate, this procedure is not managed: " + procedureID);
            return;
        }
        
        // KILL_AND_DISCARD_FILES is the only method that suppresses returning output files.
        procedure.setReturnOutputFiles(method != TerminateMethod.KILL_AND_DISCARD_FILES);

        boolean cancelled = false;
        // A queued procedure is simply pulled from the queue. Otherwise the threads are searched;
        // threads is non-null here because any managed procedure went through submit, which starts
        // the threads first.
        boolean removed = procQueue.remove(procedure);
        if (!removed)
        {
            Iterator<ProcedureThread> iterator = threads.iterator();
            while(iterator.hasNext())
            {
                ProcedureThread thread = iterator.next();
                if(thread.isCurrentProcedure(procedure))
                {
                    // The thread decides whether termination completed at once; if not, the
                    // procedure stays managed and running until its thread ends it.
                    cancelled = thread.terminateProcedure(method);
                    removed = true;
                    break;
                }
            }
        }
        else
        {
            if(!isProxy()) releaseEngines(procedure);
            // procedure removed from queue and thus naturally cancelled
            cancelled = true;
        }
        
        // Only a completed cancellation fires the CANCELLED event and drops the map entry.
        if(cancelled)
        {
            procedure.setState(ProcedureState.CANCELLED);
            procedureCancelled(new ProcedureEvent(procedure.getID(), null, ProcedureEventType.CANCELLED));
            managedProcedures.remove(procedure.getID());
        }
        else if(removed)
        {
            m_log.info("Running procedure " + procedure.getID() + " not cancelled but scheduled to terminate");
        }
        // Reached when the procedure is in neither the queue nor any thread; it stays in the
        // managed map.
        if(!removed) m_log.warn("Procedure " + procedure.getID() + " not present!");
    }

    @Override
    public void stepFinished(ProcedureEvent info) {}

    /**
     * Removing by ID makes a repeated finish callback log an error and return null, instead of
     * releasing engines twice. The assertion only runs when assertions are enabled.
     */
    @Override
    public Procedure procedureFinished(ProcedureEvent info)
    {
        Procedure procedure = managedProcedures.remove(info.getProcedureID());
        if(procedure != null)
        {
            m_log.info("Procedure " + procedure.getWorkDir().getName() + " finished");
            if(!isProxy()) releaseEngines(procedure);
            assert(procedure.getState() == ProcedureState.FINISHED || procedure.getState() == ProcedureState.STOPPED) : "Wrong state: " + procedure.getState();
        }
        else m_log.error("Procedure " + info.getProcedureID() + " finished but not managed!");
        
        return procedure;
    }

    @Override
    public Procedure procedureFailed(ProcedureEvent info)
    {
        Procedure procedure = managedProcedures.remove(info.getProcedureID());
        // The "Exception" entry may hold any object; non-Exception values are logged through
        // toString.
        Object ex = info.get("Exception");
        if(procedure != null)
        {
            if(ex != null)
            {
                if(ex instanceof Exception) m_log.warn("Procedure " + procedure.getWorkDir().getName() + " failed", (Exception)ex);
                else m_log.warn("Procedure " + procedure.getWorkDir().getName() + " failed: " + ex.toString());
            }
            // Engines are unbound before the state changes, so the procedure can be bound again
            // later.
            if(!isProxy()) releaseEngines(procedure);
            /* The procedure step might set the STOPPED state before,
             * no failed if STOPPED
             */
            if(procedure.getState() != ProcedureState.STOPPED) procedure.setState(ProcedureState.FAILED);
        }
        else m_log.error("Procedure " + info.getProcedureID() + " failed but not managed!");
        
        return procedure;
    }
    
    /**
     * put a poison pill to each thread in the queue, it will terminate
     * the processing thread after finishing the current procedure
     */
    public synchronized void submitShutdown(boolean clearQueue)
    {
        m_log.info("Received graceful shutdown request, poisoning all threads");
        // Clearing drops waiting procedures without events and without removing them from the
        // managed map.
        if(clearQueue) procQueue.clear();
        // The monitor runs on its own thread, so this call returns without waiting for the threads
        // to finish.
        shutdownMonitor = new ShutdownMonitor();
        new Thread(shutdownMonitor, "ProcedureManager shutdown monitor").start();
        if(threads != null)
        {
            for(ProcedureThread thread : threads) thread.setQuitRequest(ProcedureThread.QuitRequest.ON_EMPTY_QUEUE);
        }
        else shutdownSemaphore.release(requestedThreadsCount);
    }
    
    public synchronized boolean isReadyForProcedure()
    {
        boolean ready = false;
        if(threads != null)
        {
            // True as soon as any one thread reports ready.
            for(ProcedureThread thread : threads) ready |= thread.isReadyForProcedure();
        }
        else ready = true; // No reason to delay the first submission
        
        return ready;
    }
    
    /**
     * Counts ready threads against the requested number; before the threads start, all requested
     * threads count as ready, e.g. 4 requested and threadCount 2 gives true.
     */
    public synchronized boolean isReadyForProcedure(int threadCount)
    {
        int readyCount = 0;
        if(threads != null)
        {
            for(ProcedureThread thread : threads)
            {
                if(thread.isReadyForProcedure()) readyCount++;
            }
        }
        else readyCount = requestedThreadsCount; // No reason to delay the first submission
        
        return readyCount >= threadCount;
    }

    public synchronized boolean isShutdown(boolean processingAccomplished)
    {
        if(!processingAccomplished)
        {
            return shutdownMonitor != null;
        }
        else
        {
            // fullyAccomplished is set only by the monitor thread, after it has acquired every
            // permit.
            return shutdownMonitor != null && shutdownMonitor.fullyAccomplished;
        }
    }

    public int getManagedProceduresCount()
    {
        return managedProcedures.size();
    }
    
    public boolean isProcedureManaged(String procedureID)
    {
        return managedProcedures.keySet().contains(procedureID);
    }
    
    public Set<String> getManagedProcedureIDs()
    {
        Set<String> ids = new HashSet<String>();
        // Locking the synchronized map is required while copying its key view; callers get a
        // snapshot that later changes do not affect.
        synchronized (managedProcedures) {
            ids.addAll(managedProcedures.keySet());
        }
        return ids;
    }
    
    public Procedure getManagedProcedure(String procedureID)
    {
        return managedProcedures.get(procedureID);
    }
    
    /**
     * Subclasses return true to disable worker threads, engine binding, release and local
     * queueing.
     */
    protected boolean isProxy()
    {
        return false;
    }
    
    public void clear()
    {
    	Procedure waiting = null;
    	// Iterates a copy because terminateProcedure removes entries from the live queue.
    	for (Procedure queued : new ArrayList<Procedure>(procQueue)) {
    		waiting = queued;
    		terminateProcedure(waiting.getID(), TerminateMethod.KILL_AND_DISCARD_FILES);
        	m_log.info(String.format("Sending TERMINATE signal to experiment %s for sample %s", waiting.getID(),
        			waiting.getMainInputFileName()));
    	}
    	
    	// iterate over a copy, terminating removes entries from the managed map
    	for (String procedureId : getManagedProcedureIDs()) {
    		// The entry may already be gone, removed by the first loop or by a concurrent
    		// callback, so only the ID is logged then.
    		Procedure running = managedProcedures.get(procedureId);
    		if (running != null) {
            	m_log.info(String.format("Sending TERMINATE signal to experiment %s for sample %s", running.getID(),
            			running.getMainInputFileName()));	
    		}
    		else {
            	m_log.info(String.format("Sending TERMINATE signal to experiment %s", procedureId));
    		}
    		
    		terminateProcedure(procedureId, TerminateMethod.KILL_AND_DISCARD_FILES);
    	}
    }
    
    /**
     * Invoked on the shutdown monitor thread once every requested permit has been acquired.
     */
    protected abstract void fullShutdownAccomplished();
    
    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        m_log.error("Thread " + t.getName() + " " + t.threadId() + " threw an exception", e);
        // The cast holds because this handler is only installed on ProcedureThread instances.
        Procedure offending = managedProcedures.get(((ProcedureThread)t).getCurrentProcedureID());
        if(offending != null)
        {
            ProcedureEvent event = new ProcedureEvent(offending.getID(), null, ProcedureEventType.APPLICATION_ERROR);
            if(e instanceof Exception) event.put("Exception", e);
            procedureFailed(event);
        }
        // The replacement keeps the old name and shares the same queue, tokens, listener and
        // semaphore, so the pool keeps its size.
        ProcedureThread restarted = new ProcedureThread(t.getName(), procQueue, availableThreads, this, shutdownSemaphore);
        restarted.setUncaughtExceptionHandler(this);
        threads.remove(t);
        restarted.start();
        threads.add(restarted);
        m_log.info("Restarted thread " + restarted.getName());
    }
    
    /**
     * Returns null, with an error logged, for an ID that is not managed.
     */
    public File getWorkDirectory(String procedureID)
    {
        Procedure procedure = managedProcedures.get(procedureID);
        File workDir = null;
        if(procedure != null)
        {
            workDir = procedure.getWorkDir();
        }
        else m_log.error("Procedure " + procedureID + " processed but not managed!");
        return workDir;
    }
    
    /**
     * Attempts to kill any running procedures if the processor threads exist.
     * It may fail to kill the corresponding child proceses as they are effectively
     * run by external software packages.
     * 
     */
    public void killExecutables()
    {
        if(threads != null)
        {
            // Sends KILL_ALL_NOW to every thread whatever it is running; the managed map is not
            // touched here.
            for(ProcedureThread thread : threads) thread.terminateProcedure(TerminateMethod.KILL_ALL_NOW);
        }
    }
    
    public void updateProcedureLog(ProcedureEvent event)
    {
        Procedure procedure = managedProcedures.get(event.getProcedureID());
        if(procedure != null) {
            Map<ProcedureState, Date> log = event.getProcedureLog();
            // A null or empty log is ignored, so the current state is never recomputed from
            // nothing.
            if(log != null && log.size() > 0) {
                procedure.setLog(event.getProcedureLog());
                // The current state is derived from the newly set log by getLastState(true).
                procedure.setCurrentState(procedure.getLastState(true));
            }
        }
        else m_log.warn("updateProcedureLog called for a non-managed procedure: " + event.getProcedureID());
    }
    
    private void startProcedureThreads(int threadsCount)
    {
        // In proxy mode threads becomes an empty but non-null list, so it still counts as started.
        if(isProxy()) threadsCount = 0;
        availableThreads = new AvailableThreads(threadsCount);
        threads = new ArrayList<ProcedureThread>();
        for(int i = 0; i < threadsCount; i++)
        {
            ProcedureThread procThread = new ProcedureThread("ProcedureThread" + i, procQueue, availableThreads, this, shutdownSemaphore);
            // The handler is set before start so that exceptions from the thread's first moment
            // are caught.
            procThread.setUncaughtExceptionHandler(this);
            procThread.start();
            threads.add(procThread);
        }
        m_log.info(getClass().getName() + " started " + threads.size() + " procedure thread(s)");
    }

    /**
     * Clearing every step's engine satisfies setEngine's assertion the next time the step is
     * bound.
     */
    private void releaseEngines(Procedure procedure)
    {
        for (int i = 0; i < procedure.getStepCount(); i++)
        {
            procedure.getStep(i).setEngine(null);
        }
    }
    
    public static int getCalcThreadCount(int defaultLimit)
    {
        int threadCount = defaultLimit;
        String userLimitProp = System.getProperty(THREADCOUNT_PROPERTY);
        // A set property wins even above defaultLimit, e.g. "16" gives 16. An unparsable value is
        // logged and defaultLimit is kept. Without the property, the result is capped at the CPU
        // count, e.g. a limit of 8 on 4 processors gives 4.
        if(userLimitProp != null)
        {
            try
            {
                threadCount = Integer.valueOf(userLimitProp);
            }
            catch(NumberFormatException nfe)
            {
                m_log.error("Failed to parse " + userLimitProp, nfe);
            }
        }
        else threadCount = Math.min(defaultLimit, Runtime.getRuntime().availableProcessors());
        
        return threadCount;
    }
    
    public int getThreadCount()
    {
        // Before the threads start this is the requested count; afterwards it is the actual list
        // size, which is 0 in proxy mode.
        return threads != null ? threads.size() : requestedThreadsCount;
    }
    
    private String getLoadInfo()
    {
        String info = "";
        if(threads != null)
        {
            for(ProcedureThread thread : threads) info += "\n" + thread.toString();
        }
        info += "\n" + procQueue.size() + " queued experiment(s)";
        // The token count is shown only once the threads, and with them the token pool, exist.
        if(availableThreads != null) info += "\n" + availableThreads.getAvailableCount() + " token(s) available";
        return info;
    }
    
    private class ShutdownMonitor implements Runnable
    {
        private boolean fullyAccomplished;
        
        @Override
        public void run()
        {
            // Blocks until requestedThreadsCount permits are available; being uninterruptible, an
            // interrupt cannot cut the wait short.
            shutdownSemaphore.acquireUninterruptibly(requestedThreadsCount);
            fullyAccomplished = true;
            // Runs on the monitor thread, not on the thread that requested shutdown.
            fullShutdownAccomplished();
        }
    }
}
