/*
 * Password screen for leaving single-app mode. Blank input shows a toast and closes only this
 * screen. Input equal to the fixed string clears this package's preferred-activity defaults,
 * finishes every activity in the task affinity and fires a HOME intent, so the system resolves a
 * launcher again. Any other text does nothing and the screen stays open.
 */
package com.zendavio.iquecloudclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.jsoup.helper.StringUtil;

public class ExitSingleAppMode extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit_single_app_mode);

        final EditText password = (EditText) findViewById(R.id.edittext_password);
        assert password != null;

        Button ok = (Button) findViewById(R.id.button_ok);

        assert ok != null;

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pass = password.getText().toString();

                if (StringUtil.isBlank(pass)) {
                    Toast.makeText(ExitSingleAppMode.this, " Sedang dalam single app mode ", Toast.LENGTH_SHORT).show();
                    finish();
                }else if(pass.equals("EXIT_PASSWORD_PLACEHOLDER")){
                    // Removes defaults this package set, such as being the home app, so the HOME
                    // intent below is not routed straight back here.
                    getPackageManager().clearPackagePreferredActivities(getPackageName());
                    ActivityCompat.finishAffinity(ExitSingleAppMode.this);
                    Intent autostart = new Intent(Intent.ACTION_MAIN);
                    autostart.addCategory(Intent.CATEGORY_HOME);
                    autostart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(autostart);
                }
            }


        });
    }
}
