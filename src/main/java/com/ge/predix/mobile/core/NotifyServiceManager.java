/*
 * Holds the subscriber scripts as a map from notification name to JavaScript text. Once
 * startNotificationsCapture registers it with the platform's notification registrar, it receives
 * NotificationBase events through the Guava @Subscribe method listen. listen turns the matching
 * script and the payload into one JavaScript statement and passes it to the window view. While the
 * service router is in secure mode, incoming notifications are queued per name instead. The next
 * notification handled outside secure mode starts a replay that feeds each queued one back through
 * listen on a single worker thread.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.platform.NotificationBase;
import com.ge.predix.mobile.serviceFoundation.ServiceRouter;
import com.google.common.eventbus.Subscribe;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyServiceManager implements NotificationHandler {
	private Map<String, String> observers;
	/**
	 * Set while sendCachedNotifications walks the cache and cleared on every exit; a call that
	 * sees it set returns at the guard.
	 */
	private boolean isSendingCachedNotifications = false;
	private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	/**
	 * One worker over an unbounded queue, so replayed notifications run one at a time in
	 * submission order.
	 */
	private final ThreadPoolExecutor cachedNotificationsExecutor = new ThreadPoolExecutor(1, 1,
			0L, TimeUnit.MILLISECONDS, queue);

	/**
	 * Notifications held during secure mode, grouped per name and kept in arrival order.
	 */
	private Map<String, LinkedList<NotificationBase>> cachedNotificationsQueue;

	/**
	 * Created lazily by defaultInstance when not already set.
	 */
	@Inject
	static NotifyServiceManager instance;

	@Inject
	ServiceRouter serviceRouter = MobileManager.instance().getServiceRouter();

	/**
	 * Static entry points that always act on defaultInstance(), so callers need no reference to
	 * the manager.
	 */
	public static NotifyServiceManagerController controller = new NotifyServiceManagerController() {
		@Override
		public void startNotificationsCapture() {
			NotifyServiceManager.defaultInstance().startNotificationsCapture();
		}

		@Override
		public void stopNotificationsCapture() {
			NotifyServiceManager.defaultInstance().stopNotificationsCapture();
		}

		@Override
		public boolean hasListenerForName(String name) {
			return NotifyServiceManager.defaultInstance().hasSubscription(name);
		}
	};

	public static NotifyServiceManager defaultInstance() {
		if (instance == null) {
			instance = new NotifyServiceManager();
		}

		return instance;
	}

	private NotifyServiceManager() {
		observers = new HashMap<String, String>();
		cachedNotificationsQueue = new HashMap<String, LinkedList<NotificationBase>>();
	}

	void startNotificationsCapture() {
		PredixSDKLogger.debug(getClass().getName(), "NotifyServiceManager: starting notifications capture.");
		PlatformImpl.getInstance().getNotificationRegistrar().registerListener(this);
	}

	void stopNotificationsCapture() {
		PredixSDKLogger.debug("NotifyServiceManager: stopping notifications capture.");
		PlatformImpl.getInstance().getNotificationRegistrar().unRegisterListener(this);
	}

	@Override
	public void registerSubscriber(String notificationName, String jsFunc) {
		PredixSDKLogger.debug("NotifyServiceManager: about to register for: " + notificationName);
		observers.put(notificationName, jsFunc);
	}

	@Override
	public boolean unregisterSubscriber(String notificationName) {
		PredixSDKLogger.debug("NotifyServiceManager: about to unregister for: " + notificationName);
		// True only when a script was stored under that exact name.
		return observers.remove(notificationName) != null;
	}

	void unregisterAllSubscribers() {
		PredixSDKLogger.debug("NotifyServiceManager: about to unregister all subscribers.");
		observers.clear();
	}

	boolean hasSubscription(String notificationName) {
		// An exact key match, so "DocumentChangedNotification" does not match
		// "DocumentChangedNotification/abc".
		return (observers.get(notificationName) != null);
	}

	Map<String, String> getAllSubscribers() {
		// Returns the live map itself, so the caller sees later registrations and removals.
		return observers;
	}

	@Subscribe
	public void listen(NotificationBase notification) {
		// Checked first, so in secure mode every notification is held, including ones with no
		// subscriber.
		if (cacheNotificationIfRequired(notification)) {
			PredixSDKLogger.debug(getClass().getName(), "NotifyServiceManager: notification cached.");
			return;
		}

		String notificationName = notification.getName();
		String jsFunc = null;
		// Scheduled "attime" notifications carry their own script under the payload's "script" key
		// and do not use the subscriber map. A missing key or a non-JSONObject payload leaves
		// jsFunc null.
		if (notificationName.equals("attime")) {
			if (notification.getPayload() instanceof JSONObject) {
				try {
					JSONObject jsonPayload = (JSONObject) notification.getPayload();
					jsFunc = jsonPayload.getString("script");
				} catch (JSONException je) {
					PredixSDKLogger.error(this, "Error in parsing notification payload", je);
				} catch (ClassCastException ce) {
					PredixSDKLogger.error(this, "Error in parsing notification payload", ce);
				}

			}
		} else {
			jsFunc = observers.get(notificationName);
		}

		// Without a script the notification is dropped, and no cached replay is started from this
		// call.
		if (null == jsFunc) {
			return;
		}

		JSONObject jsonPayload;
		Object payload = notification.getPayload();
		// A Map payload is converted to JSON, and any other type is sent as an empty object "{}".
		if (payload instanceof JSONObject) {
			jsonPayload = (JSONObject) payload;
		} else if (payload instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, ?> map = (Map<String, ?>) payload;
			jsonPayload = new JSONObject(map);
		} else {
			PredixSDKLogger.debug("NotifyServiceManager: received notification with unexpected payload type: " +
					"NotificationName: " + notificationName);
			jsonPayload = new JSONObject();
		}

		String sanitizedJS = sanitizeJS(jsFunc, jsonPayload, notificationName);

		PredixSDKLogger.debug("NotifyServiceManager: sending a notification to webapp for :" + notificationName);
		PlatformImpl.getInstance().windowView().receiveAppNotification(sanitizedJS);

		// Delivering a notification outside secure mode is what triggers the replay of anything
		// cached earlier.
		sendCachedNotifications();
	}

	/**
	 * A bare name such as "onEvent" with payload {"a":1} becomes onEvent({"a":1});. Otherwise the
	 * first run of "{" ending in "}" gets the payload, and each {notificationName} becomes the
	 * JSON-quoted name. For example, handle({}, '{notificationName}') with name "x" gives
	 * handle({"a":1}, "x"); with ";" added when the given script lacks one.
	 */
	private String sanitizeJS(String jsFunc, JSONObject notificationPayload, String notificationName) {
		PredixSDKLogger.trace(getClass().getName(), "sanitizing js function for sending a notification.");

		String payloadStringified = "";
		if (null != notificationPayload) {
			payloadStringified = notificationPayload.toString();
		}

		StringBuilder toReturn = new StringBuilder();

		if (!jsFunc.contains("(")) {
			toReturn.append(jsFunc);
			toReturn.append("(").append(payloadStringified).append(");");
		} else {
			String filledJSFunc = jsFunc;
			// Replace the first "{}" placeholder with the payload
			if (jsFunc.contains("{}")) {
				// quoteReplacement keeps any "$" or "\" in the payload from being read as group
				// references.
				filledJSFunc = jsFunc.replaceFirst("[{]+[}]", Matcher.quoteReplacement(payloadStringified));
			}

			// Replace the "{notificationName}" placeholder, quoted or not, with the quoted name
			if (jsFunc.contains("{notificationName}")) {
				String quotedName = JSONObject.quote(notificationName);
				// The quoted forms are replaced first, so a quoted placeholder becomes "x" and not
				// a doubly quoted '"x"'.
				filledJSFunc = filledJSFunc.replace("'{notificationName}'", quotedName);
				filledJSFunc = filledJSFunc.replace("\"{notificationName}\"", quotedName);
				filledJSFunc = filledJSFunc.replace("{notificationName}", quotedName);
			}

			toReturn.append(filledJSFunc);
			if (!jsFunc.endsWith(";")) {
				toReturn.append(";");
			}
		}

		return toReturn.toString();
	}

	private synchronized boolean cacheNotificationIfRequired(NotificationBase notification) {
		// The mode is read for each notification, so caching starts and stops with the router's
		// current state.
		if (serviceRouter.isInSecureMode()) {
			String notificationName = notification.getName();
			LinkedList<NotificationBase> notificationQueue = cachedNotificationsQueue.get(notificationName);
			if (null == notificationQueue) {
				notificationQueue = new LinkedList<NotificationBase>();
				cachedNotificationsQueue.put(notificationName, notificationQueue);
			}
			notificationQueue.add(notification);
			return true;
		}
		return false;
	}

	/**
	 * Returns early when a replay is running, secure mode is on, or nothing is cached. It submits
	 * each queued notification to the executor, which calls listen again. Because this method and
	 * cacheNotificationIfRequired share the monitor, those calls wait until it returns. If secure
	 * mode turns on mid-walk, it stops after the current name. Later names stay cached, and the
	 * already-submitted notifications are cached again by listen while the mode stays on.
	 */
	private synchronized void sendCachedNotifications() {
		if (isSendingCachedNotifications
				|| serviceRouter.isInSecureMode()
				|| (cachedNotificationsQueue.size() < 1)) {
			PredixSDKLogger.trace(this, "Not sending cached notifications based on guard clause.");
			return;
		}

		try {
			PredixSDKLogger.debug(getClass().getName(),
					"NotifyServiceManager: sending cached notifications.");
			isSendingCachedNotifications = true;
			Iterator<Map.Entry<String, LinkedList<NotificationBase>>> it = cachedNotificationsQueue.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, LinkedList<NotificationBase>> pair = it.next();
				PredixSDKLogger.trace(getClass().getName(), "NotifyServiceManager: sending cached notifications for: " + pair.getKey());
				LinkedList<NotificationBase> notifications = pair.getValue();
				// Removed before they are submitted, so a submitted notification is never sent again.
				it.remove();
				for (final NotificationBase notification : notifications) {
					cachedNotificationsExecutor.execute(new Runnable() {
						@Override
						public void run() {
							listen(notification);
						}
					});
				}

				if (serviceRouter.isInSecureMode()) {
					PredixSDKLogger.debug(getClass().getName(),
							"NotifyServiceManager: secure mode got enabled while sending notifications! Stopping right away...");
					isSendingCachedNotifications = false;
					return;
				}
			}
		} catch (Exception e) {
			// Any exception ends the walk, names not yet reached stay cached, and finally clears
			// the flag.
			PredixSDKLogger.error(getClass().getName(), "NotifyServiceManager: sendCachedNotifications error: " + e.getLocalizedMessage());
		} finally {
			isSendingCachedNotifications = false;
		}
	}
}
