delete from t_mrp_bftransfer where fid = 920009;
insert into t_mrp_bftransfer (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (920009, 920009, 'er_pm_purorder_S', '字段映射-er_pm_purorder_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
