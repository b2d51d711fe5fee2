/*
 * Shows the help screen. The back button finishes the activity, the version name is read from
 * PackageManager, and the help.txt asset is read line by line into the help text view.
 */
package com.example.bwappdoor;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Help extends Activity {
    Cloud cloud;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);
        CommonUtils.setViewHeightToStatusBar(this, R.id.help_holder);
        cloud=(Cloud)getApplicationContext();
        TextView versionNameTV=(TextView) findViewById(R.id.versionname_tv);
        final TextView helpTV=(TextView)findViewById(R.id.help_texttext);
        Button backBtn=(Button)findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        StringBuilder text=new StringBuilder();
        try {
            PackageInfo packageinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionNameTV.setText(packageinfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        InputStreamReader isr=null;
        try{
            // InputStreamReader uses the platform default charset, which is UTF-8 on Android.
            isr = new InputStreamReader(getApplication().getAssets().open("help.txt"));
            BufferedReader bufferedReader = new BufferedReader(isr);
            String readLine = "";
            // readLine strips line terminators and the "\n" appended after each line puts them
            // back. CRLF lines end up as LF, and the text always ends with a newline.
            while ((readLine = bufferedReader.readLine()) != null) {
                text.append(readLine);
                text.append("\n");
            }
            // Runs only if the whole file was read. On an IOException the help view keeps its
            // layout text and the error is only logged.
            helpTV.setText(text.toString());
        } catch (IOException e) {
            Log.d("HELP",Log.getStackTraceString(e));
        } finally{
            // Closing the InputStreamReader also closes the asset stream under it. The
            // BufferedReader is not closed separately, and errors on close are ignored.
            if(isr!=null)
                try {
                    isr.close();
                } catch (IOException e) {
                }
        }
    }

}
