update t_pdm_ecorequirefillter set ffiltercondition = '{"entity":"sfc_manftech","conditions":[{"field":"billstatus","compare":"=","value":"C"}]}' where fnumber = 'sfc_manftech_s'
