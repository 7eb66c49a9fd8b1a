delete from t_mrp_bftransfer where fid = 920004;
insert into t_mrp_bftransfer (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (920004, 920004, 'er_mrp_planorder_cp_S', '字段映射-er_mrp_planorder_cp_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
