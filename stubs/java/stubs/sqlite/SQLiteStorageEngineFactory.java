// Replaces couchbase-lite-java 1.4.1's JavaSQLiteStorageEngineFactory, whose engine needs a native
// library built for Linux x86 only; this one hands out the sqlite-jdbc engine below (x86 and Arm).
package stubs.sqlite;

public class SQLiteStorageEngineFactory implements com.couchbase.lite.storage.SQLiteStorageEngineFactory {

    @Override
    public com.couchbase.lite.storage.SQLiteStorageEngine createStorageEngine() {
        return new SQLiteStorageEngine();
    }
}
