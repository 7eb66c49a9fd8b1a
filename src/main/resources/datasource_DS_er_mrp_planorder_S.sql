delete from t_mrp_rsdataconfig where fid = 940006;
insert into t_mrp_rsdataconfig (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (940006, 940006, 'DS_er_mrp_planorder_S', '数据源-DS_er_mrp_planorder_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
