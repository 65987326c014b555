/*
 * Counts free worker threads shared between callers, with a lock and condition so that acquirers
 * block while none are free. acquire() waits only while the count is zero or below and then takes
 * the whole request, so the count can go negative. release() adds the threads back and wakes every
 * waiter. main() runs four consumers that each take 2 from a pool of 4.
 */
package com.dalvefen.plugin;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AvailableThreads {
    private static final Logger log = LogManager.getLogger(AvailableThreads.class);
  private final Lock lock = new ReentrantLock();
  private final Condition available = lock.newCondition();
  /**
   * Volatile so that getAvailableCount() can read it without the lock.
   */
  private volatile int count = 1;
  public AvailableThreads(int initialCount) { count = initialCount; log.info("Thread pool contains " + initialCount + " items"); }
  public void release(int released) {
    lock.lock();
    try {
      count += released;
      // signalAll rather than signal, because waiters may need different amounts and each one
      // rechecks the loop.
      if (count > 0) available.signalAll();
      log.debug("Released " + released + " threads, current count: " + count);
    }
    finally { lock.unlock(); }
  }
  public void acquire(int requested) throws InterruptedException {
    lock.lock();
    log.debug("Requested to acquire " + requested + " threads");
    try {
      while (count <= 0) available.await();
      // Starting from 1, acquire(2) proceeds and leaves -1, so the next acquirer blocks until
      // releases bring the count above 0.
      count -= requested;
      log.info("Acquired " + requested + " threads, current count: " + count);
    }
    finally { lock.unlock(); }
  }
  public int getAvailableCount() { return count; }

  // Test

  public static void main ( String [] argv ) {
    AvailableThreads pool = new AvailableThreads(4);
    // With 4 threads and requests of 2, a third consumer can proceed while the count is 0 only
    // after a release.
    for (int i=0; i < 4; i++){
      Consumer consumer = new Consumer(pool, i);
      consumer.start();
    }
  }

  private static class Consumer extends Thread {
    private AvailableThreads pool;
    public Consumer(AvailableThreads pool, int threadCount) {
      super("Consumer " + threadCount);
      this.pool = pool;
    }
    public void run() {
      try {
        pool.acquire(2);
        Thread.sleep(Math.round(Math.random() * 5000));
        pool.release(2);
      }
      catch (InterruptedException ie) {
        System.err.println("Interrupted!");
      }
    }
  }
}
