/*
 * Declares lookups of product information for a ui string and of general system information.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.rest.reps.ProductInfoRep;
import com.ralnoro.stress.rest.reps.SystemInfoRep;

public interface ISystemInfoService {
	public ProductInfoRep getProductInfo(String ui) throws Exception;
	public SystemInfoRep getSysInfo() throws Exception;
}
