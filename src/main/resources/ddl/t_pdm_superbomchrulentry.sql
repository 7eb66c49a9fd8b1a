-- DDL of this module's table t_pdm_superbomchrulentry (rules of a BOM entry, fentryid = the entry), kept as a view of the sub-entry collection ruleentry of the entries of pdm_mftbom.
-- view: pdm_mftbom.entry.ruleentry
-- keys: fid, fentryid, fdetailid
-- map: fchararuleid=chararule
create table t_pdm_superbomchrulentry (
    fid bigint,
    fentryid bigint,
    fdetailid bigint primary key,
    fchararuleid bigint
);
