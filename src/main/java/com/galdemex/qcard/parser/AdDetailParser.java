/*
 * Builds an Ad from a detail response envelope. Top-level state and error are copied first, and a
 * false state does not stop parsing. The ad fields are then read from a nested data object,
 * including whether the ad can be hit, the reason it cannot, and the hit result. Every key is
 * optional, and an absent key leaves the Ad's default. A key that is present but has the wrong
 * type makes the org.json getter throw JSONException, which fails the whole parse.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.Ad;
import com.galdemex.qcard.util.CommUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告详细信息解析类.
 * 
 */
public class AdDetailParser extends AbstractParser<Ad> {



	@Override
	public Ad parse(JSONObject json) throws JSONException {
		Ad ad = new Ad();
		 if (json.has("state")) {
			 ad.setState(json.getBoolean("state"));
		 }
        
        if (json.has("error")) {
        	ad.setError(json.getString("error"));
        }
        
        // Here the ad fields sit one level down inside data, not at the top level as in the list
        // parser. A data value that is present but not an object, such as JSON null, makes
        // getJSONObject throw.
        if (json.has("data")) {
          	JSONObject dataJson = json.getJSONObject("data");
      	
      		if (dataJson.has("id")) {
      			ad.setId(dataJson.getString("id"));
            }
            
            if (dataJson.has("category_id")) {
            	ad.setCategoryId(dataJson.getString("category_id"));
            }
            
            if (dataJson.has("title")) {
            	ad.setTitle(dataJson.getString("title"));
            }
            
            if (dataJson.has("desc")) {
            	ad.setDesc(dataJson.getString("desc"));
            }
            
            // remaining_time and cost_score are read with getInt, so a non-numeric value throws
            // JSONException and aborts the parse.
            if (dataJson.has("remaining_time")) {
            	ad.setRemainTime(dataJson.getInt("remaining_time"));
            }
            
            if (dataJson.has("link")) {
            	ad.setLink(dataJson.getString("link"));
            }
            
            if (dataJson.has("display_img")) {
            	ad.setImg(dataJson.getString("display_img"));
            }
            
            if (dataJson.has("thumbnails_img")) {
            	ad.setThumbImg(dataJson.getString("thumbnails_img"));
            }
            
            if (dataJson.has("share_default_text")) {
            	ad.setShareDefaultText(dataJson.getString("share_default_text"));
            }
            
            if (dataJson.has("cost_score")) {
            	ad.setCostPoint(dataJson.getInt("cost_score"));
            }
            
            if (dataJson.has("can_hit")) {//是否可以碰
            	ad.setCanHit(dataJson.getBoolean("can_hit"));
            }
            
            if (dataJson.has("hit_reason")) {//不能碰原因
            	ad.setHitReason(dataJson.getString("hit_reason"));
            }
            
            if (dataJson.has("hit_result")) {//碰结果
            	ad.setHitResult(dataJson.getString("hit_result"));
            }
            
            // The label and the three counts under cnt_title are each optional. The counts are
            // read as strings and converted with CommUtil.parseInt, not with getInt.
            if (dataJson.has("cnt_title")) {
            	 JSONObject countJson = dataJson.getJSONObject("cnt_title");
            	
            	 if (countJson.has("text")) {
                 	ad.setCountLabel(countJson.getString("text"));
                 }
            	 if (countJson.has("c1")) {
                 	ad.setCount1(CommUtil.parseInt(countJson.getString("c1")));
                 }
            	 
            	 if (countJson.has("c2")) {
                 	ad.setCount2(CommUtil.parseInt(countJson.getString("c2")));
                 }
            	 
            	 if (countJson.has("c3")) {
                 	ad.setCount3(CommUtil.parseInt(countJson.getString("c3")));
                 }
            }
        }
		     
		return ad;
	}

}
