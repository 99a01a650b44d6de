/*
 * Validates trip request bills for a trip change and, once the operation's transaction ends,
 * stores a snapshot of every current trip entry row in the change history entry. The validator
 * rejects bills that come from a travel loan, are not in status E, or have a reimbursement count
 * above zero. For each bill that goes on, endOperationTransaction sets ischange and appends one
 * history row per trip row, then saves the whole batch. The key/value pairs of
 * TripReqChangeUtil.getTriphistoryMappingresult drive the copy: each value is read from a trip row
 * and written to the key on the history row.
 */
package kd.fi.er.opplugin.trip.change;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripReqChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ErBillStatusEnum;

/**
 * 行程信息变更
 */
public class TripEntryInfoChangeOP extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		/* 出差借款单 */
		fieldKeys.add("isloan");
		/* 已报销次数 */
		fieldKeys.add("reimbursetime");
		/* 单据状态 */
		fieldKeys.add("billstatus");
		/* 已行程变更 */
		fieldKeys.add("ischange");
		/* 行程历史信息 */
		fieldKeys.add("srcentryid");
		// srcentrydata holds a short preview of the row's JSON, and srcentrydata_tag holds the
		// full JSON, as set in addTripEntryHistory.
		fieldKeys.add("srcentrydata");
		fieldKeys.add("srcentrydata_tag");
		fieldKeys.add("changetime");
		fieldKeys.add("changer");

		// 行程明细
		for(Map.Entry<String, String> entry : TripReqChangeUtil.getTriphistoryMappingresult().entrySet()) {
			fieldKeys.add(entry.getKey());
			fieldKeys.add(entry.getValue());
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		//添加校验器对于表体中行程信息的校验
		addTripEntryChangeValidator(e);
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] bills = e.getDataEntities();
		// An empty batch skips both the history step and the save.
		if(bills.length > 0) {
			//行程变更
			billsEntryChange(bills);
			//保存
			SaveServiceHelper.save(bills);
		}
	}
	
	/**
	 * 行程变更
	 * @param bills
	 */
	protected void billsEntryChange(DynamicObject[] bills) {
		// Trip rows are left as they are; only flags and history rows are added, and the save in
		// endOperationTransaction persists them.
		for(DynamicObject bill : bills) {
			//将单据的已行程变更字段设置为true
			bill.set("ischange", Boolean.TRUE);
			//添加行程历史数据到变更明细中
			addTripEntryHistory(bill);
		}
	}
	
	/**
	 * 添加行程历史信息
	 * @param bill
	 */
	protected void addTripEntryHistory(DynamicObject bill) {
		// 行程明细
        DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
        // 行程变更历史
        DynamicObjectCollection historyColl = bill.getDynamicObjectCollection("tripchangehistoryentry");
        // 更改时间
        Date changeDate = new Date();
        // All history rows of one call share changeDate, which lets the revoke operation pick out
        // this change by matching changetime.
        for (int i = 0; i < tripColl.size(); i++) {
            DynamicObject oldTripEntry = tripColl.get(i);
            DynamicObject newHistory = historyColl.addNew();

            // The revoke operation matches restored rows to current trip rows by this primary key.
            newHistory.set("srcentryid", oldTripEntry.getPkValue());
            //源数据
            String srcData = SerializationUtils.toJsonString(oldTripEntry);
            // A 250-character JSON string becomes its first 100 characters plus "...", 103 in all;
            // strings of 100 characters or fewer are stored whole.
            newHistory.set("srcentrydata", srcData.length()>100?srcData.substring(0, 100)+"...":srcData);
            newHistory.set("srcentrydata_tag", srcData);
            newHistory.set("changetime", changeDate);
            // 变更人
            newHistory.set("changer_id", CommonServiceHelper.getCurrentUserID());
            
            // 变更的内容
            for(Map.Entry<String, String> mappingEntry : TripReqChangeUtil.getTriphistoryMappingresult().entrySet()) {
            	String mappingKey = mappingEntry.getKey();
            	String value = mappingEntry.getValue();
            	// The seq mapping is rewritten so both sides use the plain seq property, and the
            	// history row keeps the trip row's sequence.
            	if("tripchangehistoryentry.seq".equals(mappingKey)) {
            		mappingKey = "seq";
            		value = "seq";
            	}
            	// Multi-value base data is rebuilt row by row on the history side, each new row
            	// holding only the base data primary key in fbasedataid_id.
            	if(oldTripEntry.get(value) instanceof DynamicObjectCollection) {
            		DynamicObjectCollection historyCollection = newHistory.getDynamicObjectCollection(mappingKey);
            		for(DynamicObject d:oldTripEntry.getDynamicObjectCollection(value)) {
            			DynamicObject n = historyCollection.addNew();
        				n.set("fbasedataid_id", ErCommonUtils.getPk(d.getDynamicObject("fbasedataid")));
            		}
            	}else {
            		newHistory.set(mappingKey,oldTripEntry.get(value));
            	}
            }

        }
	}
	
	/**
	 * Registers the eligibility validator; it is protected so that subclasses can replace it.
	 */
	protected void addTripEntryChangeValidator(AddValidatorsEventArgs e) {
		e.addValidator(new TripEntryInfoChangeValidator());
	}
	/**
	 * Returns a new validator instance, separate from the one registered in onAddValidators.
	 */
	public AbstractValidator getTripEntryInfoChangeValiator() {
		return new TripEntryInfoChangeValidator();
	}
	
	
	/**
	 * The checks are an else-if chain, so a bill gets at most one message, and the loan check
	 * comes before the status and reimbursement checks.
	 */
	private static class TripEntryInfoChangeValidator extends AbstractValidator {

		@Override
		public void validate() {
			ExtendedDataEntity[] dataEntities = this.getDataEntities();
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject billObj = dataEntity.getDataEntity();
				/* 来源出差借款时，不可变更 */
				if (billObj.getBoolean("isloan")) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("出差借款单不能变更。",
							"TripEntryInfoChangeOP_0", "fi-er-opplugin"));
				/* 未审核通过不可变更 */
				}else if (!billObj.getString("billstatus").equals(ErBillStatusEnum.E.name())) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("只有审核通过的出差申请单才能变更。",
							"TripEntryInfoChangeOP_1", "fi-er-opplugin"));
				/*已有关联报销单据不可变更 */
				} else if(billObj.getInt("reimbursetime")>0){
					this.addErrorMessage(dataEntity, ResManager.loadKDString("出差申请单已经报销，不能变更。",
							"TripEntryInfoChangeOP_2", "fi-er-opplugin"));
				}

			}
		}

	}

}
