delete from t_mrp_rsdataconfig where fid = 940013;
insert into t_mrp_rsdataconfig (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (940013, 940013, 'DS_estimate_pom_mftstock_S', '数据源-DS_estimate_pom_mftstock_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
