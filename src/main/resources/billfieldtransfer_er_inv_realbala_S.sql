delete from t_mrp_bftransfer where fid = 920003;
insert into t_mrp_bftransfer (fid, fmasterid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorgid, forgid, fcreatetime) values (920003, 920003, 'er_inv_realbala_S', '字段映射-er_inv_realbala_S', 'C', '1', '5', 100000, 100000, CURRENT_TIMESTAMP);
