/*
 * Answer to login, carrying the signed-in User and a list of PCs.
 */
package com.zenrarex.officekeeper.api.response;

import com.zenrarex.officekeeper.model.PC;
import com.zenrarex.officekeeper.model.User;

import java.util.List;

public class LoginResponse extends ResultResponse {
    private User user;
    private List<PC> pcs;

    public User getUser() { return user; }

    public List<PC> getPcs() { return pcs; }
}
