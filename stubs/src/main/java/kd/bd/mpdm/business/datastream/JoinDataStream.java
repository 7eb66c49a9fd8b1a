// Stand-in for the master-data module's join of two data streams (join/leftJoin ... on ... then
// select ... finish, or with a join function), on the engine's JoinDataSet.
package kd.bd.mpdm.business.datastream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.dataset.AbstractDataSet;

public class JoinDataStream {

    private final JoinDataSet join;
    private final int leftWidth;

    JoinDataStream(JoinDataSet join, int leftWidth) {
        this.join = join;
        this.leftWidth = leftWidth;
    }

    public JoinDataStream on(String leftField, String rightField) {
        join.on(leftField, rightField);
        return this;
    }

    public JoinDataStream select(String[] leftFields, String[] rightFields) {
        join.select(leftFields, rightFields);
        return this;
    }

    public DataStream finish() {
        return new DataStream(join.finish());
    }

    /** The function gets each left row with its matching right row; in a left join an unmatched left row gets right values all null. */
    public DataStream with(CommonJoinFunction fn) {
        DataSet joined = join.finish();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : AbstractDataSet.rowsOf(joined)) {
            out.add(fn.join(Arrays.copyOf(row, leftWidth), Arrays.copyOfRange(row, leftWidth, row.length)));
        }
        return new DataStream(AbstractDataSet.of(fn.getResultRowMeta(), out));
    }
}
