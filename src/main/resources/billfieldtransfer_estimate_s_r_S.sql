delete from t_mrp_bftransfer where fid = 920016;
insert into t_mrp_bftransfer (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (920016, 920016, 'estimate_s_r_S', '字段映射-estimate_s_r_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
