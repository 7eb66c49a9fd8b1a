delete from t_mrp_bftransfer where fid = 920012;
insert into t_mrp_bftransfer (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (920012, 920012, 'er_s_r_S', '字段映射-er_s_r_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
