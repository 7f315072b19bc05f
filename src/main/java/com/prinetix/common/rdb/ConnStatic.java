/*
 * Opens a new RethinkDB connection on each call, using the host, port, user and database from
 * ConnectObf. The timeout and certificate path come from environment variables, with fixed
 * fallbacks. The caller owns each returned connection and must close it.
 */
package com.prinetix.common.rdb;

import com.rethinkdb.RethinkDB;
import com.rethinkdb.gen.exc.ReqlOpFailedError;
import com.rethinkdb.net.Connection;
import com.prinetix.common.Env;
import com.prinetix.common.ExceptionCause;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Opens RDB connections using the certificate PEM file named by the VFY_CERT_PATH env var, or the default certificate path when it is not set.
 */
public final class ConnStatic {

    private ConnStatic() { throw new IllegalStateException(this.getClass().getName()); }

    /**
     * Returns null instead of throwing when the connect fails with ReqlOpFailedError or the
     * certificate file cannot be opened. The error is logged, so callers must check for null.
     */
    public static Connection getConn() throws ReqlOpFailedError {
        try {
            Connection conn = RethinkDB.r
                    .connection()
                    .timeout(getConnectionTimeout())
                    .hostname(ConnectObf.getLocalHost())
                    .port(ConnectObf.getClientPort())
                    .certFile(
                        Files.newInputStream(
						    Paths.get(getCertPath())
                        )
                    )
                    .user(ConnectObf.getAdminUserid(), ConnectObf.getAdminPasswd())
                    .connect();

            if (null != conn) {
                // Sets the default database for this connection, so later table queries without a
                // database name run against it.
                conn.use(ConnectObf.getVfyDB());
            }

            return conn;
        }
        catch (ReqlOpFailedError | IOException exception) {
            ExceptionCause.log(exception);
        }

        return null;
    }

    public static String getCertPath() {
        // ConnectObf's path is used only as the fallback when the environment variable is not set.
        String CERT_PATH = ConnectObf.getCert();
        final char[] ENV_CERT_PATH = {'V', 'F', 'Y', '_', 'C', 'E', 'R', 'T', '_', 'P', 'A', 'T', 'H'};
        return Env.getEnvString(ENV_CERT_PATH, CERT_PATH);
    }

    public static long getConnectionTimeout() {
        // This 300 is only the fallback passed to Env.getEnvLong; it is widened to long for the
        // return.
        final int CONN_TIMEOUT = 300;
        final char[] ENV_CONN_TIMEOUT = {'V', 'F', 'Y', '_', 'R', 'D', 'B', '_', 'T', 'I', 'M', 'E', 'O', 'U', 'T'};
        return Env.getEnvLong(ENV_CONN_TIMEOUT, CONN_TIMEOUT);
    }
}
