package com.zenrarex.officekeeper.api.response;

/**
 * 서버 응답의 공통 부분. 실패하면 message 에 서버의 메시지가 온다.
 */
public class ResultResponse {
    private boolean success;
    private String message;

    public boolean isSuccess() { return success; }

    public String getMessage() { return message; }
}
