/*
 * An update service of engineering change orders: applies a change order's changes to the data
 * it changes and returns a message ("" or null when all went well).
 */
package kd.mmc.pdm.business.ecoplatform.service;

import kd.bos.dataentity.entity.DynamicObject;

public interface IECNUpdateService {

    String execUpdate(DynamicObject ecnBill);
}
