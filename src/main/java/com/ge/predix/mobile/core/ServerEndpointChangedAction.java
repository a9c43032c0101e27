package com.ge.predix.mobile.core;

import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.util.FileUtil;

import java.io.File;
import java.io.FileFilter;

/**
 * Run when the server endpoint has changed: removes what was stored for the old server under the
 * files directory (the per-user databases, the last user, the offline passwords and the secure
 * storage).
 */
class ServerEndpointChangedAction implements MobileManager.OnValueChangeAction {

    private final File filesDir;

    ServerEndpointChangedAction(File filesDir) {
        this.filesDir = filesDir;
    }

    @Override
    public void action() {
        // The result is dropped here. WipeDeviceDataAction uses it.
        removeStoredData(filesDir);
    }

    /**
     * @return true if none of the stored data is left.
     */
    static boolean removeStoredData(File filesDir) {
        PredixSDKLogger.info(ServerEndpointChangedAction.class.getName(), "Removing stored data under " + filesDir);
        // A user's databases live in <filesDir>/<user>/<name>.cblite2.
        File[] userDirs = filesDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File dir) {
                String[] names = dir.list();
                if (names != null) {
                    for (String name : names) {
                        if (name.endsWith(".cblite2")) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        // Starts true, so the call reports success when nothing was stored.
        boolean removed = true;
        if (userDirs != null) {
            for (File userDir : userDirs) {
                FileUtil.deleteDirectory(userDir);
                // Success is judged by whether the directory still exists, so a partial delete
                // reports false.
                removed &= !userDir.exists();
            }
        }
        // The secure storage file is copied into the nearest directory named "...files".
        File secureStorageDir = filesDir;
        // Walks up until a name ends in "files". For example, .../files/pm stops at .../files. If
        // filesDir itself matches, it is used as is, and when no ancestor matches the code falls
        // back to filesDir.
        while (secureStorageDir != null && !secureStorageDir.getName().endsWith("files")) {
            secureStorageDir = secureStorageDir.getParentFile();
        }
        File[] files = {
                new File(filesDir, "lastAuthUserCache.json"),
                new File(filesDir, OfflineTokenManager.OFFLINE_AUTHENTICATION_FILE),
                new File(secureStorageDir != null ? secureStorageDir : filesDir, PredixMobileConfiguration.secureStoragePropertiesFilename)};
        for (File file : files) {
            // A missing file needs no delete. It does not exist afterwards, so removed stays true.
            file.delete();
            removed &= !file.exists();
        }
        return removed;
    }
}
