/*
 * Evaluates configuration-rule formulas with ConfigRuleExpr, registering the PDM custom functions
 * with FormulaEngine on every call. runFormula dispatches on a type code. Types "1" and "2"
 * evaluate each formula with the variable values bound to the predefined name params and stop at
 * the first false result. Type "3" merges the fields of map results, type "4" always yields true,
 * and a null or unknown type yields Boolean.FALSE. Evaluation errors are rethrown as
 * KDBizException with the error message; types 2 and 3 use the formula text when there is no
 * message.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.mmc.pdm.business.formula.ConfigRuleExpr;
import kd.mmc.pdm.business.formula.ExprContext;
import kd.mmc.pdm.common.util.PDMCustFormulaFuntions;

/**
 * @description：公式计算Business类
 *
 */
public class PDMFormulaRunBusiness {
	//静态成员变量
	private static PDMFormulaRunBusiness pdmFormulaRunBusiness;
	
	/**
	 * 单例构造函数私有化
	 */
	private PDMFormulaRunBusiness() {
		
	}
	
	/**
	 * 返回静态对象
	 */
	public static PDMFormulaRunBusiness getInstance() {
		if(pdmFormulaRunBusiness == null) {
			pdmFormulaRunBusiness = new PDMFormulaRunBusiness();
		}
		return pdmFormulaRunBusiness;
	}
	
	/**
	 * 执行公式
	 * @param formulaType  公式类型
	 * @param formulaList  公式list
	 * @param varValues    参数值
	 * @return Object 结果
	 */
	public Object runFormula(String formulaType,Set<String> formulaList,Map<String, List<Object>> varValues) {
		
		//注册自定义公式
		FormulaEngine.registerFunctions(new PDMCustFormulaFuntions());
		// Default result for a null or unrecognised type; the custom functions are still
		// registered in that case, since registration runs first.
		Object retObj = Boolean.FALSE;
		if(formulaType == null) {
			return retObj;
		}
		
		switch(formulaType) {
			case "1":
				retObj =  requirement(formulaList,varValues);
				break;
			case "2":
				 retObj = choose(formulaList,varValues);
				 break;
			case "3":
				retObj = expression(formulaList,varValues);
				break;
			case "4":
				retObj = control();
				break;
			default:
			     break;
		}
		return retObj;
	}
	
	/**
	 * 要求公式求解，满足公式要求，物料可用
	 * @param formulaList  公式list
	 * @param varValues    参数值
	 * @return boolean
	 */
	private boolean requirement(Set<String> formulaList,Map<String, List<Object>> varValues) {
		// Starts true, so an empty set passes. A non-Boolean result keeps the previous value. The
		// loop stops at the first false: with formulas A true, B false, C, the result is false and
		// C never runs. Which formula comes "first" depends on the Set's iteration order.
		boolean retFlag = true;
		for(String formula : formulaList) {
			try {
				ConfigRuleExpr ruleExpr = new ConfigRuleExpr(formula, "1");
				ExprContext ctx = new ExprContext();
				ctx.addPreDefinedParam("params", varValues);
				Object obj = ruleExpr.execute(ctx);
				if(obj instanceof Boolean) {
					retFlag = (boolean)obj;
				}
			} catch(Exception e) {
				throw new KDBizException(e, new ErrorCode("mmc.pdm.formulaException", ResManager.loadKDString("公式执行失败，请检查公式语法是否正确(%s)。","PDMFormulaRunBusiness_0","mmc-pdm-business",new Object[0])), new Object[] {e.getMessage()});
			} 
			if(!retFlag) {
				break;
			}
		}
		
		return retFlag;
	}
	
	/**
	 * 可做，条件选配，结果为true加入可做
	 * @param formulaList 公式list
	 * @param varValues   参数值
	 * @return boolean
	 */
	private boolean choose(Set<String> formulaList,Map<String, List<Object>> varValues) {
		// Same evaluation as requirement but in mode "2". On error, the message placeholder falls
		// back to the formula text when the exception has no message.
		boolean retFlag = true;
		for(String formula : formulaList) {
			try {
				ConfigRuleExpr ruleExpr = new ConfigRuleExpr(formula, "2");
				ExprContext ctx = new ExprContext();
				ctx.addPreDefinedParam("params", varValues);
				Object obj = ruleExpr.execute(ctx);
				if(obj instanceof Boolean) {
					retFlag = (boolean)obj;
				}
			} catch (Exception e) {
				throw new KDBizException(e, new ErrorCode("mmc.pdm.formulaException", ResManager.loadKDString("公式执行失败，请检查公式语法是否正确(%s)。","PDMFormulaRunBusiness_0","mmc-pdm-business",new Object[0])), new Object[] {e.getMessage() == null ? formula : e.getMessage()});
			}
			if(!retFlag) {
				break;
			}
		}
		
		return retFlag;
	}
	
	/**
	 * 执行表达式公式，合并各公式返回的字段值
	 * @param formulaList 公式list
	 * @param varValues   参数值
	 * @return JSONObject
	 */
	private JSONObject expression(Set<String> formulaList,Map<String, List<Object>> varValues) {
		// Fields from later formulas overwrite those from earlier ones: {a:1,b:2} followed by
		// {b:3} gives {a:1,b:3}. The first formula whose result is not a Map ends the loop, and
		// the fields merged so far are returned.
		JSONObject retObj = new JSONObject();
		for(String formula : formulaList) {
			try {
				ConfigRuleExpr ruleExpr = new ConfigRuleExpr(formula, "3");
				ExprContext ctx = new ExprContext();
				ctx.addPreDefinedParam("params", varValues);
				Object obj = ruleExpr.execute(ctx);
				//返回物料值
				Map<String,Object> map = null;
				if(obj instanceof Map) {
					map = (Map<String,Object>)obj;
				}
				
				if(map != null) {
					Set<Map.Entry<String, Object>> entrySet = map.entrySet();  
					for (Map.Entry<String, Object> entry : entrySet) {
						String field = entry.getKey();
						Object value = entry.getValue();
						retObj.put(field, value);
					}
				} else {
					return retObj;
				}
				
			} catch (Exception e) {
				throw new KDBizException(e, new ErrorCode("mmc.pdm.formulaException", ResManager.loadKDString("公式执行失败，请检查公式语法是否正确(%s)。","PDMFormulaRunBusiness_0","mmc-pdm-business",new Object[0])), new Object[] {e.getMessage() == null ? formula : e.getMessage()});
			}
		}
		
		return retObj;
	}
	
	/**
	 * 控制公式计算
	 * @return boolean
	 */
	private boolean control() {
		
		// Always true; no formulas or values are consulted for type "4".
		return true;
	} 

}
