delete from t_pdm_ecorequirefillter where fid = 910001;
insert into t_pdm_ecorequirefillter (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime, fentitynumber) values (910001, 910001, 'om_mftstock', '变更匹配过滤-om_mftstock', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP, 'om_mftstock');
