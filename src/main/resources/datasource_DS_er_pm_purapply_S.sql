delete from t_mrp_rsdataconfig where fid = 940009;
insert into t_mrp_rsdataconfig (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (940009, 940009, 'DS_er_pm_purapply_S', '数据源-DS_er_pm_purapply_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
