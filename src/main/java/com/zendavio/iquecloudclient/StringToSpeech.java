/*
 * Plays a queue-call announcement in one of two ways and blinks the given TextView while it plays.
 * nomorKeSuara plays raw audio clips in sequence. First come a chime, a fixed clip and a clip for
 * the number's first character. Then, one second later, the number's digits play as thousands,
 * hundreds, tens and units clips, with each clip polled every 10 ms until it stops. namaKeSuara
 * plays the same chime and, when it completes, speaks a formatted string through TextToSpeech set
 * to Indonesian. Both set finish_all to true when done, and the two threads of nomorKeSuara hand
 * over through the shared finish_mp flag.
 */
package com.zendavio.iquecloudclient;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

public class StringToSpeech extends Activity {
    private TextToSpeech txt;
    /**
     * Public completion flag: each call resets it to false, and it becomes true once the
     * announcement has played or text-to-speech fails to start.
     */
    public boolean finish_all = false;
    /**
     * Speak parameters carrying the utterance id that the completion listener matches.
     */
    private HashMap<String, String> params;
    private MediaPlayer mediaPlayer;
    private MediaPlayer mediaPlayer2;
    private MediaPlayer mediaPlayer3;
    /**
     * Only slot 0 is ever written; it holds the raw resource id of the digit clip about to play.
     */
    private final int[] panggil_antrian = new int[4];
    /**
     * The part of the number still to be spoken; each step removes the part it announced.
     */
    private int nomor_antrian;
    private String fname1;
    /**
     * Set true by the polling loops once the current clip has stopped; the digit thread speaks
     * digits only if it is true when that thread starts.
     */
    private boolean finish_mp;
    private String nomor_string=null;
    private Thread isi;
    private Thread run;
    private Animation animation;

    /**
     * Must be called on a thread with a Looper, because the no-argument Handler binds to it and
     * run is posted there. Example: "B123" plays the chime, a10, b, then v100, v20 and v3a.
     */
    public void nomorKeSuara(final Context context, String no,final TextView textView){

        final Handler handler=new Handler();
        nomor_string=no;

        finish_all=false;
        animation= AnimationUtils.loadAnimation(context, R.anim.blink);
        // Speaks the digits of the number as thousands, hundreds, tens and units recordings in turn
        isi=new Thread(new Runnable() {
            @Override
            public void run() {
                if(finish_mp){
                    // Every non-digit is removed before parsing, so "A-012" becomes 12; a string
                    // with no digits makes parseInt throw.
                    nomor_antrian=Integer.parseInt(nomor_string.replaceAll("[\\D]",""));
                    // Thousands step: for 2345 the clip name is "v2000" and 345 remains.
                    if(nomor_antrian /1000 > 0){

                        fname1= "v" +((nomor_antrian -(nomor_antrian %1000))) ;
                        panggil_antrian[0] = context.getResources().getIdentifier(fname1, "raw", context.getPackageName());

                        // The previous digit player is released before the next is created, so
                        // only one digit player is held at a time.
                        if(mediaPlayer != null) mediaPlayer.release();
                        mediaPlayer= MediaPlayer.create(context, panggil_antrian[0]);
                        mediaPlayer.start();
                        finish_mp=false;

                        // wait(10) under the player's own monitor pauses at most 10 ms per pass;
                        // the loop ends when isPlaying turns false, so each clip finishes before
                        // the next starts.
                        while (!finish_mp){
                            synchronized(mediaPlayer){
                                try {
                                    mediaPlayer.wait(10);
                                    if(!mediaPlayer.isPlaying()) finish_mp=true;
                                } catch (InterruptedException e) {
                                    Log.e("StringToSpeech 1",e.getMessage());
                                }
                            }
                        }
                        nomor_antrian = nomor_antrian % 1000;
                    }
                    // Hundreds step: 345 gives "v300" and leaves 45.
                    if(nomor_antrian /100 > 0){
                        fname1= "v" +((nomor_antrian -(nomor_antrian %100))) ;
                        panggil_antrian[0] = context.getResources().getIdentifier(fname1, "raw", context.getPackageName());

                        if(mediaPlayer != null) mediaPlayer.release();
                        mediaPlayer= MediaPlayer.create(context, panggil_antrian[0]);
                        mediaPlayer.start();
                        finish_mp=false;

                        while (!finish_mp){
                            synchronized(mediaPlayer){
                                try {
                                    mediaPlayer.wait(10);
                                    if(!mediaPlayer.isPlaying()) finish_mp=true;
                                } catch (InterruptedException e) {
                                    Log.e("StringToSpeech 2",e.getMessage());
                                }
                            }
                        }
                        nomor_antrian = nomor_antrian % 100;
                    }
                    if(nomor_antrian /10 > 0){
                        // A tens digit of 1 means 10 to 19, e.g. 15 plays "v15a".
                        if(nomor_antrian /10 ==1){
                                // 10 to 19 have their own recordings with an "a" suffix

                                fname1= "v" +nomor_antrian ;
                                panggil_antrian[0] = context.getResources().getIdentifier(fname1+"a", "raw",context.getPackageName());

                                if(mediaPlayer != null) mediaPlayer.release();
                                mediaPlayer= MediaPlayer.create(context, panggil_antrian[0]);
                                mediaPlayer.start();
                                finish_mp=false;
                                // Zeroing here skips the units step, because the teen clip already
                                // covers the last digit.
                                nomor_antrian=0;
                                while (!finish_mp){
                                    synchronized(mediaPlayer){
                                        try {
                                            mediaPlayer.wait(10);
                                            if(!mediaPlayer.isPlaying()) finish_mp=true;
                                        } catch (InterruptedException e) {
                                            Log.e("StringToSpeech 3",e.getMessage());
                                        }
                                    }
                                }

                        }else {
                                // Tens step for 20 to 99: 45 gives "v40" and leaves 5.
                                fname1= "v" +(nomor_antrian - (nomor_antrian % 10));
                                panggil_antrian[0] = context.getResources().getIdentifier(fname1, "raw", context.getPackageName());

                                if(mediaPlayer != null) mediaPlayer.release();
                                mediaPlayer= MediaPlayer.create(context, panggil_antrian[0]);
                                mediaPlayer.start();
                                finish_mp=false;
                                while (!finish_mp){
                                    synchronized(mediaPlayer){
                                        try {
                                            mediaPlayer.wait(10);
                                            if(!mediaPlayer.isPlaying()) finish_mp=true;
                                        } catch (InterruptedException e) {
                                            Log.e("StringToSpeech 4",e.getMessage());
                                        }
                                    }
                                }
                                nomor_antrian = nomor_antrian % 10;
                            }
                    }
                    // Units use the "a"-suffixed names, e.g. 5 plays "v5a"; a remainder of zero
                    // plays nothing, so 2300 ends after "v300".
                    if(nomor_antrian>0){
                        fname1= "v" +nomor_antrian ;
                        panggil_antrian[0] = context.getResources().getIdentifier(fname1+"a", "raw", context.getPackageName());

                        if(mediaPlayer != null) mediaPlayer.release();
                        mediaPlayer= MediaPlayer.create(context, panggil_antrian[0]);
                        mediaPlayer.start();
                        finish_mp=false;

                        while (!finish_mp){
                            synchronized(mediaPlayer){
                                try {
                                    mediaPlayer.wait(10);
                                    if(!mediaPlayer.isPlaying()) finish_mp=true;
                                } catch (InterruptedException e) {
                                    Log.e("StringToSpeech 5",e.getMessage());
                                }
                            }
                        }
                    }
                }

                // Set before the players are released, so a caller polling finish_all can see true
                // while cleanup is still running.
                finish_all =true;
                // This is the field player, which holds the last digit recording played, not the
                // chime player. It is null when no digit was played, e.g. for "A000".
                if(mediaPlayer != null) { mediaPlayer.reset(); mediaPlayer.release(); mediaPlayer = null; }
                // These players were created by the chime thread, which has already finished with
                // them by the time this thread is started.
                mediaPlayer2.reset(); mediaPlayer2.release();
                mediaPlayer3.reset(); mediaPlayer3.release();

                // View calls must run on the UI thread, so the blink is cleared through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textView.clearAnimation();
                    }
                });
            }
        });
        // Only starts isi; it is posted through the handler so the digits begin one second after
        // the letter clip ends.
        run=new Thread(new Runnable() {
            @Override
            public void run() {
                isi.start();
            }
        });


        // Background thread that plays the chime, the a10 clip and the letter clip in order, then
        // schedules the digit thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textView.startAnimation(animation);
                    }
                });
                // This local player shadows the field, so the chime is released here once it has
                // played, not with the players at the end.
                final MediaPlayer mediaPlayer =MediaPlayer.create(context,R.raw.tingtong);
                mediaPlayer.start();
                finish_mp=false;
                while (!finish_mp){
                    synchronized(mediaPlayer){
                        try {
                            mediaPlayer.wait(10);
                            if(!mediaPlayer.isPlaying()) finish_mp=true;
                        } catch (InterruptedException e) {
                            Log.e("StringToSpeech 6",e.getMessage());
                        }
                    }
                }
                mediaPlayer.release();

                // The loop above exits only with finish_mp true, so the a10 clip starts whenever
                // the chime has stopped.
                if(finish_mp){
                    mediaPlayer2 =MediaPlayer.create(context,R.raw.a10);
                    mediaPlayer2.start();
                }
                finish_mp=false;
                while (!finish_mp){
                    synchronized(mediaPlayer2){
                        try {
                            mediaPlayer2.wait(10);
                            if(!mediaPlayer2.isPlaying()) finish_mp=true;
                        } catch (InterruptedException e) {
                            Log.e("StringToSpeech 7",e.getMessage());
                        }
                    }
                }

                if(finish_mp) {
                    // The first character of the number selects the letter recording
                    String input = no;
                    // The first character is lower-cased to form the resource name, e.g. "B123"
                    // gives "b"; an empty no makes charAt throw.
                    char lKar = input.toLowerCase().charAt(0);

                    String fname = ""+lKar;
                    int resID = context.getResources().getIdentifier(fname, "raw", context.getPackageName());
                    mediaPlayer3 = MediaPlayer.create(context, resID);
                    mediaPlayer3.start();
                    finish_mp=false;
                }

                while (!finish_mp){
                    synchronized(mediaPlayer3){
                        try {
                            mediaPlayer3.wait(10);
                            if(!mediaPlayer3.isPlaying()) finish_mp=true;
                        } catch (InterruptedException e) {
                            Log.e("StringToSpeech 8",e.getMessage());
                        }
                    }
                }

                // run executes on the handler's thread after 1000 ms and only launches isi, so the
                // digit polling stays off that thread.
                handler.postDelayed(run,1000);
            }
        }).start();


    }

    /**
     * Creates a new TextToSpeech for each call and shuts it down when the utterance ends or
     * initialisation fails. Spaces in name become "…" before no and name fill the panggil_txt
     * string resource.
     */
    public void namaKeSuara(final Context context, String no,String name,final TextView textView){
        params= new HashMap<String,String>();
        // The id "nama_ke_suara" lets the utterance listener recognise the end of this call's
        // speech.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,"nama_ke_suara");
        finish_all=false;
        animation= AnimationUtils.loadAnimation(context, R.anim.blink);

        final String temp_text=context.getString(R.string.panggil_txt, no, name.replace(" ","…"));
        final String lang="in";
        final String cntry="ID";
        final Locale locale_ind=new Locale(lang,cntry);
        final MediaPlayer mediaPlayer =MediaPlayer.create(context,R.raw.tingtong);
        // Speech is queued only when the chime completes, so it always follows the chime;
        // QUEUE_ADD places it after anything already queued, and the chime player is released
        // here.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                        txt.speak(temp_text,TextToSpeech.QUEUE_ADD, params);
                        mp.release();
            }
        });
        txt = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(final int status) {
                // The listener is attached inside onInit; when the matching utterance ends it
                // moves to the UI thread to set finish_all, stop the blink and shut the engine
                // down.
                txt.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                    @Override
                    public void onUtteranceCompleted(String utteranceId) {
                        if(utteranceId.equals("nama_ke_suara")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish_all=true;
                                    textView.clearAnimation();
                                    txt.shutdown();
                                }
                            });

                        }
                    }
                });

                // Language setup and the chime start run on a separate thread rather than inside
                // the init callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {


                        if (status == TextToSpeech.SUCCESS) {
                            // The result of this first setLanguage call is kept for the support
                            // check below.
                            int result = txt.setLanguage(locale_ind);
                            txt.setLanguage(locale_ind);
                            // 0.7 is slower than the engine's normal rate of 1.0.
                            txt.setSpeechRate(0.7f);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    textView.startAnimation(animation);
                                }
                            });
                            // Starting the chime is what leads to speech, through the completion
                            // listener above.
                            mediaPlayer.start();


                            // Missing or unsupported language data is only logged; the chime and
                            // speech still go ahead.
                            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                Log.e("error tts", "This Language is not supported");
                            }
                        } else {
                            // Failed initialisation sets the finish flag, stops the blink, shuts
                            // the engine down and shows a short toast, all on the UI thread; the
                            // chime is never started in this path.
                            Log.e("error tts", "Initilization Failed!");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish_all = true;
                                    textView.clearAnimation();
                                    txt.shutdown();
                                    Toast.makeText(context, " Pemanggilan nama gagal. Silahkan coba lagi ", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }


                    }
                }).start();


            }

        });
    }

}
