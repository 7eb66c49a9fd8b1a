-- Stand-in DDL of the planning module's table t_mrp_rsdataconfig, kept as a view of entity mrp_resource_dataconfig.
-- view: mrp_resource_dataconfig
-- map: fcreatorid=creator, fmodifierid=modifier, fcreateorgid=createorg, forgid=org
create table t_mrp_rsdataconfig (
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
    fresource varchar(255),
    fsourceentity varchar(255),
    fconfig clob
);
