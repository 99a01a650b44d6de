/*
 * Revokes the latest trip change on trip request bills that are in status A or D. After the
 * transaction, each bill's trip entries are restored from the history rows with the newest
 * changetime, and those rows are then deleted. The status is set to B, and the header amounts are
 * summed again from the trip rows. All bills are then saved and sent through the er_tripreqbill
 * audit operation, and a KDException is thrown with the merged messages if the audit fails.
 * Properties move between trip rows and history rows through the same TripReqChangeUtil mapping
 * that TripEntryInfoChangeOP uses to write them.
 */
package kd.fi.er.opplugin.trip.change;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripReqChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ErBillStatusEnum;

public class TripEntryInfoRevokeOP extends AbstractOperationServicePlugIn {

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
		fieldKeys.add("srcentrydata");
		fieldKeys.add("srcentrydata_tag");
		fieldKeys.add("changetime");
		fieldKeys.add("changer");
		// 行程信息
		fieldKeys.add("rstartdate");
		fieldKeys.add("rfirstenddate");
		fieldKeys.add("renddate");
		fieldKeys.add("rvehicle");
		fieldKeys.add("rfrom");
		fieldKeys.add("rto");
		fieldKeys.add("rfirstto");
		// The header amount fields are loaded because revokeHeadAmount overwrites amount,
		// approveamount and encashamount.
		fieldKeys.add("amount");
		fieldKeys.add("approveamount");
		fieldKeys.add("notpayamount");
		fieldKeys.add("encashamount");
		fieldKeys.add("loanamount");
		fieldKeys.add("accountentry");

		// 行程明细
		for(Map.Entry<String, String> entry : TripReqChangeUtil.getTriphistoryMappingresult().entrySet()) {
			fieldKeys.add(entry.getKey());
			fieldKeys.add(entry.getValue());
		}

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		//行程撤销校校验器
		e.addValidator(new TripEntryInfoRevokeValidator());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] bills = e.getDataEntities();
		// Restoring, saving and auditing happen in this order, so the audit runs on the restored
		// entries that have already been persisted.
		if (bills.length > 0) {
			//执行撤销，恢复行程信息
			doRevoke(bills);

			//持久化
			SaveServiceHelper.save(bills);
			//重新审核单据
			Object[] ids = new Object[bills.length];
			// The audit operation takes primary keys rather than entities, so the keys are
			// collected in batch order.
			for (int index = 0; index < bills.length; index++) {
				ids[index] = bills[index].getPkValue();
			}
			OperateOption op = OperateOption.create();
			op.setVariableValue("WF", String.valueOf(true));
			//执行审核操作
			OperationResult res = OperationServiceHelper.executeOperate("audit", "er_tripreqbill", ids, op);
			//审核失败
			if(!res.isSuccess()) {
				// The combined text fills the %1$s slot of the localized failure message.
				StringBuilder tips = buildErrorInfoBuilder(res);
				throw new KDException(String.format(ResManager.loadKDString("行程撤销失败：%1$s",
						"TripEntryInfoRevokeOP_0", "fi-er-opplugin"),tips.toString()));
			}
		}
	}

	/**
	 * Joins the global message with each error's message and puts no separator between them; a
	 * message "A" with errors "B" and "C" gives "ABC".
	 */
	private StringBuilder buildErrorInfoBuilder(OperationResult res) {
		StringBuilder tips = new StringBuilder();
		//全局的信息
		if (null != res.getMessage()) {
			tips.append(res.getMessage());
		}
		//更多的错误信息
		if (null != res.getAllErrorInfo() && res.getAllErrorInfo().size() > 0) {
			List<OperateErrorInfo> list = res.getAllErrorInfo();
			list.stream().forEach(p -> tips.append(p.getMessage()));
		}
		return tips;
	}

	/**
	 * 撤销实现
	 * @param bills
	 */
	private void doRevoke(DynamicObject[] bills) {
		// Every bill of the batch is restored before all of them are saved and audited again.
		for (DynamicObject bill : bills) {
			doRevoke(bill);
		}
	}

	private void doRevoke(DynamicObject bill) {
		//变更历史明细
		DynamicObjectCollection historyEntities = bill.getDynamicObjectCollection("tripchangehistoryentry");
		// A bill with no history rows keeps its current entries, status and amounts.
		if (historyEntities.size() == 0)
			return;
		//最近一次变更时间
		Optional<DynamicObject> optional = historyEntities.stream()
				.max(Comparator.comparing(e -> e.getDate("changetime")));
		Date maxDate;
		if (optional.isPresent()) {
			maxDate = new Date(optional.get().getDate("changetime").getTime());
		} else {
			maxDate = new Date(historyEntities.get(0).getDate("changetime").getTime());
		}
		// Every row carrying the newest timestamp belongs to the latest change. With three rows at
		// T1 and two at a later T2, only the two T2 rows are restored.
		List<DynamicObject> upToDate = historyEntities.stream()
				.filter(v -> v.getDate("changetime").compareTo(maxDate) == 0).collect(Collectors.toList());
		DynamicObjectCollection currentEntities = bill.getDynamicObjectCollection("tripentry");
		//交换行程明细并清空历史行程信息
		compareAndSwapEntities(currentEntities, upToDate);

		// History rows of earlier changes remain, and ischange is cleared only when none are left.
		historyEntities.removeAll(upToDate);
		if (historyEntities.size() == 0) {
			bill.set("ischange", false);
		}
		// Status B is set before the audit that endOperationTransaction runs after saving.
		bill.set("billstatus", "B");
		
		//根据行程明细同步抬头金额信息
		revokeHeadAmount(bill);
		
		CommonServiceHelper.executeRedundancyField(bill);
	}

	/**
	 * Adds up tripamount and tripaccappamount over all trip rows. Rows with 100/90 and 50/40 give
	 * an amount of 150, and 130 for both approveamount and encashamount; with no rows, all three
	 * become zero.
	 */
	private void revokeHeadAmount(DynamicObject bill) {
		//行程申请总额
		BigDecimal totalAmount = BigDecimal.ZERO;
		//通过后行程总额 	
		BigDecimal totalAccAppAmount = BigDecimal.ZERO;

		DynamicObjectCollection entries = bill.getDynamicObjectCollection("tripentry");
		for(int i = 0; i < entries.size(); i ++) {
			//行程申请金额
			BigDecimal tripAmount = entries.get(i).getBigDecimal("tripamount");
			totalAmount = totalAmount.add(tripAmount);
			//通过后行程总额 	
			BigDecimal tripAccAppAmount = entries.get(i).getBigDecimal("tripaccappamount");
			totalAccAppAmount = totalAccAppAmount.add(tripAccAppAmount);
		}
		bill.set("amount", totalAmount);
		bill.set("approveamount", totalAccAppAmount);
		bill.set("encashamount", totalAccAppAmount);
	}
	
	/**
	 * 撤销变更
	 * @param currentEntities  原行程明细
	 * @param historyEntities  历史行程明细
	 */
	@SuppressWarnings("unchecked")
	private void compareAndSwapEntities(DynamicObjectCollection currentEntities, List<DynamicObject> historyEntities) {
		// Collectors.toMap throws IllegalStateException if two of the latest rows share a
		// srcentryid, so each source row must appear at most once in one change.
		Map<Long, DynamicObject> historyEntitiesMap = historyEntities.stream()
				.collect(Collectors.toMap(v -> v.getLong("srcentryid"), v -> v));
		List<DynamicObject> removeList = new ArrayList<>(currentEntities.size());
		for (final DynamicObject entry : currentEntities) {
			// The cast expects trip entry primary keys to be Long values.
			final Long entryId = (Long) entry.getPkValue();
			if (historyEntitiesMap.containsKey(entryId)) {
				// Matched rows are overwritten in place and taken out of the map, so the map ends
				// up holding only history rows that have no current row.
				this.swap(entry, historyEntitiesMap.remove(entryId));
			} else {
				// Current rows that have no history row in this change are removed, because the
				// restored state did not contain them.
				removeList.add(entry);
			}
		}

		currentEntities.removeAll(removeList);
		for (final Map.Entry<Long, DynamicObject> historyEntry : historyEntitiesMap.entrySet()) {
			// Rows that no longer exist are added back as new rows with the history values, so
			// they get new primary keys instead of srcentryid.
			final DynamicObject newRow = currentEntities.addNew();
			this.swap(newRow, historyEntry.getValue());
		}

	}
	
	/**
	 * 交换两个单据条目的对应属性值
	 * @param current
	 * @param item
	 */
	@SuppressWarnings("unchecked")
	private void swap(DynamicObject current, DynamicObject item) {

		// This goes the opposite way to TripEntryInfoChangeOP: the key property is read from the
		// history row, and the value property is written to the trip row.
		final Map<String, String> propMap = TripReqChangeUtil.getTriphistoryMappingresult();
		for (final Map.Entry<String, String> entry : propMap.entrySet()) {
			String propKey = entry.getKey();
			String value = entry.getValue();
        	if("tripchangehistoryentry.seq".equals(propKey)) {
        		propKey = "seq";
        		value = "seq";
        	}
        	 //行程明细--费用项目--费用等级 由于新旧数据不在一个分录（一多），直接覆盖
        	if(item.get(propKey) instanceof DynamicObjectCollection) {
        		DynamicObjectCollection curr = current.getDynamicObjectCollection(value);
        		// 清空原来所有的
        		for (int index = curr.size() - 1; index >= 0; index--) {
        			curr.remove(index);
				}
        		for(DynamicObject d :item.getDynamicObjectCollection(propKey)) {
        			Long hisBaseDataId = ErCommonUtils.getPk(d.getDynamicObject("fbasedataid"));
        			DynamicObject n = curr.addNew();
        			n.set("fbasedataid_id", hisBaseDataId);
        		}
        	}else {
        		current.set(value, item.get(propKey));
        	}
        }
		
	}
	
	/**
	 * Only status A or D passes; any other status adds one error message for that bill.
	 */
	private static class TripEntryInfoRevokeValidator extends AbstractValidator {

		@Override
		public void validate() {
			ExtendedDataEntity[] dataEntities = this.getDataEntities();
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject billObj = dataEntity.getDataEntity();
				if (!(billObj.getString("billstatus").equals(ErBillStatusEnum.A.name()) ||
						billObj.getString("billstatus").equals(ErBillStatusEnum.D.name()))){
					this.addErrorMessage(dataEntity, ResManager.loadKDString("只有单据状态为“暂存”或“审核不通过”的单据才允许撤销变更。",
							"TripEntryInfoRevokeOP_1", "fi-er-opplugin"));
				}
			}
		}
	}
}
