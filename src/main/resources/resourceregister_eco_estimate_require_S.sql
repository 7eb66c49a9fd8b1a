delete from t_mrp_rsregister where fid = 930003;
insert into t_mrp_rsregister (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (930003, 930003, 'eco_estimate_require_S', '资源注册-eco_estimate_require_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
