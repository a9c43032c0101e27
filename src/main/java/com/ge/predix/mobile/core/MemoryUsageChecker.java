/*
 * Supplies a snapshot of current memory and disk usage statistics.
 */
package com.ge.predix.mobile.core;

import java.util.Map;

public interface MemoryUsageChecker {
    public Map<String, Object> getCurrentUsage();
}
