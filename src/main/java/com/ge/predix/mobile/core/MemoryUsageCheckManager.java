/*
 * Watches internal disk space through an injected MemoryUsageChecker and posts a
 * MemoryUsageNotification when the remaining share drops to the threshold or below. Once
 * startMemChecker registers this object on the notification bus, checks run on low-memory,
 * initial-replication-complete and disk-space notifications. They can also run every 60 s, after a
 * 60 s delay, on a single-thread scheduler. Floored percentages are remembered so each whole
 * percentage notifies at most once until space climbs back above the threshold.
 * checkMemoryPressure is synchronized because the scheduler thread and event delivery can call it
 * at the same time.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.notifications.DiskSpaceNotification;
import com.ge.predix.mobile.core.notifications.InitialReplicationCompleteNotification;
import com.ge.predix.mobile.core.notifications.LowMemoryNotification;
import com.ge.predix.mobile.core.notifications.MemoryUsageNotification;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.google.common.eventbus.Subscribe;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Manager for memory usage check of Predix Mobile SDK
 *
 */
public class MemoryUsageCheckManager {

    /**
     * The map it returns must hold Long values under diskInternalAvailable and diskInternalTotal
     * for any check to take effect.
     */
    MemoryUsageChecker memChecker;
    public MemoryUsageCheckManager(MemoryUsageChecker memChecker) {
        this.memChecker = memChecker;
    }

    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    private int initialDelay = 60;
    private int period = 60;
    private int memoryThresholdInPercentage = 5;
    /**
     * The 5 here is only the set's initial capacity and does not limit how many percentages it
     * holds.
     */
    private Set<Integer> notificationSent = new HashSet<>(memoryThresholdInPercentage);

    public void startMemChecker(boolean isPeriodic) {
        PredixSDKLogger.debug(this, "Starting Memory usage watcher.");
        // Clearing on start means a restart can notify again for percentages already reported.
        this.notificationSent.clear();
        PlatformImpl.getInstance().getNotificationRegistrar().registerListener(this);

        // When not periodic, checks run only in response to notifications.
        if(isPeriodic) {
            scheduleMemoryWatch(initialDelay, period, TimeUnit.SECONDS);
        }
    }

    public void stopMemChecker() {
        PredixSDKLogger.debug(this, "Stopping Memory usage watcher.");
        PlatformImpl.getInstance().getNotificationRegistrar().unRegisterListener(this);
        stopScheduledMemoryWatch();
    }

    private void scheduleMemoryWatch(int initialDelay, int period, TimeUnit timeUnit) {
        try {
            executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    checkMemoryPressure();
                }
            }, initialDelay, period, timeUnit);
        }
        catch (Throwable t) {
            PredixSDKLogger.error(this, "Could not start memory checker due to error: " + t.getLocalizedMessage(), t);
        }
    }

    private void stopScheduledMemoryWatch() {
        // With the executor's default policy, shutdown stops the periodic check from running
        // again.
        executor.shutdown();
        // A shut-down executor takes no new task, so a later start schedules on a fresh one.
        executor = Executors.newScheduledThreadPool(1);
    }

    private synchronized void checkMemoryPressure() {
        PredixSDKLogger.debug(this, "Checking memory pressure.");
        Map<String, Object> memoryUsage = this.memChecker.getCurrentUsage();
        PredixSDKLogger.trace(this, "Memory stats are: " + memoryUsage.toString());

        // If either key is missing, the check does nothing and leaves the notified set unchanged.
        if(memoryUsage.containsKey("diskInternalAvailable") && memoryUsage.containsKey("diskInternalTotal")) {
            try {
                Long availableInternalDiskSpace = (Long) memoryUsage.get("diskInternalAvailable");
                Long totalInternalDiskSpace = (Long) memoryUsage.get("diskInternalTotal");
                // For example, 3000 available of 100000 total gives 3.0; a total of zero gives NaN
                // or Infinity, which fails the threshold test and clears the set.
                double remainingPercentage = availableInternalDiskSpace / (double) totalInternalDiskSpace * 100.0;
                PredixSDKLogger.trace(this, "Disk space remaining: " + remainingPercentage + " %");

                if (remainingPercentage <= memoryThresholdInPercentage) {
                    // to send the notification only once, we need to compare the percentage.
                    int flooredPercentage = (int) Math.floor(remainingPercentage);
                    if (!this.notificationSent.contains(flooredPercentage)) {
                        this.notificationSent.add(flooredPercentage);
                        this.sendNotification(memoryUsage);
                    }
                } else {
                    PredixSDKLogger.trace(this, "Clearing old count of low disk space notifications.");
                    // Recovery above the threshold resets the set, so a later drop notifies again.
                    this.notificationSent.clear();
                }
            } catch (ClassCastException e) {
                PredixSDKLogger.error(this, "Unable to get valid values for memory usage! Is there a valid MemoryUsageChecker initialized?", e);
            }
        }
    }

    private void sendNotification(Map<String, Object> memoryUsage) {
        PredixSDKLogger.trace(this, "Sending memory usage notification.");
        NotificationBus.defaultInstance().postNotification(new MemoryUsageNotification(memoryUsage));
    }

    @Subscribe
    public void listenForLowMemoryEvents(LowMemoryNotification notification){
        PredixSDKLogger.debug(this, "Received a low memory notification. Checking the details now.");
        // Runs on the thread that delivers the notification and waits for any periodic check
        // already in progress.
        this.checkMemoryPressure();
    }

    @Subscribe
    public void listenForInitialReplicationComplete(InitialReplicationCompleteNotification notification) {
        PredixSDKLogger.trace(this, "Received replication complete notification");
        this.checkMemoryPressure();
    }

    @Subscribe
    public void listenForLowSpaceNotification(DiskSpaceNotification notification) {
        PredixSDKLogger.trace(this, "Received low space notification");
        this.checkMemoryPressure();
    }
}
