/*
 * Implements DataSource so that every connection request ends in an SQLException naming the
 * datastore, while the other methods return neutral values or refuse.
 */
package io.meldetro.replay.jdbc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * No-op DataSource for NOOP datastores: lets the context start with no database, and fails on
 * the first connection, as NoopMongoTemplate does for Mongo.
 */
public class NoopDataSource implements DataSource {

    /**
     * This name is used only in messages, so each error shows which datastore was stubbed.
     */
    private final String datastoreName;

    public NoopDataSource(String datastoreName) {
        this.datastoreName = datastoreName;
    }

    @Override
    public Connection getConnection() throws SQLException {
        throw new SQLException("NoopDataSource '" + datastoreName + "' is a stub for context initialization only. "
                + "Configure the datastore in CONTAINER mode if you need actual database operations.");
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        // The credentials are ignored, and it throws the same exception as the no-argument form.
        return getConnection();
    }

    @Override
    public PrintWriter getLogWriter() {
        // No log writer is kept, and setLogWriter discards its argument.
        return null;
    }

    @Override
    public void setLogWriter(PrintWriter out) {
    }

    @Override
    public void setLoginTimeout(int seconds) {
    }

    @Override
    public int getLoginTimeout() {
        // Zero means the system default or no timeout under the DataSource contract, and since
        // setLoginTimeout stores nothing, this value never changes.
        return 0;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // unwrap always fails and isWrapperFor always answers false, because nothing is wrapped.
        throw new SQLException("NoopDataSource '" + datastoreName + "' wraps nothing");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return false;
    }

    @Override
    public String toString() {
        return "NoopDataSource{datastore=" + datastoreName + "}";
    }
}
