/*
 * Wraps a pattern view in an AlertDialog whose completion listener steps through two stages held
 * in firstPassword. The first drawing is kept, a matching second drawing is hashed with
 * PasswordEncoder and saved through Cloud, and a different one starts over. The neutral and
 * positive buttons work apart from the pattern: each changes Cloud's data, saves it at once and
 * shows a toast.
 */
package com.example.bwappdoor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sample.drawpassword.component.LocusPassWordView;
import com.sample.drawpassword.geometry.PasswordEncoder;

/**
 * Sets the pattern password: drawn once, drawn again to confirm, then stored encoded. It can also
 * clear the password and switch "password on wake".
 */
public class PasswordDialog extends AlertDialog {
    /**
     * null means the next completed pattern is the first drawing; otherwise it holds that drawing
     * until the confirmation comes.
     */
    private String firstPassword = null;

    public PasswordDialog(final Cloud cloud, Activity activity) {
        super(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.activity_password, null);
        final LocusPassWordView patternView = (LocusPassWordView) view.findViewById(R.id.password_main1);
        final TextView hintText = (TextView) view.findViewById(R.id.password_text1);
        hintText.setText("请绘制新的密码图案");
        patternView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
            @Override
            public void onComplete(String password) {
                if (firstPassword == null) {
                    firstPassword = password;
                    patternView.scheduleReset(0);
                    hintText.setText("请再次绘制以确认");
                } else if (firstPassword.equals(password)) {
                    // Only the salted hash is stored, never the drawn pattern, so any check of a
                    // later drawing must encode it with the same salt to compare equal.
                    cloud.getData().setPassword(new PasswordEncoder().encode(password, "BD"));
                    cloud.saveData();
                    Toast.makeText(cloud, "密码设置成功", Toast.LENGTH_SHORT).show();
                    dismiss();
                } else {
                    // A mismatch also drops the first drawing, so the user has to draw both again.
                    firstPassword = null;
                    patternView.clearPattern();
                    hintText.setText("两次绘制不一致，请重新绘制");
                }
            }
        });
        setView(view);
        setButton(BUTTON_NEUTRAL, "清除密码", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing stores null as the password and saves it; like any AlertDialog button,
                // pressing it also closes the dialog.
                cloud.getData().setPassword(null);
                cloud.saveData();
                Toast.makeText(cloud, "密码已清除", Toast.LENGTH_SHORT).show();
            }
        });
        // Read once when the dialog is built, so the button label and the value it writes both
        // come from this captured state; pressing it stores the opposite, e.g. true becomes false.
        final boolean onWake = cloud.getData().isPasswordOnWake();
        setButton(BUTTON_POSITIVE, onWake ? "关闭唤醒时验证" : "开启唤醒时验证", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cloud.getData().setPasswordOnWake(!onWake);
                cloud.saveData();
                Toast.makeText(cloud, onWake ? "唤醒时验证：关闭" : "唤醒时验证：开启", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
