/*
 * Stand-in for the host platform's database access, handing on to an in-memory H2 database whose
 * tables come from the module's DDL script (/sql/scm_pbd.sql). Of the host's SQL dialect only
 * "SELECT TOP n,m" (n rows from offset m) is translated; a CLOB column reads back as its text.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;

/**
 * Opens one shared H2 connection on first use and runs the DDL script once. Each query is read
 * fully into a DataSet before its result set closes. Ids count up from the start time in
 * milliseconds times 1000.
 */
public final class DB {
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000L);
    private static Connection connection;

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    public static synchronized Connection getConnection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:host;DB_CLOSE_DELAY=-1");
            connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/sql/scm_pbd.sql'");
        }
        return connection;
    }

    /**
     * algoKey and route are ignored in this stub and every query uses the one connection, unlike
     * the host platform, where the route selects the database.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new HashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    values.put(meta.getColumnLabel(i), meta.getColumnType(i) == Types.CLOB ? rs.getString(i) : rs.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement statement = prepare(sql, null)) {
            for (Object[] params : paramsList) {
                for (int i = 0; i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        String h2Sql = sql.replaceFirst("(?is)^\\s*SELECT\\s+TOP\\s+(\\d+)\\s*,\\s*(\\d+)\\s+(.*)$", "SELECT $3 LIMIT $1 OFFSET $2");
        PreparedStatement statement = getConnection().prepareStatement(h2Sql);
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
