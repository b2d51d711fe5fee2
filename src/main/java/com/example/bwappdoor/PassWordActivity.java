/*
 * Pattern-lock screen: the drawn pattern is encoded by PasswordEncoder with the "BD" argument and
 * compared with the password stored in Cloud's data. A match disables further input, sets Cloud's
 * flags through setPWDOK and hasFirstShowPWD, and finishes the activity. A mismatch clears the
 * pattern and shows a retry hint. onBackPressed is overridden to do nothing, so Back cannot
 * dismiss the screen.
 */
package com.example.bwappdoor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.sample.drawpassword.component.LocusPassWordView;
import com.sample.drawpassword.geometry.PasswordEncoder;

public class PassWordActivity extends Activity {

    //region 构造函数
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cloud = (Cloud) this.getApplicationContext();
        cloud.initData();
        setContentView(R.layout.activity_password);
        CommonUtils.setViewHeightToStatusBar(this, R.id.pwd_holder);
        bindViews();
        setupListener();
    }
    //endregion

    //region 绑定视图
    private LocusPassWordView patternView;
    private TextView hintText;
    private void bindViews(){
        this.patternView = (LocusPassWordView)findViewById(R.id.password_main1);
        this.hintText = (TextView)findViewById(R.id.password_text1);
    }
    //endregion

    //region 设置密码按钮监听器
    private LocusPassWordView.OnCompleteListener completeListener = null;
    private PasswordEncoder passwordEncoder = null;
    private Cloud cloud = null;

    @Override
    public void onBackPressed() {
        return;
    }

    private void setupListener(){
        // The null checks let setupListener run again without replacing the encoder or attaching a
        // second listener.
        if(this.passwordEncoder == null){
            this.passwordEncoder = new PasswordEncoder();
        }
        if(this.completeListener == null){
            this.completeListener = new LocusPassWordView.OnCompleteListener() {
                @Override
                public void onComplete(String mPassword) {
                    // The stored password has to be held in the same encoded form for equals to
                    // match; a null stored password never matches, so no pattern unlocks.
                    if (passwordEncoder.encode(mPassword, "BD").equals(cloud.getData().getPassword())) {
                        // Input is disabled before finish so no second completion can arrive while
                        // the activity is closing.
                        patternView.disableInput();
                        patternView.scheduleDefaultReset();
                        hintText.setText("欢迎回来，正在进入黑门");
                        cloud.setPWDOK(true);
                        cloud.hasFirstShowPWD(true);
                        finish();
                    } else {
                        patternView.clearPattern();
                        hintText.setText("密码错误，请重试");
                    }
                }
            };
            patternView.setOnCompleteListener(completeListener);
        }
    }
    //endregion


}
