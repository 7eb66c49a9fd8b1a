delete from t_mrp_bftransfer where fid = 920001;
insert into t_mrp_bftransfer (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (920001, 920001, 'er_cop_pdm_eco_S', '字段映射-er_cop_pdm_eco_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
