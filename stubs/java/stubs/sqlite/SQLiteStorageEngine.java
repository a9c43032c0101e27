// Replaces couchbase-lite-java 1.4.1's JavaSQLiteStorageEngine (Android's SQLite port over a native
// library built for Linux x86 only) with one over org.xerial:sqlite-jdbc, which runs on x86 and Arm.
package stubs.sqlite;

import com.couchbase.lite.internal.database.ContentValues;
import com.couchbase.lite.storage.Cursor;
import com.couchbase.lite.storage.SQLException;
import com.couchbase.lite.support.security.SymmetricKey;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.sqlite.Collation;

/**
 * One JDBC connection per database. A lock gives a transaction's thread the connection until the
 * outermost endTransaction, as Android's SQLiteDatabase does. Nested transactions follow Android:
 * a level that ends without setTransactionSuccessful rolls back the outermost one. No encryption.
 */
public class SQLiteStorageEngine implements com.couchbase.lite.storage.SQLiteStorageEngine {

    private static final String[] CONFLICT_CLAUSES = {"", " OR ROLLBACK", " OR ABORT", " OR FAIL", " OR IGNORE", " OR REPLACE"};

    private final ReentrantLock lock = new ReentrantLock();
    private Connection connection;
    private boolean levelSuccessful;
    private boolean transactionFailed;

    @Override
    public boolean open(String path, SymmetricKey encryptionKey) throws SQLException {
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + path);
            Collation.create(connection, "JSON", new Collations.Json(false, true));
            Collation.create(connection, "JSON_RAW", new Collations.Json(true, false));
            Collation.create(connection, "JSON_ASCII", new Collations.Json(false, false));
            Collation.create(connection, "REVID", new Collations.RevId());
            return true;
        } catch (java.sql.SQLException e) {
            throw error(e);
        }
    }

    @Override
    public int getVersion() {
        Cursor cursor = rawQuery("PRAGMA user_version", null);
        cursor.moveToNext();
        return cursor.getInt(0);
    }

    @Override
    public void setVersion(int version) {
        // PRAGMA takes no bound parameters; the value is an int.
        execSQL("PRAGMA user_version = " + version);
    }

    @Override
    public boolean isOpen() {
        return connection != null;
    }

    @Override
    public void beginTransaction() {
        lock.lock();
        if (lock.getHoldCount() == 1) {
            transactionFailed = false;
            execSQL("BEGIN EXCLUSIVE");
        }
        levelSuccessful = false;
    }

    @Override
    public void setTransactionSuccessful() {
        levelSuccessful = true;
    }

    @Override
    public void endTransaction() {
        try {
            if (!levelSuccessful) {
                transactionFailed = true;
            }
            levelSuccessful = false;
            if (lock.getHoldCount() == 1) {
                execSQL(transactionFailed ? "ROLLBACK" : "COMMIT");
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void execSQL(String sql) throws SQLException {
        lock.lock();
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (java.sql.SQLException e) {
            throw error(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        execute(sql, bindArgs);
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        lock.lock();
        try (PreparedStatement statement = prepare(sql, selectionArgs);
             ResultSet resultSet = statement.executeQuery()) {
            int columns = resultSet.getMetaData().getColumnCount();
            List<Object[]> rows = new ArrayList<>();
            while (resultSet.next()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = resultSet.getObject(i + 1);
                }
                rows.add(row);
            }
            return new RowsCursor(rows);
        } catch (java.sql.SQLException e) {
            throw error(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
        } catch (SQLException e) {
            return -1;
        }
    }

    @Override
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
        return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
    }

    /**
     * Returns the new row id, or -1 when no row was inserted (an ignored conflict).
     */
    @Override
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        // The nullColumnHack argument is ignored. With empty values this builds an INSERT with no
        // columns, which SQLite rejects. Android's SQLiteDatabase instead inserts one row with
        // that column set to NULL.
        List<String> columns = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        StringBuilder placeholders = new StringBuilder();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            columns.add(entry.getKey());
            args.add(entry.getValue());
            placeholders.append(placeholders.length() == 0 ? "?" : ",?");
        }
        String sql = "INSERT" + CONFLICT_CLAUSES[conflictAlgorithm] + " INTO " + table
                + " (" + String.join(",", columns) + ") VALUES (" + placeholders + ")";
        lock.lock();
        try {
            if (execute(sql, args.toArray()) == 0) {
                return -1;
            }
            Cursor cursor = rawQuery("SELECT last_insert_rowid()", null);
            cursor.moveToNext();
            return cursor.getLong(0);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Empty values build an UPDATE with nothing after SET, which SQLite rejects as a syntax
        // error. Android's SQLiteDatabase throws IllegalArgumentException for empty values before
        // running any SQL.
        StringBuilder sql = new StringBuilder("UPDATE " + table + " SET ");
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            sql.append(args.isEmpty() ? "" : ",").append(entry.getKey()).append("=?");
            args.add(entry.getValue());
        }
        if (whereArgs != null) {
            for (String whereArg : whereArgs) {
                args.add(whereArg);
            }
        }
        return execute(sql + where(whereClause), args.toArray());
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        return execute("DELETE FROM " + table + where(whereClause), whereArgs);
    }

    @Override
    public void close() {
        lock.lock();
        try {
            connection.close();
            connection = null;
        } catch (java.sql.SQLException e) {
            throw error(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean supportEncryption() {
        return false;
    }

    @Override
    public byte[] derivePBKDF2SHA256Key(String password, byte[] salt, int rounds) {
        return null;
    }

    private static String where(String whereClause) {
        return whereClause == null || whereClause.isEmpty() ? "" : " WHERE " + whereClause;
    }

    private PreparedStatement prepare(String sql, Object[] args) throws java.sql.SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                statement.setObject(i + 1, args[i]);
            }
        }
        return statement;
    }

    /**
     * Runs one statement with bound arguments and returns the number of rows it changed.
     */
    private int execute(String sql, Object[] args) {
        lock.lock();
        try (PreparedStatement statement = prepare(sql, args)) {
            return statement.executeUpdate();
        } catch (java.sql.SQLException e) {
            throw error(e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Keeps SQLite's primary result code (19 for a constraint), which Couchbase Lite checks.
     */
    private static SQLException error(java.sql.SQLException e) {
        return new SQLException(e.getErrorCode() & 0xff, e);
    }

    /**
     * Android cursor semantics over rows read at once: 0-based columns, positioned before the
     * first row, and isAfterLast() also true for an empty result.
     */
    private static class RowsCursor implements Cursor {
        private final List<Object[]> rows;
        private int position = -1;

        RowsCursor(List<Object[]> rows) {
            this.rows = rows;
        }

        @Override
        public boolean moveToNext() {
            if (position < rows.size()) {
                position++;
            }
            return position < rows.size();
        }

        @Override
        public boolean isAfterLast() {
            return position >= rows.size() || rows.isEmpty();
        }

        @Override
        public String getString(int column) {
            Object value = rows.get(position)[column];
            // This stub decodes a blob as UTF-8 text, whereas Android's SQLite cursor throws when
            // getString is called on a BLOB column.
            if (value instanceof byte[]) {
                return new String((byte[]) value, StandardCharsets.UTF_8);
            }
            return value == null ? null : value.toString();
        }

        @Override
        public int getInt(int column) {
            return (int) getLong(column);
        }

        @Override
        public long getLong(int column) {
            Object value = rows.get(position)[column];
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            return value == null ? 0 : Long.parseLong(getString(column));
        }

        @Override
        public byte[] getBlob(int column) {
            Object value = rows.get(position)[column];
            if (value instanceof byte[] || value == null) {
                return (byte[]) value;
            }
            return getString(column).getBytes(StandardCharsets.UTF_8);
        }

        /**
         * The body is empty because rawQuery has already read every row and closed its JDBC
         * statement and result set. An Android SQLite cursor's close releases its cursor window.
         */
        @Override
        public void close() {
        }

        @Override
        public boolean isNull(int column) {
            return rows.get(position)[column] == null;
        }
    }
}
