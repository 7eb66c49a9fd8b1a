delete from t_mrp_algoregister where fid = 950008;
insert into t_mrp_algoregister (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime, falgoclass) values (950008, 950008, 'ecoestimate_writedata_S', '算法注册-ecoestimate_writedata_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP, 'kd.mmc.pdm.business.ecoplatform.estimate.step.EcoEstimateWriteData');
