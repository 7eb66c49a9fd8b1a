delete from t_mrp_rsdataconfig where fid = 940001;
insert into t_mrp_rsdataconfig (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (940001, 940001, 'DS_er_cop_pdm_eco_S', '数据源-DS_er_cop_pdm_eco_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
