-- DDL of this module's table t_pdm_mftbomentry (BOM entries), kept as a view of the entry collection entry of pdm_mftbom.
-- view: pdm_mftbom.entry
create table t_pdm_mftbomentry (
    fid bigint,
    fentryid bigint primary key,
    fseq int,
    fentrymaterialid bigint
);
