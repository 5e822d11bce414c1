package com.galdemex.qcard.util;

public class Constants {
	/**
	 * These match the inline note in compareVersion: 0 no upgrade, 1 hint, 2 force.
	 */
	public static final int UPGRADE_NONEED = 0;
	public static final int UPGRADE_HINT = 1;
	public static final int UPGRADE_FORCE = 2;
	
	/**
	 * COUPON and ORDER_STATUS_CANCEL share "C", and DISCOUNT and ORDER_STATUS_PAY share "D", so
	 * compare codes only within the same group.
	 */
	public static String FASHION = "S";
	public static String LOTTERY = "L";
	public static String COUPON = "C";
	public static String DISCOUNT = "D";
	public static String GIFT = "G";
	public static String TREASURE = "T";
	
	public static String ORDER_STATUS_CANCEL = "C";
	public static String ORDER_STATUS_FINISH = "F";
	public static String ORDER_STATUS_PUSH = "P";
	public static String ORDER_STATUS_NOPAY = "I";
	public static String ORDER_STATUS_PAY = "D";
	
	//url跳转用
	//首页快报
	public static String HOT_PAGE = "fenzhongpaipai://hot?";
	//福利汇列表
	public static String WELFARELIST_PAGE = "fenzhongpaipai://welfarelist?";
	//福利汇详细页
	public static String WELFAREDETAIL_PAGE = "fenzhongpaipai://welfaredetail?";
	//心愿单列表
	public static String TREASURELIST_PAGE = "fenzhongpaipai://treasurelist?";
	//心愿单详细页
	public static String TREASUREDETAIL_PAGE = "fenzhongpaipai://treasuredetail?";
	//兑换记录列表页
	public static String ORDERLIST_PAGE = "fenzhongpaipai://orderlist?";
	//兑换记录详细页
	public static String ORDERDETAIL_PAGE = "fenzhongpaipai://orderdetail?";
	//轮盘详细页
	public static String DICEDETAIL_PAGE = "fenzhongpaipai://dicedetail?";
}
