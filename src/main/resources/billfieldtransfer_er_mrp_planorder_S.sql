delete from t_mrp_bftransfer where fid = 920005;
insert into t_mrp_bftransfer (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (920005, 920005, 'er_mrp_planorder_S', '字段映射-er_mrp_planorder_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
