-- DDL of this module's table t_pdm_prodconffeaturedef (features of a configuration list, fid = the list), kept as a view of the entry collection entryentity of pdm_productconfigure.
-- view: pdm_productconfigure.entryentity
create table t_pdm_prodconffeaturedef (
    fid bigint,
    fentryid bigint primary key,
    ffeatureid bigint,
    fitemselector varchar(1)
);
