/*
 * Holds the parts of one billing pool record: five header-level parts, each a PoolFieldModel, and
 * a list of relation rows. Callers set the parts they have, and getHeadParts hands back the ones
 * that are set so their field maps can be applied together.
 */
package kd.fi.er.common.model.invoice.pool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Everything needed to make one billing pool record from one invoice. */
public class PoolGenerateModel {

    private PoolHeadModel poolHeadModel;
    private PoolSellerPurchaserModel poolSellerPurchaserModel;
    private PoolTravelModel poolTravelModel;
    private PoolAmountModel poolAmountModel;
    private PoolOtherModel poolOtherModel;
    /**
     * Starts as an empty list rather than null, so rows can be added through getPoolRelationModels
     * without a setter call; passing null to the setter replaces it.
     */
    private List<PoolRelationModel> poolRelationModels = new ArrayList<>();

    public void setPoolHeadModel(PoolHeadModel m) { this.poolHeadModel = m; }
    public void setPoolSellerPurchaserModel(PoolSellerPurchaserModel m) { this.poolSellerPurchaserModel = m; }
    public void setPoolTravelModel(PoolTravelModel m) { this.poolTravelModel = m; }
    public void setPoolAmountModel(PoolAmountModel m) { this.poolAmountModel = m; }
    public void setPoolOtherModel(PoolOtherModel m) { this.poolOtherModel = m; }
    public List<PoolRelationModel> getPoolRelationModels() { return poolRelationModels; }
    public void setPoolRelationModels(List<PoolRelationModel> m) { this.poolRelationModels = m; }

    /** The header-level parts that are set (relations excluded). */
    public List<PoolFieldModel> getHeadParts() {
        List<PoolFieldModel> parts = new ArrayList<>(Arrays.asList(poolHeadModel, poolSellerPurchaserModel, poolTravelModel, poolAmountModel, poolOtherModel));
        parts.removeIf(p -> p == null);
        return parts;
    }
}
