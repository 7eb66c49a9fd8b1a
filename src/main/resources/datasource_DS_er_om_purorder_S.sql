delete from t_mrp_rsdataconfig where fid = 940008;
insert into t_mrp_rsdataconfig (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (940008, 940008, 'DS_er_om_purorder_S', '数据源-DS_er_om_purorder_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
