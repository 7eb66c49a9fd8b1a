delete from t_mrp_bftransfer where fid = 920013;
insert into t_mrp_bftransfer (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (920013, 920013, 'estimate_om_stock_S', '字段映射-estimate_om_stock_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
