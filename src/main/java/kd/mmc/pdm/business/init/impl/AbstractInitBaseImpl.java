/*
 * Supplies the shared plumbing for loading per-organization initial data into base-data entities:
 * a subclass calls init to fix the entity, init number, name and org, then uses these helpers to
 * find or build a record, fill default fields, save it, and run SQL or XML resources from the
 * classpath. Lookups match on the creating org plus number, saves go either straight through the
 * save service or through the save, submit and audit operations in turn, and clearCache refreshes
 * base-data caches for the current org afterwards. The base checkData, execInitData, execSqlData
 * and checkIsExistsData return neutral values that subclasses override.
 */
package kd.mmc.pdm.business.init.impl;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.EcoCommonBusiness;
import kd.mmc.pdm.business.init.IPdmInitBase;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * PDM模块基础数据初始化类。
 *
 */
public class AbstractInitBaseImpl implements IPdmInitBase {

    private static final Log log = LogFactory.getLog(AbstractInitBaseImpl.class);

    /**
     * Empty and zero defaults mean lookups before init run against no entity and org 0.
     */
    private String entityNumber = "";
    private String initBaseNumber = "";
    private String initBaseName = "";
    private Long orgId = 0L;


    /**
     * Must be called first, usually from a subclass constructor, because most helpers read these
     * four fields instead of taking arguments.
     */
    public void init(Long orgId, String initBaseNumber, String initBaseName, String entityNumber) {
        setEntityNumber(entityNumber);
        setInitBaseNumber(initBaseNumber);
        setInitBaseName(initBaseName);
        setOrgId(orgId);
    }

    //实体
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entitynumber) {
        this.entityNumber = entitynumber;
    }

    //初始化数据标识
    public String getInitBaseNumber() {
        return initBaseNumber;
    }

    public void setInitBaseNumber(String initbasenumber) {
        this.initBaseNumber = initbasenumber;
    }

    //初始化数据名称
    public String getInitBaseName() {
        return initBaseName;
    }

    public void setInitBaseName(String initbasename) {
        this.initBaseName = initbasename;
    }

    //组织ID
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgid) {
        this.orgId = orgid;
    }


    @Override
    public String checkData() {
        return "";
    }

    /**
     * Takes the id of the first row matching both the creating org and the number, and returns 0L
     * rather than null when nothing matches, so callers test for 0.
     */
    public Long getDynamicObjectId(String entityNumber, Long orgId, String number) {
        QFilter qfilter = new QFilter("createorg", "=", orgId);
        qfilter.and(new QFilter("number", "=", number));
        DynamicObjectCollection coll =
                QueryServiceHelper.query(entityNumber, "id", new QFilter[] {qfilter});
        if (coll != null && !coll.isEmpty()) {
            return coll.get(0).getLong("id");
        } else {
            return 0L;
        }
    }

    /**
     * True only when a row with this id has status "C" and enable "1" at the same time; an unknown
     * id gives false.
     */
    public boolean checkIsEnable(String entityNumber, Long id) {
        QFilter qfilter = new QFilter("id", "=", id);
        qfilter.and(new QFilter("status", "=", "C"));
        qfilter.and(new QFilter("enable", "=", "1"));
        return QueryServiceHelper.exists(entityNumber, new QFilter[] {qfilter});
    }

    /**
     * 根据创建组织和编码获取实体
     * 
     * @param entityNumber
     * @param orgId
     * @param number
     * @return
     */
    public DynamicObject getDynamicObject(String entityNumber, Long orgId, String number) {
        // A 0 id from the lookup turns into a null result, which buildDefault reads as the signal
        // to create a new record.
        Long id = getDynamicObjectId(entityNumber, orgId, number);
        return (id != null && !id.equals(0L))
                ? BusinessDataServiceHelper.loadSingle(id, entityNumber) : null;
    }

    public DynamicObject getDynamicObject(String number) {
        return getDynamicObject(getEntityNumber(), getOrgId(), number);
    }

    public DynamicObject getOrg() {
        return BusinessDataServiceHelper.loadSingleFromCache(getOrgId(), "bos_org");
    }

    @Override
    public String execInitData() {
        return null;
    }

    /**
     * 初始化实体的默认字段设计。
     * 
     * @param newObject
     * @return
     */
    public DynamicObject buildDefault(String entityNumber, DynamicObject newObject) {
        // The user and timestamp are taken once, so a new record gets the same value for creator
        // and modifier and for createtime and modifytime.
        final Long currentUserId = RequestContext.get().getCurrUserId();
        final Date currentDate = new Date();
        // A record that already exists keeps its id, masterid, creator and createtime, and only
        // the fields after this block are overwritten.
        if (newObject == null) {
            newObject = BusinessDataServiceHelper.newDynamicObject(entityNumber);
            newObject.set("id", ORM.create().genLongId(entityNumber));
            // masterid is copied from the freshly generated id, so a new record is its own master.
            newObject.set("masterid", newObject.get("id"));

            newObject.set("creator", currentUserId);
            newObject.set("createtime", currentDate);
        }
        // Always forces "7", which getDefaultCt's comment marks as the private level, whatever the
        // entity's configured strategy.
        newObject.set("ctrlstrategy", "7");
        newObject.set("enable", "1");
        newObject.set("status", "C");
        newObject.set("modifier", currentUserId);
        newObject.set("modifytime", currentDate);

        return newObject;
    }

    public String getDbKey(String entity) {
        return ORM.create().getDataEntityType(entity).getDBRouteKey();
    }

    /**
     * 调用保存服务 不直接操作sql
     * 
     * @param newObject
     */
    public void saveData(DynamicObject newObject) {
        // Writes the object without running the form's save, submit or audit operations;
        // saveDataByOperator is the path that runs them.
        SaveServiceHelper.save(new DynamicObject[] {newObject});
    }

    /**
     * 调用相应单据保存 并提交审核
     * 
     * @param newObject
     * @param isSubmitAudit
     */
    public void saveDataByOperator(DynamicObject newObject, boolean isSubmitAudit) {
        // Each step ends with an error check that throws KDBizException, so a failed save stops
        // before submit and a failed submit stops before audit.
        OperateOption option = getOperateOption();
        String entityNumber = newObject.getDataEntityType().getName();
        // 保存单据
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", entityNumber,
                new DynamicObject[] {newObject}, option);
        // The error text from PlatformUtils is checked as well, because a non-null info list alone
        // does not stop the save path; only a non-empty message does.
        if (saveResult.getAllErrorOrValidateInfo() != null) {
            String errorString = PlatformUtils.getErrorMsg(saveResult);
            if (!StringUtils.isEmpty(errorString)) {
                String errorStr = String
                        .format(ResManager.loadKDString("保存数据时发生错误：%1$s。", "AbstractInitBaseImpl_01",
                                "mmc-pdm-business", new Object[0]), errorString);
                throw new KDBizException(errorStr);
            }
        }
        if (!isSubmitAudit) {
            return;
        }
        // 提交单据
        List<Object> successDataList = saveResult.getSuccessPkIds();
        OperationResult operationResult = OperationServiceHelper.executeOperate("submit",
                entityNumber, successDataList.toArray(), getOperateOption());
        String errorMsg = EcoCommonBusiness.getErrorMsg(operationResult);
        if (!StringUtils.isEmpty(errorMsg)) {
            String errorStr = String
                    .format(ResManager.loadKDString("提交数据时发生错误：%1$s。", "AbstractInitBaseImpl_02",
                            "mmc-pdm-business", new Object[0]), errorMsg);
            throw new KDBizException(errorStr);
        }

        // 执行审核
        List<Object> submitSuccessPkList = operationResult.getSuccessPkIds();
        operationResult = OperationServiceHelper.executeOperate("audit", entityNumber,
                submitSuccessPkList.toArray(), getOperateOption());
        errorMsg = EcoCommonBusiness.getErrorMsg(operationResult);
        if (!StringUtils.isEmpty(errorMsg)) {
            String errorStr = String
                    .format(ResManager.loadKDString("审核数据时发生错误：%1$s。", "AbstractInitBaseImpl_03",
                            "mmc-pdm-business", new Object[0]), errorMsg);
            throw new KDBizException(errorStr);
        }
    }

    /**
     * Builds a new option on every call so the three operations never share state; it asks for
     * rights to be granted, warnings and interaction to be skipped, batches of 50 and logging.
     */
    public OperateOption getOperateOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreinteraction", "true");
        option.setVariableValue("batchop_batchsize", "50");
        // 记日志标记
        option.setVariableValue("needlog", String.valueOf(true));

        return option;
    }

    /**
     * 判断当前语言如果是英文
     * 
     * @return
     */
    public static boolean isEn_US() {
        return kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(ResManager.getLanguage(), "en_US");
    }

    /**
     * 拼“_en”，xml、sql等文件写有两套名称的适用，根据语言环境判断的取值不同 XX.xml XX_en.xml
     * 
     * @return
     */
    public String enName(String fileName) {
        // For example, "eco_x" becomes "eco_x_en", and getXmlString then reads "eco_x_en.xml".
        return fileName + "_en";
    }

    /**
     * Resolves "/" + fileName + ".xml" from the classpath and returns the parsed document written
     * back out as XML; any failure while reading or parsing is logged and rethrown as
     * KDBizException naming the file.
     */
    public String getXmlString(String fileName) {
        SAXReader saxReader = new SAXReader();
        String xmlString = "";
        String fullFileName = fileName + ".xml";
        try (InputStream input =
                AbstractInitBaseImpl.class.getResourceAsStream("/" + fullFileName)) {
            final Document document = saxReader.read(input);
            xmlString = document.asXML();
        } catch (Exception e) {
            log.error(e);
            xmlString = "";
            String errorStr =
                    String.format(
                            ResManager.loadKDString(
                                    "读取%1$s文件失败：%2$s。", "AbstractInitBaseImpl_04", "mmc-pdm-business",
                                    new Object[0]),
                            fullFileName, e.getMessage());
            throw new KDBizException(errorStr);
        }
        return xmlString;
    }

    public String getSqlString(String fileName) {
        return getUTF8String(fileName + ".sql");
    }

    public String getTxtString(String fileName) {
        return getUTF8String(fileName);
    }

    /**
     * Lines are joined with a line break, so a statement may span lines and a "--" comment ends
     * with its line; a file with several statements must separate them with ";" for
     * execSqlFieldData's split to work. A missing resource gives a null stream and
     * returns an empty string instead of an error.
     */
    public String getUTF8String(String fullFileName) {
        StringBuilder fileText = new StringBuilder();
        try (InputStream input =
                AbstractInitBaseImpl.class.getResourceAsStream("/" + fullFileName)) {
            if (input != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                String line;
                /*
                 * 一次读入一行，直到读入null为文件结束
                 */
                while ((line = reader.readLine()) != null) {
                    fileText.append(fileText.length() > 0 ? "\n" : "").append(line);
                }
            }
        } catch (Exception e) {
            log.error(e);
            String errorStr =
                    String.format(
                            ResManager.loadKDString(
                                    "读取%1$s文件失败：%2$s。", "AbstractInitBaseImpl_04", "mmc-pdm-business",
                                    new Object[0]),
                            fullFileName, e.getMessage());
            throw new KDBizException(errorStr);
        }
        return fileText.toString();
    }

    /**
     * 根据组织ID，获取组织名称
     * 
     * @param orgId
     * @return
     */
    public String getOrgName(Long orgId) {
        // Reads the org from OrgQueryHelper's cache rather than querying the database.
        DynamicObject org = OrgQueryHelper.getDataCacheByID(orgId);
        return org.getString("name");
    }

    public boolean isPrivateCtrl(String ctrl) {
        return "7".equals(ctrl);
    }

    /**
     * 获取实体默认的使用组织控制策略
     * 
     * @param entityNumber
     * @param orgId
     * @return
     */
    public String getDefaultCt(String entityNumber, String orgId) {
        // 查询已设置了使用组织控制策略
        // 5-共享级 7-私有级
        String ctrlStrategy = BaseDataServiceHelper.getBdCtrlStrgy(entityNumber, orgId);
        if (StringUtils.isEmpty(ctrlStrategy)) {
            // 数据实体未配置控制策略,按实体默认控制策略进行初始化
            DynamicObject defCtrlStrDO = BaseDataServiceHelper.getDefaultCtrlStrtgy(entityNumber);
            if (defCtrlStrDO == null) {
                // 实体无默认控制策略,按"共享级"处理
                ctrlStrategy = "5";
            } else {
                ctrlStrategy = DynamicObjDataUtil.getDynamicObjectStringData(defCtrlStrDO,
                        "defaultctrlstrategy");
            }
        }
        return ctrlStrategy;
    }

    public DBRoute getDBRoute() {
        // Routes to whichever database the current entity's metadata names, so SQL follows the
        // entity instead of a fixed key.
        return new DBRoute(this.getDbKey(this.getEntityNumber()));
    }

    public DBRoute getScmDBRoute() {
        return new DBRoute("scm");
    }

    public void clearCache() {
        this.clearCache(this.getEntityNumber());
    }

    /**
     * Clears the entity's base-data filter cache for the current org first, then refreshes the use
     * range for a one-element list holding that same org.
     */
    public void clearCache(String entityNumber) {
        BaseDataService baseDataService = new BaseDataService();
        baseDataService.clearBaseDataFilterCache(entityNumber, getOrgId());

        List<Long> orgIDList = new ArrayList<>(1);
        orgIDList.add(this.getOrgId());
        BaseDataServiceHelper.refreshBaseDataUseRange(entityNumber, orgIDList);
    }

    @Override
    public String execSqlData() {
        return null;
    }

    @Override
    public boolean checkIsExistsData() {
        return false;
    }

    /**
     * 执行sql文件
     * 
     * @param dbRoute
     * @param fileName
     */
    public int execSqlFieldData(DBRoute dbRoute, String fileName, int sqlLoop, boolean isSplit) {
        int iloop = sqlLoop;
        String fileText = this.getSqlString(fileName);
        // Without splitting, the whole file goes to the database as one statement.
        if (!isSplit) {
            if (execSql(dbRoute, fileText)) {
                iloop++;
                log.info("---mmc.pdm.AbstractInitBaseImpl.execSqlData,seq=" + sqlLoop + ",orgId = "
                        + getOrgId() + ",fileName=" + fileName + ",sql=" + fileText);
            }
        } else {
            String[] sqls = fileText.split(";");
            for (String sql : sqls) {
                if (execSql(dbRoute, sql)) {
                    iloop++;
                    log.info("---mmc.pdm.AbstractInitBaseImpl.execSqlData,seq=" + sqlLoop
                            + ",orgId = " + getOrgId() + ",fileName=" + fileName + ",sql=" + sql);
                }
            }
        }
        return iloop;
    }

    /**
     * The SQL must take exactly two parameters, number then orgId, and select a column named fid.
     * When several rows match, the last row read wins; when none match, the result is 0.
     */
    public long getDataTablePkId(DBRoute dbRoute, String sql, String number, Long orgId) {
        long id = 0;
        try (DataSet ds = DB.queryDataSet(AbstractInitBaseImpl.class.getName() + "_getDataTablePkId",
                dbRoute, sql, new Object[] {number, orgId})) {
            while (ds.hasNext()) {
                final Row arow = ds.next();
                id = arow.getLong("fid");
            }
        }
        return id;
    }

    /**
     * 执行单个sql语句
     * 
     * @return
     */

    private boolean execSql(DBRoute dbRoute, String sql) {
        // Leading comment lines are dropped first, so a statement below them still runs; trimming
        // keeps surrounding whitespace from counting as content or hiding a "//" or "--" marker.
        sql = sql.replaceFirst("^(\\s*(//|--).*\\n)+", "").trim();

        if (StringUtils.isEmpty(sql)) {
            return false;
        }
        // A piece that still starts with a comment marker is a lone comment line and is skipped.
        if (!sql.startsWith("//") && !sql.startsWith("--")) {
            DB.execute(dbRoute, sql);
            return true;
        }
        return false;
    }


}
