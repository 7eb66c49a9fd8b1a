// Stand-in for the host platform's database access: every route runs on one in-memory H2
// database whose tables are views of the entity store (see kd.bos.db.impl.TableViews).
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.impl.TableViews;

public class DB {

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    /**
     * This stub returns true for every statement. The statement runs as a one-entry batch, so any
     * view table it writes is copied back into the entity store.
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        List<Object[]> batch = new ArrayList<>();
        batch.add(params);
        executeBatch(route, sql, batch);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        // Every call here and in query locks TableViews.class. In this stub, statements from all
        // threads therefore run one at a time on a single shared connection, whereas a real
        // database serves many connections at once.
        synchronized (TableViews.class) {
            List<String> tables = TableViews.before(sql);
            try (PreparedStatement ps = TableViews.connection().prepareStatement(sql)) {
                int[] counts = new int[paramsList.size()];
                for (int i = 0; i < counts.length; i++) {
                    TableViews.bind(ps, paramsList.get(i));
                    ps.execute();
                    // JDBC gives -1 when a statement yields a result set, and that is counted as
                    // 0.
                    counts[i] = Math.max(ps.getUpdateCount(), 0);
                }
                return counts;
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
            } finally {
                TableViews.after(tables);
            }
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        synchronized (TableViews.class) {
            // Unlike executeBatch, this never calls TableViews.after. Rows a statement changes
            // here are not copied back to the entity store and are overwritten when the table is
            // next filled, whereas a real table would keep them.
            TableViews.before(sql);
            try (PreparedStatement ps = TableViews.connection().prepareStatement(sql)) {
                TableViews.bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
            }
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1), typeOf(md.getColumnType(i + 1)));
            }
            DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = TableViews.read(rs, i + 1);
                }
                builder.append(row);
            }
            return builder.build();
        });
    }

    private static DataType typeOf(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
                return DataType.BooleanType;
            case Types.DATE:
            case Types.TIMESTAMP:
                return DataType.TimestampType;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.DoubleType;
            default:
                return DataType.StringType;
        }
    }
}
