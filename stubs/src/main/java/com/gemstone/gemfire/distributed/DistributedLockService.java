// Stand-in for GemFire's distributed lock service: named locks held within this JVM.
package com.gemstone.gemfire.distributed;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DistributedLockService {

  private final ConcurrentMap<Object, ReentrantLock> locks = new ConcurrentHashMap<Object, ReentrantLock>();

  /**
   * Takes the named lock. A negative wait means wait for ever; the lease is not used here (the
   * lock is held until unlock).
   */
  public boolean lock(Object name, long waitTimeMillis, long leaseTimeMillis) {
    // GemFire instead frees the lock itself once a non-negative lease runs out.
    ReentrantLock lock = locks.computeIfAbsent(name, k -> new ReentrantLock());
    if (waitTimeMillis < 0) {
      lock.lock();
      return true;
    }
    try {
      return lock.tryLock(waitTimeMillis, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /** Releases the named lock; fails when the current thread does not hold it. */
  public void unlock(Object name) {
    ReentrantLock lock = locks.get(name);
    if (lock == null || !lock.isHeldByCurrentThread()) {
      throw new IllegalStateException("Lock not held by this thread: " + name);
    }
    lock.unlock();
  }
}
