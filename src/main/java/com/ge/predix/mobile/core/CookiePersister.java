/*
 * Saves the non-session cookies of a CookieStore to a file with Java serialization and loads them
 * back into a store. Writes are debounced: each persistCookies call replaces any pending timer, so
 * only the last call within writeDelay milliseconds writes. The lastCookies snapshot, set by
 * restoreCookies and by each write attempt, lets an unchanged cookie list skip the disk write.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.logging.PredixSDKLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

class CookiePersister {
	private File storagePath;
	protected long writeDelay = 1000;
	private Timer timer;
	private List<HttpCookie> lastCookies;

	/**
	 * Builds a fixed directory under the working directory given by user.dir, creates it if
	 * absent, and returns the cookies.pm file inside it.
	 */
	protected static File getStoragePath() {

		String rootDirectoryPath = System.getProperty("user.dir");

		File file = new File(rootDirectoryPath,
				"data/data/com.couchbase.lite.test/files/pm/");

		file.mkdirs();
		return new File(file, "/cookies.pm");
	}

	public CookiePersister() {
		this(getStoragePath());
	}

	public CookiePersister(File storagePath) {
		this.storagePath = storagePath;
	}

	/**
	 * Example with writeDelay 1000: calls at 0 ms and 500 ms cancel the first timer, so a single
	 * write happens at about 1500 ms. Each call starts a new Timer thread, which the task cancels
	 * itself after writing.
	 */
	public void persistCookies(final CookieStore cookieStore) {
		final Timer writer = new Timer("Cookie Store Writer");
		TimerTask task = new TimerTask() {
			public void run() {
				persistCookiesWithoutDelay(cookieStore);
				// The write is this timer's only task, so its thread ends here.
				writer.cancel();
			}
		};

		if (timer != null) {
      try {
        timer.cancel();
      } catch (Exception ignore) {
        PredixSDKLogger.error(this, "We don't care if the timer has already been cancelled we just want to make sure we stop it if it hasn't yet been cancelled.", ignore);
      }
    }
		timer = writer;
		timer.schedule(task, writeDelay);
	}

	/**
	 * Runs on the calling thread with no delay; findNonSessionCookies returns null when nothing
	 * changed, and writeCookiesToDisk then does nothing.
	 */
	void persistCookiesWithoutDelay(CookieStore cookieStore) {
		Map<URI, List<SerializableHttpCookie>> cookieMap = findNonSessionCookies(cookieStore);
		writeCookiesToDisk(cookieMap);
	}

	public void restoreCookies(CookieStore cookieStore) {
		try {
			// If the file is missing or unreadable, the load yields null and the exception from
			// using it is caught below, leaving lastCookies unchanged.
			Map<URI, List<SerializableHttpCookie>> cookieMap = loadCookiesFromDisk();
			restoreCookiesToStore(cookieStore, cookieMap);
			lastCookies = cookieStore.getCookies();//we keep the last cookies to make sure we don't
                                             //write out the same cookies again
		} catch (Exception e) {
			PredixSDKLogger.error(this, "Could not load cookies!", e);
		}

	}

	private Map<URI, List<SerializableHttpCookie>> findNonSessionCookies(
			CookieStore cookieStore) {
		List<HttpCookie> allCookies = cookieStore.getCookies();

		// List equality compares cookies in order, so the same cookies in a different order still
		// count as a change.
		if (lastCookies != null && lastCookies.equals(allCookies)) {
			return null;
		}

		// The snapshot is taken before filtering, so it also holds session and expired cookies.
		lastCookies = allCookies;

		Map<URI, List<SerializableHttpCookie>> cookieMap = new HashMap<URI, List<SerializableHttpCookie>>();
		for (HttpCookie cookie : allCookies) {
			// A max age of -1 marks a session cookie, which is not persisted; expired cookies are
			// dropped as well.
			if (cookie.getMaxAge() > -1) {
				if (!cookie.hasExpired()) {
					SerializableHttpCookie serializableHttpCookie = new SerializableHttpCookie(
							cookie);
					try {
						// Cookies are grouped by their domain parsed as a URI; a domain that fails
						// to parse only skips that cookie.
						URI key = new URI(cookie.getDomain());
						List<SerializableHttpCookie> serializableHttpCookies = cookieMap
								.get(key);
						if (serializableHttpCookies == null) {
							serializableHttpCookies = new ArrayList<SerializableHttpCookie>();
						}
						if (!serializableHttpCookies
								.contains(serializableHttpCookie)) {
							serializableHttpCookies.add(serializableHttpCookie);
							cookieMap.put(key, serializableHttpCookies);
						}
					} catch (URISyntaxException e) {
						PredixSDKLogger
								.warning(this,
										"could not store cookie in persistent store",
										e);
					}
				}
			}

		}
		return cookieMap;
	}

	/**
	 * Replaces the whole file with the serialized map; IO errors are logged rather than thrown,
	 * and a null map means no change.
	 */
	void writeCookiesToDisk(Map<URI, List<SerializableHttpCookie>> cookieMap) {
		if (cookieMap == null) {
			return;
		}
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(storagePath);
			ObjectOutputStream oos = new ObjectOutputStream(outputStream);
			oos.writeObject(cookieMap);
			oos.flush();
			// Closing the object stream also closes the file stream, so the second close in
			// finally has no further effect.
			oos.close();

		} catch (IOException e) {
			PredixSDKLogger.error(this,
					"could not store cookies to persistent store", e);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					PredixSDKLogger.error(this, "unable to close file stream!",
							e);
				}
			}
		}
	}

	private void restoreCookiesToStore(CookieStore cookieStore,
			Map<URI, List<SerializableHttpCookie>> cookieMap) {

		Set<URI> keys = cookieMap.keySet();
		for (URI uri : keys) {
			List<SerializableHttpCookie> cookies = cookieMap.get(uri);
			if (cookies != null) {
				for (SerializableHttpCookie serializableHttpCookie : cookies) {
					HttpCookie cookie = serializableHttpCookie.getCookie();
					// Expiry is checked again because cookies may have expired while stored on
					// disk.
					if (cookie != null && cookie.getMaxAge() > -1
							&& cookie.hasExpired() == false) {
						cookieStore.add(uri, cookie);
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Map<URI, List<SerializableHttpCookie>> loadCookiesFromDisk() {
		Map<URI, List<SerializableHttpCookie>> cookies = null;
		FileInputStream fileInputStream = null;
		ObjectInputStream objectInputStream = null;
		try {
			fileInputStream = new FileInputStream(storagePath);
			objectInputStream = new ObjectInputStream(fileInputStream);
			cookies = (Map<URI, List<SerializableHttpCookie>>) objectInputStream
					.readObject();
		} catch (FileNotFoundException e) {
			PredixSDKLogger.error(this, "error while loading cookies from disk",
					e);
		} catch (IOException e) {
			PredixSDKLogger.error(this, "error while loading cookies from disk",
					e);
		} catch (ClassNotFoundException e) {
			PredixSDKLogger.error(this, "error while loading cookies from disk",
					e);
		} finally {

			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					PredixSDKLogger
							.error(this,
									"Error while closing a file stream for cookies.",
									e);
				}
			}
			if (objectInputStream != null) {
				try {
					objectInputStream.close();
				} catch (IOException e) {
					PredixSDKLogger
							.error(this,
									"Error while closing a object input stream for cookies.",
									e);
				}
			}

		}

		return cookies;
	}

}
