/*
 * Builds an Ad from one flat JSON object, as found in list entries, copying each present key into
 * its setter. Picture dimensions always receive a value. A missing or non-positive width becomes
 * 256. A missing or non-positive height is replaced by a random entry from a fixed table. So two
 * parses of the same JSON can give different heights.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.Ad;
import com.galdemex.qcard.util.CommUtil;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告解析类.
 * 
 */
public class AdParser extends AbstractParser<Ad> {



	@Override
	public Ad parse(JSONObject json) throws JSONException {
		Ad ad = new Ad();
		
		if (json.has("id")) {
			ad.setId(json.getString("id"));
        }
        
        if (json.has("category_id")) {
        	ad.setCategoryId(json.getString("category_id"));
        }
        
        if (json.has("title")) {
        	ad.setTitle(json.getString("title"));
        }
        
        if (json.has("desc")) {
        	ad.setDesc(json.getString("desc"));
        }
        
        if (json.has("remaining_time")) {
        	ad.setRemainTime(json.getInt("remaining_time"));
        }
        
        if (json.has("link")) {
        	ad.setLink(json.getString("link"));
        }
        
        if (json.has("display_img")) {
        	ad.setImg(json.getString("display_img"));
        }
        
        if (json.has("thumbnails_img")) {
        	ad.setThumbImg(json.getString("thumbnails_img"));
        }
        
        if (json.has("share_default_text")) {
        	ad.setShareDefaultText(json.getString("share_default_text"));
        }
        
        if (json.has("collect_count")) {
        	ad.setFavoriteNum(json.getInt("collect_count"));
        }
        
        if (json.has("cost_score")) {
        	ad.setCostPoint(json.getInt("cost_score"));
        }
        
        // Example: a pic_width of 0 or -5 gives 256, while 320 is kept as is.
        if (json.has("pic_width")) {
        	 int picWidth = json.getInt("pic_width");
        	 if (picWidth <= 0) {
        		 ad.setPicWidth(256);
        	 } else {
        		 ad.setPicWidth(picWidth);
        	 }
        } else {
        	ad.setPicWidth(256);
        }
        
        if (json.has("pic_height")) {//高度不大于0时随机取一个高度
        	int picHeight = json.getInt("pic_height");
        	if (picHeight <= 0) {
    			ad.setPicHeight(heights[random.nextInt(heights.length)]);
        	} else {
        		 ad.setPicHeight(picHeight);
        	}
        } else {
			ad.setPicHeight(heights[random.nextInt(heights.length)]);
        }
        
        // The count block is read the same way as in the detail parser: the counts arrive as
        // strings and go through CommUtil.parseInt.
        if (json.has("cnt_title")) {
        	 JSONObject countJson = json.getJSONObject("cnt_title");
        	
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
        
		return ad;
	}

	
	/**
	 * Fallback heights for pictures without a usable pic_height. The index comes from
	 * random.nextInt(heights.length), so any of the ten entries may be chosen.
	 */
	static int[] heights = new int[]{203, 153, 162, 168, 171, 179, 180, 185, 194, 198};
	/**
	 * One Random held in a static field and shared by every AdParser instance.
	 */
	static Random random = new Random();
}
