delete from t_mrp_rsdataconfig where fid = 940004;
insert into t_mrp_rsdataconfig (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (940004, 940004, 'DS_er_inv_realbala_S', '数据源-DS_er_inv_realbala_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
