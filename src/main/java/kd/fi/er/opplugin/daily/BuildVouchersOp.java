/*
 * Guards voucher generation. A config flag, read once when the plugin is created, switches the
 * plugin on or off. When enabled, a validator rejects records that already have a voucher unless
 * their share rule is "monthrule". The transaction start also sets ignoretemplateunique to "true"
 * on the operation option. When disabled, neither step is applied.
 */
package kd.fi.er.opplugin.daily;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErStdConfig;

public class BuildVouchersOp extends AbstractOperationServicePlugIn {

	private boolean disabled = ErStdConfig.getBoolean("BuildVouchersOp_disabled");

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Both fields are loaded so the validator below can read them.
		List<String> keyList = e.getFieldKeys();
		keyList.add("hasvoucher");
		keyList.add("sharerule");
	}

	@Override

	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		if (disabled) {
			return;
		}

		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
					DynamicObject dataEntity = extendedDataEntity.getDataEntity();
					boolean hasvoucher = dataEntity.getBoolean("hasvoucher");
					boolean monthrule = "monthrule".equals(dataEntity.getString("sharerule"));
					// For example, a record with hasvoucher true and sharerule "monthrule" passes,
					// while the same record with any other rule is rejected.
					if (hasvoucher && !monthrule) {
						this.addErrorMessage(extendedDataEntity,
								ResManager.loadKDString("已生成凭证的非按月分摊的单据，不允许重复生成凭证。", "BuildVouchersOp_0",
										"fi-er-opplugin"));
					}
				}
			}
		});
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		if (disabled) {
			return;
		}

		OperateOption option = this.getOption();
		// The option is set only when the plugin is enabled, for every record in the operation.
		option.setVariableValue("ignoretemplateunique", "true");
	}

}
