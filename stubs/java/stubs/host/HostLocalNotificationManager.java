// Stands in for the host app's local notification scheduler (the device's alarms): keeps the scheduled notifications in memory and, when one is due, shows its prompt on the console and posts it to the library as an "attime" notification.
package stubs.host;

import com.ge.predix.mobile.core.PlatformImpl;
import com.ge.predix.mobile.core.PredixLocalNotificationManager;
import com.ge.predix.mobile.core.PredixNotificationCallback;
import com.ge.predix.mobile.enums.NotificationError;
import com.ge.predix.mobile.platform.NotificationBase;
import com.ge.predix.mobile.platform.PredixConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class HostLocalNotificationManager implements PredixLocalNotificationManager {

    /**
     * Daemon thread and in-memory maps: scheduled notifications that are still pending when the
     * JVM exits are dropped and never fire.
     */
    private final ScheduledExecutorService alarms = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "host alarms");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Map<String, JSONObject> scheduled = new LinkedHashMap<String, JSONObject>();
    private final Map<String, ScheduledFuture<?>> alarmsById = new LinkedHashMap<String, ScheduledFuture<?>>();
    private int lastId;

    @Override
    public synchronized void scheduleNotification(JSONObject notification, PredixNotificationCallback callback) {
        long due;
        try {
            due = new SimpleDateFormat(PredixConstants.Services.NOTIFICATION_DATE_PATTERN).parse(notification.getString(PredixConstants.Services.NOTIFICATION_DATE_KEY)).getTime();
        } catch (ParseException e) {
            callback.onComplete(false, NotificationError.INVALID_INPUT, null);
            return;
        }
        final String id = String.valueOf(++lastId);
        JSONObject stored = new JSONObject(notification.toString()).put(PredixConstants.Services.NOTIFICATION_ID_KEY, id);
        scheduled.put(id, stored);
        // A due time already past gives a negative delay, which the executor treats as zero, so
        // the notification fires at once.
        alarmsById.put(id, alarms.schedule(new Runnable() {
            @Override
            public void run() {
                fire(id);
            }
        }, due - System.currentTimeMillis(), TimeUnit.MILLISECONDS));
        callback.onComplete(true, null, new JSONArray().put(stored));
    }

    private void fire(String id) {
        JSONObject notification;
        synchronized (this) {
            alarmsById.remove(id);
            notification = scheduled.remove(id);
        }
        if (notification == null) {
            return; // cancelled meanwhile
        }
        System.out.println("notification: " + notification.optString(PredixConstants.Services.NOTIFICATION_PROMPT_KEY));
        PlatformImpl.getInstance().getNotificationSender().postNotification(new NotificationBase<JSONObject>(notification) {
            @Override
            public String getName() {
                return PredixConstants.Services.ATTIME_NOTIFICATION_KEY;
            }
        });
    }

    @Override
    public synchronized void cancelNotification(JSONObject notification, PredixNotificationCallback callback) {
        String id = notification.optString(PredixConstants.Services.NOTIFICATION_ID_KEY);
        JSONObject removed = scheduled.remove(id);
        if (removed == null) {
            callback.onComplete(false, NotificationError.NOT_FOUND, null);
            return;
        }
        alarmsById.remove(id).cancel(false);
        callback.onComplete(true, null, new JSONArray().put(removed));
    }

    @Override
    public synchronized void cancelAllNotifications(PredixNotificationCallback callback) {
        JSONArray removed = new JSONArray(scheduled.values());
        for (ScheduledFuture<?> alarm : alarmsById.values()) {
            alarm.cancel(false);
        }
        alarmsById.clear();
        scheduled.clear();
        callback.onComplete(true, null, removed);
    }

    @Override
    public synchronized void getNotifications(PredixNotificationCallback callback) {
        callback.onComplete(true, null, new JSONArray(scheduled.values()));
    }
}
