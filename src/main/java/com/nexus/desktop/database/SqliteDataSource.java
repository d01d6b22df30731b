/*
 * Gives the offline cache its JDBC access through a lazily opened SQLite connection held by a
 * single eager instance. Every public call takes the lock, gets the connection through
 * connection(), binds any parameters in prepare, and turns a SQLException into a
 * CacheStorageException carrying the driver's message. insertAndGetId and inTransaction keep the
 * lock across several statements, so update and query calls made inside them reuse it on the same
 * thread.
 */
package com.nexus.desktop.database;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The offline cache: one SQLite file beside the session file ({@code %APPDATA%\NexusDesktop\}
 * or {@code ~/.nexus-desktop/}).
 *
 * <p>One connection serves every thread; a re-entrant lock is held for each call and for a whole
 * {@link #inTransaction} body, so calls made inside the body join its transaction and see its
 * writes while other threads wait.
 */
public final class SqliteDataSource {

    /**
     * Building the instance only works out the file path; nothing is opened until the first call.
     */
    private static final SqliteDataSource INSTANCE = new SqliteDataSource();

    private final Path databaseFile;
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Null until the first call; it is read and replaced only while the lock is held.
     */
    private Connection connection;

    private SqliteDataSource() {
        String appData = System.getenv("APPDATA");
        // A blank APPDATA counts as unset, so the cache falls back to the home directory.
        Path dir = (appData != null && !appData.isBlank())
                ? Path.of(appData, "NexusDesktop")
                : Path.of(System.getProperty("user.home"), ".nexus-desktop");
        this.databaseFile = dir.resolve("nexus-cache.db");
    }

    public static SqliteDataSource get() {
        return INSTANCE;
    }

    public Path getDatabaseFile() {
        return databaseFile;
    }

    /** Runs every statement of a multi-statement script. */
    public void executeScript(String sql) {
        // The lock is taken before the try, so the finally only unlocks a lock this thread really
        // holds.
        lock.lock();
        try (Statement statement = connection().createStatement()) {
            statement.executeUpdate(sql);
        } catch (SQLException e) {
            throw new CacheStorageException("Cache script failed: " + e.getMessage(), e);
        } finally {
            lock.unlock();
        }
    }

    public <T> List<T> query(String sql, RowMapper<T> mapper, Object... params) {
        lock.lock();
        try (PreparedStatement statement = prepare(sql, params);
             ResultSet rows = statement.executeQuery()) {
            List<T> result = new ArrayList<>();
            // The mapper is called once per row while the cursor rests on it, and it must not move
            // the cursor itself.
            while (rows.next()) {
                result.add(mapper.map(rows));
            }
            return result;
        } catch (SQLException e) {
            throw new CacheStorageException("Cache read failed: " + e.getMessage(), e);
        } finally {
            lock.unlock();
        }
    }

    public int update(String sql, Object... params) {
        lock.lock();
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new CacheStorageException("Cache write failed: " + e.getMessage(), e);
        } finally {
            lock.unlock();
        }
    }

    /** Inserts one row and returns its new row id. */
    public long insertAndGetId(String sql, Object... params) {
        lock.lock();
        try {
            // This nested update takes the lock a second time, with a hold count of 2. No other
            // thread can insert between this insert and the last_insert_rowid query, which reads
            // the id of the latest insert on this connection.
            update(sql, params);
            try (Statement statement = connection().createStatement();
                 ResultSet rows = statement.executeQuery("SELECT last_insert_rowid()")) {
                // Gives 0 when the query returns no row.
                return rows.next() ? rows.getLong(1) : 0L;
            }
        } catch (SQLException e) {
            throw new CacheStorageException("Cache write failed: " + e.getMessage(), e);
        } finally {
            lock.unlock();
        }
    }

    /** Commits when the body returns; rolls back and rethrows when it throws. */
    public void inTransaction(Runnable body) {
        lock.lock();
        try {
            Connection conn = connection();
            // Auto-commit is already off, so an outer inTransaction is running. The body joins
            // that transaction, and the outer call decides whether to commit or roll back.
            if (!conn.getAutoCommit()) {
                body.run();
                return;
            }
            conn.setAutoCommit(false);
            try {
                body.run();
                conn.commit();
            } catch (RuntimeException e) {
                conn.rollback();
                throw e;
            } finally {
                // Turns auto-commit back on, so later single calls commit one by one again.
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            // Covers failures of commit, rollback or the auto-commit switch itself.
            throw new CacheStorageException("Cache transaction failed: " + e.getMessage(), e);
        } finally {
            lock.unlock();
        }
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters start at 1, so params[0] binds the first '?'.
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    private Connection connection() throws SQLException {
        // Reopens if the connection was closed, not only on the first call.
        if (connection == null || connection.isClosed()) {
            try {
                // The directory is created before opening, so the driver can create the database
                // file inside it.
                Files.createDirectories(databaseFile.getParent());
            } catch (java.io.IOException e) {
                throw new SQLException("Cannot create " + databaseFile.getParent(), e);
            }
            connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile);
        }
        return connection;
    }
}
