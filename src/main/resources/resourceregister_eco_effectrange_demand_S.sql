delete from t_mrp_rsregister where fid = 930001;
insert into t_mrp_rsregister (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (930001, 930001, 'eco_effectrange_demand_S', '资源注册-eco_effectrange_demand_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
