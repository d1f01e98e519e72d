/*
 * Holds the purchase details that PayManager.verifyOrder validates and sends to the pay server:
 * order numbers, order type, purchase credentials, price, product and quantity. Values are set on
 * OrderBuilder and copied once by build, which checks nothing; VerifyOrder itself exposes only
 * getters. validateFields is the sole check, and PayManager sends nothing unless it returns an
 * empty string.
 */
package com.weltaria.common.pay.bean;

public class VerifyOrder {


    private String orderNo;// 订单支付order号
    /**
     * Order number from the payment platform; sent as thirdOrderNo.
     */
    private String platOrderNo;
    /**
     * Must be 1, 2 or 3; an unset builder field keeps the int default 0 and fails validateFields.
     */
    private int orderType;
    /**
     * Purchase credentials; sent only inside the thirdInfo JSON and kept out of the verify log.
     */
    private String credentials;
    /**
     * Must be above zero; sent as amount. An unset value stays 0.0 and fails validation.
     */
    private float productAmount;
    private String productName;
    private String productId;
    /**
     * Must be at least 1; sent as prodNum.
     */
    private int quantity;
    private String currency;


    private static final String ORDER_NO_ERROR_TIP = "orderNo cannot be null or empty.";
    private static final String PLAT_ORDER_NO_ERROR_TIP = "platOrderNo cannot be null or empty.";
    private static final String ORDER_TYPE_NO_ERROR_TIP = "orderType is invalid.";
    private static final String CREDENTIALS_ERROR_TIP = "credentials cannot be null or empty.";
    private static final String PRODUCT_AMOUNT_ERROR_TIP = "productAmount is invalid.";
    private static final String PRODUCT_NAME_ERROR_TIP = "productName cannot be null or empty.";
    private static final String PRODUCT_ID_ERROR_TIP = "productId cannot be null or empty.";
    private static final String CURRENCY_ERROR_TIP = "currency cannot be null or empty.";
    private static final String QUANTITY_ERROR_TIP = "quantity is invalid.";

    public String getCredentials() {
        return credentials;
    }

    public String getCurrency() {
        return currency;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public int getOrderType() {
        return orderType;
    }

    public String getPlatOrderNo() {
        return platOrderNo;
    }

    public float getProductAmount() {
        return productAmount;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * Checks fields in a fixed order and returns the message of the first that fails, or an empty
     * string when all pass. For example, with orderNo set, platOrderNo blank and quantity 0, only
     * the platOrderNo message is returned.
     */
    public String validateFields() {

        if (orderNo == null || orderNo.trim().isEmpty()) {
            return ORDER_NO_ERROR_TIP;
        }

        if (platOrderNo == null || platOrderNo.trim().isEmpty()) {
            return PLAT_ORDER_NO_ERROR_TIP;
        }

        // Only these three values get their own product type in PayManager.genProdType.
        if (!(orderType == 1 || orderType == 2 || orderType == 3)) {
            return ORDER_TYPE_NO_ERROR_TIP;
        }

        if (credentials == null || credentials.trim().isEmpty()) {
            return CREDENTIALS_ERROR_TIP;
        }

        // Rejects zero and negative amounts.
        if (productAmount <= 0) {
            return PRODUCT_AMOUNT_ERROR_TIP;
        }

        if (productName == null || productName.trim().isEmpty()) {
            return PRODUCT_NAME_ERROR_TIP;
        }
        if (productId == null || productId.trim().isEmpty()) {
            return PRODUCT_ID_ERROR_TIP;
        }
        if (currency == null || currency.trim().isEmpty()) {
            return CURRENCY_ERROR_TIP;
        }

        // Zero or negative quantities are rejected; an unset quantity defaults to 0 and fails
        // here.
        if (quantity <= 0) {
            return QUANTITY_ERROR_TIP;
        }
        return "";

    }

    /**
     * Copies every builder field, so changing the builder afterwards does not alter a built
     * VerifyOrder.
     */
    private VerifyOrder(OrderBuilder builder) {
        this.orderNo = builder.orderNo;
        this.platOrderNo = builder.platOrderNo;
        this.orderType = builder.orderType;
        this.credentials = builder.credentials;
        this.productAmount = builder.productAmount;
        this.productName = builder.productName;
        this.productId = builder.productId;
        this.quantity = builder.quantity;
        this.currency = builder.currency;
    }


    /**
     * Setters return the builder so calls can be chained; getters expose the values set so far.
     */
    public static class OrderBuilder {
        private String orderNo;// 订单支付order号
        private String platOrderNo;
        private int orderType;
        private String credentials;
        private float productAmount;
        private String productName;
        private String productId;
        private int quantity;
        private String currency;

        /**
         * Builds without validating; callers check validateFields on the result, as
         * PayManager.verifyOrder does.
         */
        public VerifyOrder build() {
            return new VerifyOrder(this);
        }

        public String getCredentials() {
            return credentials;
        }

        public String getCurrency() {
            return currency;
        }

        public String getOrderNo() {
            return orderNo;
        }

        public int getOrderType() {
            return orderType;
        }

        public String getPlatOrderNo() {
            return platOrderNo;
        }

        public float getProductAmount() {
            return productAmount;
        }

        public String getProductId() {
            return productId;
        }

        public String getProductName() {
            return productName;
        }

        public int getQuantity() {
            return quantity;
        }

        public OrderBuilder setCredentials(String credentials) {
            this.credentials = credentials;
            return this;
        }

        public OrderBuilder setCurrency(String currency) {
            this.currency = currency;
            return this;
        }

        public OrderBuilder setOrderNo(String orderNo) {
            this.orderNo = orderNo;
            return this;
        }

        public OrderBuilder setOrderType(int orderType) {
            this.orderType = orderType;
            return this;
        }

        public OrderBuilder setPlatOrderNo(String platOrderNo) {
            this.platOrderNo = platOrderNo;
            return this;
        }

        public OrderBuilder setProductAmount(float productAmount) {
            this.productAmount = productAmount;
            return this;
        }

        public OrderBuilder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public OrderBuilder setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public OrderBuilder setQuantity(int quantity) {
            this.quantity = quantity;
            return this;
        }
    }
}
