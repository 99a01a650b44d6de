/*
 * Confirms monthly trip checking bills with the external supplier they came from, and does all of
 * the work inside a validator that is added to the operation. The selected bills are first reduced
 * to a normalized number. The matching stored er_checkingbill rows are then loaded, grouped by
 * that number, and turned into request bodies in the supplier's own format. sendRequest posts the
 * bodies and returns a map from key to "success" or an error text. dealResultMap then marks the
 * successes with status "3", saves the rows and raises validation errors for the failures. Remote
 * calls put TripSyncLogParam records into a shared list, which is written to er_trip_log on a
 * background thread at the end of the run.
 */
package kd.fi.er.opplugin.trip.checking;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.common.ExternalConstants;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 月结账单确认操作类
 */
public class CheckingBillConfirmOp extends AbstractOperationServicePlugIn {

    /**
     * Separator inside bill numbers. The part before its first occurrence is the normalized key
     * used for filtering, grouping and matching results, so "B100-2" becomes "B100".
     */
    private String splitSign = "-";

    // 输出日志
    private static Log logger = LogFactory.getLog(CheckingBillConfirmOp.class);

    /**
     * Log records gathered during one validation run. validate resets this to a new list, and
     * saveErrorLogDO copies it out for the background writer.
     */
    protected List<TripSyncLogParam> tripSyncLogParamList = null;
    /**
     * The record currently being filled. initSyncLogParam replaces it before supplier calls, and
     * sendRequest and the deal methods then set its URL, payload, status and bill number before
     * it, or a clone of it, is added to the list.
     */
    protected TripSyncLogParam tripSyncLogParam = null;

    /**
     * Adds the fields that the validator and buildFilter read from each selected entity, so that
     * they are present on the data entities read there.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 添加所需字段数据。
        List<String> fieldKeys = e.getFieldKeys();
        // 单据编号
        fieldKeys.add("billnum");
        // 单据状态
        fieldKeys.add("billstatusname");
        // 供应商
        fieldKeys.add("server");
        //业务类型
        fieldKeys.add("operationtype");
    }

    /**
     * Registers a validator that performs the whole confirmation. The remote calls, the status
     * save and the log write all happen inside validate, and a failed confirmation shows up as a
     * validation error on the selected entity.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // A fresh list for each run, so records from an earlier run of this plugin
                // instance are not written again.
                tripSyncLogParamList = new LinkedList<>();
                ExtendedDataEntity[] billEntitys = getDataEntities();
                // Stays empty when no selected bill has a supplier. buildFilter returns the
                // supplier of the last selected bill that has one.
                String server = "";
                List<String> billExpressionList = Lists.newArrayListWithCapacity(16);
                Map<String, String> billNumAndBusinessTypeMap = Maps.newHashMapWithExpectedSize(16);
                // 查询数据库的过滤条件
                server = buildFilter(billEntitys, server, billExpressionList, billNumAndBusinessTypeMap);
                // A query and a remote call happen only when at least one selected bill produced a
                // LIKE pattern. Otherwise the run goes straight to saving the log list.
                if (CollectionUtils.isNotEmpty(billExpressionList)) {
                    // Every loaded row must belong to the single supplier chosen from the
                    // selection.
                    QFilter qFilter = new QFilter("server", "=", server);
                    // The number patterns are joined in a filter of their own, so the supplier
                    // condition holds for each of them.
                    QFilter billNumFilter = null;
                    // The first pattern seeds billNumFilter and each later one is OR-ed into it.
                    // With the patterns "B1%" and "B2%", the result is billnum like B1% or billnum
                    // like B2%.
                    int index = 0;
                    for (String billNum : billExpressionList) {
                        if (index == 0) {
                            index++;
                            billNumFilter = QFilter.like("billnum", billNum);
                            continue;
                        }
                        if (index != 0) {
                            billNumFilter.or(QFilter.like("billnum", billNum));
                        }
                    }
                    qFilter.and(billNumFilter);
                    // Loads whole checking bills, including rows that were not selected but share
                    // a pattern, such as other dash-suffixed parts of the same bill. This is
                    // needed because confirmation works per normalized number.
                    DynamicObject[] allSelectedListData = BusinessDataServiceHelper.load("er_checkingbill", "operationtype,id,settlementamount,server,billnum,billstatusname,formid", new QFilter[]{qFilter});
                    Set<String> validateBillNums = billNumAndBusinessTypeMap.keySet();
                    // 过滤实际需要确认的数据
                    List<DynamicObject> needConfirmData = Arrays.stream(allSelectedListData).collect(Collectors.toList());
                    for (String validateBillNum : validateBillNums) {
                        // The filter uses contains rather than equals, so every loaded bill whose
                        // number holds the key is a candidate. The loop below then removes those
                        // whose normalized number is none of the selected keys.
                        List<DynamicObject> samePreBillNums = needConfirmData.stream().filter(loadedBill -> loadedBill.getString("billnum").contains(validateBillNum)).collect(Collectors.toList());
                        for (DynamicObject dynamicObject : samePreBillNums) {
                            String billnum = dynamicObject.getString("billnum");
                            String newBillNum = "";
                            // 通过商旅供应商筛选出来的确认单，因为携程有一个单据对应多个月结单的情况，所以需要过滤掉不是同一个ctripBillNum的单据
                            if (billnum.contains(splitSign)) {
                                // A dash-suffixed number reduces to the part before its first
                                // dash, so "B1-3" becomes "B1".
                                newBillNum = billnum.substring(0, billnum.indexOf(splitSign));
                            } else if (Supplier.XIECHENG.getValue().equals(server)) {
                                for (String businessType : ExternalConstants.CTRIP_BUSINESSTYPE) {
                                    billnum = billnum.replace(businessType, "");
                                }
                                newBillNum = billnum;
                            } else {
                                newBillNum = billnum;
                            }
                            // Rows whose normalized number was selected stay. Others are dropped:
                            // for example, "B10-1" is loaded by the pattern "B1%" but normalizes
                            // to "B10".
                            if (validateBillNums.contains(newBillNum)) {
                                continue;
                            }
                            needConfirmData.remove(dynamicObject);
                        }
                    }
                    // From here on, only the filtered rows are grouped, sent and later saved.
                    allSelectedListData = needConfirmData.toArray(new DynamicObject[0]);
                    // 按照月结单号分组,携程的公司账单、批次、子批次，滴滴的账单只是各有不同，方便后面取值
                    Map<String, List<String>> formIdAndBillNumMap = Maps.newHashMapWithExpectedSize(16);
                    // groupData also fills formIdAndBillNumMap as a side effect. That map links
                    // each detail form id to the raw, unnormalized bill numbers that groupCount
                    // queries by.
                    Map<String, List<DynamicObject>> groupBillData = groupData(allSelectedListData, formIdAndBillNumMap);
                    Set<Map.Entry<String, List<DynamicObject>>> entries = groupBillData.entrySet();
                    Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
                    // 组装差旅壹号的接口参数
                    // 查询各名细表模型中，账单确认数
                    if (Supplier.CHAILVYIHAO.name().equals(server)) {
                        // Collects the distinct non-empty form ids of the remaining bills. Each
                        // one becomes one detail query in groupCount.
                        Set<String> formIds = Arrays.stream(allSelectedListData).filter(loadedBill -> loadedBill != null
                                && StringUtils.isNotEmpty(loadedBill.getString("formid"))).map(loadedBill -> loadedBill.getString("formid")).collect(Collectors.toSet());
                        // 避免轮训次数过高，根据月结单的formid分组，批量进行统计
                        countMap = groupCount(formIdAndBillNumMap, formIds);
                    }
                    JSONArray jsonArray = new JSONArray();
                    // Builds one request body per normalized number in the server's format and
                    // collects the bodies in jsonArray.
                    for (Map.Entry<String, List<DynamicObject>> entry : entries) {
                        String billNum = entry.getKey();
                        List<DynamicObject> bills = entry.getValue();
                        if (Supplier.CHAILVYIHAO.name().equals(server)) {
                            // count is null when groupCount found no detail rows for this number.
                            JSONObject jsonObject = buildTravelNoOneConfirmBodyParams(billNum, bills, countMap.get(billNum));
                            jsonArray.add(jsonObject);
                        } else if (Supplier.DIDI.name().equals(server)) {
                            // The value comes from buildFilter. It is "0" when the selected bill's
                            // operationtype is "3" and "1" otherwise.
                            String businessType = billNumAndBusinessTypeMap.get(billNum);
                            // For DIDI, only the first group in the map's iteration order is
                            // built, so any further numbers get no result in this run.
                            JSONObject jsonObject = buildDiDiConfirmBodyParams(billNum, businessType);
                            jsonArray.add(jsonObject);
                            // 滴滴系统间连接每次只支持一个单号
                            break;
                        } else if (Supplier.XIECHENG.name().equals(server)) {
                            JSONObject jsonObject = buildXieChengConfirmBodyParams(billNum, bills);
                            jsonArray.add(jsonObject);
                        }
                    }
                    // Returns an empty map when the server is not one of the three suppliers or
                    // jsonArray is empty. In that case dealResultMap marks nothing, and it adds
                    // errors only for XIECHENG.
                    Map<String, String> resultMap = sendRequest(server, jsonArray);
                    dealResultMap(billEntitys, server, allSelectedListData, resultMap);
                }
                // Runs whether or not a request was made. An empty list makes the background task
                // return at once.
                saveErrorLogDO();
            }

            // Marks each loaded bill "3" only when its normalized number maps to "success", then
            // saves all of them in one call. After that, it adds validation errors to the selected
            // entities whose number maps to a non-success message. For XIECHENG, a number with no
            // result at all is also an error, even when no number got a result.
            private void dealResultMap(ExtendedDataEntity[] billEntitys, String server, DynamicObject[] allSelectedListData, Map<String, String> resultMap) {
                // 处理返回值
                if (resultMap != null) {
                    // 1. 更新所有的数据并保存。
                    for (DynamicObject dynamicObject : allSelectedListData) {
                        // 获取确认单单据编号
                        String billnum = dynamicObject.getString("billnum");
                        // This normalization ignores the supplier. Dash-suffixed numbers keep the
                        // part before the first dash, and all other numbers lose every
                        // CTRIP_BUSINESSTYPE token.
                        if (billnum.contains(splitSign)) {
                            billnum = billnum.substring(0, billnum.indexOf(splitSign));
                        } else {
                            for (String businessType : ExternalConstants.CTRIP_BUSINESSTYPE) {
                                billnum = billnum.replace(businessType, "");
                            }
                        }
                        String result = resultMap.get(billnum);
                        // Only an exact "success" changes the status. Rows with an error text, or
                        // with no entry at all, keep their status.
                        if (StringUtils.isNotEmpty(result) && result.equals("success")) {
                            dynamicObject.set("billstatusname", "3");
                        }
                    }
                    // All filtered rows are saved in one call, including the ones left unchanged.
                    SaveServiceHelper.save(allSelectedListData);
                    // 2. 校验各个单据的值，并保存结果
                    for (ExtendedDataEntity billEntity : billEntitys) {
                        DynamicObject bill = billEntity.getDataEntity();
                        String erpBillNum = bill.getString("billnum");
                        // Selected entities are normalized per supplier, as in buildFilter. DIDI
                        // and CHAILVYIHAO numbers are cut at the first dash, XIECHENG numbers lose
                        // their business-type tokens, and all other cases keep the number.
                        if ((Supplier.DIDI.name().equalsIgnoreCase(server) || Supplier.CHAILVYIHAO.name().equalsIgnoreCase(server)) && StringUtils.isNotEmpty(erpBillNum) && erpBillNum.contains(splitSign)) {
                            erpBillNum = erpBillNum.substring(0, erpBillNum.indexOf(splitSign));
                        } else if (Supplier.XIECHENG.name().equalsIgnoreCase(server)) {
                            for (String businessType : ExternalConstants.CTRIP_BUSINESSTYPE) {
                                erpBillNum = erpBillNum.replace(businessType, "");
                            }
                        }
                        // A key mapped to anything other than "success" supplies the error text
                        // shown for this entity.
                        if (resultMap.containsKey(erpBillNum) && !"success".equals(resultMap.get(erpBillNum))) {
                            addErrorMessage(billEntity, resultMap.get(erpBillNum));
                        }
                        if (!resultMap.containsKey(erpBillNum) && Supplier.XIECHENG.name().equalsIgnoreCase(server)) {
                            addErrorMessage(billEntity, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4", "fi-er-opplugin"));
                        }
                    }
                }
            }
        });
    }

    /**
     * 保存调用日志
     */
    private void saveErrorLogDO() {
        // The entries are copied into a local list before the task is queued. The background task
        // reads this list rather than the field, which the next validate run replaces.
        List<TripSyncLogParam> loglist = new ArrayList<>();
        loglist.addAll(tripSyncLogParamList);
        // Runs on the platform thread service as an ER_LOG_TASK and passes the current
        // RequestContext along, so the insert does not hold up the operation.
        ThreadService.execute(new Runnable() {
            @Override
            public void run() {
                // Nothing to write, because no supplier call was recorded in this run.
                if (null == loglist || loglist.size() < 1) return;
                logger.info("商旅集成，日志保存：loglist:{},traceid:{}", loglist.size(), loglist.get(0).getTraceid());
                // Each param becomes one er_trip_log row. The plain fields take values passed
                // through the TripSyncLogUtils helpers, and the matching _tag fields take the raw
                // message and bill number or the CLOB JSON form.
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_trip_log");
                ArrayList<DynamicObject> list = new ArrayList<>();

                for (TripSyncLogParam logParam : loglist) {
                    DynamicObject triplog = new DynamicObject(entityType);
                    triplog.set("traceid", logParam.getTraceid());
                    triplog.set("server", logParam.getServer());
                    triplog.set("function", logParam.getFunction());
                    triplog.set("status", logParam.getStatus());
                    triplog.set("message", TripSyncLogUtils.genErrorStr(logParam.getMessage()));
                    triplog.set("message_tag", logParam.getMessage());
                    triplog.set("requesturl", logParam.getRequesturl());
                    triplog.set("requestdata", TripSyncLogUtils.genJsonStr(logParam.getRequestdata()));
                    triplog.set("requestdata_tag", TripSyncLogUtils.genClobJsonStr(logParam.getRequestdata()));
                    triplog.set("responsedata", TripSyncLogUtils.genJsonStr(logParam.getResponsedata()));
                    triplog.set("responsedata_tag", TripSyncLogUtils.genClobJsonStr(logParam.getResponsedata()));
                    triplog.set("billno", TripSyncLogUtils.genErrorStr(logParam.getBillno()));
                    triplog.set("billno_tag", logParam.getBillno());
                    triplog.set("username", "");
                    triplog.set("opname", "");
                    list.add(triplog);
                }
                LogORM logORM = LogORM.create();
                try {
                    // An insert failure is only logged. It cannot fail the operation, because it
                    // happens on another thread after validation.
                    logORM.insert(list);
                } catch (Exception e) {
                    logger.info("商旅集成,日志保存异常：{}", ThrowableHelper.toString(e));
                }
            }
        }, TaskType.ER_LOG_TASK, RequestContext.get());
    }

    /**
     * 构造查询条件
     */
    private String buildFilter(ExtendedDataEntity[] billEntitys, String server, List<String> billExpressionList, Map<String, String> billNumAndBusinessTypeMap) {
        // Builds at most one LIKE pattern per selected bill and records the bill's normalized
        // number together with a business-type code. The return value is the supplier of the last
        // selected bill whose server is not empty.
        for (ExtendedDataEntity billEntity : billEntitys) {
            DynamicObject bill = billEntity.getDataEntity();
            // 供应商类型
            String serverName = bill.getString("server");
            // 确认单单据编号
            String erpBillNum = bill.getString("billnum");
            // Bills without a number are skipped entirely: they add no pattern, no map entry and
            // have no effect on server.
            if (StringUtils.isEmpty(erpBillNum)) {
                continue;
            }
            String operationtype = bill.getString("operationtype");
            // 滴滴、差旅壹号按单号前缀匹配，携程去掉业务类型后按单号后缀匹配
            if ((Supplier.DIDI.name().equalsIgnoreCase(serverName) || Supplier.CHAILVYIHAO.name().equalsIgnoreCase(serverName)) && erpBillNum.contains(splitSign)) {
                erpBillNum = erpBillNum.substring(0, erpBillNum.indexOf(splitSign));
                billExpressionList.add(erpBillNum + "%");
            } else if (Supplier.XIECHENG.name().equalsIgnoreCase(serverName)) {
                for (String businessType : ExternalConstants.CTRIP_BUSINESSTYPE) {
                    erpBillNum = erpBillNum.replace(businessType, "");
                }
                billExpressionList.add("%" + erpBillNum);
            }
            if (StringUtils.isNotEmpty(serverName)) {
                server = serverName;
            }
            // When normalized numbers are duplicated, the map keeps the code of the last selected
            // bill.
            if ("3".equals(operationtype)) {
                billNumAndBusinessTypeMap.put(erpBillNum, "0");
            } else {
                billNumAndBusinessTypeMap.put(erpBillNum, "1");
            }
        }
        return server;
    }


    /**
     * Counts detail rows per normalized number for CHAILVYIHAO. For each form id, it queries that
     * detail entity for rows whose batchno is among the raw bill numbers listed for it, groups
     * them by batchno, and cuts each batchno at the first dash before summing. For example, 3 rows
     * with "B1-1" and 2 rows with "B1-2" give countMap["B1"] = 5.
     */
    private Map<String, Integer> groupCount(Map<String, List<String>> formIdAndBillNumMap, Set<String> formIds) {
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
        for (String formId : formIds) {
            List<String> billNums = formIdAndBillNumMap.get(formId);
            // Form ids with no bill numbers add no count, and neither do queries that return
            // nothing. buildTravelNoOneConfirmBodyParams then receives null for those numbers.
            if (CollectionUtils.isEmpty(billNums)) {
                continue;
            }
            DynamicObjectCollection data = QueryServiceHelper.query(formId, "id,batchno", new QFilter[]{new QFilter("batchno", "in", billNums)});
            if (data.isEmpty()) {
                continue;
            }
            Map<String, List<DynamicObject>> detailCheckingBills = data.stream().collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("batchno")));
            Set<Map.Entry<String, List<DynamicObject>>> entries = detailCheckingBills.entrySet();
            for (Map.Entry<String, List<DynamicObject>> entry : entries) {
                String key = entry.getKey();
                if (key.contains(splitSign)) {
                    key = key.substring(0, key.indexOf(splitSign));
                }
                // Adds to an existing total, because several batchno values, possibly from
                // different detail entities, can reduce to the same key.
                if (countMap.containsKey(key)) {
                    Integer count = countMap.get(key);
                    count += entry.getValue().size();
                    countMap.put(key, count);
                    continue;
                }
                countMap.put(key, entry.getValue().size());
            }
        }
        return countMap;
    }

    /**
     * 按照月结单号分组，管理关系，批量查询明细表用
     */
    private Map<String, List<DynamicObject>> groupData(DynamicObject[] allSelectedListData, Map<String, List<String>> formIdAndBillNumMap) {
        // Groups the loaded bills by normalized number: the part before the first dash, or else
        // the number with its CTRIP_BUSINESSTYPE tokens removed. Every list created here starts
        // with one element, so later sums over a group never run on an empty list.
        Map<String, List<DynamicObject>> groupBillData = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : allSelectedListData) {
            // 获取月结单单据编号
            String billNum = dynamicObject.getString("billnum");
            // Bills without a number are left out of both maps.
            if (StringUtils.isEmpty(billNum)) {
                continue;
            }
            if (billNum.contains(splitSign)) {
                billNum = billNum.substring(0, billNum.indexOf(splitSign));
            } else {
                for (String businessType : ExternalConstants.CTRIP_BUSINESSTYPE) {
                    billNum = billNum.replace(businessType, "");
                }
            }
            // 根据处理后的单号分组，方便取值。
            if (groupBillData.containsKey(billNum)) {
                groupBillData.get(billNum).add(dynamicObject);
            } else {
                List<DynamicObject> dataList = Lists.newArrayListWithCapacity(16);
                dataList.add(dynamicObject);
                groupBillData.put(billNum, dataList);
            }
            // The raw number is listed here, not the normalized one, and groupCount matches these
            // values against batchno.
            String formId = dynamicObject.getString("formid");
            if (formIdAndBillNumMap.containsKey(formId)) {
                List<String> billNumList = formIdAndBillNumMap.get(formId);
                billNumList.add(dynamicObject.getString("billnum"));
            } else {
                List<String> billNumList = Lists.newArrayListWithCapacity(16);
                billNumList.add(dynamicObject.getString("billnum"));
                formIdAndBillNumMap.put(formId, billNumList);
            }
        }
        return groupBillData;
    }

    /**
     * 发送请求，处理响应
     */
    private Map<String, String> sendRequest(String server, JSONArray jsonArray) {
        // errcodeKey is set per supplier. errMsgKey is read only by the DIDI branch.
        String errcodeKey = "";
        String errMsgKey = "errmsg";
        String responseData = "";
        // An unknown server, or an empty body array, returns an empty map right away, so no remote
        // call is made and no log record is written.
        if (!StringUtils.equalsAny(server, Supplier.CHAILVYIHAO.name(), Supplier.DIDI.name(), Supplier.XIECHENG.name())) {
            return Maps.newHashMap();
        }
        if (jsonArray == null || jsonArray.size() == 0) {
            return Maps.newHashMap();
        }
        // 返回结果Map，处理各种返回后，批量回写状态
        Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(16);

        switch (server) {
            // 差旅壹号
            case "CHAILVYIHAO":
                // 初始化日志类
                initSyncLogParam(server);
                errcodeKey = "errcode";
                // CHAILVYIHAO sends all bodies in one POST, wrapped under "data" together with a
                // login token. Its per-bill results are parsed by dealTravelNoOneResult into the
                // single record created just above.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("access_token", TravelNoOneSync.getLoginToken());
                jsonObject.put("data", jsonArray);
                logger.info("商旅集成,差旅壹号确认账单,上送数据postdata: " + SerializationUtils.toJsonString(jsonObject));
                // 请求地址
                String url = TripCommonUtil.getTravelNoOneApiUrl("batchConfirmCheckingBillUrlKey");
                tripSyncLogParam.setRequesturl(url);
                tripSyncLogParam.setRequestdata(JSON.toJSONString(jsonObject));
                // 获取返回值
                responseData = HttpServiceHelper.PostData(url, SerializationUtils.toJsonString(jsonObject));
                tripSyncLogParam.setResponsedata(responseData);
                logger.info("差旅壹号确认账单返回{}", responseData);
                // A response that parses to null leaves resultMap empty for this supplier, so no
                // bill is marked and no error is added.
                JSONObject travelNoOneJson = JSONObject.parseObject(responseData);
                dealTravelNoOneResult(jsonArray, errcodeKey, resultMap, travelNoOneJson);
                // 记录日志
                tripSyncLogParamList.add(tripSyncLogParam);
                break;
            // 滴滴
            case "DIDI":
                // 初始化日志类
                initSyncLogParam(server);
                //只处理第一个就行
                String postData = SerializationUtils.toJsonString(jsonArray.getJSONObject(0));
                errcodeKey = "errno";
                // 请求地址
                url = ExternalConstants.DIDIURLMAP.get("billConfirmKey");
                tripSyncLogParam.setRequesturl(url);
                tripSyncLogParam.setRequestdata(JSON.toJSONString(postData));
                // 获取返回值
                responseData = HttpServiceHelper.PostData(url, postData);
                tripSyncLogParam.setResponsedata(responseData);
                logger.info("滴滴确认账单返回{}", responseData);
                JSONObject didiJson = JSONObject.parseObject(responseData);
                JSONObject requestJson = JSONObject.parseObject(postData);
                // 请求返回值处理
                String bill_id = requestJson.getString("bill_id");
                // A non-zero errno whose errmsg contains the localized already-confirmed text is
                // treated as success, so a bill confirmed earlier is still marked. For any other
                // non-zero code, errmsg is stored as the failure.
                if (didiJson != null && !didiJson.getString(errcodeKey).equals("0")) {
                    String errmsg = didiJson.getString("errmsg");
                    if (errmsg.contains(ResManager.loadKDString("已确认", "OrderBillListForEM_11", "fi-er-formplugin"))) {
                        resultMap.put(bill_id, "success");
                        // 系统间连接日志，状态成功，写入billno
                        tripSyncLogParam.setStatus("A");
                        tripSyncLogParam.setBillno(bill_id);
                    } else {
                        resultMap.put(bill_id, didiJson.getString(errMsgKey));
                        tripSyncLogParam.setStatus("B");
                        tripSyncLogParam.setMessage(didiJson.getString(errMsgKey));
                        tripSyncLogParam.setBillno(bill_id);
                    }
                } else if (didiJson != null) {
                    resultMap.put(bill_id, "success");
                    // 系统间连接日志，状态成功，写入billno
                    tripSyncLogParam.setStatus("A");
                    tripSyncLogParam.setBillno(bill_id);
                }
                tripSyncLogParamList.add(tripSyncLogParam);
                break;
            case "XIECHENG":
                // XIECHENG confirms per batch. The Ctrip_Billing_method config (default 1) chooses
                // between batch confirmation (2) and sub-batch confirmation (3). With any other
                // value, dealXieChengResult records at most a failure, and no confirm call is
                // made.
                int paramValue = TripSyncConfigUtil.getIntValue("Ctrip_Billing_method", 1);
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject data = jsonArray.getJSONObject(i);
                    String batchNo = data.getString("batchNo");
                    // Bodies without a batchNo, which happens when buildXieChengConfirmBodyParams
                    // found no settlement row, are skipped with no log record and no result.
                    if (StringUtils.isBlank(batchNo)) {
                        continue;
                    }
                    // 初始化日志类
                    initSyncLogParam(server);
                    JSONObject postJson = new JSONObject();
                    postJson.put("Auth", CorpSync.getCacheAuthentification(""));
                    postJson.put("BatchNo", batchNo);
                    logger.info("账单确认，携程结算批次查询接口请求数据：{}", postJson.toJSONString());
                    // 发送请求
                    tripSyncLogParam.setRequesturl("https://ct.ctrip.com/SwitchApi/CorpSettlement/GetCorpAccountAccCheck");
                    tripSyncLogParam.setRequestdata(postJson.toJSONString());
                    // The batch query goes through the retrying HTTP helper. Status.ErrorCode in
                    // the reply decides whether processing goes on to confirmation.
                    responseData = HttpRetryServiceHelper.PostData("https://ct.ctrip.com/SwitchApi/CorpSettlement/GetCorpAccountAccCheck", postJson.toJSONString());
                    // 返回值处理
                    tripSyncLogParam.setResponsedata(responseData);
                    JSONObject backJson = JSONObject.parseObject(responseData);
                    // A null parse is only logged, so this batch gets no result and no record.
                    if (backJson == null) {
                        logger.info("账单确认，携程结算批次查询接口请求数据，backJson为空");
                    } else {
                        logger.info("账单确认，携程结算批次{}查询接口返回数据：{}", batchNo, backJson.toJSONString());
                        // A missing Status object falls back to an empty one. Its ErrorCode is
                        // then null, so the failure branch is taken.
                        JSONObject responseStatus = (JSONObject) backJson.getOrDefault("Status", new JSONObject());
                        if ("0".equals(responseStatus.getString("ErrorCode"))) {
                            tripSyncLogParam.setBillno(batchNo);
                            tripSyncLogParam.setStatus("A");
                            // A clone of the current record is added here. dealXieChengResult then
                            // keeps filling the same record for its confirm call.
                            tripSyncLogParamList.add(tripSyncLogParam.clone());
                            dealXieChengResult(data, backJson.getJSONArray("CorpAccountAccCheckInfoList"), paramValue, resultMap);
                        } else {
                            // Query failures are keyed by batchNo, even in sub-batch mode, where
                            // other results are keyed by subbatchno.
                            resultMap.put(batchNo, responseStatus.getString("Message"));
                            tripSyncLogParam.setBillno(batchNo);
                            tripSyncLogParam.setStatus("B");
                            tripSyncLogParam.setMessage(responseStatus.getString("Message"));
                            tripSyncLogParamList.add(tripSyncLogParam.clone());
                        }
                    }
                }
                break;
            default:
                break;
        }
        return resultMap;
    }


    /**
     * 处理携程返回结果
     * 比较月结账单金额和携程返回金额，相等则调用确认接口，不相等则不确认并记录失败。
     * 按批次确认时（参数值2）以批次号确认，按子批次确认时（参数值3）以子批次号确认。
     * 写日志时批次号使用传参（batchno、subbatchno）,确认接口使用查询批次号。
     */
    private void dealXieChengResult(JSONObject data, JSONArray checkInfoList, int paramValue, Map<String, String> resultMap) {
        // Results and log bill numbers use logBatchNo, which is the batch number in mode 2 and the
        // sub-batch number in mode 3. Lookups in the reply always use batchNo.
        String batchNo = data.getString("batchNo");
        String logBatchNo = batchNo;
        if (paramValue == 3) {
            logBatchNo = data.getString("subbatchno");
        }
        // CorpAccountAccCheckInfoList为空，直接报错即可
        if (checkInfoList == null || checkInfoList.isEmpty()) {
            logger.info("账单确认，携程结算批次确认，CorpAccountAccCheckInfoList为空");
            resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4", "fi-er-opplugin"));
            return;
        }
        // The CorpAccountAccCheckInfoList entries are handled in turn, and all of them write under
        // the same logBatchNo, so a later entry's result replaces an earlier one.
        for (int i = 0; i < checkInfoList.size(); i++) {
            JSONObject checkInfo = checkInfoList.getJSONObject(i);
            JSONArray accCheckInfoList = checkInfo.getJSONArray("AccCheckInfoList");
            if (accCheckInfoList == null || accCheckInfoList.isEmpty()) {
                // 批次明细为空，记为确认失败
                logger.info("账单确认，携程结算批次，AccCheckInfoList为空");
                resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4", "fi-er-opplugin"));
                continue;
            }

            JSONObject accCheckInfo = null;
            // Only the first AccCheckInfoList row whose BatchNo equals batchNo is used.
            for (int j = 0; j < accCheckInfoList.size(); j++) {
                JSONObject jsonObject = accCheckInfoList.getJSONObject(j);
                if (batchNo.equals(jsonObject.getString("BatchNo"))) {
                    accCheckInfo = jsonObject;
                    break;
                }
            }
            // 未找到对应批次号，记为确认失败
            if (accCheckInfo == null) {
                logger.info("账单确认，携程返回数据中没有找到与批次号：{}相同的数据，checkInfoList：{}", batchNo, checkInfo.toJSONString());
                resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4", "fi-er-opplugin"));
                continue;
            }
            JSONObject postJson = new JSONObject();
            postJson.put("Auth", CorpSync.getCacheAuthentification(""));
            if (paramValue == 2) {
                // Batch mode. The summed settlementamount from the body is compared with
                // ConsumeMoney using compareTo, so scale does not matter: 100.0 equals 100.00. A
                // missing ConsumeMoney is replaced by TripClassUtil's default.
                BigDecimal consumeMoney = TripClassUtil.getDefaultBigDecimal(accCheckInfo.getBigDecimal("ConsumeMoney"));
                // 比对携程返回的金额，和月结账单的金额，如果不相等，不给确认，如果相等给确认
                if (data.getBigDecimal("consumeMoney").compareTo(consumeMoney) == 0) {
                    JSONArray batchEntityList = new JSONArray();
                    JSONObject batchEntity = new JSONObject();
                    batchEntity.put("BatchNo", batchNo);
                    batchEntity.put("ConfirmStatus", 1);
                    batchEntityList.add(batchEntity);
                    // 组装账号和参数
                    String accountID = batchNo.substring(batchNo.indexOf("_") + 1, batchNo.lastIndexOf("_"));
                    postJson.put("AccountID", accountID);
                    postJson.put("ConfirmType", 0);
                    postJson.put("BatchEntityList", batchEntityList);
                    logger.info("账单确认，携程结算批次确认接口请求数据：{}", postJson.toJSONString());
                    tripSyncLogParam.setRequesturl("https://ct.ctrip.com/SwitchApi/CorpSettlement/ConfirmAccCheck");
                    tripSyncLogParam.setRequestdata(postJson.toJSONString());
                    String result = HttpRetryServiceHelper.PostData("https://ct.ctrip.com/SwitchApi/CorpSettlement/ConfirmAccCheck", postJson.toJSONString());
                    tripSyncLogParam.setResponsedata(result);
                    JSONObject backJson = JSONObject.parseObject(result);
                    // A null confirm reply ends the whole method, so the remaining checkInfoList
                    // entries are not processed.
                    if (backJson == null) {
                        logger.info("账单确认，携程结算批次{}确认接口请求数据，backJson为空", batchNo);
                        resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4", "fi-er-opplugin"));
                        return;
                    } else {
                        logger.info("账单确认，携程结算批次{}确认接口返回数据：{}", batchNo, backJson.toJSONString());
                        JSONObject responseStatus = backJson.getJSONObject("Status");
                        if (responseStatus != null && "0".equals(responseStatus.getString("ErrorCode"))) {
                            tripSyncLogParam.setBillno(logBatchNo);
                            tripSyncLogParam.setStatus("A");
                            resultMap.put(logBatchNo, "success");
                        } else if (responseStatus != null) {
                            tripSyncLogParam.setBillno(logBatchNo);
                            tripSyncLogParam.setStatus("B");
                            tripSyncLogParam.setMessage(responseStatus.getString("Message"));
                            resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4", "fi-er-opplugin"));
                        }
                    }
                } else {
                    // On an amount mismatch nothing is confirmed. The formatted mismatch text,
                    // which names logBatchNo, becomes both the result and the log message.
                    tripSyncLogParam.setBillno(logBatchNo);
                    tripSyncLogParam.setStatus("B");
                    tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("账单%1$s的结算金额和携程方账单金额不一致，请核对。", "CheckingBillConfirmOp_3", "fi-er-opplugin"), logBatchNo));
                    logger.info("账单确认，{}携程返回金额和账单金额合计不一致，账单金额：{}，携程返回金额：{}", batchNo, data.getBigDecimal("consumeMoney"), consumeMoney);
                    resultMap.put(logBatchNo, String.format(ResManager.loadKDString("账单%1$s的结算金额和携程方账单金额不一致，请核对。", "CheckingBillConfirmOp_3", "fi-er-opplugin"), logBatchNo));
                }
                // In batch mode, one record clone is added per entry that reaches this point,
                // after its status has been set.
                tripSyncLogParamList.add(tripSyncLogParam.clone());
            } else if (paramValue == 3) {
                String subBatchNo = data.getString("subbatchno");
                // Sub-batch mode without a sub-batch number records a failure and stops the
                // method.
                if (StringUtils.isBlank(subBatchNo)) {
                    logger.info("账单确认，按子批次确认时，子批次号为空");
                    resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4", "fi-er-opplugin"));
                    return;
                } else {
                    JSONArray subAccCheckInfoList = accCheckInfo.getJSONArray("SubAccCheckInfoList");
                    // When this entry has no sub-batch rows, a failure is recorded and processing
                    // moves to the next entry.
                    if (subAccCheckInfoList == null || subAccCheckInfoList.isEmpty()) {
                        logger.info("账单确认，按子批次确认时，{}携程返回SubAccCheckInfoList为空,accCheckInfo：{}", subBatchNo, accCheckInfo.toJSONString());
                        resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4", "fi-er-opplugin"));
                        continue;
                    }
                    // Every sub-batch row is visited. A row whose number differs is only logged, so
                    // it cannot overwrite the result of the matching row; a sub-batch in no row gets
                    // no result and dealResultMap reports it as failed.
                    for (int j = 0; j < subAccCheckInfoList.size(); j++) {
                        // 获取当前明细行
                        JSONObject subAccCheckInfo = subAccCheckInfoList.getJSONObject(j);
                        // 判断是否符合批次号相同
                        if (subAccCheckInfo == null || !subBatchNo.equals(subAccCheckInfo.getString("SubAccCheckBatchNo"))) {
                            logger.info("账单确认，按子批次确认时，{}携程返回SubAccCheckBatchNo和子批次号不等,accCheckInfo：{}", subBatchNo, accCheckInfo.toJSONString());
                        } else {
                            // The adjusted receive amount of the matching sub-batch row is
                            // compared with the summed amount from the body, again using
                            // compareTo.
                            BigDecimal adjedReceiveMoney = TripClassUtil.getDefaultBigDecimal(subAccCheckInfo.getBigDecimal("AdjedReceiveMoney"));
                            //判断携程返回的 调整后的金额和账单的金额比较，如果相同则进行确认，否则不进行确认
                            if (data.getBigDecimal("consumeMoney").compareTo(adjedReceiveMoney) == 0) {
                                JSONArray subBatchEntityList = new JSONArray();
                                JSONObject batchEntity = new JSONObject();
                                batchEntity.put("BatchNo", subBatchNo);
                                batchEntity.put("ConfirmStatus", 1);
                                subBatchEntityList.add(batchEntity);
                                // Sub-batch confirmation sends ConfirmType 1 and a
                                // SubBatchEntityList, with no AccountID.
                                postJson.put("ConfirmType", 1);
                                postJson.put("SubBatchEntityList", subBatchEntityList);
                                logger.info("账单确认，携程结算子批次确认接口请求数据：{}", postJson.toJSONString());
                                tripSyncLogParam.setRequesturl("https://ct.ctrip.com/SwitchApi/CorpSettlement/ConfirmAccCheck");
                                tripSyncLogParam.setRequestdata(postJson.toJSONString());
                                String result = HttpRetryServiceHelper.PostData("https://ct.ctrip.com/SwitchApi/CorpSettlement/ConfirmAccCheck", postJson.toJSONString());
                                tripSyncLogParam.setResponsedata(result);
                                JSONObject backJson = JSONObject.parseObject(result);
                                if (backJson == null) {
                                    logger.info("账单确认，携程子结算批次{}确认接口请求数据，backJson为空", subBatchNo);
                                    resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4", "fi-er-opplugin"));
                                    // On a null reply a failure is recorded and the loop moves to
                                    // the next row, without adding a log record for this row.
                                    continue;
                                } else {
                                    logger.info("账单确认，携程结算批次{}确认接口返回数据：{}", subBatchNo, backJson.toJSONString());
                                    JSONObject responseStatus = backJson.getJSONObject("Status");
                                    if (responseStatus != null && "0".equals(responseStatus.getString("ErrorCode"))) {
                                        resultMap.put(logBatchNo, "success");
                                        // 系统间连接日志，状态成功，写入billno
                                        tripSyncLogParam.setBillno(logBatchNo);
                                        tripSyncLogParam.setStatus("A");
                                    } else if (responseStatus != null) {
                                        tripSyncLogParam.setStatus("B");
                                        tripSyncLogParam.setMessage(responseStatus.getString("Message"));
                                        resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4", "fi-er-opplugin"));
                                    }
                                }
                            } else {
                                tripSyncLogParam.setBillno(logBatchNo);
                                tripSyncLogParam.setStatus("B");
                                tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("账单%1$s的结算金额和携程方账单金额不一致，请核对。", "CheckingBillConfirmOp_3", "fi-er-opplugin"), logBatchNo));
                                logger.info("账单确认，携程返回金额和账单金额合计不一致{}，账单金额：{}，携程返回金额：{}", subBatchNo, data.getBigDecimal("consumeMoney"), adjedReceiveMoney);
                                resultMap.put(logBatchNo, String.format(ResManager.loadKDString("账单%1$s的结算金额和携程方账单金额不一致，请核对。", "CheckingBillConfirmOp_3", "fi-er-opplugin"), logBatchNo));
                            }
                            // A record is added only for a matching row that reaches this point,
                            // after its status has been set.
                            tripSyncLogParamList.add(tripSyncLogParam.clone());
                        }
                    }
                }
            }
        }

    }


    /**
     * 差旅壹号处理返回值，以单号作为key
     */
    private void dealTravelNoOneResult(JSONArray jsonArray, String errcodeKey, Map<String, String> resultMap, JSONObject travelNoOneJson) {
        // The bill numbers that were sent are collected first, so that any the reply does not
        // mention can be marked failed at the end.
        Set<String> billNoSet = Sets.newHashSetWithExpectedSize(16);
        for (int i = 0; i < jsonArray.size(); i++) {
            String billNo = jsonArray.getJSONObject(i).getString("billNo");
            billNoSet.add(billNo);
        }
        List<String> billNoList = new ArrayList<>(billNoSet);
        if (travelNoOneJson != null) {
            Object result = travelNoOneJson.get("result");
            // Without a result object, every bill that was sent fails.
            if (result == null) {
                logger.info("返参解析异常{}", travelNoOneJson);
                for (String billNo : billNoList) {
                    resultMap.put(billNo, String.format(ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_02", "fi-er-formplugin"), billNo));
                }
                return;
            }
            // result is read as a map from bill number to an object holding "left", which is
            // "true" on success, and "right", which holds the error text.
            Map<String, JSONObject> returnResultMap = (Map<String, JSONObject>) result;
            Set<Map.Entry<String, JSONObject>> entries = returnResultMap.entrySet();
            for (Map.Entry<String, JSONObject> entry : entries) {
                String billNo = entry.getKey();
                JSONObject value = entry.getValue();
                String left = value.getString("left");
                if ("true".equals(left)) {
                    // 系统间连接日志，状态成功，写入billno
                    tripSyncLogParam.setBillno(billNo);
                    tripSyncLogParam.setStatus("A");
                    tripSyncLogParam.setBillno(billNo);
                    resultMap.put(billNo, "success");
                    continue;
                }
                String right = value.getString("right");
                // 如果已确认或者已锁定则之前确认过，忽略此异常，直接反写状态
                if (right.contains(ResManager.loadKDString("已确认", "OrderBillListForEM_11", "fi-er-formplugin")) || right.contains(ResManager.loadKDString("已锁定", "CheckingBillConfirmOp_03", "fi-er-formplugin"))) {
                    // The shared log record is not touched in this case, so it keeps whatever the
                    // previous bill set.
                    resultMap.put(billNo, "success");
                } else {
                    resultMap.put(billNo, right);
                    tripSyncLogParam.setBillno(billNo);
                    tripSyncLogParam.setStatus("B");
                    tripSyncLogParam.setMessage(right);
                }
            }
            Set<String> resultBillNos = resultMap.keySet();
            // Bills that were sent but that the reply did not mention get the generic failure
            // text.
            billNoList.removeAll(resultBillNos);
            if (CollectionUtils.isNotEmpty(billNoList)) {
                billNoList.forEach(v -> resultMap.put(v, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_02", "fi-er-formplugin")));
            }
        }
    }


    /**
     * 构造差旅壹号单据确认参数
     */
    private JSONObject buildTravelNoOneConfirmBodyParams(String billNum, List<DynamicObject> dynamicObjects, Integer count) {
        // companyId is taken from the supplier's configured "orationid" entry.
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.CHAILVYIHAO.name());
        String companyId = supplierMap.get("orationid");
        JSONObject dataObject = new JSONObject();
        dataObject.put("billNo", billNum);
        // 账单类型（1月结2单结 ）
        dataObject.put("confirmType", 1);
        // 账单状态（1确认 0取消确认）
        dataObject.put("confirmState", 1);
        dataObject.put("corpConfirmName", RequestContext.get().getUserName());
        dataObject.put("corpNo", companyId);
        // When the ttrip_orderbill_confirm option is on, the body also carries the detail count
        // and the group's summed settlementamount. A group is never empty, so get() always has a
        // value.
        if (TripSyncConfigUtil.getBoolean("ttrip_orderbill_confirm")) {
            dataObject.put("totalConsumeNum", count);
            BigDecimal settlementAmount = dynamicObjects.stream().map(v -> v.getBigDecimal("settlementamount")).reduce(BigDecimal::add).get();
            // A zero total is sent as BigDecimal.ZERO, so 0.00 goes out as 0. Any other total
            // keeps its scale.
            dataObject.put("consumeMoney", BigDecimal.ZERO.compareTo(settlementAmount) == 0 ? BigDecimal.ZERO : settlementAmount);
        }
        return dataObject;
    }

    /**
     * Builds the signed DIDI body for one bill. The channel and company ids come from the supplier
     * config, the token from the cache, the timestamp is Unix seconds (12345678 ms gives "12345"),
     * and business_type is the code from buildFilter.
     */
    private JSONObject buildDiDiConfirmBodyParams(String billNum, String businessType) {
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.DIDI.name());
        String client_id = supplierMap.get("appkey");
        String company_id = supplierMap.get("orationid");
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        JSONObject jsonObject = new JSONObject();
        String signKey = supplierMap.get("reservedfield1");
        String access_token = DiDiServiceUtil.getCacheToken(new Date());
        // Without a token, the whole validation stops with a business exception before any request
        // is sent.
        if (access_token == null) {
            throw new KDBizException(ResManager.loadKDString("商旅集成，无法获取滴滴token，请检查配置。", "CheckingBillConfirmOp_12", "fi-er-opplugin"));
        }
        // 账单号
        jsonObject.put("bill_id", billNum);
        // 渠道ID
        jsonObject.put("client_id", client_id);
        // 公司ID
        jsonObject.put("company_id", company_id);
        // 授权token
        jsonObject.put("access_token", access_token);
        // Unix时间戳（秒）
        jsonObject.put("timestamp", timestamp);
        // 业务类型
        jsonObject.put("business_type", businessType);
        // The sign is computed over the fields set so far, so fields added after this line would
        // not be covered by it.
        String sign = DiDiServiceUtil.genSign(jsonObject, signKey);
        // 签名
        jsonObject.put("sign", sign);
        logger.info("商旅集成,滴滴确认账单,上送数据postdata: " + SerializationUtils.toJsonString(jsonObject));
        return jsonObject;
    }

    /**
     * Uses the first bill of the group to find its settlement row, matching checkingbillnum, in
     * the detail entity named by formid. It returns that row's batchno and subbatchno together
     * with the group's summed settlementamount. If no row is found, the empty object is returned
     * and sendRequest skips it because it has no batchNo.
     */
    private JSONObject buildXieChengConfirmBodyParams(String billNum, List<DynamicObject> dynamicObjects) {
        DynamicObject checkingBill = dynamicObjects.get(0);
        // 查询结算批次和子批次
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(checkingBill.getString("formid"), "batchno,subbatchno", new QFilter[]{new QFilter("checkingbillnum", "=", checkingBill.getString("billnum"))});
        JSONObject jsonObject = new JSONObject();
        if (dynamicObject == null) {
            logger.info("账单确认，根据月结账单号查询结算单未查询到，结算单类型为：{},月结账单号为:{}", checkingBill.getString("formid"), checkingBill.getString("billnum"));
            return jsonObject;
        }
        jsonObject.put("batchNo", dynamicObject.getString("batchno"));
        jsonObject.put("subbatchno", dynamicObject.getString("subbatchno"));
        BigDecimal settlementAmount = dynamicObjects.stream().map(v -> v.getBigDecimal("settlementamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        jsonObject.put("consumeMoney", settlementAmount);
        return jsonObject;
    }

    /**
     * 初始化同步日志
     */
    public void initSyncLogParam(String server) {
        // Sets up the record for one supplier call. The function name is the localized confirm
        // label, and the server name comes from the cached er_biz_info whose number equals the
        // supplier code; it stays empty when there is none.
        tripSyncLogParam = new TripSyncLogParam();
        String functionname = ResManager.loadKDString("月结账单确认", "CheckingBillConfirmOp_15", "fi-er-opplugin");
        QFilter filter = new QFilter("number", "=", server);
        DynamicObject cacheObject = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", "name", new QFilter[]{filter});
        String servername = "";
        if (null != cacheObject) {
            servername = cacheObject.getString("name");
        }
        // The trace id comes from the current request, and the sync time is set to the moment the
        // record is created.
        tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), servername, functionname);
        tripSyncLogParam.setSynctime(new Date());
    }
}
