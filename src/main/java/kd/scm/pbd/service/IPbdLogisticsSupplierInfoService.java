package kd.scm.pbd.service;

import java.util.Map;

/** Logistics suppliers: save one, or match a tracking number to one. */
public interface IPbdLogisticsSupplierInfoService {
    Long saveSupplierInfo(Map<String, String> paramMap);

    /**
     * Throws KDException when the number matches no supplier.
     */
    Long matchFullLogisticsSupplierId(String logisticsNum);
}
