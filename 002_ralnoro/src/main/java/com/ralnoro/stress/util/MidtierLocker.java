/*
 * Takes and releases named locks from a GemFire DistributedLockService, prefixing each key with
 * LOCK_PREFIX before passing it on. setDistributedLockService must be called before lock or
 * unlock, since both use the injected service directly.
 */
package com.ralnoro.stress.util;

import com.gemstone.gemfire.distributed.DistributedLockService;

import org.apache.log4j.Logger;

/**
 * Use this utility to lock and unlock named keys through a distributed lock service.
 */
public class MidtierLocker {

   private Logger log = Logger.getLogger(this.getClass());

   private DistributedLockService _lockService;

   private static final String LOCK_PREFIX = "com.ralnoro.stress.util: ";

   public MidtierLocker() {
   }

   public void lock(String key) {
      if (log.isDebugEnabled()) {
         log.debug("Acquiring lock for " + key);
      }
      // Lock forever; accomplished by any negative value
      _lockService.lock(LOCK_PREFIX + key, -1, -1);
      if (log.isDebugEnabled()) {
         log.debug("Acquired  lock for " + key);
      }
   }

   public void unlock(String key) {
      if (log.isDebugEnabled()) {
         log.debug("Releasing lock for " + key);
      }
      try {
         _lockService.unlock(LOCK_PREFIX + key);
         if (log.isDebugEnabled()) {
            log.debug("Released  lock for " + key);
         }
      } catch (Throwable t) {
         // Any failure from the lock service is logged here rather than passed to the caller.
         log.error(t, t);
      }
   }

   public void setDistributedLockService(DistributedLockService svc) {
      _lockService = svc;
   }

}
