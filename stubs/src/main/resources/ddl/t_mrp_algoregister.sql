-- Stand-in DDL of the planning module's table t_mrp_algoregister, kept as a view of entity mrp_algoregister.
-- view: mrp_algoregister
-- map: fcreatorid=creator, fmodifierid=modifier, fcreateorgid=createorg, forgid=org
create table t_mrp_algoregister (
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
    falgoclass varchar(255),
    fconfig clob
);
