delete from t_mrp_rsdataconfig where fid = 940003;
insert into t_mrp_rsdataconfig (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (940003, 940003, 'DS_er_p_pdm_eco_S', '数据源-DS_er_p_pdm_eco_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
