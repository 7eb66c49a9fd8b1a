-- Stand-in DDL of the planning module's table t_mrp_bftransfer, kept as a view of entity mrp_billfieldtransfer.
-- view: mrp_billfieldtransfer
-- map: fcreatorid=creator, fmodifierid=modifier, fcreateorgid=createorg, forgid=org
create table t_mrp_bftransfer (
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
    fsourceentity varchar(255),
    ftargetentity varchar(255),
    ffieldmapping clob
);
