// Stand-in for the BOM module's extension point run after a replacement plan adds a BOM row.
package kd.mmc.fmm.business.bom.ext;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReplacePlanUpdateBomExt {

    /** Adjusts the new row (bomEntry) built from the plan's replacement entry; by default nothing. */
    default void afterUpdateBom(DynamicObject bom, DynamicObject bomEntry, DynamicObject mainBomEntry, DynamicObject repEntry) {
    }
}
