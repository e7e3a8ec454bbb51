/*
 * Holds one shared, process-wide table from integer keys to MDC names, kept sorted by key. append
 * adds a new name under a key equal to the current entry count, and compact renumbers the names to
 * 0..n-1. The lookups translate in both directions, including the 1-based "mdcN" form.
 */
package com.braterio.logfaces.server.conf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class MdcMap {

   
	private static Map<Integer, String> map = new TreeMap<Integer, String>();

	
	public static void put(int key, String value) {
        map.put(key, value);
    }

	
	public static void append(String value) {
		
		// Null, empty and already present names are ignored.
		if(value != null && map.containsValue(value)) {
			return;
		}
		
		if(value != null && !value.isEmpty()) {
    		// The key is the entry count, so {0:a, 5:b} plus c gives key 2.
    		map.put(map.keySet().size(), value);
    	}

	}


	/**
	 * Re-appends the names in key order, so {0:a, 3:b, 7:a} becomes {0:a, 1:b}.
	 */
	public static void compact() {
		Collection<String> names = new ArrayList<String>(map.values());
		map.clear();
		for(String name : names) {
			append(name);			
		}
	}
	
	
	public static void clear() {
		map.clear();
	}
	
	
	public static int getSize() {
		return map.size();
	}

	
	/**
	 * Returns the live view; later changes to the map show through it.
	 */
	public static Collection<String> getNames() {
		return map.values();
	}
	

	public static Collection<Integer> getKeys() {
		return map.keySet();
	}

	
	public static String getName(int key) {
        return map.get(key);
    }
	

	/**
	 * accepts 'mdc1', 'mdc2'... (mapped to keys 0, 1...) as well as plain keys like '0'
	 */
    public static String getName(String key) {
    	try {
	    	if(key.startsWith("mdc")) {
	    		return getName(Integer.parseInt(StringUtils.substringAfter(key, "mdc")) - 1);
	    	} 
	    	return map.get(Integer.parseInt(key));
    	} catch(NumberFormatException e) {
    		// not a numeric key
    		return null;
    	}
    }

	/**
	 * Linear scan in key order; returns -1 for null or an unknown name.
	 */
	public static int getKey(String mappedValue) {
		
		if(mappedValue == null) {
			return -1;
		}
		
		for(int key : map.keySet()) {
			if(mappedValue.equals(map.get(key))){
				return key;
			}
		}
		
		return -1;
		
	}


	/**
	 * The live map is returned, so changes through it affect every user of this class.
	 */
	public static Map<Integer, String> getMap() {
		return map;
	}


	public static void setMap(Map<Integer, String> newmap) {
		map = newmap;
	}



}
