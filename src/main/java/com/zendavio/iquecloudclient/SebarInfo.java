/*
 * Lets the user compose and announce a notice about a service, in one of two forms chosen by the
 * boolean "opsi" extra, which defaults to true. In the true form, two NumberPickers set the shared
 * fields position_jam and position_menit, and each change rebuilds message, the text sent to the
 * cloud, and message_txt, the text spoken aloud. In the false form, both are built once in
 * onCreate. Pressing sebarkan starts a blink animation, posts message through
 * AmbilDataCloud.sendBroadcast on a worker thread and queues message_txt on an Indonesian
 * TextToSpeech engine, whose completion callback stops the animation and closes the screen. The
 * screen pulls itself back to the front whenever it is paused.
 */
package com.zendavio.iquecloudclient;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

import org.jsoup.helper.StringUtil;

public class SebarInfo extends Activity {

    /**
     * Indices into jam_string and menit_string, shared by both picker listeners so each rebuild
     * combines the latest value of both pickers.
     */
    private int position_jam = 0;
    private int position_menit = 0;
    /**
     * In the true form these are null until a picker moves, and message becomes null again when
     * both pickers return to zero, which is what the sebarkan check rejects.
     */
    private String message, message_txt;
    private TextToSpeech textToSpeech;

    @Override
    protected void onCreate(Bundle SavedInstanceState) {
        super.onCreate(SavedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.sebar_info2);

        // Hide	Status Bar
        HideStatusBar hideStatusBar = new HideStatusBar(this);
        hideStatusBar.dissable();

        boolean terlambat_tidakhadir = getIntent().getBooleanExtra("opsi", true);
        final String nama_tenant = getIntent().getStringExtra("nama_tenant");
        final String nama_layanan = getIntent().getStringExtra("nama_layanan");
        final String id_layanan = getIntent().getStringExtra("id_layanan");

        TextView keterangan1 = (TextView) findViewById(R.id.textView_keterangan1);
        TextView keterangan2 = (TextView) findViewById(R.id.textView_keterangan2);

        LinearLayout opsi1 = (LinearLayout) findViewById(R.id.opsi1);
        LinearLayout opsi2 = (LinearLayout) findViewById(R.id.opsi2);

        Button sebarkan = (Button) findViewById(R.id.button_sebarkan);

        assert keterangan1 != null;
        assert keterangan2 != null;
        assert opsi1 != null;
        assert opsi2 != null;
        assert sebarkan != null;

        final String[] jam_string = new String[6];
        final String[] menit_string = new String[60];

        int a;
        for (a = 0; a < 6; a++) {
            // Each label is the index plus a unit word, e.g. a = 2 gives "2 jam". Index 0 gives
            // the "0 jam" and "0 menit" labels that the listeners compare against.
            jam_string[a] = a + " jam";
        }

        for (a = 0; a < 60; a++) {
            menit_string[a] = a + " menit";
        }

        if (terlambat_tidakhadir) {
            opsi1.setVisibility(View.VISIBLE);
            opsi2.setVisibility(View.GONE);

            keterangan1.setText(getString(R.string.terlambat, nama_layanan));

            NumberPicker jam = (NumberPicker) findViewById(R.id.numberpicker_jam);
            NumberPicker menit = (NumberPicker) findViewById(R.id.numberpicker_menit);

            assert jam != null;
            assert menit != null;

            jam.setClickable(false);
            jam.setMinValue(0);
            // The range 0 to 5 matches the six labels, so a picker value is also a valid
            // jam_string index.
            jam.setMaxValue(jam_string.length - 1);
            jam.setDisplayedValues(jam_string);
            jam.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    position_jam = newVal;
                    // Four cases: both zero clears message, only one non-zero names only that
                    // part, and both non-zero names both. For example, position_jam 1 and
                    // position_menit 30 gives terlambat, selama, "1 jam 30 menit", then the
                    // apology string, joined by spaces with a period before the apology.
                    if (jam_string[position_jam].equals("0 jam") && menit_string[position_menit].equals("0 menit")) {
                        // message_txt is left as it was; the blank message alone stops sebarkan
                        // from speaking it.
                        message = null;
                    } else if (jam_string[position_jam].equals("0 jam") && !menit_string[position_menit].equals("0 menit")) {
                        message = getString(R.string.terlambat, nama_layanan) + " " + getString(R.string.selama) + " " + menit_string[position_menit] +
                                ". " + getString(R.string.kami_mohon_maaf_atas_hal_ini);

                        // The spoken text uses the terlambat_txt resource and joins its parts with
                        // ellipsis characters instead of spaces.
                        message_txt = getString(R.string.terlambat_txt, nama_layanan) + "…" + getString(R.string.selama) + "…" +
                                menit_string[position_menit] + "…" + getString(R.string.kami_mohon_maaf_atas_hal_ini);
                    } else if (!jam_string[position_jam].equals("0 jam") && menit_string[position_menit].equals("0 menit")) {
                        message = getString(R.string.terlambat, nama_layanan) + " " + getString(R.string.selama) + " " + jam_string[position_jam] +
                                ". " + getString(R.string.kami_mohon_maaf_atas_hal_ini);

                        message_txt = getString(R.string.terlambat_txt, nama_layanan) + "…" + getString(R.string.selama) + "…" +
                                jam_string[position_jam] + "…" + getString(R.string.kami_mohon_maaf_atas_hal_ini);
                    } else {
                        message = getString(R.string.terlambat, nama_layanan) + " " + getString(R.string.selama) + " " + jam_string[position_jam] + " " +
                                menit_string[position_menit] + ". " + getString(R.string.kami_mohon_maaf_atas_hal_ini);

                        message_txt = getString(R.string.terlambat_txt, nama_layanan) + "…" + getString(R.string.selama) + "…" +
                                jam_string[position_jam] + "…" + menit_string[position_menit] + "…" + getString(R.string.kami_mohon_maaf_atas_hal_ini);
                    }
                }
            });

            menit.setClickable(false);
            menit.setMinValue(0);
            menit.setMaxValue(menit_string.length - 1);
            menit.setDisplayedValues(menit_string);
            // Same four-case rebuild as the jam listener, differing only in which index it
            // updates; any change to the wording must be made in both listeners.
            menit.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    position_menit = newVal;
                    if (jam_string[position_jam].equals("0 jam") && menit_string[position_menit].equals("0 menit")) {
                        message = null;
                    } else if (jam_string[position_jam].equals("0 jam") && !menit_string[position_menit].equals("0 menit")) {
                        message = getString(R.string.terlambat, nama_layanan) + " " + getString(R.string.selama) + " " + menit_string[position_menit] +
                                ". " + getString(R.string.kami_mohon_maaf_atas_hal_ini);

                        message_txt = getString(R.string.terlambat_txt, nama_layanan) + "…" + getString(R.string.selama) + "…" +
                                menit_string[position_menit] + "…" + getString(R.string.kami_mohon_maaf_atas_hal_ini);
                    } else if (!jam_string[position_jam].equals("0 jam") && menit_string[position_menit].equals("0 menit")) {
                        message = getString(R.string.terlambat, nama_layanan) + " " + getString(R.string.selama) + " " + jam_string[position_jam] +
                                ". " + getString(R.string.kami_mohon_maaf_atas_hal_ini);

                        message_txt = getString(R.string.terlambat_txt, nama_layanan) + "…" + getString(R.string.selama) + "…" +
                                jam_string[position_jam] + "…" + getString(R.string.kami_mohon_maaf_atas_hal_ini);
                    } else {
                        message = getString(R.string.terlambat, nama_layanan) + " " + getString(R.string.selama) + " " + jam_string[position_jam] + " " +
                                menit_string[position_menit] + ". " + getString(R.string.kami_mohon_maaf_atas_hal_ini);

                        message_txt = getString(R.string.terlambat_txt, nama_layanan) + "…" + getString(R.string.selama) + "…" +
                                jam_string[position_jam] + "…" + menit_string[position_menit] + "…" + getString(R.string.kami_mohon_maaf_atas_hal_ini);
                    }
                }
            });
        } else {
            opsi1.setVisibility(View.GONE);
            opsi2.setVisibility(View.VISIBLE);

            // Built once with no time part, so message is never blank in this form.
            message = getString(R.string.tidak_hadir, nama_layanan) + " " + getString(R.string.kami_mohon_maaf_atas_hal_ini);

            message_txt = getString(R.string.tidak_hadir_txt, nama_layanan) + "…" + getString(R.string.kami_mohon_maaf_atas_hal_ini);

            keterangan2.setText(getString(R.string.tidak_hadir, nama_layanan));
        }

        final TextView speaker = (TextView) findViewById(R.id.textView25);
        final Animation animation = AnimationUtils.loadAnimation(SebarInfo.this, R.anim.blink);

        final HashMap<String, String> params = new HashMap<>();
        // The utterance ID is what makes the engine report completion to
        // OnUtteranceCompletedListener for this speech.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "broadcast");

        final String language = "in";
        final String country = "ID";
        // Java uses the legacy language code "in" for Indonesian.
        final Locale locale_ind = new Locale(language, country);
        textToSpeech = new TextToSpeech(SebarInfo.this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Registered in onInit whatever the status. On completion, the animation is
                // cleared through runOnUiThread, since the callback may arrive off the UI thread,
                // and then the screen finishes.
                textToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                    @Override
                    public void onUtteranceCompleted(String utteranceId) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                speaker.clearAnimation();
                            }
                        });
                        finish();
                    }
                });
                if (status == TextToSpeech.SUCCESS) {
                    int result = textToSpeech.setLanguage(locale_ind);
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("error tts", "This Language is not supported");
                    }
                } else
                    Log.e("error tts", "Initilization Failed!");

            }
        });

        textToSpeech.setLanguage(locale_ind);
        // 0.7 is slower than the normal rate of 1.0.
        textToSpeech.setSpeechRate(0.7f);

        sebarkan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The blank check applies only to the true form: until a picker has moved there,
                // message is null and only the toast is shown.
                if (StringUtil.isBlank(message) && terlambat_tidakhadir) {
                    Toast.makeText(SebarInfo.this, " Waktu keterlabatan tidak boleh kosong ", Toast.LENGTH_SHORT).show();
                } else {
                    // This is called from the click handler, which is already on the UI thread, so
                    // the animation starts at once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            speaker.startAnimation(animation);
                        }
                    });

                    // The broadcast and the speech run in parallel; the screen closes when speech
                    // ends, without waiting for this thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            AmbilDataCloud ambilDataCloud = new AmbilDataCloud(SebarInfo.this);
                            ambilDataCloud.sendBroadcast(nama_tenant, id_layanan, message);
                        }
                    }).start();

                    // QUEUE_ADD appends, so a second press before speech ends queues another
                    // utterance, and the first completion already finishes the screen.
                    textToSpeech.speak(message_txt, TextToSpeech.QUEUE_ADD, params);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the engine bound in onCreate.
        textToSpeech.shutdown();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Bringing this task to the front on every pause keeps the screen on top while it is open;
        // moveTaskToFront requires the REORDER_TASKS permission.
        activityManager.moveTaskToFront(getTaskId(), 0);
    }

}
