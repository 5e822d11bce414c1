package com.galdemex.qcard.domain;

/**
 * 订单状态
 * */
public class OrderStatus {
}
