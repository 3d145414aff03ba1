/*
 * Application object that holds one login session for all screens, together with the single
 * Retrofit API built at start-up. onCreate builds the API through ApiClient.create, which also
 * keeps it for ApiClient.requestLocker, so calls there depend on this onCreate having run. The
 * sign-in screen fills in the user, credentials, push key and PC list, and selectPc later sets the
 * selected index. The fields are plain state with no locking; they are read and written by
 * activities and by Retrofit callbacks, which ApiClient delivers on the main thread.
 */
package com.zenrarex.officekeeper;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenrarex.officekeeper.api.ApiClient;
import com.zenrarex.officekeeper.api.CheckoutRequest;
import com.zenrarex.officekeeper.model.PC;
import com.zenrarex.officekeeper.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 로그인 세션: 사용자, PC 목록, 선택된 PC 와 마지막 푸시 정보를 화면들이 함께 쓴다.
 */
public class OfficeKeeperApplicationImpl extends Application {
    private CheckoutRequest checkoutRequest;
    /**
     * Starts as an empty list, so screens that read it before sign-in see no PCs rather than null.
     */
    private List<PC> pcList = new ArrayList<>();
    /**
     * Null until a PC is selected, and setPcStatus unboxes it.
     */
    private Integer selectedPcIndex;
    /**
     * Holds the User object taken from the login response.
     */
    private User clientCondition;
    /**
     * 로그인 아이디. Context 의 숨은 int getUserId() 와 겹치지 않도록 getter 없이 필드로 둔다.
     */
    public String userId;
    private String password;
    private String pushKey;
    private String pushValue;
    private Integer pushPcId;
    private boolean loginRequired;
    private boolean notificationShown;

    @Override
    public void onCreate() {
        super.onCreate();
        checkoutRequest = ApiClient.INSTANCE.create(getString(R.string.server_url));
    }

    public CheckoutRequest getCheckoutRequest() { return checkoutRequest; }

    public List<PC> getPcList() { return pcList; }

    public void setPcList(List<PC> pcList) { this.pcList = pcList; }

    public Integer getSelectedPcIndex() { return selectedPcIndex; }

    public void setSelectedPcIndex(Integer selectedPcIndex) { this.selectedPcIndex = selectedPcIndex; }

    public User getClientCondition() { return clientCondition; }

    public void setClientCondition(User clientCondition) { this.clientCondition = clientCondition; }

    public String getPassword() { return password; }

    public void setPassword(String password) { this.password = password; }

    public String getPushKey() { return pushKey; }

    public void setPushKey(String pushKey) { this.pushKey = pushKey; }

    public String getPushValue() { return pushValue; }

    public void setPushValue(String pushValue) { this.pushValue = pushValue; }

    public Integer getPushPcId() { return pushPcId; }

    public void setPushPcId(Integer pushPcId) { this.pushPcId = pushPcId; }

    public boolean isLoginRequired() { return loginRequired; }

    public void setLoginRequired(boolean loginRequired) { this.loginRequired = loginRequired; }

    public void setNotificationShown(boolean notificationShown) { this.notificationShown = notificationShown; }

    /**
     * 설치된 앱의 versionName, 예: "v3".
     */
    public String getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns null when the package lookup fails, so callers must handle a missing
            // version.
            return null;
        }
    }

    public boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False both when there is no active network and when one exists but is not connected.
        return info != null && info.isConnected();
    }
}
