delete from t_mrp_bftransfer where fid = 920017;
insert into t_mrp_bftransfer (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (920017, 920017, 'estimate_ecn_supply_S', '字段映射-estimate_ecn_supply_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
