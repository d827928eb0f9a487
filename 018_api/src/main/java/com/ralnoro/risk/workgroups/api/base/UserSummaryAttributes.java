/*
 * Adds no fields to BaseAttributes. The class annotations make Jackson read and write it with
 * UserSummaryAttributesDeserializer and UserSummaryAttributesSerializer, and the int constructor
 * passes its version to BaseAttributes.
 */
package com.ralnoro.risk.workgroups.api.base;

import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonDeserialize(using = UserSummaryAttributesDeserializer.class)
@JsonSerialize(using = UserSummaryAttributesSerializer.class)
public class UserSummaryAttributes extends BaseAttributes {
	public UserSummaryAttributes() 	{}
	
	public UserSummaryAttributes( int version ) {
		super(version);
	}
}
