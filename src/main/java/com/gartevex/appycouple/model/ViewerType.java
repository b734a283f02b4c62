/*
 * Maps each viewer role to an integer code, and provides a static lookup that turns a code back
 * into its constant.
 */
package com.gartevex.appycouple.model;

import java.util.HashMap;
import java.util.Map;

public enum ViewerType
{
	ViewerTypeAdmin(0),
	ViewerTypeApprovedGuest(1),
	ViewerTypeUnapprovedGuest(2);
	
	private final Integer value;
	
	ViewerType(Integer newValue)
	{
		value = newValue;
	}
	public Integer getValue() { return value; }
	
	private static final Map<Integer, ViewerType> typesByValue = new HashMap<Integer, ViewerType>();
	
	static 
	{
		for (ViewerType type : ViewerType.values()) 
		{
			typesByValue.put(type.value, type);
		}
	}
	
	public static ViewerType forValue(Integer value) 
	{
		// Unmatched codes, including null, resolve to ViewerTypeUnapprovedGuest rather than null,
		// so callers always receive a constant.
		return typesByValue.containsKey(value) ? typesByValue.get(value) : ViewerTypeUnapprovedGuest;
	}	
}
