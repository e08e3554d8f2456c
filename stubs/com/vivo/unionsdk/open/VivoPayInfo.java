/*
 * Stand-in of vivo's payment SDK (a billing service that no registry serves), written for
 * this project so that VIVOPay runs. It pays nothing until a test's own call says paid.
 */
package com.vivo.unionsdk.open;

public class VivoPayInfo {
    String appId;
    String productName;
    String productDesc;
    String cpOrderNo;
    String orderAmount;
    String notifyUrl;
    String extUid;
    String vivoSignature;

    public static class Builder {
        private final VivoPayInfo info = new VivoPayInfo();

        public Builder setAppId(String appId) {
            info.appId = appId;
            return this;
        }

        public Builder setProductName(String productName) {
            info.productName = productName;
            return this;
        }

        public Builder setProductDesc(String productDesc) {
            info.productDesc = productDesc;
            return this;
        }

        public Builder setCpOrderNo(String cpOrderNo) {
            info.cpOrderNo = cpOrderNo;
            return this;
        }

        public Builder setOrderAmount(String orderAmount) {
            info.orderAmount = orderAmount;
            return this;
        }

        public Builder setNotifyUrl(String notifyUrl) {
            info.notifyUrl = notifyUrl;
            return this;
        }

        public Builder setExtUid(String extUid) {
            info.extUid = extUid;
            return this;
        }

        public Builder setVivoSignature(String vivoSignature) {
            info.vivoSignature = vivoSignature;
            return this;
        }

        public VivoPayInfo build() {
            return info;
        }
    }
}
