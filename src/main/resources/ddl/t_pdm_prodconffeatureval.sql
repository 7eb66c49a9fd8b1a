-- DDL of this module's table t_pdm_prodconffeatureval (chosen feature values of a configuration list, fid = the list), kept as a view of the entry collection featuretreeentryentity of pdm_productconfigure.
-- view: pdm_productconfigure.featuretreeentryentity
-- map: ffeaturedefnoid=featuredefno
create table t_pdm_prodconffeatureval (
    fid bigint,
    fentryid bigint primary key,
    ffeaturedefnoid bigint,
    fentryvalue varchar(255),
    fentryvaluename varchar(255)
);
