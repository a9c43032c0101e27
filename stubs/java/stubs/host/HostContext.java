// Stands in for the host app's PlatformContext (the app's Context on a device): folders under a
// base directory, a network that is always reachable, and the stubs/ SQLite storage engine.
package stubs.host;

import com.couchbase.lite.Manager;
import com.couchbase.lite.NetworkReachabilityManager;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;
import com.ge.predix.mobile.platform.PlatformContext;

import java.io.File;

public class HostContext implements PlatformContext {

    private final File filesDir;
    private final File tempDir;
    private NetworkReachabilityManager networkReachabilityManager = new NetworkReachabilityManager() {
        // Listening is a no-op here, so no change in reachability is ever reported, where a
        // device's manager reports connectivity changes.
        @Override
        public void startListening() {
        }

        @Override
        public void stopListening() {
        }

        @Override
        public boolean isOnline() {
            return true;
        }
    };

    /**
     * The files directory is baseDir/files: FileUtil walks up to a folder named "files".
     */
    public HostContext(File baseDir) {
        filesDir = new File(baseDir, "files");
        tempDir = new File(baseDir, "temp");
        filesDir.mkdirs();
        tempDir.mkdirs();
    }

    @Override
    public File getFilesDir() {
        return filesDir;
    }

    @Override
    public File getTempDir() {
        return tempDir;
    }

    @Override
    public void setNetworkReachabilityManager(NetworkReachabilityManager networkReachabilityManager) {
        this.networkReachabilityManager = networkReachabilityManager;
    }

    @Override
    public NetworkReachabilityManager getNetworkReachabilityManager() {
        return networkReachabilityManager;
    }

    @Override
    public SQLiteStorageEngineFactory getSQLiteStorageEngineFactory() {
        return new stubs.sqlite.SQLiteStorageEngineFactory();
    }

    @Override
    public String getUserAgent() {
        return "CouchbaseLite/" + Manager.VERSION;
    }
}
