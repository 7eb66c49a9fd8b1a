delete from t_mrp_rsregister where fid = 930002;
insert into t_mrp_rsregister (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (930002, 930002, 'eco_effectrange_supply_S', '资源注册-eco_effectrange_supply_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
