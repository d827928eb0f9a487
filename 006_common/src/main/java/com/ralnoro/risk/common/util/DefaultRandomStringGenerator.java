/*
 * RandomStringGenerator that passes each requested length straight to SubmitUtils.randomString.
 */
package com.ralnoro.risk.common.util;

import com.ralnoro.risk.common.mva.SubmitUtils;

public class DefaultRandomStringGenerator implements RandomStringGenerator
{

	public String randomString(int len)
	{
		return SubmitUtils.randomString(len);
	}

}
