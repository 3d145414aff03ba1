/*
 * Client copy of one PC from the login response. status, lockTime and startAuto have setters so
 * they can change after loading, and OfficeKeeperActivity.selectPc rewrites selected.
 */
package com.zenrarex.officekeeper.model;

/**
 * 사용자의 PC 한 대. selected 와 startAuto 는 서버와 같은 문자열("true"/"false", "Y"/"N")로 둔다.
 */
public class PC {
    private int id;
    private String name;
    private int status;
    private int lockTime;
    /**
     * Defaults to "false", so a PC that has not been through selectPc reads as unselected.
     */
    private String selected = "false";
    private String startAuto;

    public int getId() { return id; }

    public String getName() { return name; }

    public int getStatus() { return status; }

    public void setStatus(int status) { this.status = status; }

    public int getLockTime() { return lockTime; }

    public void setLockTime(int lockTime) { this.lockTime = lockTime; }

    public String getSelected() { return selected; }

    public void setSelected(String selected) { this.selected = selected; }

    public String getStartAuto() { return startAuto; }

    public void setStartAuto(String startAuto) { this.startAuto = startAuto; }
}
