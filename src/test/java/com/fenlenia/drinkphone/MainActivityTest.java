/*
 * Drives MainActivity under Robolectric the way a user would: each test starts from the activity
 * that startApp builds, taps views by id, feeds accelerometer samples through tilt, and advances
 * the main looper's clock with idle so that animations and posted work finish. The tests read
 * several kinds of state: saved settings through SFun, private MediaPlayer fields by reflection,
 * view positions and visibility, and the log lines the ad classes write, which interstitials
 * counts.
 */
package com.fenlenia.drinkphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * One test for each job in ../shared/JOBS.md, through MainActivity as Robolectric starts it, then
 * the rules they rest on. The phone is 320x470 px.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so that each sample can name it as its source, and so the pause and resume test can
     * look for a listener bound to it.
     */
    private Sensor accelerometer;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Display size in pixels; expected positions and sizes are worked out as fractions of these,
     * such as 70% of the height for a full glass.
     */
    private int height;
    private int width;

    @Before
    public void startApp() {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        // Gives every sound source a 1000 ms length and no preparation delay, so each player the
        // activity creates can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // setup() runs create, start, postCreate, resume and visible in turn, so the menu is laid
        // out and the sensor listener is bound before any test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        height = activity.getResources().getDisplayMetrics().heightPixels;
        width = activity.getResources().getDisplayMetrics().widthPixels;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Runs the tap, then runs the main looper's tasks that are already due without moving its
     * clock.
     */
    private void click(int id) {
        view(id).performClick();
        idle(0);
    }

    /**
     * Moves the paused main looper's clock ahead by millis and runs everything due by then; this
     * is how animations and delayed steps finish.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** onSensorChanged takes a sample only 100 ms of real time after the last. */
    private void tilt(float x, float y, float z) throws InterruptedException {
        // The limit is 10 ms short of this. idle() cannot replace the wait, because it moves only
        // the looper's clock.
        Thread.sleep(110);
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The event goes to the listeners registered at that moment, so it reaches the activity
        // only between resume and pause.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {x, y, z})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** Starts and chooses a drink, then waits for the 3 s fill. */
    private void fill(int drink) {
        click(R.id.button1_start);
        // The button is found by the resource name choose<N>, so drink must be one of 1 to 8, the
        // ids the chooser test finds.
        click(activity.getResources().getIdentifier("choose" + drink, "id", activity.getPackageName()));
        // 100 ms past the fill, so that its last frame has run.
        idle(3100);
    }

    private float liquidY() {
        return view(R.id.waterup_layout).getY();
    }

    private MediaPlayer player(String name) {
        // Reads a private field of the activity by name; a null result means that player has not
        // been created yet.
        return ReflectionHelpers.getField(activity, name);
    }

    /**
     * Each interstitial shown writes one line under this tag, so the count is the number of ads
     * shown.
     */
    private int interstitials() {
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    @Test
    public void opensFullScreenOnTheMenu() {
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(view(R.id.menu).isShown());
        assertTrue(view(R.id.button1_start).isShown());
        assertTrue(view(R.id.button2_more).isShown());
        assertEquals(View.VISIBLE, view(R.id.inner_layout).getVisibility());
        assertFalse(view(R.id.water_layout).isShown());
        assertFalse(view(R.id.popup).isShown());
        assertFalse(view(R.id.shake).isShown());
    }

    @Test
    public void startShowsTheChooserWithUnlockedDrinksOpen() {
        // The activity already exists when this is saved, so the chooser must read the settings
        // when Start is tapped, not only at creation.
        new SFun(activity).setVar("choose5", "1");
        click(R.id.button1_start);
        assertFalse(view(R.id.menu).isShown());
        for (int i = 1; i <= 8; i++) {
            int id = activity.getResources().getIdentifier("choose" + i, "id", activity.getPackageName());
            assertTrue(view(id).isShown());
        }
        assertFalse(view(R.id.choose5_lock).isShown());
        assertTrue(view(R.id.choose8_lock).isShown());
        // Opening the chooser shows the first interstitial.
        assertEquals(1, interstitials());
    }

    @Test
    public void moreOpensThePublisherInTheStoreOrOnTheWeb() {
        // With activity checks off, Robolectric records any started intent, so the store link is
        // the one that starts.
        click(R.id.button2_more);
        assertEquals(Uri.parse("market://search?q=pub:SampleStudio"),
                shadowOf(activity).getNextStartedActivity().getData());

        // Action and data must match the intent the activity builds, or this resolve entry will
        // not apply to it.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:SampleStudio"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        // From here, starting an intent that nothing resolves fails. The store link therefore
        // fails, and the activity must fall back to the web link, which resolves to the browser
        // added above.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(R.id.button2_more);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void choosingADrinkFillsTheGlass() {
        click(R.id.button1_start);
        // Read after the chooser opens but before a drink is picked, so this is the empty level.
        float startY = liquidY();
        // No idle here, so the checks below see the state right after the tap, before any
        // animation frame runs.
        view(R.id.choose4).performClick();
        assertTrue(player("sound").isPlaying());
        assertTrue(view(R.id.water_layout).isShown());
        assertFalse(view(R.id.inner_layout).isShown());
        BitmapDrawable surface = (BitmapDrawable) ((ImageView) view(R.id.waterup)).getDrawable();
        // The surface picture is scaled to the full screen width.
        assertEquals(width, surface.getBitmap().getWidth());
        assertEquals(R.drawable.choose_4_full, shadowOf(((ImageView) view(R.id.water)).getDrawable()).getCreatedFromResId());
        assertEquals(R.raw.juce_in, shadowOf(player("sound")).getSourceResId());
        // The fruits belong only to drink 8.
        assertFalse(view(R.id.choose8_orange).isShown());

        // Animations run to their end here, and the looper's clock with them.
        long time = SystemClock.uptimeMillis();
        idle(0);
        // The fill takes 3000 ms, checked with 50 ms of slack.
        assertEquals(3000, SystemClock.uptimeMillis() - time, 50);
        // Full is the empty level raised by 70% of the height, cut to whole pixels, which is about
        // 329 px on this 470 px screen.
        assertEquals(startY - (int) (height * 0.7), liquidY(), 1);
    }

    @Test
    public void cocktailFruitsDriftAndTurnButStayOnTheScreen() throws InterruptedException {
        new SFun(activity).setVar("choose8", "1");
        fill(8);
        View[] fruits = {view(R.id.choose8_orange), view(R.id.choose8_cherry), view(R.id.choose8_strawberry)};
        // Each fruit is 15% of the height wide: (int) (470 * 0.15) = 70 px.
        int size = (int) (height * 0.15);
        // The fruits start at the left edge, the centre and the right edge: 0, 160 - 35 = 125 and
        // 320 - 70 = 250.
        assertEquals(0, fruits[0].getX(), 0);
        assertEquals(width / 2 - size / 2, fruits[1].getX(), 1);
        assertEquals(width - size, fruits[2].getX(), 0);
        for (View fruit : fruits) {
            assertTrue(fruit.isShown());
            assertEquals(size, fruit.getWidth());
            BitmapDrawable picture = (BitmapDrawable) ((ImageView) fruit).getDrawable();
            // The height keeps the picture's aspect ratio at the 70 px width.
            float ratio = (float) picture.getBitmap().getHeight() / picture.getBitmap().getWidth();
            assertEquals((int) (height * 0.15 * ratio), fruit.getHeight());
            assertEquals(0, fruit.getY(), 0);
        }
        // Each move follows the sample before. Tilted right and up, they drift left, where the
        // orange stops at the edge, and the top holds all three; tilted left, the strawberry stops
        // at the other edge.
        for (float x : new float[] {5, 5, -5, -5, -5, -5, -5, -5, -5}) {
            // y stays at -5 for every sample, which holds all three fruits at the top.
            tilt(x, -5, 0);
            // Gives the drift step time to run before the positions are checked.
            idle(600);
            for (View fruit : fruits) {
                // Checked after every sample, not just the last, so no single step may carry a
                // fruit past an edge.
                assertTrue(fruit.getX() >= 0 && fruit.getX() <= width - size);
                assertEquals(0, fruit.getY(), 0);
            }
        }
        // It must sit exactly at width - size (250 px), so the drift stops at the edge rather than
        // short of it.
        assertEquals(width - size, fruits[2].getX(), 0);
        // Only a nonzero rotation is required; its size is not fixed here.
        assertTrue(fruits[1].getRotation() != 0);
    }

    @Test
    public void lockedDrinkShowsThePopupAndCloseKeepsItLocked() {
        click(R.id.button1_start);
        click(R.id.choose5);
        assertTrue(view(R.id.popup).isShown());
        assertFalse(view(R.id.water_layout).isShown());
        click(R.id.popup_close);
        assertFalse(view(R.id.popup).isShown());
        assertTrue(view(R.id.choose5_lock).isShown());
        // Closing the popup saves nothing, so the setting keeps its empty default.
        assertEquals("", new SFun(activity).getVar("choose5"));
        // Any saved value lets a drink through.
        new SFun(activity).setVar("choose8", "yes");
        // The chooser is still open from the first tap in this test.
        click(R.id.choose8);
        assertFalse(view(R.id.popup).isShown());
        assertTrue(view(R.id.water_layout).isShown());
    }

    @Test
    public void videoUnlocksTheChosenDrinkForGood() {
        // Until its fetch completes, no video is ready.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        view(R.id.choose8).performClick();
        view(R.id.popup_img).performClick();
        // A tap on the popup image before the fetch shows the notdownload toast and saves nothing.
        assertEquals(activity.getString(R.string.notdownload), ShadowToast.getTextOfLatestToast());
        assertEquals("", new SFun(activity).getVar("choose8"));

        // Runs the posted fetch, after which a video can play.
        idle(0);
        click(R.id.choose8);
        // Within this tap the video plays, completes without a skip and hides, which unlocks drink
        // 8 and hides both the popup and that drink's lock.
        click(R.id.popup_img);
        assertEquals(View.INVISIBLE, view(R.id.popup).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.choose8_lock).getVisibility());
        // Only the chosen drink is unlocked.
        assertEquals(View.VISIBLE, view(R.id.choose5_lock).getVisibility());

        // A fresh activity reads the same saved settings, which shows the unlock lasts.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(R.id.button1_start);
        assertFalse(view(R.id.choose8_lock).isShown());
        click(R.id.choose8);
        assertTrue(view(R.id.water_layout).isShown());
    }

    @Test
    public void skippedVideoUnlocksNothing() {
        // The listener calls are made by hand from here on, so the test can send them in any
        // order.
        UnityAd unityAd = new UnityAd(activity);
        unityAd.setCallback(activity);
        // Picking locked drink 5 makes it the drink that a completed video would unlock.
        click(R.id.choose5);
        // A hide with no completed video unlocks nothing.
        unityAd.onHide();
        // The second argument means skipped, so false here is a full watch. The skipped report
        // that follows, before the hide, still leaves the drink locked.
        unityAd.onVideoCompleted("rewardedVideo", false);
        unityAd.onVideoCompleted("rewardedVideo", true);
        unityAd.onHide();
        assertEquals("", new SFun(activity).getVar("choose5"));
        // After a completed video, the next one closed before completion unlocks nothing.
        unityAd.onVideoCompleted("rewardedVideo", false);
        // A full watch followed by a hide unlocks drink 5 and saves "1".
        unityAd.onHide();
        click(R.id.choose8);
        // The earlier completion does not carry over: a hide alone after picking drink 8 unlocks
        // nothing.
        unityAd.onHide();
        assertEquals("1", new SFun(activity).getVar("choose5"));
        assertEquals("", new SFun(activity).getVar("choose8"));
    }

    @Test
    public void tiltTurnsTheLiquidAndPoursOnlyOnceFull() throws InterruptedException {
        click(R.id.button1_start);
        view(R.id.choose1).performClick();
        // The liquid turns 9 degrees per unit of x: 3 gives 27.
        tilt(3, 0, 0);
        assertEquals(27, view(R.id.waterup_layout).getRotation(), 0.01);
        // 7 would give 63, so the angle is capped at 54; on the other side, -8 gives -54.
        tilt(7, 0, 0);
        assertEquals(54, view(R.id.waterup_layout).getRotation(), 0.01);
        // There is no pour while the glass fills; the pour player does not even exist yet.
        assertNull(player("sound_out"));
        idle(3100);
        float full = liquidY();

        tilt(-5, 0, 0);
        idle(1000);
        // A tilt of -5 leaves a full glass where it is.
        assertEquals(full, liquidY(), 0);
        assertEquals(-45, view(R.id.waterup_layout).getRotation(), 0.01);
        tilt(-8, 0, 0);
        assertEquals(-54, view(R.id.waterup_layout).getRotation(), 0.01);

        // One step down with the pour sound, then the tilt drops before the next one.
        tilt(7, 0, 0);
        MediaPlayer pour = player("sound_out");
        // The pour sound loops for as long as the tilt holds.
        assertTrue(pour.isPlaying() && pour.isLooping());
        // Dropping to 2 stops the pour sound at once.
        tilt(2, 0, 0);
        assertFalse(pour.isPlaying());
        idle(1000);
        // One step is the full rise divided by 2% of the height, each cut to int: about -329 /
        // (int) 9.4, which integer division truncates to -36, so the liquid sits 36 px lower.
        float step = (-(int) (height * 0.7)) / (int) (height * 0.02);
        assertEquals(full - step, liquidY(), 1);
    }

    @Test
    public void shakeRefillsOnlyOnceTheGlassIsEmpty() throws InterruptedException {
        fill(1);
        float full = liquidY();
        MediaPlayer sound = player("sound");
        tilt(0, 0, 0);
        tilt(0, 60, 60);
        // A shake while the glass is not yet empty starts no refill: the same sound player stays
        // in place.
        assertSame(sound, player("sound"));

        tilt(7, 0, 0);
        // Pours for 3 s at a tilt of 7, long enough to empty the glass.
        idle(3000);
        // Empty means the liquid's top is at least 10% of the height down, 47 px here.
        assertTrue(liquidY() >= height * 0.1);
        View shake = view(R.id.shake);
        assertTrue(shake.isShown());
        // The shake hint is animated while it shows.
        assertNotNull(shake.getAnimation());

        tilt(0, 60, 60);
        assertFalse(shake.isShown());
        // A shake on an empty glass hides the hint and starts a new fill with its sound.
        assertTrue(player("sound").isPlaying());
        idle(3100);
        assertEquals(full, liquidY(), 1);
    }

    @Test
    public void backFromAGameResetsItAndBackFromTheMenuLeaves() throws InterruptedException {
        fill(1);
        tilt(7, 0, 0);
        idle(3000);
        MediaPlayer sound = player("sound");
        // Back from a game returns to the menu, stops and clears the hint animation, releases the
        // sound player (state END) and puts the liquid back at y = 0.
        activity.onBackPressed();
        assertTrue(view(R.id.menu).isShown());
        assertFalse(view(R.id.water_layout).isShown());
        assertFalse(view(R.id.shake).isShown());
        assertNull(view(R.id.shake).getAnimation());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        assertEquals(0, liquidY(), 0);
        // Only a second back press, made from the menu, finishes the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseReleasesTheSoundsAndResumeRebindsTheVideoAds() {
        fill(1);
        MediaPlayer sound = player("sound");
        new UnityAd(activity);
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Pause releases the fill sound and unregisters the activity as a sensor listener.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        assertFalse(shadowOf(sensorManager).hasListener(activity));
        controller.resume();
        // Resume binds the activity to the accelerometer again.
        assertTrue(shadowOf(sensorManager).hasListener(activity, accelerometer));
        // Runs anything posted during resume before a video is asked for.
        idle(0);
        click(R.id.choose5);
        click(R.id.popup_img);
        // After pause and resume, a completed video still reaches this activity and unlocks the
        // drink it chose.
        assertEquals("1", new SFun(activity).getVar("choose5"));
    }

    @Test
    public void interstitialOnTheFirstAndEveryOtherCall() {
        click(R.id.button1_start);
        // Start shows one ad, choosing a drink none, back one more, and the next start none.
        assertEquals(1, interstitials());
        click(R.id.choose1);
        assertEquals(1, interstitials());
        activity.onBackPressed();
        assertEquals(2, interstitials());
        click(R.id.button1_start);
        assertEquals(2, interstitials());
    }

    @Test
    public void setDebugSwitchesTheVideoTestMode() {
        UnityAd unityAd = new UnityAd(activity);
        unityAd.setCallback(activity);
        // Lets the fetch complete; before it does, show() plays nothing and writes no log line.
        idle(0);
        unityAd.setDebug(true);
        unityAd.show();
        unityAd.setDebug(false);
        unityAd.show();
        // The log lines are read in order: the first video plays in test mode and the second does
        // not.
        assertTrue(ShadowLog.getLogsForTag("UnityAds").get(0).msg.contains("test video"));
        assertFalse(ShadowLog.getLogsForTag("UnityAds").get(1).msg.contains("test video"));
    }
}
