/*
 * Runs a drinking-glass toy: the player picks one of eight drinks, a full glass image rises on
 * screen, and tilting the phone pours it out step by step until a blinking shake prompt appears; a
 * strong shake then refills it. Click handlers, the accelerometer callback and two animation
 * listeners all read and write one set of flags, so the game state lives in those fields rather
 * than in any single method. Rewarded video ads can unlock options 5 and 8: UnityAd calls back
 * into onOpenLock, which stores an unlock mark and hides the lock overlay. An interstitial is
 * shown on every other screen change.
 */
package com.fenlenia.drinkphone;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Random;

public class MainActivity extends AppCompatActivity
        implements SensorEventListener, UnityAd.UnityAdCallback {
    private static final String TAG = "MainActivity";
    private GAdv adv;
    private SFun sFun;
    private UnityAd unityAd;

    /**
     * Drink option from 1 to 8, chosen by the buttons with ids choose1..choose8; it picks the
     * glass images and sound clips, and it names the key unlocked by onOpenLock.
     */
    private int choose = 1;

    /**
     * Stays true until the first start, so the glass's resting position is captured only once,
     * before any animation has moved it.
     */
    private boolean startGame = true;

    /**
     * Accelerometer reading from the previous accepted event; both the shake speed and the fruit
     * movement use these old values, because they are only overwritten at the end of
     * onSensorChanged.
     */
    private float last_sensor_x = 0;
    private float last_sensor_y = 0;
    private float last_sensor_z = 0;
    private long lastUpdate = 0;
    /**
     * Compared with the scaled change per millisecond computed in onSensorChanged, not with a raw
     * acceleration.
     */
    private static final int SHAKE_THRESHOLD = 800;

    /**
     * While true the menu is showing and sensor events are ignored.
     */
    private boolean mainScreen = true;
    /**
     * Permission to start a new pour chain; it is true only when no animR step is pending, which
     * keeps two chains from running at once.
     */
    private boolean startAnim = false;
    /**
     * True while the phone is tilted far enough that animR should keep posting itself.
     */
    private boolean runAnim = false;
    /**
     * Set once the rise animation has finished; pouring is possible only after that.
     */
    private boolean startWater = false;
    /**
     * Pour steps taken since the last fill; it is not reset when pouring pauses, so a later tilt
     * continues from the same level.
     */
    private int countAnim = 0;
    /**
     * Set once the glass has drained past the threshold; only then does a shake refill it.
     */
    private boolean endGame = false;

    /**
     * Resting position of the glass layer, recorded on the first start and restored by backButton.
     */
    private int startX;
    private int startY;
    /**
     * Position of the full glass, recorded when the rise animation ends and used as the origin of
     * each pour step.
     */
    private int endX;
    private int endY;

    private int displayH;
    private int displayW;

    /**
     * Counts showAd calls so that only every other call shows an ad.
     */
    private int countGames = 0;

    private MediaPlayer sound;
    private MediaPlayer sound_out;

    /**
     * Blinking effect for the shake prompt: alpha goes from 0.5 to 1 over 300 ms and reverses,
     * repeating forever.
     */
    private AlphaAnimation aa;

    /**
     * Window features must be requested before setContentView adds content, which is why the title
     * and fullscreen flags come first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        adv = new GAdv(this);

        sFun = new SFun(this);

        unityAd = new UnityAd(this);
        unityAd.setCallback(this);

        // SENSOR_DELAY_NORMAL sends events often, and onSensorChanged further throttles them to
        // one every 100 ms.
        SensorManager senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Registered here and again on each resume, unregistered on pause; onSensorChanged ignores
        // events while the menu is showing.
        senSensorManager.registerListener(this, senAccelerometer , SensorManager.SENSOR_DELAY_NORMAL);

        // Must run after setContentView, because it resizes views found in that layout.
        setSizes();

        // Each button id is looked up by name, so the layout must define choose1 through choose8,
        // or findViewById returns null here.
        for (int i = 1; i <= 8; i++) {
            int chooseId = getResources().getIdentifier("choose"+i, "id", getPackageName());
            final int finalI = i;
            findViewById(chooseId).setOnClickListener(new View.OnClickListener() { // choose
                public void onClick(View v) {
                    choose = finalI;
                    // Options 5 and 8 open the unlock popup while their stored value is empty;
                    // choose is already set, so a later unlock applies to the clicked option.
                    if (finalI == 5 && sFun.getVar("choose"+finalI).equals("")
                            || finalI == 8 && sFun.getVar("choose"+finalI).equals("")) {
                        findViewById(R.id.popup).setVisibility(View.VISIBLE);
                    } else {
                        setChoose();
                    }
                }
            });
        }

        aa = new AlphaAnimation(0.5f, 1.0f);
        aa.setDuration(300);
        aa.setRepeatMode(Animation.REVERSE);
        aa.setRepeatCount(Animation.INFINITE);
    }

    /**
     * Sizes are taken from the real display height, so the layout keeps its proportions on any
     * screen.
     */
    private void setSizes() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        displayH = displaymetrics.heightPixels;
        displayW = displaymetrics.widthPixels;

        BitmapDrawable bd_orange = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.choose_8_orange);
        float ratio_orange = (float) bd_orange.getBitmap().getHeight() / (float) bd_orange.getBitmap().getWidth();
        // Each fruit is 15% of the display height wide and keeps the bitmap's aspect ratio; on a
        // 1920 px high screen with a 1.2 ratio that gives 288 by 345 px.
        findViewById(R.id.choose8_orange).getLayoutParams().width = (int) (displayH * 0.15);
        findViewById(R.id.choose8_orange).getLayoutParams().height = (int) (displayH * 0.15 * ratio_orange);

        BitmapDrawable bd_cherry = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.choose_8_cherry);
        float ratio_cherry = (float) bd_cherry.getBitmap().getHeight() / (float) bd_cherry.getBitmap().getWidth();
        findViewById(R.id.choose8_cherry).getLayoutParams().width = (int) (displayH * 0.15);
        findViewById(R.id.choose8_cherry).getLayoutParams().height = (int) (displayH * 0.15 * ratio_cherry);

        BitmapDrawable bd_strawberry = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.choose_8_strawberry);
        float ratio_strawberry = (float) bd_strawberry.getBitmap().getHeight() / (float) bd_strawberry.getBitmap().getWidth();
        findViewById(R.id.choose8_strawberry).getLayoutParams().width = (int) (displayH * 0.15);
        findViewById(R.id.choose8_strawberry).getLayoutParams().height = (int) (displayH * 0.15 * ratio_strawberry);

        BitmapDrawable bdWaterUp = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.choose_1_up);
        float ratioWaterUp = (float) bdWaterUp.getBitmap().getHeight() / (float) bdWaterUp.getBitmap().getWidth();
        RelativeLayout.LayoutParams waterup_lp = (RelativeLayout.LayoutParams) findViewById(R.id.waterup).getLayoutParams();
        // The glass image spans the display height times the bitmap's height-to-width ratio, and
        // the back layer below is lifted by half that height.
        waterup_lp.height = (int) (displayH * ratioWaterUp);
        findViewById(R.id.waterup).setLayoutParams(waterup_lp);

        RelativeLayout.LayoutParams waterup_back = (RelativeLayout.LayoutParams) findViewById(R.id.waterup_back).getLayoutParams();
        waterup_back.bottomMargin = (int) (displayH * ratioWaterUp / 2f);
        findViewById(R.id.waterup_back).setLayoutParams(waterup_back);

        FrameLayout.LayoutParams waterup_layout = (FrameLayout.LayoutParams) findViewById(R.id.waterup_layout).getLayoutParams();
        // The glass layer is made a square three display heights on a side, so it still covers the
        // screen when rotated.
        waterup_layout.width = displayH * 3;
        waterup_layout.height = displayH * 3;
        findViewById(R.id.waterup_layout).setLayoutParams(waterup_layout);
    }

    /**
     * Dispatches by view id, so each of these views must route its clicks here.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button1_start: // start
                findViewById(R.id.menu).setVisibility(View.INVISIBLE);
                showAd();
                updateViews();
                // Recorded after the menu is hidden but before any animation has run, so this is
                // the untouched layout position.
                if (startGame) {
                    startGame = false;
                    startX = (int) findViewById(R.id.waterup_layout).getX();
                    startY = (int) findViewById(R.id.waterup_layout).getY();
                }
                break;
            case R.id.button2_more: // more
                try {
                    // Tries the store app first and falls back to the web page when no activity
                    // can handle the market scheme.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:SampleStudio")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:SampleStudio")));
                }
                break;
            case R.id.popup_img: // popup-img
                findViewById(R.id.popup).setVisibility(View.INVISIBLE);
                // The popup is hidden first; if a video completes, UnityAd calls onOpenLock, which
                // unlocks the option saved in choose.
                unityAd.show();
                break;
            case R.id.popup_close: // popup-close
                findViewById(R.id.popup).setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Called on start, on each drink choice and on each return to the menu, with the count
     * deciding which calls show an ad.
     */
    private void showAd() {
        // показываем рекламу
        if (countGames % 2 == 0) adv.showAD();
        // With the count starting at 0, the first, third and fifth calls show an ad.
        countGames++;
    }

    /**
     * Returns from a game to the menu and puts every piece of game state back to its initial
     * value.
     */
    private void backButton() {
        findViewById(R.id.menu).setVisibility(View.VISIBLE);
        findViewById(R.id.menu).requestLayout();
        findViewById(R.id.menu).invalidate();
        findViewById(R.id.inner_layout).setVisibility(View.VISIBLE);
        showAd();
        stopMusic();
        findViewById(R.id.popup).setVisibility(View.INVISIBLE);
        // Animators are cancelled before the position is restored, so a running animator cannot
        // move the glass again afterwards.
        if (waterAnimStart != null) waterAnimStart.cancel();
        if (waterAnim != null) waterAnim.cancel();
        if (as_orange != null) as_orange.cancel();
        if (as_cherry != null) as_cherry.cancel();
        if (as_strawberry != null) as_strawberry.cancel();
        findViewById(R.id.waterup_layout).setX(startX);
        findViewById(R.id.waterup_layout).setY(startY);
        ((RelativeLayout) findViewById(R.id.bubble_layout)).removeAllViews();
        // Drops any pending pour step; otherwise animR could fire after the menu is back and move
        // the glass.
        animH.removeCallbacks(animR);
        mainScreen = true;
        startWater = false;
        endGame = false;
        startAnim = false;
        runAnim = false;
        countAnim = 0;
        findViewById(R.id.shake).clearAnimation();
        findViewById(R.id.shake).setVisibility(View.INVISIBLE);
        findViewById(R.id.water_layout).setVisibility(View.INVISIBLE);
    }

    /**
     * Loads the images for the current drink and starts the rise animation that fills the glass.
     */
    private void setChoose() {
        findViewById(R.id.water_layout).setVisibility(View.VISIBLE);

        // Drawable names are built from choose, so each option needs choose_N_up and choose_N_full
        // resources.
        int choosedIdBgUp = getResources().getIdentifier("choose_"+choose+"_up", "drawable", getPackageName());
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), choosedIdBgUp);
        // Scales to the display width and keeps the aspect ratio: a 1080 by 540 bitmap on a 720 px
        // wide screen becomes 720 by 360.
        int newHeight = (int) (bitmap.getHeight()*(displayW / (float)bitmap.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, displayW, newHeight, true);
        ((ImageView) findViewById(R.id.waterup)).setImageBitmap(scaled);

        int choosedIdBg = getResources().getIdentifier("choose_"+choose+"_full", "drawable", getPackageName());
        ((ImageView) findViewById(R.id.water)).setImageResource(choosedIdBg);

        if (choose == 8) {
            findViewById(R.id.choose8_orange).setVisibility(View.VISIBLE);
            findViewById(R.id.choose8_cherry).setVisibility(View.VISIBLE);
            findViewById(R.id.choose8_strawberry).setVisibility(View.VISIBLE);

            findViewById(R.id.choose8_orange).setX(0);
            findViewById(R.id.choose8_orange).setY(0);
            // Orange goes at the left edge, cherry at the centre and strawberry at the right edge,
            // all at the top, using each view's current measured width.
            findViewById(R.id.choose8_cherry).setX(displayW/2 - findViewById(R.id.choose8_cherry).getWidth()/2);
            findViewById(R.id.choose8_cherry).setY(0);
            findViewById(R.id.choose8_strawberry).setX(displayW - findViewById(R.id.choose8_strawberry).getWidth());
            findViewById(R.id.choose8_strawberry).setY(0);
        } else {
            findViewById(R.id.choose8_orange).setVisibility(View.INVISIBLE);
            findViewById(R.id.choose8_cherry).setVisibility(View.INVISIBLE);
            findViewById(R.id.choose8_strawberry).setVisibility(View.INVISIBLE);
        }

        startAnimStart();
        showAd();
        mainScreen = false;
        findViewById(R.id.inner_layout).setVisibility(View.INVISIBLE);
    }

    /**
     * Both runnable and handler run on the main thread, where they were created, so the steps can
     * touch views directly.
     */
    Handler animH = new Handler();
    /**
     * One pour step: it moves the glass down a fixed amount over 200 ms and posts itself again
     * while tilting continues and the glass is above the drain line.
     */
    Runnable animR = new Runnable() {
        public void run() {
            countAnim++;
            // Both operands are ints, so the division truncates: with a 1920 px display the
            // divisor is 38, and a rise of -1344 px gives -35 px per step.
            float ctH = (endY - startY) / (int) (displayH*0.02);

            // Each target is measured from the full position endY, so steps do not add up errors
            // even when an earlier 200 ms animator is cut short.
            waterAnim = ObjectAnimator
                    .ofFloat(findViewById(R.id.waterup_layout), "y", (int) (endY - countAnim*ctH));
            waterAnim.setDuration(200);
            waterAnim.setInterpolator(new LinearInterpolator());
            waterAnim.start();

            // The drain line is 10% of the display height below the resting position.
            if (runAnim && findViewById(R.id.waterup_layout).getY() < startY + displayH*0.1) {
                animH.postDelayed(animR, 200);
            } else {
                // Ending the chain lets the next strong tilt start a new one through startAnim.
                startAnim = true;
            }

            // The same drain check as in onSensorChanged, so the prompt appears even when the
            // glass crosses the line during a chain.
            if (findViewById(R.id.waterup_layout).getY() >= startY + displayH*0.1) {
                endGame = true;
                if (findViewById(R.id.shake).getVisibility() == View.INVISIBLE) {
                    findViewById(R.id.shake).setVisibility(View.VISIBLE);
                    findViewById(R.id.shake).clearAnimation();
                    findViewById(R.id.shake).startAnimation(aa);
                }
            }
        }
    };

    /**
     * Starts a pour chain only if none is pending and the glass has not drained; it clears the
     * flag at once so repeated sensor events cannot post a second chain.
     */
    private void startAnim() {
        if (startAnim) {
            startAnim = false;
            // Starts the looping pour sound, or resumes it after a pause.
            if (findViewById(R.id.waterup_layout).getY() < startY + displayH*0.1) {
                startMusicOut();
                animH.postDelayed(animR, 0);
            }
        }
    }

    private ObjectAnimator waterAnim;
    private ObjectAnimator waterAnimStart;

    /**
     * Fills or refills the glass: it restarts the fill sound and animates translationY to 70% of
     * the display height above the layout position, 1344 px on a 1920 px screen.
     */
    private void startAnimStart() {
        findViewById(R.id.shake).clearAnimation();
        findViewById(R.id.shake).setVisibility(View.INVISIBLE);

        stopMusic();
        startMusic();

        // The pour steps move the y property, which changes translationY too, so this animation
        // always lifts the glass from wherever it is back to the same full height.
        waterAnimStart = ObjectAnimator
                .ofFloat(findViewById(R.id.waterup_layout), "translationY", -(float) (displayH*0.7));
        waterAnimStart.setDuration(3000);
        waterAnimStart.setInterpolator(new AccelerateDecelerateInterpolator());
        waterAnimStart.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) { }

            // Pouring is allowed only here, once the glass has reached full height; the step
            // counter restarts so pour steps are measured from the new endY.
            @Override
            public void onAnimationEnd(Animator animator) {
                endX = (int) findViewById(R.id.waterup_layout).getX();
                endY = (int) findViewById(R.id.waterup_layout).getY();

                startWater = true;
                startAnim = true;
                countAnim = 0;
            }

            @Override
            public void onAnimationCancel(Animator animator) { }

            @Override
            public void onAnimationRepeat(Animator animator) { }
        });

        waterAnimStart.start();
    }

    /**
     * A player is created only when none exists, and stopMusic releases it, so changing the drink
     * between games loads the matching clip. Options 2 and 8 share the same clip.
     */
    private void startMusic() {
        if (sound == null) {
            if (choose == 1) {
                sound = MediaPlayer.create(this, R.raw.water_in);
            } else if (choose == 2) {
                sound = MediaPlayer.create(this, R.raw.coktail_in);
            } else if (choose == 3) {
                sound = MediaPlayer.create(this, R.raw.milk_in);
            } else if (choose == 4) {
                sound = MediaPlayer.create(this, R.raw.juce_in);
            } else if (choose == 5) {
                sound = MediaPlayer.create(this, R.raw.smo_in);
            } else if (choose == 6) {
                sound = MediaPlayer.create(this, R.raw.eng_in);
            } else if (choose == 7) {
                sound = MediaPlayer.create(this, R.raw.yog_in);
            } else if (choose == 8) {
                sound = MediaPlayer.create(this, R.raw.coktail_in);
            }
        }
        // MediaPlayer.create returns null when it cannot prepare the clip, so the sound is skipped
        // rather than crashing.
        if (sound != null) {
            sound.seekTo(0);
            sound.start();
        }
    }

    /**
     * The pour sound loops while tilting continues; onSensorChanged pauses it when the tilt drops,
     * and this start resumes it.
     */
    private void startMusicOut() {
        if (sound_out == null) {
            if (choose == 1) {
                sound_out = MediaPlayer.create(this, R.raw.water_out);
            } else if (choose == 2) {
                sound_out = MediaPlayer.create(this, R.raw.coktail_out);
            } else if (choose == 3) {
                sound_out = MediaPlayer.create(this, R.raw.milk_out);
            } else if (choose == 4) {
                sound_out = MediaPlayer.create(this, R.raw.juce_out);
            } else if (choose == 5) {
                sound_out = MediaPlayer.create(this, R.raw.smo_out);
            } else if (choose == 6) {
                sound_out = MediaPlayer.create(this, R.raw.eng_out);
            } else if (choose == 7) {
                sound_out = MediaPlayer.create(this, R.raw.yog_out);
            } else if (choose == 8) {
                sound_out = MediaPlayer.create(this, R.raw.coktail_out);
            }
            if (sound_out != null) sound_out.setLooping(true);
        }
        if (sound_out != null) {
            sound_out.start();
        }
    }

    /**
     * Both players are released and set to null, so the next startMusic or startMusicOut builds a
     * new player for the current choose.
     */
    private void stopMusic() {
        if (sound != null) {
            if (sound.isPlaying()) sound.pause();
        }
        if (sound != null) {
            sound.release();
            sound = null;
        }
        if (sound_out != null) {
            if (sound_out.isPlaying()) sound_out.pause();
        }
        if (sound_out != null) {
            sound_out.release();
            sound_out = null;
        }
    }

    /**
     * Set up as empty sets so isRunning can be checked on the first call to cocktailAnim.
     */
    AnimatorSet as_orange = new AnimatorSet();
    AnimatorSet as_cherry = new AnimatorSet();
    AnimatorSet as_strawberry = new AnimatorSet();

    /**
     * Moves each fruit whose previous animation has finished, driven by the phone's tilt; fruits
     * still moving are skipped until their set ends.
     */
    private void cocktailAnim() {

        ArrayList<ImageView> aimg = new ArrayList<ImageView>();
        ArrayList<AnimatorSet> aas = new ArrayList<AnimatorSet>();

        if (!as_orange.isRunning()) {
            aimg.add((ImageView) findViewById(R.id.choose8_orange));
            as_orange = new AnimatorSet();
            aas.add(as_orange);
        }
        if (!as_cherry.isRunning()) {
            aimg.add((ImageView) findViewById(R.id.choose8_cherry));
            as_cherry = new AnimatorSet();
            aas.add(as_cherry);
        }
        if (!as_strawberry.isRunning()) {
            aimg.add((ImageView) findViewById(R.id.choose8_strawberry));
            as_strawberry = new AnimatorSet();
            aas.add(as_strawberry);
        }


        // The image list and the set list are filled in the same order, so index i pairs each
        // fruit with its own set.
        for (int i = 0; i < aimg.size(); i++) {
            float xLimit = displayW - aimg.get(i).getWidth();
            float yLimit = displayH - aimg.get(i).getHeight()*1.5f;

            // Sideways drift is 1% to 3% of the display width times the x tilt, against its sign;
            // the fall is 1% of the display height per unit of y tilt, and rotation adds one or
            // two times the x tilt in degrees.
            float nextX = aimg.get(i).getX() - displayW*(0.01f + new Random().nextFloat() * 0.02f) * last_sensor_x;
            float nextY = aimg.get(i).getY() + displayH*0.01f * last_sensor_y;
            float nextRotation = aimg.get(i).getRotation() + last_sensor_x*(new Random().nextInt(2) + 1);

            // Clamps each fruit inside the screen, keeping it at least 1.5 of its own heights
            // above the bottom edge.
            if (nextY > yLimit) nextY = yLimit;
            if (nextY < 0) nextY = 0;
            if (nextX > xLimit) nextX = xLimit;
            if (nextX < 0) nextX = 0;

            aas.get(i).playTogether(
                    ObjectAnimator.ofFloat(aimg.get(i), "rotation", nextRotation),
                    ObjectAnimator.ofFloat(aimg.get(i), "x", nextX),
                    ObjectAnimator.ofFloat(aimg.get(i), "y", nextY));
            // Each move lasts 300 to 499 ms, so the fruits drift out of step with one another.
            aas.get(i).setDuration(new Random().nextInt(200) + 300);
            aas.get(i).setInterpolator(new LinearInterpolator());
            aas.get(i).start();

        }
    }

    /**
     * Handles each accelerometer event: it tilts the glass, moves the fruits, starts or pauses
     * pouring, and detects a shake that refills the glass.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        Sensor mySensor = sensorEvent.sensor;

        if (!mainScreen && mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long curTime = System.currentTimeMillis();

            // Events closer together than 100 ms are dropped. lastUpdate starts at 0, so on the
            // first event diffTime is huge and the speed is near zero, which prevents a false
            // shake.
            if ((curTime - lastUpdate) > 100) {
                long diffTime = (curTime - lastUpdate);
                lastUpdate = curTime;

                float sensor_x = sensorEvent.values[0];
                float sensor_y = sensorEvent.values[1];
                float sensor_z = sensorEvent.values[2];

                // Change in the summed axes per millisecond, times 10000: a change of 10 m/s² over
                // 120 ms gives about 833, which passes the 800 threshold.
                float speed = Math.abs(sensor_x + sensor_y + sensor_z - last_sensor_x - last_sensor_y - last_sensor_z) / diffTime
                        * 10000;

                // The pivot is set at the bottom centre, so the glass tips around its base.
                findViewById(R.id.waterup_layout)
                        .setPivotX(findViewById(R.id.waterup_layout).getWidth()/2);
                findViewById(R.id.waterup_layout)
                        .setPivotY(findViewById(R.id.waterup_layout).getHeight());
                // Nine degrees for each unit of x acceleration, clamped at 54 degrees: an x of 4
                // gives 36 degrees, and an x of 8 gives 54.
                float angle = sensor_x*9;
                if (Math.abs(sensor_x) > 6) angle = Math.signum(sensor_x)*6*9;
                findViewById(R.id.waterup_layout).setRotation(angle);

                if (choose == 8) cocktailAnim();

                if (startWater) {
                    // Pouring needs a sideways acceleration above 5 in either direction; below
                    // that the pour sound pauses and any step chain ends after its current step.
                    if (Math.abs(sensor_x) > 5f) {
                        startAnim();
                        runAnim = true;
                    } else {
                        runAnim = false;
                        if (sound_out != null) {
                            if (sound_out.isPlaying()) sound_out.pause();
                        }
                    }
                    if (findViewById(R.id.waterup_layout).getY() >= startY + displayH*0.1) {
                        endGame = true;
                        if (findViewById(R.id.shake).getVisibility() == View.INVISIBLE) {
                            findViewById(R.id.shake).setVisibility(View.VISIBLE);
                            findViewById(R.id.shake).clearAnimation();
                            findViewById(R.id.shake).startAnimation(aa);
                        }
                    }
                }

                // A shake refills the glass only after it has drained; before that, shaking has no
                // effect on the level.
                if (speed > SHAKE_THRESHOLD) {
                    if (endGame) {
                        // shake
                        startWater = false;
                        endGame = false;
                        startAnimStart();
                    }
                }

                last_sensor_x = sensor_x;
                last_sensor_y = sensor_y;
                last_sensor_z = sensor_z;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) { }

    /**
     * Points the ad SDK back at this activity and registers the sensor again, since onPause
     * unregistered it.
     */
    @Override
    protected void onResume(){
        super.onResume();
        unityAd.onResume();
        SensorManager senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        senSensorManager.registerListener(this, senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Releasing both players here means their sounds start from scratch after the app returns.
     */
    @Override
    protected void onPause(){
        super.onPause();
        stopMusic();
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
    }

    /**
     * An invisible menu means a game is on screen, so Back returns to the menu instead of closing
     * the activity.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.menu).getVisibility() == View.INVISIBLE) backButton();
        else super.onBackPressed();
    }


    // unity
    @Override
    public void onOpenLock(){
        // Stores the mark for the option saved in choose, which is the one whose popup opened the
        // video.
        sFun.setVar("choose"+choose, "1");
        updateViews();
    }

    /**
     * Only hides lock overlays; a lock once hidden is not shown again in this activity.
     */
    private void updateViews() {
        if (sFun.getVar("choose5").equals("1")) findViewById(R.id.choose5_lock).setVisibility(View.INVISIBLE);
        if (sFun.getVar("choose8").equals("1")) findViewById(R.id.choose8_lock).setVisibility(View.INVISIBLE);
    }
}
