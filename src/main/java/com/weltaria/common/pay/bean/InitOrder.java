/*
 * Immutable holder for the pay server host URL and app id that PayManager.init stores. Instances
 * come only from OrderBuilder.build, which rejects a null or blank value with a RuntimeException.
 */
package com.weltaria.common.pay.bean;

public class InitOrder {


    private final String hostUrl;
    private final String appId;


    public String getAppId() {
        return appId;
    }

    public String getHostUrl() {
        return hostUrl;
    }


    private InitOrder(OrderBuilder builder) {
        this.hostUrl = builder.hostUrl;
        this.appId = builder.appId;
    }


    public static class OrderBuilder {
        private String hostUrl;
        private String appId;

        /**
         * Validating before construction means every InitOrder has a non-blank host URL and app
         * id.
         */
        public InitOrder build() {
            validateFields();
            return new InitOrder(this);
        }

        public String getAppId() {
            return appId;
        }

        public String getHostUrl() {
            return hostUrl;
        }

        public OrderBuilder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public OrderBuilder setHostUrl(String hostUrl) {
            this.hostUrl = hostUrl;
            return this;
        }

        /**
         * Checks hostUrl before appId, so with both missing only the hostUrl message is thrown;
         * whitespace-only values count as empty because of trim.
         */
        public void validateFields() {
            if (hostUrl == null || hostUrl.trim().isEmpty()) {
                throw new RuntimeException("hostUrl cannot be null or empty.");
            }
            if (appId == null || appId.trim().isEmpty()) {
                throw new RuntimeException("dbtId cannot be null or empty.");
            }

        }


    }

}
