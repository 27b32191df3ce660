/*
 * Settings screen with five switches, each mirroring a boolean key in the default
 * SharedPreferences that defaults to false. The switches are first set from the stored values,
 * then each gets a listener that saves all five through simpanPengaturan, passing its own new
 * state and reading the others from their switches. Leaving by the finish menu item or by the back
 * key opens MasukBisnis in a fresh task.
 */
package com.zendavio.iquecloudclient;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

public class Pengaturan extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pengaturan);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        assert getSupportActionBar() != null;
        assert toolbar != null;
        toolbar.setTitle("Pengaturan");
        final Switch sms = (Switch) findViewById(R.id.switch1);
        assert sms != null;
        final Switch print = (Switch) findViewById(R.id.switch2);
        assert print != null;
        final Switch tampilkan_nomor_antrian = (Switch) findViewById(R.id.switch_tampilkan_nomor);
        assert tampilkan_nomor_antrian != null;
        final Switch tampilkan_nama_pengantri = (Switch) findViewById(R.id.switch_tampilkan_nama);
        assert tampilkan_nama_pengantri != null;
        final Switch tampilkan_sisa_antrian = (Switch) findViewById(R.id.switch_tampilkan_sisa_antrian);
        assert tampilkan_sisa_antrian != null;
        // Restored before any listener is attached, so setting these values does not trigger a
        // save.
        sms.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("setting_sms", false));
        print.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("setting_printer", false));
        tampilkan_nomor_antrian.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("setting_tampilkan_nomor_antrian", false));
        tampilkan_nama_pengantri.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("setting_tampilkan_nama_pengantri", false));
        tampilkan_sisa_antrian.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("setting_tampilkan_sisa_antrian", false));

        // Each listener passes its own new state b and reads the other four switches live; turning
        // print on with all else off saves setting_printer true and the four other keys false.
        sms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                simpanPengaturan(b, print.isChecked(), tampilkan_nomor_antrian.isChecked(), tampilkan_nama_pengantri.isChecked(), tampilkan_sisa_antrian.isChecked());
            }
        });
        print.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                simpanPengaturan(sms.isChecked(), b, tampilkan_nomor_antrian.isChecked(), tampilkan_nama_pengantri.isChecked(), tampilkan_sisa_antrian.isChecked());
            }
        });
        tampilkan_nomor_antrian.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                simpanPengaturan(sms.isChecked(), print.isChecked(), b, tampilkan_nama_pengantri.isChecked(), tampilkan_sisa_antrian.isChecked());
            }
        });
        tampilkan_nama_pengantri.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                simpanPengaturan(sms.isChecked(), print.isChecked(), tampilkan_nomor_antrian.isChecked(), b, tampilkan_sisa_antrian.isChecked());
            }
        });
        tampilkan_sisa_antrian.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                simpanPengaturan(sms.isChecked(), print.isChecked(), tampilkan_nomor_antrian.isChecked(), tampilkan_nama_pengantri.isChecked(), b);
            }
        });
    }

    /**
     * Writes all five keys, each through its own editor with apply, so the writes are asynchronous
     * and every key is rewritten even when unchanged.
     */
    public void simpanPengaturan(boolean sms, boolean print, boolean tampilkan_nomor_antrian, boolean tampilkan_nama_pengantri, boolean tampilkan_sisa_antrian)
    {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("setting_sms", sms).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("setting_printer", print).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("setting_tampilkan_nomor_antrian", tampilkan_nomor_antrian).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("setting_tampilkan_nama_pengantri", tampilkan_nama_pengantri).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("setting_tampilkan_sisa_antrian", tampilkan_sisa_antrian).apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_finish, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The finish item clears the task and starts MasukBisnis as its root, then closes this
        // screen.
        if (item.getItemId() == R.id.finish)
        {
            Intent intent = new Intent(this, MasukBisnis.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
        // Other items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // The default back handling finishes this activity; MasukBisnis is then started in a
        // cleared task, so back does not return to earlier screens.
        super.onBackPressed();
        Intent intent = new Intent(this, MasukBisnis.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
