delete from t_mrp_bftransfer where fid = 920007;
insert into t_mrp_bftransfer (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (920007, 920007, 'er_om_purorder_S', '字段映射-er_om_purorder_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
