delete from t_mrp_bftransfer where fid = 920015;
insert into t_mrp_bftransfer (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (920015, 920015, 'estimate_pom_stock_S', '字段映射-estimate_pom_stock_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
