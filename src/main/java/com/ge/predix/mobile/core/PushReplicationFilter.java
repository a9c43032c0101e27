package com.ge.predix.mobile.core;

import com.couchbase.lite.ReplicationFilter;

/**
 * A named push replication filter, registered on each database from
 * PredixMobileConfiguration.pushReplicationFilterDefinitions.
 */
public interface PushReplicationFilter {

	/**
	 * The returned filter decides which documents a push replication sends.
	 */
	ReplicationFilter getPushFilter();
}
