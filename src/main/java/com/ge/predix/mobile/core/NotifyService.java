/*
 * Exposes notification operations as request handlers under "notify", each finishing its
 * ServiceSession with one status and an optional text body. The events handlers check the path and
 * body, then store JavaScript subscriber scripts in the shared NotifyServiceManager singleton. The
 * key is the notification name, or "DocumentChangedNotification/<docid>" for document watches,
 * which are also hooked to the database change feed. The attime handlers forward to the platform's
 * local notification manager and answer from its asynchronous callback, mapping NotificationError
 * values to status codes through handleAtTimeError. Every path, including each validation failure,
 * ends in one of the two sendResponse overloads, and those overloads complete the session.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.annotations.PathVariable;
import com.ge.predix.mobile.annotations.RequestMapping;
import com.ge.predix.mobile.enums.NotificationError;
import com.ge.predix.mobile.enums.RequestMethod;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.network.ServiceSession;
import com.ge.predix.mobile.platform.PredixConstants;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RequestMapping("notify")
class NotifyService {

	/**
	 * Used to check that a watched document exists and then to subscribe to its changes; both
	 * calls use PredixMobileConfiguration.defaultDatabaseName.
	 */
	private DBManager dbManager = PredixCouchbaseManager.defaultInstance();

	/**
	 * Source of the local notification manager used by all the attime handlers.
	 */
	Platform platform = PlatformImpl.getInstance();
	/*************************** Start - web events ****************************/
	@RequestMapping(value = "/events/{notificationName}", method = RequestMethod.POST)
	public void subscribeAnEvent(final ServiceSession serviceSession, @PathVariable final String notificationName) {
		// The docid is passed as null, so a DocumentChangedNotification posted to this route is
		// rejected with BAD_REQUEST for lacking a docid.
		doSubscription(serviceSession, notificationName, null);
	}

	@RequestMapping(value = "/events/{notificationName}/{docid}", method = RequestMethod.POST)
	public void subscribeAnEventOnDocumentChanges(final ServiceSession serviceSession, @PathVariable final String notificationName, @PathVariable final String docid) {
		doSubscription(serviceSession, notificationName, docid);
	}

	/**
	 * Checks run in order: a non-blank name, a "script" key in the JSON body, a string value, and
	 * a non-blank string. The first failure answers BAD_REQUEST and stops. A later POST for the
	 * same key replaces the stored script, since registration is a map put.
	 */
	private void doSubscription(final ServiceSession serviceSession, final String notificationName, final String docid) {
		PredixSDKLogger.trace("NotifyService: subscription for an event.");
		if (null == notificationName || notificationName.trim().length() < 1) {
			sendResponse(serviceSession, PredixConstants.HTTP.BAD_REQUEST, "Invalid notification name in uri.");
			return;
		}

		JSONObject requestBody = serviceSession.request().bodyAsJsonObject();
		if (false == requestBody.has("script")) {
			sendResponse(serviceSession, PredixConstants.HTTP.BAD_REQUEST, "Missing script element from body");
			return;
		}

		String jsFunc;
		try {
			// A present key holding a non-string, such as {"script": 5}, fails this cast and is
			// answered like an invalid script.
			jsFunc = (String) requestBody.get("script");
		} catch (JSONException | ClassCastException je) {
			PredixSDKLogger.error("NotifyService: no script key: " + je.getLocalizedMessage());
			sendResponse(serviceSession, PredixConstants.HTTP.BAD_REQUEST, "Invalid script");
			return;
		}

		if (null == jsFunc || jsFunc.trim().length() < 1) {
			PredixSDKLogger.error("NotifyService: Invalid script: " + jsFunc);
			sendResponse(serviceSession, PredixConstants.HTTP.BAD_REQUEST, "Invalid script");
			return;
		}

		// Only this exact, case-sensitive name takes the document path. For any other name, a
		// docid from the URI is not used and the subscriber is keyed by the name alone.
		if (notificationName.equals("DocumentChangedNotification")) {
			if (null == docid) {
				PredixSDKLogger.error("NotifyService: DocID missing from DocumentChangedNotification request!");
				sendResponse(serviceSession, PredixConstants.HTTP.BAD_REQUEST, "DocID missing from DocumentChangedNotification request!");
				return;
			}
			// The same key that the DELETE and GET handlers rebuild from name and docid, e.g.
			// "DocumentChangedNotification/abc".
			final String docChangeNotificationName = notificationName + "/" + docid;
			DBTaskCompleteMapCallback mapCallback = new DBTaskCompleteMapCallback() {
				@Override
				public void onComplete(Boolean success, Map<String, Object> map, DBTaskFailure taskFailure) {
					// Any failure from getDocument is reported as a missing document, whatever
					// taskFailure holds.
					if (!success) {
						String errMsg = "Document with id: " + docid + " doesn't exist.";
						PredixSDKLogger.error(errMsg);
						sendResponse(serviceSession, PredixConstants.HTTP.BAD_REQUEST, errMsg);
					} else {
						// The script is stored under the combined key, and the change bus is given
						// that same key as its name.
						NotifyServiceManager.defaultInstance().registerSubscriber(docChangeNotificationName, jsFunc);
						dbManager.subscribeToChanges(PredixMobileConfiguration.defaultDatabaseName, docid,
								new DocumentChangeNotificationBus(docChangeNotificationName,
										PlatformImpl.getInstance().getNotificationSender()));
						PredixSDKLogger.trace("NotifyService: added a subscriber for DocumentChangedNotification event: " + notificationName);
						sendResponse(serviceSession, PredixConstants.HTTP.CREATED, "");
					}
				}
			};
			// The response is sent only from the callback, so the session stays open until the
			// document lookup completes.
			dbManager.getDocument(PredixMobileConfiguration.defaultDatabaseName, docid, mapCallback);
		} else {
			NotifyServiceManager.defaultInstance().registerSubscriber(notificationName, jsFunc);
			PredixSDKLogger.trace("NotifyService: added a subscriber for event: " + notificationName);
			sendResponse(serviceSession, PredixConstants.HTTP.CREATED, "");
		}
	}

	@RequestMapping(value = "/events/{notificationName}", method = RequestMethod.DELETE)
	public void unsubscribeAnEvent(final ServiceSession serviceSession, @PathVariable final String notificationName) {
		// Delegates with a null docId, so the subscription key is the bare name.
		unsubscribeAnEvent(serviceSession, notificationName, null);
	}

	@RequestMapping(value = "/events/{notificationName}/{docid}", method = RequestMethod.DELETE)
	public void unsubscribeAnEvent(final ServiceSession serviceSession, @PathVariable final String notificationName, @PathVariable final String docId) {
		PredixSDKLogger.trace("NotifyService: un-subscribe for an event.");
		if (null == notificationName || notificationName.trim().length() < 1) {
			sendResponse(serviceSession, PredixConstants.HTTP.BAD_REQUEST, "Invalid notification name in uri.");
			return;
		}

		// Rebuilds the key used at subscription: "name/docId" when a docId is in the path,
		// otherwise just the name.
		String subscriptionName = notificationName + ((docId != null) ? ("/" + docId) : "");
		// Answers NOT_FOUND when nothing was stored under the key, because unregisterSubscriber
		// reports whether a script was removed.
		if (NotifyServiceManager.defaultInstance().unregisterSubscriber(subscriptionName)) {
			sendResponse(serviceSession, PredixConstants.HTTP.OK, "");
		} else {
			sendResponse(serviceSession, PredixConstants.HTTP.NOT_FOUND, subscriptionName + " is not registered!");
		}
	}

	@RequestMapping(value = "/events", method = RequestMethod.DELETE)
	public void unsubscribeAllEvents(final ServiceSession serviceSession) {
		PredixSDKLogger.trace("NotifyService: un-subscribe for all events.");
		// Clears every stored script; only the manager's map is touched, and no call is made to
		// dbManager.
		NotifyServiceManager.defaultInstance().unregisterAllSubscribers();
		sendResponse(serviceSession, PredixConstants.HTTP.OK, "");
	}

	@RequestMapping(value = "/events/{notificationName}", method = RequestMethod.GET)
	public void hasSubscribedForEvent(final ServiceSession serviceSession, @PathVariable final String notificationName) {
		hasSubscribedForEvent(serviceSession, notificationName, null);
	}

	@RequestMapping(value = "/events/{notificationName}/{docid}", method = RequestMethod.GET)
	public void hasSubscribedForEvent(final ServiceSession serviceSession, @PathVariable final String notificationName, @PathVariable final String docId) {
		PredixSDKLogger.trace("NotifyService: checking subscription for an event.");
		if (null == notificationName || notificationName.trim().length() < 1) {
			sendResponse(serviceSession, PredixConstants.HTTP.BAD_REQUEST, "Invalid notification name in uri.");
			return;
		}

		// Uses the same key rule as unsubscribe: name "DocumentChangedNotification" with docId
		// "abc" checks "DocumentChangedNotification/abc".
		String subscriptionName = notificationName + ((docId != null) ? ("/" + docId) : "");
		if (NotifyServiceManager.defaultInstance().hasSubscription(subscriptionName)) {
			sendResponse(serviceSession, PredixConstants.HTTP.OK, "");
		} else {
			sendResponse(serviceSession, PredixConstants.HTTP.NOT_FOUND, subscriptionName + " is not registered!");
		}
	}

	@RequestMapping(value = "/events", method = RequestMethod.GET)
	public void getAllSubscribers(final ServiceSession serviceSession) {
		PredixSDKLogger.trace("NotifyService: get all subscribers.");
		// Uses the Map overload, so the body is the name-to-script map as JSON text, e.g.
		// {"myEvent":"onMyEvent"}; an empty map still yields "{}".
		sendResponse(serviceSession, PredixConstants.HTTP.OK, NotifyServiceManager.defaultInstance().getAllSubscribers());
	}

	/*************************** End - web events ****************************/

	/*************************** Start - local notifications ****************************/

	@RequestMapping(value = "/attime", method = RequestMethod.POST)
	public void scheduleANotification(final ServiceSession serviceSession) {
		PredixSDKLogger.trace("NotifyService: schedule a notification.");

		JSONObject requestBody = serviceSession.request().bodyAsJsonObject();
		// Only date and prompt are checked, and the whole body, including any other keys, is
		// handed to the scheduler.
		if ((false == requestBody.has("date")) || (false == requestBody.has("prompt"))) {
			sendResponse(serviceSession, PredixConstants.HTTP.BAD_REQUEST, "Missing either of date/prompt element from body");
			return;
		}

		String dateStr, prompt;

		try {
			dateStr = (String) requestBody.get("date");
			prompt = (String) requestBody.get("prompt");
		} catch (JSONException | ClassCastException je) {
			PredixSDKLogger.error("NotifyService: invalid date/prompt element im body: " + je.getLocalizedMessage());
			sendResponse(serviceSession, PredixConstants.HTTP.BAD_REQUEST, "Invalid elements");
			return;
		}

		// Both values must be non-blank strings; a number under either key was already rejected by
		// the casts above.
		if ((null == dateStr || dateStr.trim().length() < 1) || (null == prompt || prompt.trim().length() < 1)) {
			PredixSDKLogger.error("NotifyService: Invalid date/prompt element: " + dateStr);
			sendResponse(serviceSession, PredixConstants.HTTP.BAD_REQUEST, "Invalid date/prompt element");
			return;
		}

		PredixNotificationCallback notificationCallback = new PredixNotificationCallback() {

			@Override
			public void onComplete(Boolean success, NotificationError error, JSONArray notifications) {
				if (success) {
					PredixSDKLogger.trace("NotifyService: scheduled a notification.");
					// Answers CREATED with the array returned by the scheduler as JSON text.
					sendResponse(serviceSession, PredixConstants.HTTP.CREATED, notifications.toString());
				} else {
					handleAtTimeError(error, serviceSession);
				}
			}

		};

		// The session is completed only from the callback, once the scheduler reports.
		platform.LocalNotificationManager().scheduleNotification(requestBody, notificationCallback);
	}

	/**
	 * Maps a scheduler failure to a status: NOT_FOUND to NOT_FOUND, INVALID_INPUT to BAD_REQUEST,
	 * and EXCEPTION or any other value to SERVER_ERROR. The error's toString text becomes the
	 * response body.
	 */
	private void handleAtTimeError(NotificationError error, final ServiceSession serviceSession) {
		switch (error) {
		case NOT_FOUND:
			PredixSDKLogger.error("NotifyService: handleAtTimeError: " + error.toString());
			sendResponse(serviceSession, PredixConstants.HTTP.NOT_FOUND, error.toString());
			break;
		case EXCEPTION:
			PredixSDKLogger.error("NotifyService: handleAtTimeError: " + error.toString());
			sendResponse(serviceSession, PredixConstants.HTTP.SERVER_ERROR, error.toString());
			break;
		case INVALID_INPUT:
			PredixSDKLogger.error("NotifyService: handleAtTimeError: " + error.toString());
			sendResponse(serviceSession, PredixConstants.HTTP.BAD_REQUEST, error.toString());
			break;
		default:
			PredixSDKLogger.error("NotifyService: handleAtTimeError: " + error.toString());
			sendResponse(serviceSession, PredixConstants.HTTP.SERVER_ERROR, error.toString());
			break;
		}
	}

	@RequestMapping(value = "/attime", method = RequestMethod.GET)
	public void getAllScheduledNotifications(final ServiceSession serviceSession) {
		PredixSDKLogger.trace("NotifyService: Get all scheduled notifications.");

		PredixNotificationCallback notificationCallback = new PredixNotificationCallback() {

			@Override
			public void onComplete(Boolean success, NotificationError error, JSONArray notifications) {
				if (success) {
					// The body is the scheduler's array of scheduled notifications as JSON text.
					sendResponse(serviceSession, PredixConstants.HTTP.OK, notifications.toString());
				} else {
					handleAtTimeError(error, serviceSession);
				}
			}

		};

		platform.LocalNotificationManager().getNotifications(notificationCallback);
	}

	@RequestMapping(value = "/attime", method = RequestMethod.DELETE)
	public void deleteAllScheduledNotifications(final ServiceSession serviceSession) {
		PredixSDKLogger.trace("NotifyService: Delete all scheduled notifications.");

		PredixNotificationCallback notificationCallback = new PredixNotificationCallback() {

			@Override
			public void onComplete(Boolean success, NotificationError error, JSONArray notifications) {
				if (success) {
					sendResponse(serviceSession, PredixConstants.HTTP.OK, "");
				} else {
					handleAtTimeError(error, serviceSession);
				}
			}

		};

		platform.LocalNotificationManager().cancelAllNotifications(notificationCallback);
	}

	@RequestMapping(value = "/attime/{notificationId}", method = RequestMethod.DELETE)
	public void deleteAScheduledNotification(final ServiceSession serviceSession, @PathVariable final String notificationId) {
		PredixSDKLogger.trace("NotifyService: Deleting a scheduled notification.");

		// A blank id is rejected before the notification manager is called.
		if (null == notificationId || notificationId.trim().length() < 1) {
			sendResponse(serviceSession, PredixConstants.HTTP.BAD_REQUEST, "Invalid notificationId in uri.");
			return;
		}

		PredixNotificationCallback notificationCallback = new PredixNotificationCallback() {

			@Override
			public void onComplete(Boolean success, NotificationError error, JSONArray notifications) {
				if (success) {
					sendResponse(serviceSession, PredixConstants.HTTP.OK, "");
				} else {
					handleAtTimeError(error, serviceSession);
				}
			}

		};

		// The id is sent wrapped as {"notificationId": id}, the object cancelNotification receives
		// here.
		JSONObject notification = new JSONObject();
		notification.put("notificationId", notificationId);
		platform.LocalNotificationManager().cancelNotification(notification, notificationCallback);
	}

	/*************************** End - local notifications ****************************/

	private void sendResponse(final ServiceSession serviceSession, int statusCode, final String message) {
		// The status is set and the response returned before any body bytes. A null or empty
		// message sends no body, and completeSession ends the exchange last. getBytes uses the
		// platform default charset.
		PredixSDKLogger.trace("NotifyService: returning final response as: " + statusCode);
		serviceSession.response().setStatusCode(statusCode);
		serviceSession.responseReturn(serviceSession.response());
		if (null != message && message.length() > 0) {
			serviceSession.dataReturn(message.getBytes());
		}
		serviceSession.completeSession();
	}

	private void sendResponse(final ServiceSession serviceSession, int statusCode, Map<String, ?> body) {
		PredixSDKLogger.trace("NotifyService: returning final response as: " + statusCode);
		serviceSession.response().setStatusCode(statusCode);
		serviceSession.responseReturn(serviceSession.response());
		// A null map sends no body; otherwise the map's JSON text is sent.
		if (null != body) {
			serviceSession.dataReturn(new JSONObject(body).toString().getBytes());
		}
		serviceSession.completeSession();
	}
}
