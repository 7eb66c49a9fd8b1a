delete from t_mrp_bftransfer where fid = 920008;
insert into t_mrp_bftransfer (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (920008, 920008, 'er_pm_purapply_S', '字段映射-er_pm_purapply_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
