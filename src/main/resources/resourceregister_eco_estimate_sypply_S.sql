delete from t_mrp_rsregister where fid = 930004;
insert into t_mrp_rsregister (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (930004, 930004, 'eco_estimate_sypply_S', '资源注册-eco_estimate_sypply_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
