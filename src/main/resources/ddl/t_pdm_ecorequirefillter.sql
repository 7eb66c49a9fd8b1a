-- DDL of this module's table t_pdm_ecorequirefillter (change-match filter definitions), kept as a view of entity pdm_ecorequirefilter.
-- view: pdm_ecorequirefilter
-- map: fcreatorid=creator, fmodifierid=modifier, fcreateorgid=createorg, forgid=org
create table t_pdm_ecorequirefillter (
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
    fentitynumber varchar(255),
    ffiltercondition clob
);
