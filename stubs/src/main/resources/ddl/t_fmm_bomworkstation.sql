-- Stand-in DDL of the manufacturing-data module's table t_fmm_bomworkstation: the work-station allocations of a BOM entry (fentryid), kept as a view of the entries' sub-entry collection pdm_mftbom.entry.workentry {workcenter, workstation, workentryqty}.
-- view: pdm_mftbom.entry.workentry
-- keys: fid, fentryid, fdetailid
create table t_fmm_bomworkstation (
    fid bigint,
    fentryid bigint,
    fdetailid bigint primary key,
    fworkcenter bigint,
    fworkstation bigint,
    fworkentryqty decimal(23, 10)
);
