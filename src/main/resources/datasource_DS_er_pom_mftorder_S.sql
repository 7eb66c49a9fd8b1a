delete from t_mrp_rsdataconfig where fid = 940011;
insert into t_mrp_rsdataconfig (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (940011, 940011, 'DS_er_pom_mftorder_S', '数据源-DS_er_pom_mftorder_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
