update t_pdm_ecorequirefillter set ffiltercondition = '{"entity":"pom_mftstock","conditions":[{"field":"billstatus","compare":"=","value":"C"}]}' where fnumber = 'pom_mftstock_r'
