/*
 * Carries the settings of one forward BOM search as a mutable holder whose fields start from
 * usable defaults, so a caller sets only what differs. The defaults are: demand quantity one,
 * search date the moment of construction, level count 30, purpose and show type "A", source type
 * "D", and ids 0. Purchase and jump-level expansion start on, and the other flags start off.
 * Getters and setters only read and write fields, with no checks or copies. The variant map and
 * the message StringBuilder are handed out as live objects, so every holder of the same instance
 * sees what is put into them.
 */
package kd.mmc.pdm.business.mftbom.bomsearch.Helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Each new instance reads the clock once for searchDate, so holders built at different times carry
 * different default dates until setSearchDate is called.
 */
public class BomForwardSearchBusinessParam
{
	// 查询组织
	private Long topOrgId = 0L;

	// 是否叶子节点
	private String isLeaf = "false";

	// 展开用量
	private BigDecimal demandCount = BigDecimal.ONE;

	// 是否超级BOM
	private boolean issuperbom = false;

	// 展开范围
	private DynamicObject bomExpandConfig = null;

	// 采购展开
	private boolean purexpand = true;

	// 用途，默认A
	private String purpose = "A";

	// 展开当前个数
	private int levelCount = 30;

	// 替代组号
	private Long replaceNo = 0L;

	// 查询日期
	private Date searchDate = new Date();

	// 物料id
	private Long materialId = 0L;

	// 工艺路线WBS id
	private Long wbsId = 0L;

	// 版本id
	private Long versionId = 0L;

	// 是否最上层查询
	private boolean isTopQuery = false;

	// 展开方式，默认A
	private String showtype = "A";

	// 跳层展开标志
	private boolean jumpLevelExpand = true;

	// 联副产品展开标志
	private boolean expandCoByproduct = false;

	// 根据工艺路线展开
	private boolean isexpandbyroutebom = false;
	
	//来源单据类型，默认D
	private String  SourceType = "D";  
	
	
	//变型件母件物料与变型件物料对应表，以变型件母件物料为key,用以变型件过滤用
	private  Map< Long ,String >  varmatAndConfigMat = new HashMap<>(100);
	
	//配置编码
	private Long  configcodeid = 0L;
	
	//展开过程中的死循环校验标志
	private boolean deadLoopCheck = false;
	
	//展开过程中的BOM是否连续完整校验标志
	private boolean completenessCheck = false;
	
	//展开中提示的错误信息
	private StringBuilder expandChkMsg =  new StringBuilder();
	
	/**
	 * @return the sourceType
	 */
	public String getSourceType() {
		return SourceType;
	}

	/**
	 * @param sourceType the sourceType to set
	 */
	public void setSourceType(String sourceType) {
		// No check on the value, so null or any code string replaces the default "D".
		this.SourceType = sourceType;
	}

	/**
	 * @return the replaceNo
	 */
	public Long getReplaceNo() {
		return replaceNo;
	}

	/**
	 * @param replaceNo
	 *            the replaceNo to set
	 */
	public void setReplaceNo(Long replaceNo) {
		// Boxed ids accept null unchecked; a null replaces the 0L default and the getter then
		// returns null.
		this.replaceNo = replaceNo;
	}

	/**
	 * @return the searchDate
	 */
	public Date getSearchDate() {
		// Returns the stored Date itself, so changing it through the returned reference changes
		// this holder's search date.
		return searchDate;
	}

	/**
	 * @param searchDate
	 *            the searchDate to set
	 */
	public void setSearchDate(Date searchDate) {
		// Keeps the caller's Date object by plain assignment, so later changes the caller makes to
		// it show through getSearchDate.
		this.searchDate = searchDate;
	}

	/**
	 * @return the materialId
	 */
	public Long getMaterialId() {
		return materialId;
	}

	/**
	 * @param materialId
	 *            the materialId to set
	 */
	public void setMaterialId(Long materialId) {
		this.materialId = materialId;
	}

	/**
	 * @return the wbsId
	 */
	public Long getWbsId() {
		return wbsId;
	}

	/**
	 * @param wbsId
	 *            the wbsId to set
	 */
	public void setWbsId(Long wbsId) {
		this.wbsId = wbsId;
	}

	/**
	 * @return the versionId
	 */
	public Long getVersionId() {
		return versionId;
	}

	/**
	 * @param versionId
	 *            the versionId to set
	 */
	public void setVersionId(Long versionId) {
		this.versionId = versionId;
	}

	/**
	 * @return the isTopQuery
	 */
	public boolean isTopQuery() {
		return isTopQuery;
	}

	/**
	 * @param isTopQuery
	 *            the isTopQuery to set
	 */
	public void setTopQuery(boolean isTopQuery) {
		// The setter is named setTopQuery, pairing with the getter isTopQuery.
		this.isTopQuery = isTopQuery;
	}

	/**
	 * @return the showtype
	 */
	public String getShowtype() {
		return showtype;
	}

	/**
	 * @param showtype
	 *            the showtype to set
	 */
	public void setShowtype(String showtype) {
		this.showtype = showtype;
	}

	/**
	 * @return the isLeaf
	 */
	public String getIsLeaf() {
		// The leaf flag is held as text, "false" by default, not as a boolean, so callers compare
		// strings.
		return isLeaf;
	}

	/**
	 * @param isLeaf
	 *            the isLeaf to set
	 */
	public void setIsLeaf(String isLeaf) {
		this.isLeaf = isLeaf;
	}

	/**
	 * @return the demandCount
	 */
	public BigDecimal getDemandCount() {
		return demandCount;
	}

	/**
	 * @param demandCount
	 *            the demandCount to set
	 */
	public void setDemandCount(BigDecimal demandCount) {
		// Defaults to BigDecimal.ONE; BigDecimal is immutable, so the stored quantity cannot
		// change through the caller's reference.
		this.demandCount = demandCount;
	}

	/**
	 * @return the issuperbom
	 */
	public boolean isIssuperbom() {
		return issuperbom;
	}

	/**
	 * @param issuperbom
	 *            the issuperbom to set
	 */
	public void setIssuperbom(boolean issuperbom) {
		this.issuperbom = issuperbom;
	}

	/**
	 * @return the bomExpandConfig
	 */
	public DynamicObject getBomExpandConfig() {
		// Null until set, so readers must handle the unset case.
		return bomExpandConfig;
	}

	/**
	 * @param bomExpandConfig
	 *            the bomExpandConfig to set
	 */
	public void setBomExpandConfig(DynamicObject bomExpandConfig) {
		this.bomExpandConfig = bomExpandConfig;
	}

	/**
	 * @return the purexpand
	 */
	public boolean isPurexpand() {
		return purexpand;
	}

	/**
	 * @param purexpand
	 *            the purexpand to set
	 */
	public void setPurexpand(boolean purexpand) {
		this.purexpand = purexpand;
	}

	/**
	 * @return the purpose
	 */
	public String getPurpose() {
		return purpose;
	}

	/**
	 * @param purpose
	 *            the purpose to set
	 */
	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}

	/**
	 * @return the levelCount
	 */
	public int getLevelCount() {
		// Defaults to 30; the setter accepts any int, including zero or negative values.
		return levelCount;
	}

	/**
	 * @param levelCount
	 *            the levelCount to set
	 */
	public void setLevelCount(int levelCount) {
		this.levelCount = levelCount;
	}

	/**
	 * @return the jumpLevelExpand
	 */
	public boolean isJumpLevelExpand() {
		return jumpLevelExpand;
	}

	/**
	 * @param jumpLevelExpand
	 *            the jumpLevelExpand to set
	 */
	public void setJumpLevelExpand(boolean jumpLevelExpand) {
		this.jumpLevelExpand = jumpLevelExpand;
	}

	/**
	 * @return the expandCoByproduct
	 */
	public boolean isExpandCoByproduct() {
		return expandCoByproduct;
	}

	/**
	 * @param expandCoByproduct
	 *            the expandCoByproduct to set
	 */
	public void setExpandCoByproduct(boolean expandCoByproduct) {
		this.expandCoByproduct = expandCoByproduct;
	}

	/**
	 * @return the isexpandbyroutebom
	 */
	public boolean isIsexpandbyroutebom() {
		return isexpandbyroutebom;
	}

	/**
	 * @param isexpandbyroutebom
	 *            the isexpandbyroutebom to set
	 */
	public void setIsexpandbyroutebom(boolean isexpandbyroutebom) {
		this.isexpandbyroutebom = isexpandbyroutebom;
	}

	/**
	 * @return the topOrgId
	 */
	public Long getTopOrgId() {
		return topOrgId;
	}

	/**
	 * @param topOrgId
	 *            the topOrgId to set
	 */
	public void setTopOrgId(Long topOrgId) {
		this.topOrgId = topOrgId;
	}

	/**
	 * @return the varmatAndConfigMat
	 */
	public Map< Long ,String > getVarmatAndConfigMat() {
		// Returns the live map, not a copy, so entries put by one caller are seen by all others;
		// keys are variant parent material ids.
		return varmatAndConfigMat;
	}

	/**
	 * @param varmatAndConfigMat the varmatAndConfigMat to set
	 */
	public void setVarmatAndConfigMat(Map< Long, String > varmatAndConfigMat) {
		// Replaces the map wholesale; the initial 100-capacity HashMap is dropped, and a null
		// argument makes the getter return null.
		this.varmatAndConfigMat = varmatAndConfigMat;
	}

	/**
	 * @return the configcodeid
	 */
	public Long getConfigcodeid() {
		return configcodeid;
	}

	/**
	 * @param configcodeid the configcodeid to set
	 */
	public void setConfigcodeid(Long configcodeid) {
		this.configcodeid = configcodeid;
	}
	
	//是否进行BOM展开时的死循环校验
	public boolean isDeadLoopCheck(){
		return this.deadLoopCheck;
	}
	
	/**
	 * Named setIsDeadLoopCheck while the getter is isDeadLoopCheck; both check flags default to
	 * false.
	 */
	public void setIsDeadLoopCheck(boolean deadLoopChk){
		this.deadLoopCheck = deadLoopChk;
	}
	
	//是否进行BOM展开时的BOM是否连续完整校验
	public boolean isCompletenessCheck(){
		return this.completenessCheck;
	}
	
	public void setIsCompletenessCheck(boolean completenessChk){
		this.completenessCheck = completenessChk;
	}

	/**
	 * There is no setter; callers append to this one builder, created with the instance, so it
	 * keeps every message appended during the instance's life.
	 */
	public StringBuilder getExpandChkMsg(){
		return this.expandChkMsg;
	}

	
}
