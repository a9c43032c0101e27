package com.ge.predix.mobile.core.notifications;

import com.ge.predix.mobile.platform.NotificationBase;
import com.ge.predix.mobile.platform.PredixConstants;

import java.util.Map;

/**
 * Posted on each replication change. The payload gives the direction ("type": "pull" or "push"),
 * the change counts, the status and any last error.
 */
public class DatabaseDownloadNotification extends NotificationBase<Map<String, Object>> {

	@Override
	public String getName() {
		// Pull and push use this one name. Read "type" from the payload to tell them apart.
		return PredixConstants.DB_DOWNLOAD_NOTIFICATION_KEY;
	}
}
