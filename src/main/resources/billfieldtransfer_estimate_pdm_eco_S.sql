delete from t_mrp_bftransfer where fid = 920014;
insert into t_mrp_bftransfer (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (920014, 920014, 'estimate_pdm_eco_S', '字段映射-estimate_pdm_eco_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
