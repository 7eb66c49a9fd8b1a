delete from t_mrp_algoregister where fid = 950009;
insert into t_mrp_algoregister (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (950009, 950009, 'ecoestimate_clearhisdata_S', '算法注册-ecoestimate_clearhisdata_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
