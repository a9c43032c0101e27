/*
 * Tests secure storage, offline password tokens and the device wipe, all against files in a
 * per-test temporary folder. Each test builds its own managers directly on that folder, so the
 * tests share no stored state.
 */
package com.ge.predix.mobile.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ge.predix.mobile.util.PWDEncryption;

import java.io.File;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AuthStorageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void secureStorageReadsBackASavedValueAndNoneForAMissingKey() {
        File dir = folder.getRoot();
        // Both the properties file and the directory argument point into the temporary folder, so
        // nothing outside it is written.
        SecureStorage storage = new SecureStorageManager(new DefaultSecureStorageRequirements(
                new File(dir, PredixMobileConfiguration.secureStoragePropertiesFilename), dir), new TouchIDManager());
        storage.saveData("token", "secret");
        final List<String> answers = new ArrayList<String>();
        storage.retrieveData("token", (success, error, data) -> answers.add(success + ":" + data));
        storage.retrieveData("missing", (success, error, data) -> answers.add(String.valueOf(data)));
        // The saved key answers success with its value, while the missing key answers with null
        // data.
        assertEquals("[true:secret, null]", answers.toString());
    }

    @Test
    public void storedOfflinePasswordValidatesAndAWrongOneDoesNot() {
        File dir = folder.getRoot();
        CachedUserManager cachedUser = new CachedUserManager(dir);
        // The token manager is built on this cached user, whose session is saved before any token
        // is created.
        cachedUser.saveUserSessionToCache(new UserSession(new JSONObject().put("username", "alice")));
        OfflineTokenManager tokens = new OfflineTokenManager(
                new PWDEncryption(new File(dir, OfflineTokenManager.OFFLINE_AUTHENTICATION_FILE)), cachedUser);
        // A token made from one password must validate that password and reject any other.
        assertTrue(tokens.createOfflineToken("s3cret"));
        assertTrue(tokens.validateOfflineToken("s3cret"));
        assertFalse(tokens.validateOfflineToken("wrong"));
    }

    @Test
    public void wipeRemovesStoredUserDataAndCookiesThenAnswers() throws Exception {
        File filesDir = folder.newFolder("files");
        // The user's database directory and the three stored files give the wipe something to
        // remove.
        assertTrue(new File(filesDir, "alice/pm.cblite2").mkdirs());
        for (String name : new String[] {"lastAuthUserCache.json", OfflineTokenManager.OFFLINE_AUTHENTICATION_FILE,
                PredixMobileConfiguration.secureStoragePropertiesFilename}) {
            assertTrue(new File(filesDir, name).createNewFile());
        }
        // The default CookieHandler is saved and restored around the constructor, so any change
        // the constructor makes to it does not reach other tests.
        CookieHandler previousHandler = CookieHandler.getDefault();
        HTTPCookieStorage cookieStorage = new HTTPCookieStorage();
        CookieHandler.setDefault(previousHandler);
        HttpCookie cookie = new HttpCookie("a", "1");
        // A one-hour max age keeps the cookie unexpired while the test runs.
        cookie.setMaxAge(3600);
        cookieStorage.cookieManager.getCookieStore().add(new URI("http://example.com/"), cookie);
        final List<Boolean> answers = new ArrayList<Boolean>();

        new WipeDeviceDataAction(filesDir).action(cookieStorage, success -> answers.add(success));
        assertEquals("[true]", answers.toString());
        // An empty listing shows that every file and directory was removed, not just emptied.
        assertArrayEquals(new String[0], filesDir.list());
        assertTrue(cookieStorage.getCookies().isEmpty());
    }
}
