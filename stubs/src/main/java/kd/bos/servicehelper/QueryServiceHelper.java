// Stand-in for the host platform's query service: select queries on the in-memory entity store
// (see kd.bos.orm.impl.OrmQuery for the rules), as objects or as a DataSet.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.OrmQuery;
import kd.bos.orm.query.QFilter;

/**
 * Passes queries to OrmQuery with a top of -1, or 1 for queryOne, and answers exists from an
 * OrmQuery row scan. DataSets are built from the queried rows: column names come from the select
 * list, and each column's type from its first non-null value (Long, Integer, BigDecimal, Boolean,
 * Date, otherwise String, or Any when all are null).
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return OrmQuery.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return OrmQuery.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = OrmQuery.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !OrmQuery.rows(entityName, new HashSet<>(), filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectCollection rows = OrmQuery.query(entityName, selectFields, filters, orderBys, top);
        List<String> names = new ArrayList<>();
        for (String[] item : kd.bos.algo.impl.Expression.splitSelect(selectFields)) {
            names.add(OrmQuery.fieldName(item));
        }
        return toDataSet(algoKey, names, rows);
    }

    /** Rows of objects as a DataSet; each field's type is taken from its first non-empty value. */
    public static DataSet toDataSet(String algoKey, List<String> names, List<DynamicObject> rows) {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            Object sample = null;
            for (DynamicObject row : rows) {
                sample = sample != null ? sample : row.get(names.get(i));
            }
            fields[i] = new Field(names.get(i), typeOf(sample));
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        for (DynamicObject row : rows) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = row.get(names.get(i));
            }
            builder.append(values);
        }
        return builder.build();
    }

    public static DataType typeOf(Object v) {
        if (v instanceof Long) {
            return DataType.LongType;
        } else if (v instanceof Integer) {
            return DataType.IntegerType;
        } else if (v instanceof java.math.BigDecimal) {
            return DataType.BigDecimalType;
        } else if (v instanceof Boolean) {
            return DataType.BooleanType;
        } else if (v instanceof java.util.Date) {
            return DataType.TimestampType;
        } else if (v == null) {
            return DataType.AnyType;
        }
        return DataType.StringType;
    }
}
