package com.prinetix.common.rdb;

import com.rethinkdb.net.Connection;
import com.prinetix.common.Env;

import java.util.concurrent.ConcurrentLinkedDeque;

import org.tinylog.Logger;

/**
 * Pool of RDB connections. The pool is filled with the minimum number of connections at creation; when it is empty a new connection is added as long as
 * enough free memory remains.
 */
public final class ConnPool {

    // required memory to be free at all time, in bytes - used to decide the need of adding connection to pool
    private static final long MIN_FREE_MEMORY = 100 * 1024 * 1024;
    /**
     * These settings are read from the environment once, at class load. Later changes to the
     * variables are not seen.
     */
    private static final int MAX_POOL_SIZE = getMaxPoolSize();
    private static final int INITIAL_SIZE_POOL = getMinPoolSize();

    // RDB connection timeout setting
    private static final long RDB_CONNECTION_TIMEOUT = getRdbConnTimeout();

    // DB connection store
    private final ConcurrentLinkedDeque<Connection> connectionPool = new ConcurrentLinkedDeque<>();

    private ConnPool() { }

    /**
     * Holder idiom: the pool is built on the first getInstance call, and JVM class initialization
     * makes that thread-safe.
     */
    private static final class Singleton {
        private Singleton() { throw new IllegalStateException(this.getClass().getName()); }

        private static final ConnPool instance = new ConnPool();
    }

    /**
     * Returns the singleton instance of this class.
     *
     * @return the instance
     */
    public static ConnPool getInstance() {
        return Singleton.instance;
    }

    /**
     * Creates initial pool.
     *
     * @return this instance
     */
    public ConnPool create() {
        return create(INITIAL_SIZE_POOL);
    }

    /**
     * Creates require pool.
     *
     * @param initialSize of the pool; values below the minimum pool size are raised to it
     * @return this instance
     */
    public ConnPool create(int initialSize) {
        // With the default minimum of 10, create(3) opens 10 connections. Each call adds to the
        // connections already held, so calling create twice doubles the pool.
        if (initialSize < INITIAL_SIZE_POOL) {
            initialSize = INITIAL_SIZE_POOL;
        }

        for (int i = 0; i < initialSize; i++) {
            // ConcurrentLinkedDeque rejects null. When ConnStatic.getConn returns null on a failed
            // connect, this add throws NullPointerException.
            connectionPool.add(createConnection());
        }

        return this;
    }

    /**
     * Returns a connection from the pool; when the pool is empty a new connection is added first, provided enough free memory remains.
     *
     * @return connection object or null if there is not enough free memory to create one
     */
    public synchronized Connection getConnection() {
        if (connectionPool.isEmpty()) {
            // freeMemory is the unused part of the currently allocated heap, not of the maximum
            // heap. The threshold is 100 * 1024 * 1024 = 104,857,600 bytes.
            long freeMemory = Runtime.getRuntime().freeMemory();

            if (freeMemory <= MIN_FREE_MEMORY) {
                Logger.error("JVM does not have enough memory to create connections [free memory available {}]", freeMemory);
                return null;
            }

            connectionPool.add(createConnection());
            Logger.warn("Auto resized to {} connections", connectionPool.size());
        }

        // pop takes from the head and releaseConnection pushes to the head, so the most recently
        // returned connection is handed out next.
        return connectionPool.pop();
    }

    /**
     * Removes the first connection from the pool and closes it, shrinking the pool.
     */
    public synchronized void releaseConnection() {
        if (! connectionPool.isEmpty()) {
            // Closes the head connection, which is the most recently returned one.
            connectionPool.removeFirst().close();
        }
    }

    /**
     * Push connection object back to store.
     *
     * @param connection to be released
     */
    public void releaseConnection(final Connection connection) {
        // Not synchronized; the concurrent deque alone keeps this push consistent with
        // getConnection.
        connectionPool.push(connection);
    }

    /**
     * Returns the current size of the pool.
     *
     * @return current size
     */
    public int getCurrentSize() {
        return connectionPool.size();
    }

    /**
     * Closes all active RDB connection objects and resets the store only if present.
     */
    public void shutdown() {
        if (! connectionPool.isEmpty()) {
            // Only idle connections in the deque are closed. Connections handed out and not yet
            // returned stay open.
            connectionPool.forEach(Connection::close);
            connectionPool.clear();
        }
    }

    /**
     * Returns the RDB connection timeout setting.
     *
     * @return timeout setting
     */
    public long getRdbConnectionTimeout() {
        return RDB_CONNECTION_TIMEOUT;
    }

    /**
     * Returns the minimum pool size.
     *
     * @return minimum pool size
     */
    public int getMinimumSizePool() {
        return INITIAL_SIZE_POOL;
    }

    /**
     * Returns the maximum pool size setting.
     *
     * @return maximum pool size
     */
    public int getMaximumSizePool() {
        return MAX_POOL_SIZE;
    }

    private Connection createConnection() {
        return ConnStatic.getConn();
    }

    /**
     * Read from VFY_RDB_CONN_TIMEOUT, default 20. This value is only reported by
     * getRdbConnectionTimeout; ConnStatic uses its own timeout setting.
     */
    private static long getRdbConnTimeout() {
        final char[] ENV_RDB_CONN_TIMEOUT = {'V', 'F', 'Y', '_', 'R', 'D', 'B', '_', 'C', 'O', 'N', 'N', '_', 'T', 'I', 'M', 'E', 'O', 'U', 'T'};
        final long DFLT_RDB_CONN_TIMEOUT = 20L;
        return Env.getEnvLong(ENV_RDB_CONN_TIMEOUT, DFLT_RDB_CONN_TIMEOUT);
    }

    private static int getMinPoolSize() {
        final char[] ENV_RDB_MIN_POOL_SIZE = {'V', 'F', 'Y', '_', 'R', 'D', 'B', '_', 'C', 'O', 'N', 'N', '_', 'M', 'I', 'N', '_', 'P', 'O', 'O', 'L', '_', 'S', 'I', 'Z', 'E'};
        final int DFLT_MIN_POOL_SIZE = 10;
        return Env.getEnvInt(ENV_RDB_MIN_POOL_SIZE, DFLT_MIN_POOL_SIZE);
    }

    private static int getMaxPoolSize() {
        final char[] ENV_RDB_MAX_POOL_SIZE = {'V', 'F', 'Y', '_', 'R', 'D', 'B', '_', 'C', 'O', 'N', 'N', '_', 'M', 'A', 'X', '_', 'P', 'O', 'O', 'L', '_', 'S', 'I', 'Z', 'E'};
        final int DFLT_MAX_POOL_SIZE = 30;
        return Env.getEnvInt(ENV_RDB_MAX_POOL_SIZE, DFLT_MAX_POOL_SIZE);
    }
}
