/*
 * Maps each gallery kind to the string key it carries, and provides a static lookup that turns a
 * key string back into its constant.
 */
package com.gartevex.appycouple.model;

import java.util.HashMap;
import java.util.Map;

public enum GalleryType
{
	GalleryTypeDefault(""),
	GalleryTypePhotoStream("photoStream"),
	GalleryTypeStories("engagement"),
	GalleryTypePeople("people");
	
	private final String value;
	
	GalleryType(String newValue)
	{
		value = newValue;
	}
	public String getValue() { return value; }
	
	private static final Map<String, GalleryType> typesByValue = new HashMap<String, GalleryType>();
	
	static 
	{
		for (GalleryType type : GalleryType.values()) 
		{
			typesByValue.put(type.value, type);
		}
	}
	
	public static GalleryType forValue(String value) 
	{
		// Unknown strings, and null (HashMap accepts a null key), fall back to GalleryTypeDefault,
		// so callers never get null back.
		return typesByValue.containsKey(value) ? typesByValue.get(value) : GalleryTypeDefault;
	}	
}
