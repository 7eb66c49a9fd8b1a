-- Stand-in DDL of the manufacturing module's table t_fmm_ecobomentry (the change BOM's entries), kept as a view of entity pdm_ecobom, collection entry.
-- view: pdm_ecobom.entry
create table t_fmm_ecobomentry (
    fid bigint,
    fentryid bigint primary key,
    ftranqty decimal(23, 10),
    frefkey boolean,
    facttime timestamp,
    fvaliddate timestamp,
    fusedqty decimal(23, 10),
    festimatestatus varchar(1)
);
