delete from t_mrp_bftransfer where fid = 920002;
insert into t_mrp_bftransfer (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (920002, 920002, 'er_c_pdm_eco_S', '字段映射-er_c_pdm_eco_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
