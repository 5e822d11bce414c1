/*
 * Builds an Address from one JSON object, copying each key that is present into the matching
 * setter. Absent keys leave the Address defaults untouched.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.Address;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地址解析类.
 * 
 */
public class AddressParser extends AbstractParser<Address>{

	@Override
	public Address parse(JSONObject json) throws JSONException {
		Address address = new Address();
        
        // is_default is read with getBoolean, so a numeric 0 or 1 here throws JSONException
        // instead of being treated as false or true.
        if (json.has("is_default")) {
        	address.setDef(json.getBoolean("is_default"));
        }
        
        if (json.has("uid")) {
        	address.setUid(json.getString("uid"));
        }
        
        if (json.has("address")) {
        	address.setAddress(json.getString("address"));
        }
        
        if (json.has("receiver_name")) {
        	address.setReceiverName(json.getString("receiver_name"));
        }
        
        if (json.has("receiver_mobile")) {
        	address.setReceiverMobile(json.getString("receiver_mobile"));
        }
        
        // Province, city and area codes are read as ints, while their names are read as strings.
        // Each code and each name is checked on its own, so one can be set without the other.
        if (json.has("province")) {
        	address.setProvinceCode(json.getInt("province"));
        }
        
        if (json.has("province_name")) {
        	address.setProvinceName(json.getString("province_name"));
        }
        
        if (json.has("city")) {
        	address.setCityCode(json.getInt("city"));
        }
        
        if (json.has("city_name")) {
        	address.setCityName(json.getString("city_name"));
        }
        
        if (json.has("area")) {
        	 address.setAreaCode(json.getInt("area"));
        }
       
        if (json.has("post_code")) {
        	address.setPostCode(json.getString("post_code"));
        }
        
        if (json.has("area_name")) {
        	address.setAreaName(json.getString("area_name"));
        }
        
        if (json.has("id")) {
        	address.setId(json.getString("id"));
        }
        
        if (json.has("status")) {
        	address.setStatus(json.getInt("status"));
        }
        
		return address;
	}

}
