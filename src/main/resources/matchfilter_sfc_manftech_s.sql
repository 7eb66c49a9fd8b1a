delete from t_pdm_ecorequirefillter where fid = 910006;
insert into t_pdm_ecorequirefillter (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime, fentitynumber) values (910006, 910006, 'sfc_manftech_s', '变更匹配过滤-sfc_manftech_s', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP, 'sfc_manftech');
