/*
 * Holds the change bill's primary key, its loaded object and the entity number as read-only
 * values, passed to IHandleBatchBomEcoExt; the 0L initializer is always replaced by the
 * constructor.
 */
package kd.mmc.pdm.business.ext;

import kd.bos.dataentity.entity.DynamicObject;

public class HandleBatchBomEcoArgs{
	public HandleBatchBomEcoArgs(Long ecoPk, DynamicObject ecoDO, String entityNumber) {
		super();
		this.ecoPk = ecoPk;
		this.ecoDO = ecoDO;
		this.entityNumber = entityNumber;
	}
	
	private Long ecoPk = 0L;
	private DynamicObject ecoDO;
	private String entityNumber;
	
	public Long getEcoPk() {
		return ecoPk;
	}
	public DynamicObject getEcoDO() {
		return ecoDO;
	}
	public String getEntityNumber() {
		return entityNumber;
	}
	
}
