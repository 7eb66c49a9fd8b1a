-- a field mapping below a comment line
insert into t_mrp_bftransfer (fid, fnumber) values (990001, 'ML-1');
insert into
t_mrp_bftransfer (fid, fnumber) values (990002, 'ML-2');
