/*
 * Spring factory bean that copies a supplied map into one Properties object when constructed,
 * rejecting a null map, and returns that same instance from every getObject call, which matches
 * isSingleton returning true.
 */
package com.ralnoro.risk.common.spring;

import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.FactoryBean;

/**
 * Factory for creating/initializing java properties
 */
public class PropertiesFactoryBean implements FactoryBean
{
	Properties _properties;

	public PropertiesFactoryBean(Map properties)
	{
		_properties = new Properties();
		if(properties==null)
			throw new IllegalArgumentException("properties cannot be null");
		_properties.putAll(properties);
	}

	public Object getObject() throws Exception
	{
		return _properties;
	}

	public Class getObjectType()
	{
		return Properties.class;
	}

	public boolean isSingleton()
	{
		return true;
	}

}
