/*
 * Builds a two-level BOM in the data store, runs a forward expansion of it from the top material
 * and prints one line per returned row. main saves the thread-count parameter, a BOM type and an
 * expansion config that points at that type. It then saves four materials and two BOMs, sets up
 * the search parameters and filters, and reads the resulting DataSet. material() records each new
 * id's number in NUMBERS, and bom() reads that map to name the BOM, so a material must exist
 * before its BOM.
 */
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.Helper.BomForwardSearchBusinessParam;

/** Saves a two-level BOM into the stand-in, expands it forward for a demand of 10 and prints the rows. */
public class BomForwardSearchExample {

    /**
     * Maps a material id to its number. It is filled by material() and read when naming BOMs and
     * when printing rows, so the output shows numbers instead of ids.
     */
    private static final Map<Object, String> NUMBERS = new HashMap<>();

    /**
     * props alternates property name and value, so an odd count fails with an index error on the
     * last name.
     */
    private static DynamicObject set(DynamicObject o, Object... props) {
        for (int i = 0; i < props.length; i += 2) {
            o.set((String) props[i], props[i + 1]);
        }
        return o;
    }

    private static DynamicObject save(DynamicObject o, Object... props) {
        // Callers read getPkValue() on the returned object after this save to get the new record's
        // id.
        SaveServiceHelper.save(new DynamicObject[] {set(o, props)});
        return o;
    }

    private static Object material(String number) {
        Object id = save(BusinessDataServiceHelper.newDynamicObject("bd_material"), "number", number, "isvariant", false).getPkValue();
        NUMBERS.put(id, number);
        return id;
    }

    /** A BOM of the material; each child is {material, numerator, denominator}. */
    private static void bom(Object type, Object material, Object[]... children) {
        DynamicObject bom = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
        // Each child's seq is the entry count after addNew, so the first child gets 1 and the
        // second gets 2; the validity dates span from the epoch to Long.MAX_VALUE / 2 ms so the
        // current time falls inside them.
        for (Object[] child : children) {
            set(bom.getDynamicObjectCollection("entry").addNew(), "seq", bom.getDynamicObjectCollection("entry").size(),
                    "entrytype", "A", "entrymaterialid", child[0], "entryqtytype", "A", "entryqtynumerator", new BigDecimal(child[1].toString()),
                    "entryqtydenominator", new BigDecimal(child[2].toString()), "entryfixscrap", BigDecimal.ZERO, "entryscraprate", BigDecimal.ZERO,
                    "entryvaliddate", new Date(0L), "entryinvaliddate", new Date(Long.MAX_VALUE / 2), "entryisjumplevel", false,
                    "entrymaterialattr", "10030", "entryversion", 0L, "entryauxproperty", 0L, "entryconfiguredcode", 0L,
                    "configproperties", "1", "entryunit", 0L, "entryisreplace", false, "entryreplacegroup", "");
        }
        // The BOM number is "BOM-" plus the parent's number, for example BOM-BIKE.
        save(bom, "number", "BOM-" + NUMBERS.get(material), "status", "C", "enable", "1", "createorg", 1L, "type", type,
                "materialid", material, "material", 0L, "configuredcode", 0L, "version", 0L, "auxproperty", 0L,
                "newreplaceno", 0L, "wbs", 0L, "headoutputpercent", BigDecimal.ZERO);
    }

    public static void main(String[] args) throws Exception {
        RequestContext.get().setOrgId(1L);
        save(BusinessDataServiceHelper.newDynamicObject("pdm_paramset"), "number", "bomforwordsearch-thread-count", "value", "8",
                "status", "C", "enable", "1");
        Object type = save(BusinessDataServiceHelper.newDynamicObject("mpdm_bomtype"), "number", "MFG", "ispercent", false).getPkValue();
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("mpdm_bomexpandconfig");
        set(config.getDynamicObjectCollection("entryentity").addNew(), "purpose", "A", "bomtype", type, "priority", 1);
        save(config, "number", "EXPAND", "status", "C", "enable", "1", "verconfig", "", "wbsrule", "", "replacenorule", "",
                "auxbomtype", 0L, "isallocatepercent", false);
        Object bike = material("BIKE"), wheel = material("WHEEL"), spoke = material("SPOKE"), frame = material("FRAME");
        // Each child is {material, numerator, denominator}, so a bike uses 2 wheels and 1 frame,
        // and a wheel uses 36 spokes.
        bom(type, bike, new Object[] {wheel, 2, 1}, new Object[] {frame, 1, 1});
        bom(type, wheel, new Object[] {spoke, 36, 1});

        BomForwardSearchBusinessParam param = new BomForwardSearchBusinessParam();
        param.setTopOrgId(1L);
        param.setDemandCount(new BigDecimal("10"));
        param.setBomExpandConfig(config);
        // The cast assumes the saved material's primary key is a Long; any other key type throws
        // ClassCastException here.
        param.setMaterialId((Long) bike);
        Date now = new Date();
        // These filters keep only BOMs with status C and enabled 1 whose entries are valid at now,
        // and they apply at every level.
        QFilter[] all = {new QFilter("status", "=", "C"), new QFilter("enable", "=", "1"),
                new QFilter("entry.entryvaliddate", "<=", now), new QFilter("entry.entryinvaliddate", ">=", now)};
        // top repeats those four filters and adds the BOM type and the BIKE material, which
        // narrows the first level to the bike's BOM.
        QFilter[] top = {all[0], all[1], all[2], all[3], new QFilter("type", "in", Set.of(type)), new QFilter("materialid", "=", bike)};
        DataSet rows = new BomForwardSearchBusiness(param).getDataSet(all, top, "A", false, now, 0L, "", "A", 0L, 0L, true);
        System.out.println("level  bomlevel  parent  component  quantity");
        for (Row row : rows) {
            // stripTrailingZeros and toPlainString print a value such as 20.00 as 20.
            System.out.printf("%-6s %-9s %-7s %-10s %s%n", row.getString("level"), row.getString("bomlevel"),
                    NUMBERS.get(row.getLong("materialId")), NUMBERS.get(row.getLong("entrymaterialId")),
                    row.getBigDecimal("commonused").stripTrailingZeros().toPlainString());
        }
    }
}
