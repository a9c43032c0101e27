package com.ge.predix.mobile.core.notifications;

import com.ge.predix.mobile.platform.NotificationBase;
import com.ge.predix.mobile.platform.PredixConstants;

import java.util.Map;

/**
 * Posted when a document changes, under a name made of a fixed prefix and the document id, so that
 * each document has its own subscribers.
 */
public class DocumentChangedNotification extends NotificationBase<Map<String, Object>> {

	private final String documentId;

	public DocumentChangedNotification(String documentId, Map<String, Object> changeData) {
		super(changeData);
		this.documentId = documentId;
	}

	/**
	 * Subscribe with this method. It yields exactly the name getName() returns for the same
	 * document id.
	 */
	public static String notificationNameForDocumentId(String documentId) {
		return PredixConstants.DATABASE.DOC_CHANGED_NOTIFICATION_PREFIX + documentId;
	}

	@Override
	public String getName() {
		return notificationNameForDocumentId(documentId);
	}
}
