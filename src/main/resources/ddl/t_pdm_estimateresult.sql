-- DDL of this module's table t_pdm_estimateresult (change estimate results), kept as a view of entity pdm_ecoestimate_result.
-- view: pdm_ecoestimate_result
create table t_pdm_estimateresult (
    fid bigint primary key,
    fupdateecoresultmsg varchar(255),
    fupdateecoresult varchar(2000)
);
