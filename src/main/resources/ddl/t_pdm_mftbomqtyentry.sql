-- DDL of this module's table t_pdm_mftbomqtyentry (quantity ranges of a BOM entry), kept as a view of the entries' sub-entry collection pdm_mftbom.entry.qtyentry.
-- view: pdm_mftbom.entry.qtyentry
-- keys: fid, fentryid, fdetailid
create table t_pdm_mftbomqtyentry (
    fid bigint,
    fentryid bigint,
    fdetailid bigint primary key,
    fbatchstartqty decimal(23,10),
    fbatchendqty decimal(23,10),
    fisstepfix char(1),
    fqtynumerator decimal(23,10),
    fqtydenominator decimal(23,10),
    ffixscrap decimal(23,10),
    fscraprate decimal(23,10)
);
