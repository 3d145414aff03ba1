/*
 * Base activity for the app's screens, working on the login session held in
 * OfficeKeeperApplicationImpl. It turns the selected PC's numeric status into a string resource
 * and returns the user to sign-in when the server reports an expired session. selectPc keeps three
 * things in step so later screens and the next sign-in agree on one PC: the selected flags in the
 * PC list, the session's selected index and the saved SELECTPC id.
 */
package com.zenrarex.officekeeper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.zenrarex.officekeeper.model.PC;
import com.zenrarex.officekeeper.ui.LoginActivity;

import java.util.List;

/**
 * 모든 화면의 부모 액티비티
 */
public abstract class OfficeKeeperActivity extends Activity {

    public OfficeKeeperApplicationImpl getApp() {
        return (OfficeKeeperApplicationImpl) getApplication();
    }

    /**
     * 선택된 PC 의 상태를 표시한다.
     */
    public void setPcStatus(TextView textView) {
        OfficeKeeperApplicationImpl app = getApp();
        int status;
        // Needs a selected index set by selectPc first, because a null index fails on unboxing.
        // Codes 5, 9, 10 and any other unlisted code fall to pc_status9. Resource numbers stop
        // matching codes after 4, so status 6, for example, shows pc_status5.
        switch (app.getPcList().get(app.getSelectedPcIndex()).getStatus()) {
            case 1: status = R.string.pc_status1; break;
            case 2: status = R.string.pc_status2; break;
            case 3: status = R.string.pc_status3; break;
            case 4: status = R.string.pc_status4; break;
            case 6: status = R.string.pc_status5; break;
            case 7: status = R.string.pc_status6; break;
            case 8: status = R.string.pc_status7; break;
            case 11: status = R.string.pc_status8; break;
            default: status = R.string.pc_status9;
        }
        textView.setText(fromHtml(getString(status)));
    }

    public CharSequence fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * 세션만료 시 서버 메시지를 보여주고 로그인 화면으로 이동
     */
    public void onSessionExpired(Context context, String message) {
        OfficeKeeperDialog.Builder builder = new OfficeKeeperDialog.Builder(context);
        builder.create().setCanceledOnTouchOutside(false);
        builder.setTitle(R.string.app_name).setMessage(message)
                .setPositiveButton(R.string.locktime_ok, (dialog, which) -> {
                    dialog.dismiss();
                    startLoginActivity();
                })
                .show();
    }

    /**
     *  세션만료 시 로그인 화면으로 이동
     */
    protected void startLoginActivity() {
        // This activity finishes first so it is not kept behind the login screen.
        finish();
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the task, so pressing back on the sign-in
        // screen cannot return to any earlier screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    /**
     * 선택한 PC 를 표시한다: selected 값, selectedPcIndex, 저장된 SELECTPC.
     */
    protected void selectPc(int index) {
        List<PC> pcList = getApp().getPcList();
        for (int i = 0; i < pcList.size(); i++) {
            // Exactly one PC is marked "true" for an index inside the list. An index outside it
            // marks none, and the get two lines below then throws, after the session index has
            // already been stored.
            pcList.get(i).setSelected(i == index ? "true" : "false");
        }
        getApp().setSelectedPcIndex(index);
        getSharedPreferences("pref", MODE_PRIVATE).edit().putInt("SELECTPC", pcList.get(index).getId()).apply();
    }

    public View findCachedView(int id) {
        return findViewById(id);
    }

    public void clearViewCache() {
    }
}
