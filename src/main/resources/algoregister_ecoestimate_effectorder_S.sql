delete from t_mrp_algoregister where fid = 950004;
insert into t_mrp_algoregister (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (950004, 950004, 'ecoestimate_effectorder_S', '算法注册-ecoestimate_effectorder_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
