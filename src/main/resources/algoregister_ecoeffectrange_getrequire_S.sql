delete from t_mrp_algoregister where fid = 950001;
insert into t_mrp_algoregister (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (950001, 950001, 'ecoeffectrange_getrequire_S', '算法注册-ecoeffectrange_getrequire_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
