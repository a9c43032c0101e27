package com.ge.predix.mobile.platform;

import com.couchbase.lite.Context;

/**
 * The host's context: its files and temporary directories, network reachability and the storage
 * engine of the database.
 */
public interface PlatformContext extends Context {
}
