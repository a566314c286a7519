/*
 * Turns a connection name into an open JDBC connection. getConnectionData_NT looks up the
 * parameters in LambdaConnectionsDAO, and SQLConnectionData picks a dialect from the type and
 * builds the URL. newConnection then opens the connection with the stored user and password. The
 * returned wrapper has autocommit off, so callers must call commit and close themselves.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.queries.SQLDialect;
import com.daltetra.lambda.misc.LambdaConnectionsDAO;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/** Opens JDBC connections to the connections of connections.json, by name. */
public class SQLConnectionProvider {

    public static class SQLConnectionData {
        public final String name;
        private final LambdaConnectionsDAO.ConnectionParams params;
        private final SQLDialect dialect;

        SQLConnectionData(String name, LambdaConnectionsDAO.ConnectionParams params) {
            this.name = name;
            this.params = params;
            // The type is matched without regard to case and only PostgreSQL and MySQL are
            // accepted. Any other type, including null, throws at construction, so getJdbcURL
            // never sees an unsupported dialect.
            if ("PostgreSQL".equalsIgnoreCase(params.type)) {
                dialect = SQLDialect.POSTGRESQL;
            } else if ("MySQL".equalsIgnoreCase(params.type)) {
                dialect = SQLDialect.MYSQL;
            } else {
                throw new IllegalArgumentException("Unsupported type of connection " + name + ": " + params.type);
            }
        }

        public SQLDialect getDialect() {
            return dialect;
        }

        String getJdbcURL() {
            // MySQL connections use the mariadb JDBC scheme, so DriverManager needs a driver that
            // accepts jdbc:mariadb URLs.
            String scheme = dialect == SQLDialect.POSTGRESQL ? "postgresql" : "mariadb";
            // A port of 0 or less means unset and falls back to the dialect's default: 5432 for
            // PostgreSQL, 3306 for MySQL.
            int port = params.port > 0 ? params.port : (dialect == SQLDialect.POSTGRESQL ? 5432 : 3306);
            return "jdbc:" + scheme + "://" + params.host + ":" + port + "/" + (params.database == null ? "" : params.database);
        }
    }

    /** One open connection, in a transaction that the caller commits. */
    public static class SQLConnectionWrapper {
        private final Connection connection;

        SQLConnectionWrapper(Connection connection) {
            this.connection = connection;
        }

        public Connection getConnection() {
            return connection;
        }

        public Statement createStatement() throws SQLException {
            return connection.createStatement();
        }

        public PreparedStatement prepareStatement(String sql) throws SQLException {
            return connection.prepareStatement(sql);
        }

        /**
         * Needed for writes to be kept, because newConnection turns autocommit off. What close
         * does with uncommitted work is up to the driver.
         */
        public void commit() throws SQLException {
            connection.commit();
        }

        public void close() throws SQLException {
            connection.close();
        }
    }

    /** The node has no users: every identity opens the connection with its configured credentials. */
    public static SQLConnectionData getConnectionData_NT(AuthCtx authCtx, Object unused, String connection) throws IOException {
        // Each call fetches the DAO from the Spring context and builds new connection data. An
        // unsupported type surfaces here as IllegalArgumentException.
        return new SQLConnectionData(connection, SpringUtils.getBean(LambdaConnectionsDAO.class).getConnection(connection));
    }

    public static SQLConnectionWrapper newConnection(String connection, AuthCtx authCtx, Object unused) throws IOException, SQLException {
        SQLConnectionData data = getConnectionData_NT(authCtx, unused, connection);
        // The private params field of the nested class is readable here because Java grants the
        // enclosing class access to it.
        Connection conn = DriverManager.getConnection(data.getJdbcURL(), data.params.user, data.params.password);
        // With autocommit off, every statement joins one transaction until commit.
        conn.setAutoCommit(false);
        // Each statement sees what others committed before it, on a pooled connection as well.
        conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        return new SQLConnectionWrapper(conn);
    }
}
