delete from t_mrp_bftransfer where fid = 920006;
insert into t_mrp_bftransfer (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (920006, 920006, 'er_om_mftorder_S', '字段映射-er_om_mftorder_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
