/*
 * Carries the order number for a delivery report; PayManager.upSendStatus calls validateFields
 * before sending it.
 */
package com.weltaria.common.pay.bean;

public class SendOrderStatus {


    private String ORDER_NO_ERROR_TIP = "orderNo cannot be null or empty.";

    private String orderNo;

    public String getOrderNo() {
        return orderNo;
    }


    private SendOrderStatus(SendOrderStatusBuilder builder) {
        orderNo = builder.orderNo;
    }


    /**
     * Returns an empty string when orderNo is non-blank, otherwise the error text. build does not
     * validate, so a null or blank orderNo survives until this check.
     */
    public String validateFields() {
        if (orderNo == null || orderNo.trim().isEmpty()) {
            return ORDER_NO_ERROR_TIP;
        }

        return "";
    }


    public static class SendOrderStatusBuilder {
        private String orderNo;

        public SendOrderStatus build() {
            return new SendOrderStatus(this);
        }

        public String getOrderNo() {
            return orderNo;
        }

        public SendOrderStatusBuilder setOrderNo(String orderNo) {
            this.orderNo = orderNo;
            return this;
        }


    }
}
