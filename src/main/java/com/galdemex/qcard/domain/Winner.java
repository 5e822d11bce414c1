/*
 * Describes a winner record with name, type, item name and a timestamp in seconds. Setting the
 * name also computes a masked display name, and getDelay turns the timestamp into a relative-age
 * label.
 */
package com.galdemex.qcard.domain;

import com.galdemex.qcard.util.CommUtil;

public class Winner extends BasicType {
	private static final long serialVersionUID = 1L;
	
	public String getName() {
		return name;
	}
	private String type;
	private String itemName;
	private String simpleName;
	private long time;
	public void setName(String name) {
		this.name = name;
		initSimpleName();
	}
	private String name;
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getItemName() {
		return itemName;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	
	/** 获取打码后的名字 */
	public String getSimpleName() {
		return simpleName;
	}
	/**
	 * Tries mobile, then email, then length rules in order; any exception, a null name or an email
	 * with '@' at position 0 falling through to empty-name cases ends at the plain "****"
	 * fallback.
	 */
	private void initSimpleName() {
		try {
			if(name != null) {
				if(CommUtil.isMobile(name)) {
					// Keeps the first three and last four characters, e.g. an 11-digit number
					// becomes three digits, "****", then four digits.
					simpleName = name.substring(0, 3) + "****" + name.substring(name.length() - 4, name.length());
					return;
				} else if(CommUtil.isEmail(name)){
					int index = name.indexOf("@");
					if(index > 0){
						// A local part longer than four characters keeps only its first three,
						// e.g. "abcdef@x" gives "abc****"; a shorter one is kept whole, e.g.
						// "ab@x" gives "ab****".
						if(index > 4) {
							simpleName = name.substring(0, 3) + "****";
							return;
						} else {
							simpleName = name.substring(0, index) + "****";
							return;
						}
					} 
				}
				// Names that are neither mobile nor email: one character gives "****a", longer
				// names keep the last two, e.g. "abcdef" gives "****ef".
				if(name != null && (name.length() < 2 && name.length() > 0)) {
					simpleName = "****" + name;
					return;
				}
				if(name != null && name.length() >= 2){
					int len = name.length();
					simpleName = "****" + name.substring(len - 2, len);
					return;
				}
			}
		} catch (Exception e) {}
		// Reached for a null name or when a substring call throws, e.g. a name too short for the
		// mobile cut.
		simpleName = "****";
	}
	
	/** 获取延时前时间*/
	public String getDelay(){
		String delay="";
		long currMillis = System.currentTimeMillis();
		// time is in seconds, so it is scaled to milliseconds before subtracting and the
		// difference brought back to seconds.
		long delayUnit = (currMillis - (time*1000)) / 1000;
		// Months count as 30 days and years as 360 days.
		long yearUnit = 12 * 30 * 24 * 60 * 60;
		long monthUnit = 30 * 24 * 60 * 60;
		long dayUnit = 24 * 60 * 60;
		long hourUnit=60 * 60;
		long minUnit=60;
		// Picks the largest unit strictly exceeded and truncates; e.g. 90000 seconds exceeds 86400
		// and gives "1天前", while exactly 60 seconds gives "60秒钟前". Zero or negative elapsed time
		// returns an empty string.
		if(delayUnit > yearUnit) { 
			delayUnit = delayUnit / yearUnit; 
			delay = delayUnit + "年前"; 
		}else if(delayUnit > monthUnit) {
			delayUnit = delayUnit / monthUnit;
			delay = delayUnit + "月前"; 
		}else if(delayUnit > dayUnit) {
			delayUnit = delayUnit / dayUnit;
			delay = delayUnit + "天前";
		}else if(delayUnit > hourUnit) {
			delayUnit = delayUnit / hourUnit;
			delay = delayUnit + "小时前"; 
		}else if(delayUnit > minUnit){
			delayUnit = delayUnit / minUnit;
			delay = delayUnit + "分钟前";
		}else if(delayUnit>0){
			delay = delayUnit + "秒钟前";
		}
		return delay;
	}
}
