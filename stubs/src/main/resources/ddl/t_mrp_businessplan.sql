-- Stand-in DDL of the planning module's table t_mrp_businessplan, kept as a view of entity mrp_businessplan.
-- view: mrp_businessplan
-- map: fcreatorid=creator, fmodifierid=modifier, fcreateorgid=createorg, forgid=org
create table t_mrp_businessplan (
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
    ffieldtype varchar(50),
    fxml_tag clob,
    fcellsdata_tag clob
);
