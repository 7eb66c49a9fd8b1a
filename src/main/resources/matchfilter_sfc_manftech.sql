delete from t_pdm_ecorequirefillter where fid = 910005;
insert into t_pdm_ecorequirefillter (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime, fentitynumber) values (910005, 910005, 'sfc_manftech', '变更匹配过滤-sfc_manftech', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP, 'sfc_manftech');
