package com.zenrarex.officekeeper.api.response;

public class ClientConditionResponse extends ResultResponse {
    private Condition condition;

    public Condition getCondition() { return condition; }

    /**
     * PC 의 현재 상태. yesNo 는 PC 가 서버에 연결되어 있으면 "Y", time 은 서버 시각.
     */
    public static class Condition {
        private Integer status;
        private Integer lockTime;
        private String yesNo;
        private String time;

        public Integer getStatus() { return status; }

        public Integer getLockTime() { return lockTime; }

        public String getYesNo() { return yesNo; }

        public String getTime() { return time; }
    }
}
