// Stand-in for the BOM module's base class of a replacement-plan extension named by a parameter.
package kd.mmc.fmm.business.bom;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractReplacePlanUpdateBomExtPlugin {

    /** Adjusts the new row (bomEntry) built from the plan's replacement entry. */
    public abstract void afterUpdateBom(DynamicObject bom, DynamicObject bomEntry, DynamicObject mainBomEntry,
            DynamicObject repEntry);
}
