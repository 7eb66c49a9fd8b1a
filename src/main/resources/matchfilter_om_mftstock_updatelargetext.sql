update t_pdm_ecorequirefillter set ffiltercondition = '{"entity":"om_mftstock","conditions":[{"field":"billstatus","compare":"=","value":"C"}]}' where fnumber = 'om_mftstock'
