/*
 * Small option screen for a fixed report web address. The copy button puts the address on the
 * clipboard as plain text and shows a toast; the open button sends an ACTION_VIEW intent, so an
 * installed browser can show it. Tapping the root layout just closes the screen. Each of the three
 * actions ends by finishing this activity.
 */
package com.zendavio.iquecloudclient;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class IcoBrowserOption extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ico_browser_option);

        Button copy = (Button)findViewById(R.id.button_copy);

        assert copy != null;
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The first argument is only a label describing the clip, and the second is the
                // text that is pasted.
                ClipData clip =ClipData.newPlainText("url ique report" , "http://report.service.example");
                clipboard.setPrimaryClip(clip);

                Toast.makeText(IcoBrowserOption.this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        Button buka_browser = (Button)findViewById(R.id.button_buka_browser);

        assert buka_browser != null;
        buka_browser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browse = new Intent(Intent.ACTION_VIEW);
                browse.setData(Uri.parse("http://report.service.example"));
                startActivity(browse);
                // Finishing after startActivity keeps this option screen from staying behind the
                // browser.
                finish();
            }
        });
        RelativeLayout out = (RelativeLayout)findViewById(R.id.activity_ico_browser_option);
        assert out != null;
        // Taps on the root layout outside the buttons dismiss the screen.
        out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
