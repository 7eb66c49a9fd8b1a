/*
 * Checks the initialisers that preset business plans, match filters and resource models for an
 * organisation. Each initialiser follows the same cycle. checkData returns "" when the org may be
 * initialised and a message when it may not. checkIsExistsData is false before the run and true
 * after it. The exec methods return "" on success. Orgs and control-strategy rows are saved first
 * because the initialisers read them to decide whether to allow the run. The store is cleared
 * before each test.
 */
package kd.mmc.pdm.business.init.impl;

import static kd.mmc.pdm.business.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.init.InitDataUtils;

class InitImplTest {

    @BeforeEach
    void clearStore() {
        EntityStore.clear();
    }

    /**
     * Returns the one plan created by the org with the given number, or null when there is none.
     */
    private static DynamicObject plan(long org, String number) {
        return QueryServiceHelper.queryOne("mrp_businessplan", "name,xml_tag,status,cellsdata_tag",
                new QFilter("createorg", "=", org).and("number", "=", number).toArray());
    }

    @Test
    void bizPlanInitSavesThePlanWithItsXmlForAPrivateOrg() {
        save("bos_org", "id", 1L, "name", "Root");
        save("bos_org", "id", 2L, "name", "Plant", "parent", 1L);
        // A control-strategy row for org 2 on mrp_businessplan; without it org 2 is not treated as
        // privately controlled.
        save("bd_ctrlstrategy", "entitynumber", "mrp_businessplan", "createorg", 2L, "ctrlstrategy", "7");
        // The number passed here becomes the stored plan's number, and "Estimate" becomes its
        // name.
        BizPlanInitImpl init = BizPlanInitImpl.getInstance(2L, "eco_eatimate_bizset_init", "Estimate");
        assertEquals("", init.checkData());
        assertFalse(init.checkIsExistsData());

        assertEquals("", init.execInitData());

        assertTrue(init.checkIsExistsData());
        DynamicObject plan = plan(2L, "eco_eatimate_bizset_init");
        assertEquals("Estimate", plan.getString("name"));
        assertEquals("C", plan.getString("status"));
        // The plan stores a full XML document that refers to eco_eatimate_bizset, along with
        // non-empty cell data.
        assertTrue(plan.getString("xml_tag").startsWith("<?xml") && plan.getString("xml_tag").contains("eco_eatimate_bizset"));
        assertFalse(plan.getString("cellsdata_tag").isEmpty());
    }

    @Test
    void bizPlanInitNamesTheRootOrgsPresetAndRefusesAnOrgWithoutPrivateControl() {
        save("bos_org", "id", 1L, "name", "Root");
        // For the root org this init number is stored as eco_eatimate_calcpendingqty_S, and its
        // name comes from InitDataUtils rather than from the "x" that was passed.
        assertEquals("", BizPlanInitImpl.getInstance(1L, "eco_calcpendingqty_init", "x").execInitData());
        assertEquals(InitDataUtils.getYsBizPlanCalcPendingQtyName(),
                plan(1L, "eco_eatimate_calcpendingqty_S").getString("name"));

        // A default strategy row with no createorg and another strategy value; after it is saved,
        // checkData for the root org returns a refusal message.
        save("bd_ctrlstrategy", "entitynumber", "mrp_businessplan", "defaultctrlstrategy", "5");
        assertFalse(BizPlanInitImpl.getInstance(1L, "eco_eatimate_bizset_init", "x").checkData().isEmpty());
    }

    @Test
    void matchFilterInitRunsThePresetScriptsAndStampsTheModifier() {
        MatchFilterlInitImpl init = MatchFilterlInitImpl.getInstance(1L);
        assertFalse(init.checkIsExistsData());

        // Runs the preset scripts; afterwards the sfc_manftech filter exists with a condition and
        // is stamped with the current user.
        assertEquals("", init.execSqlData());

        assertTrue(init.checkIsExistsData());
        DynamicObject filter = QueryServiceHelper.queryOne("pdm_ecorequirefilter", "modifier,filtercondition",
                new QFilter("number", "=", "sfc_manftech").toArray());
        assertEquals(RequestContext.get().getCurrUserId(), filter.getLong("modifier"));
        assertFalse(filter.getString("filtercondition").isEmpty());
    }

    @Test
    void sqlScriptRunsAStatementBelowACommentAndOneSpanningLines() {
        MatchFilterlInitImpl init = MatchFilterlInitImpl.getInstance(1L);
        // Running the script "init_multiline" executes two statements, one placed below a comment
        // line and one that spans several lines, and it returns that count; rows ML-1 and ML-2
        // prove both ran.
        assertEquals(2, init.execSqlFieldData(init.getScmDBRoute(), "init_multiline", 0, true));
        assertEquals(2, QueryServiceHelper.query("mrp_billfieldtransfer", "id",
                new QFilter("number", "in", new String[] {"ML-1", "ML-2"}).toArray()).size());
    }

    @Test
    void resourceModelInitMovesThePresetRowsToTheRootOrg() {
        save("bos_org", "id", 1L, "name", "Root");
        save("bos_org", "id", 2L, "name", "Plant", "parent", 1L);
        // A non-root org is refused, and the message names the root org.
        assertTrue(ResourceModelInitImpl.getInstance(2L).checkData().contains("Root"));
        ResourceModelInitImpl init = ResourceModelInitImpl.getInstance(1L);
        assertEquals("", init.checkData());
        assertFalse(init.checkIsExistsData());

        assertEquals("", init.execSqlData());

        assertTrue(init.checkIsExistsData());
        for (String entity : new String[] {"mrp_billfieldtransfer", "mrp_resourceregister_cf", "mrp_algoregister"}) {
            // After the run, none of the three entities keeps a row with createorg 100000, and
            // each has a row whose org is the root.
            assertFalse(QueryServiceHelper.exists(entity, new QFilter("createorg", "=", 100000L).toArray()), entity);
            assertTrue(QueryServiceHelper.exists(entity, new QFilter("org", "=", 1L).toArray()), entity);
        }
        assertTrue(QueryServiceHelper.exists("mrp_resource_dataconfig",
                new QFilter("modifier", "=", RequestContext.get().getCurrUserId()).toArray()));
    }
}
