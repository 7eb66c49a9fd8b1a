/*
 * Tests EcoApplyPlatFormHelper: querydata reads change applications that match the filters set on
 * the form model into the grid "entryentitys", one grid row per entry row. It stores the row count
 * under "count_cache" in the page cache and writes the page total to the registered "sumlabelap"
 * label. toPageIndex and toPageSize then page through that result. grid() turns each shown row
 * into "billno/bomid/routeid" so the page contents can be compared as strings.
 */
package kd.mmc.pdm.business.ecoplatform;

import static kd.mmc.pdm.business.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.control.Label;
import kd.bos.orm.impl.EntityStore;
import kd.bos.report.IReportView;

class EcoApplyPlatFormHelperTest {

    private final IReportView view = new IReportView();
    private final AbstractFormDataModel model = new AbstractFormDataModel();
    private final Label label = new Label("sumlabelap");

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        // The label is registered with the view so that the helper can find it and set the page
        // total.
        view.addControl(label);
    }

    /** A change application with entries {bom id, route id}. */
    private static void bill(String billno, long org, String status, long createTime, long[]... entries) {
        DynamicObject bill = obj("pdm_ecnapply", "billno", billno, "org", org, "billstatus", status, "changetype", "X",
                "createtime", new Date(createTime));
        for (long[] e : entries) {
            // Each array is {pentrybomid, pentryroute}; a 0 leaves that id unset.
            add(bill, "pentryentity", "pentrybomid", e[0], "pentryroute", e[1]);
        }
        save(bill);
    }

    private List<String> grid() {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity("entryentitys")) {
            rows.add(row.getString("billno") + "/" + row.getLong("pentrybomid") + "/" + row.getLong("pentryroute"));
        }
        return rows;
    }

    /** Three bills, two of them (three entry rows) of org 100 in status A or B; queried at page size 2. */
    private void query() {
        // Creation times come from now, so A-1 is one second older than A-2 and sorts after it.
        long now = System.currentTimeMillis();
        bill("A-1", 100L, "A", now - 1000L, new long[] {0L, 7L}, new long[] {5L, 0L});
        bill("A-2", 100L, "B", now, new long[] {0L, 8L});
        bill("A-3", 200L, "A", now, new long[] {0L, 9L});
        // Only org 100 is selected, so A-3 (org 200) is left out, and statuses A and B keep A-1
        // and A-2.
        DynamicObject org = obj("bos_org", "id", 100L);
        model.setValue("applyorg_filter", org);
        model.setValue("billstatus_filter", "A,B");
        model.setValue("createtimeselect", "A");
        model.setValue("pagesize", "2");
        EcoApplyPlatFormHelper.querydata(view, model);
    }

    @Test
    void querydataFillsThePageAndPagingMovesThroughTheCache() {
        query();
        // The newest bill comes first, and page size 2 cuts off A-1's second entry.
        assertEquals(List.of("A-2/0/8", "A-1/0/7"), grid());
        // Three matching entry rows at two per page give ceil(3/2) = 2 pages.
        assertEquals("共2页", label.getText());
        assertEquals("3", view.getPageCache().get("count_cache"));
        // A fresh query is expected to start at page 1.
        assertEquals(1, model.getValue("pageindex"));

        EcoApplyPlatFormHelper.toPageIndex(view, model, 2);
        assertEquals(List.of("A-1/5/0"), grid());
        // A page size above the row count puts all three rows on one page.
        EcoApplyPlatFormHelper.toPageSize(view, model, 99999);
        assertEquals(List.of("A-2/0/8", "A-1/0/7", "A-1/5/0"), grid());
        assertEquals("共1页", label.getText());
    }

    @Test
    void entriesWithBothIdsOrNeitherAreListedOnce() {
        // The oldest bill, with one entry that has both ids and one that has neither.
        bill("A-0", 100L, "A", System.currentTimeMillis() - 5000L, new long[] {5L, 7L}, new long[] {0L, 0L});
        query();
        // The count is 3 + 2 = 5, so each of A-0's entries counts once, not once per id.
        assertEquals("5", view.getPageCache().get("count_cache"));
        EcoApplyPlatFormHelper.toPageSize(view, model, 99999);
        // Bills are listed newest first and, within a bill, entries in their saved order.
        assertEquals(List.of("A-2/0/8", "A-1/0/7", "A-1/5/0", "A-0/5/7", "A-0/0/0"), grid());
    }

    @Test
    void pageZeroKeepsTheCountForTheNextPages() {
        query();
        // Page 0 must not disturb count_cache, since page 2 below still needs the total of 3.
        EcoApplyPlatFormHelper.toPageIndex(view, model, 0);
        assertEquals("3", view.getPageCache().get("count_cache"));
        EcoApplyPlatFormHelper.toPageIndex(view, model, 2);
        assertEquals(List.of("A-1/5/0"), grid());
    }
}
