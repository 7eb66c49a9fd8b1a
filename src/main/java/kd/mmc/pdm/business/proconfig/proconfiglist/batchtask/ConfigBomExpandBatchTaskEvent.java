/*
 * One batch of a batched configuration-BOM expansion: the request ("params", with cacheRedis) is
 * run for this batch's configuration codes ("configList") through ProductConifgListBusiness, which
 * leaves each tree in the cache under "<code>_<parameter key>", the keys the batch's caller reads.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist.batchtask;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;
import kd.mpscmm.msplan.mservice.service.batchtask.IBatchTaskEvent;

public class ConfigBomExpandBatchTaskEvent implements IBatchTaskEvent {

    @Override
    public void handle(Map<String, Object> event) {
        JSONObject params = JSONObject.parseObject((String) event.get("params"));
        params.put("configCodeList", event.get("configList"));
        ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
    }
}
