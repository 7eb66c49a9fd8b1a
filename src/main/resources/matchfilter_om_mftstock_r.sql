delete from t_pdm_ecorequirefillter where fid = 910002;
insert into t_pdm_ecorequirefillter (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime, fentitynumber) values (910002, 910002, 'om_mftstock_r', '变更匹配过滤-om_mftstock_r', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP, 'om_mftstock');
