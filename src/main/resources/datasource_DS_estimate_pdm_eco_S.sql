delete from t_mrp_rsdataconfig where fid = 940014;
insert into t_mrp_rsdataconfig (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (940014, 940014, 'DS_estimate_pdm_eco_S', '数据源-DS_estimate_pdm_eco_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
