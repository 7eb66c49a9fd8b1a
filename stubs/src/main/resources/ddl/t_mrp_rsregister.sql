-- Stand-in DDL of the planning module's table t_mrp_rsregister, kept as a view of entity mrp_resourceregister_cf.
-- view: mrp_resourceregister_cf
-- map: fcreatorid=creator, fmodifierid=modifier, fcreateorgid=createorg, forgid=org
create table t_mrp_rsregister (
    fid bigint primary key,
    fmasterid bigint,
    fnumber varchar(255),
    fname varchar(255),
    fstatus varchar(1),
    fenable varchar(1),
    fctrlstrategy varchar(1),
    fcreateorgid bigint,
    forgid bigint,
    fcreatorid bigint,
    fcreatetime timestamp,
    fmodifierid bigint,
    fmodifytime timestamp,
    fresourceentity varchar(255),
    fdatasource varchar(255),
    fconfig clob
);
