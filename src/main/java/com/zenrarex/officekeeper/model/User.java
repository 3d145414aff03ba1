package com.zenrarex.officekeeper.model;

/**
 * 로그인한 사용자. id 는 로그인 아이디, companyId 와 userId 는 서버의 회사 번호와 회원 번호.
 */
public class User {
    private String id;
    private String email;
    private int companyId;
    private int userId;

    public String getId() { return id; }

    public String getEmail() { return email; }

    public int getCompanyId() { return companyId; }

    public int getUserId() { return userId; }
}
