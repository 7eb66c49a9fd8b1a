-- DDL of this module's table t_pdm_featuredefinition (feature definitions), kept as a view of entity pdm_featuredefinition.
-- view: pdm_featuredefinition
create table t_pdm_featuredefinition (
    fid bigint primary key,
    fnumber varchar(255),
    fname varchar(255),
    ffeaturetype varchar(1),
    ffieldname varchar(255)
);
