/*
 * Robolectric tests that drive MusicService through MainActivity's binding. They check library
 * loading, play and pause, seeking, the notification, end-of-song choice, audio focus, player
 * errors and shutdown. setUp fills the provider registered as "media" with three songs whose
 * date_added order differs from their id order, plus one album art row. start() then builds and
 * binds the service, launches the activity, and drains the paused AsyncTask executor and the main
 * looper so the library is loaded. play(i) sets the index and current-song fields before asking
 * the service to play.
 */
package com.zenretec.equaizerandbassbooster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.zenretec.equaizerandbassbooster.activities.MainActivity;
import com.zenretec.equaizerandbassbooster.service.MusicService;
import com.zenretec.equaizerandbassbooster.stubs.MediaStoreStub;
import com.zenretec.equaizerandbassbooster.supportclasses.MusicFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.android.util.concurrent.PausedExecutorService;

import java.time.Duration;

/** Runs MainActivity bound to MusicService over songs put into the media library stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    /**
     * Every song and every fake player report this length in ms, so idling the looper this long
     * ends a song (see finishSong).
     */
    static final int DURATION = 10000;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * AsyncTasks queued here run only on runAll, so start decides when the library load happens.
     */
    final PausedExecutorService executor = new PausedExecutorService();
    ActivityController<MainActivity> activity;
    ServiceController<MusicService> controller;
    MusicService service;

    @Before
    public void setUp() {
        // These statics keep their values between tests in the same JVM, so each test starts by
        // resetting them.
        MusicFile.id = 0;
        MusicFile.song_name = null;
        MusicFile.bmp = null;
        MainActivity.isShuffle = MainActivity.isRepeate = false;
        MusicService.isLoaded = MusicService.bound = false;
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Each call registers a new provider with a new in-memory database, so earlier rows are
        // gone.
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        // date_added 100, 300, 200 differs from id order, so a newest-first load gives ids 2, 3, 1
        // and album ids 8, 9, 7.
        addSong(1, "Oldest", 100, 7);
        addSong(2, "Newest", 300, 8);
        addSong(3, "Middle", 200, 9);
        // Only album 8 (song 2, "Newest") gets art, pointing at a real image file in the project;
        // albums 7 and 9 have none.
        ContentValues art = new ContentValues();
        art.put("album_id", 8);
        art.put("_data", "src/main/res/drawable/song_icon.png");
        app.getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), art);
    }

    void addSong(long id, String title, long dateAdded, long albumId) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("title", title);
        v.put("artist", "Artist " + id);
        v.put("duration", DURATION);
        v.put("album_id", albumId);
        v.put("date_added", dateAdded);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        // The shadow player fails on a data source with no registered media info. This gives each
        // song uri a 10000 ms length and a 0 ms prepare delay.
        ShadowMediaPlayer.addMediaInfo(uriOf(id), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    /**
     * Builds the same key the shadow player records from setDataSource, so a player's source can
     * be compared with a song id.
     */
    DataSource uriOf(long id) {
        return DataSource.toDataSource(app,
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
    }

    /** Launches MainActivity, doing the host's part of binding, and lets the library load. */
    void start() {
        // The binder exists once the service is bound. Registering it with the shadow application
        // makes the activity's bindService hand back this same instance.
        controller = Robolectric.buildService(MusicService.class).create().bind();
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.mBinder);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the queued library load; idle then delivers its results and the connection callback
        // on the main thread.
        executor.runAll();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Plays the song at index i of the library, as the app picks one. */
    void play(int i) {
        service.i = i;
        MusicFile.id = service.id_array[i];
        MusicFile.song_name = MusicService.songs_array[i];
        service.processPlayNowRequest();
        idle();
    }

    @Test
    public void startBindsTheService() {
        start();
        assertEquals(1, ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildCount());
        assertSame(service, activity.get().musicService);
        assertTrue(MusicService.bound);
        activity.destroy();
        // bound follows the controller's unbind and rebind calls.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        controller.unbind();
        assertFalse(MusicService.bound);
        controller.rebind();
        assertTrue(MusicService.bound);
    }

    @Test
    public void libraryLoadsNewestFirst() {
        start();
        assertTrue(MusicService.isLoaded);
        assertArrayEquals(new Long[]{2L, 3L, 1L}, service.id_array);
        assertArrayEquals(new String[]{"Newest", "Middle", "Oldest"}, MusicService.songs_array);
        assertArrayEquals(new String[]{"Artist 2", "Artist 3", "Artist 1"}, service.artist_array);
        assertArrayEquals(new Long[]{8L, 9L, 7L}, service.albmidlong);
        assertEquals(3, MusicService.arrayListSong.size());
    }

    @Test
    public void playPauseResume() {
        start();
        // With no play(i), only MusicFile.id picks the song, here id 3 ("Middle").
        MusicFile.id = 3;
        service.processPlayPauseRequest();
        idle();
        assertEquals(MusicService.State.Playing, service.mState);
        assertEquals(uriOf(3), shadowOf(service.mp).getDataSource());
        assertTrue(service.mp.isPlaying());
        // Position advances with looper time, so 2000 ms of play puts it at 2000, and the 3000 ms
        // idle while paused must leave it there.
        idleFor(2000);
        service.processPlayPauseRequest();
        assertEquals(MusicService.State.Paused, service.mState);
        assertFalse(service.mp.isPlaying());
        idleFor(3000);
        assertEquals(2000, service.getPosition());
        service.processPlayPauseRequest();
        assertTrue(service.mp.isPlaying());
        assertEquals(2000, service.getPosition());
    }

    @Test
    public void notificationShowsSongAndArt() {
        start();
        play(0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 1 is the id the service posts its notification under.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Newest", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Song 2 has art, so the large icon, perhaps a scaled copy, traces back to a bitmap
        // decoded from a stream.
        assertNotNull(shadowOf(origin(n.getLargeIcon().getBitmap())).getCreatedFromStream());
        play(2);
        n = shadowOf(nm).getNotification(1);
        assertEquals("Oldest", n.extras.getString(Notification.EXTRA_TEXT));
        // Song 1 (album 7) has no art row, so opening its art fails and the app icon resource is
        // used.
        assertEquals(R.drawable.song_icon, shadowOf(origin(n.getLargeIcon().getBitmap())).getCreatedFromResId());
        // Art that is there but is no image also shows the app icon.
        ContentValues art = new ContentValues();
        art.put("album_id", 9);
        // pom.xml exists but is no image; once invalid data is disallowed, decoding it gives no
        // bitmap.
        art.put("_data", "pom.xml");
        app.getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), art);
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        play(1);
        n = shadowOf(nm).getNotification(1);
        assertEquals(R.drawable.song_icon, shadowOf(origin(n.getLargeIcon().getBitmap())).getCreatedFromResId());
    }

    @Test
    public void emptyLibraryPlaysNothing() {
        // Registering again replaces setUp's provider, leaving the library empty.
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        start();
        service.processPlayPauseRequest();
        assertEquals(MusicService.State.Stopped, service.mState);
        assertNull(service.mp);
    }

    @Test
    public void unreadableLibraryLoadsNothing() {
        // No media provider answers, so the query gives null, as without the storage permission.
        ShadowContentResolver.registerProviderInternal("media", null);
        start();
        assertFalse(MusicService.isLoaded);
        service.processPlayPauseRequest();
        assertEquals(MusicService.State.Stopped, service.mState);
    }

    @Test
    public void playNowSwitchesSong() {
        start();
        play(0);
        play(1);
        // Index 1 of the newest-first library is id 3, so the second play replaced the first song.
        assertEquals(uriOf(3), shadowOf(service.mp).getDataSource());
        assertTrue(service.mp.isPlaying());
    }

    @Test
    public void seekAndProgress() {
        start();
        assertEquals(0, service.getPosition());
        assertEquals(0, service.getDur());
        play(0);
        service.setPosition(4000);
        idle();
        assertEquals(4000, service.getPosition());
        assertEquals(DURATION, service.getDur());
    }

    @Test
    public void endOfSongRules() {
        start();
        play(0);
        finishSong();
        // With neither flag set, a finished song moves to the next index: 0 to 1, id 2 to id 3.
        assertEquals(1, service.i);
        assertEquals(uriOf(3), shadowOf(service.mp).getDataSource());
        play(2);
        finishSong();
        // From the last index (2, id 1) it wraps to index 0, id 2.
        assertEquals(uriOf(2), shadowOf(service.mp).getDataSource());
        MainActivity.isRepeate = true;
        play(1);
        finishSong();
        // Repeat replays the same song, id 3 at index 1.
        assertEquals(uriOf(3), shadowOf(service.mp).getDataSource());
        MainActivity.isShuffle = true;
        play(0);
        finishSong();
        // The song that follows with both flags on is not fixed here. The check is only that the
        // player source, the index and MusicFile.id agree.
        assertEquals(uriOf(service.id_array[service.i]), shadowOf(service.mp).getDataSource());
        assertEquals(service.id_array[service.i].longValue(), MusicFile.id);
        assertTrue(service.mp.isPlaying());
    }

    void finishSong() {
        idleFor(DURATION);
    }

    @Test
    public void audioFocusPausesDucksAndResumes() {
        start();
        play(0);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // This is the listener the service gave requestAudioFocus, so calling it acts as the
        // system would.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(am).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.mp.isPlaying());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.mp.isPlaying());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.mp.isPlaying());
        // Ducking keeps playing at 0.1 on both channels; regaining focus restores 1.0.
        assertEquals(0.1f, shadowOf(service.mp).getLeftVolume(), 0);
        assertEquals(0.1f, shadowOf(service.mp).getRightVolume(), 0);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(service.mp).getLeftVolume(), 0);
    }

    @Test
    public void playerErrorRetriesTheSong() {
        start();
        play(0);
        MediaPlayer failed = service.mp;
        shadowOf(failed).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // The failed player is released; after the looper runs, a new player plays the same song,
        // id 2.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(failed).getState());
        idle();
        assertNotSame(failed, service.mp);
        assertEquals(uriOf(2), shadowOf(service.mp).getDataSource());
        assertTrue(service.mp.isPlaying());
        // A song that fails again is not tried over and over.
        shadowOf(service.mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();
        assertEquals(MusicService.State.Stopped, service.mState);
        assertNull(service.mp);
    }

    @Test
    public void taskRemovedAndDestroy() {
        start();
        play(0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removing the task clears notification 1; destroying the service then stops playback and
        // drops the player.
        service.onTaskRemoved(null);
        assertNull(shadowOf(nm).getNotification(1));
        controller.destroy();
        assertEquals(MusicService.State.Stopped, service.mState);
        assertNull(service.mp);
    }

    /** The bitmap that a scaled copy was made from. */
    static Bitmap origin(Bitmap b) {
        // Follows the chain of createBitmap copies, such as a scaled icon, back to the first
        // bitmap, whose shadow records the stream or resource it was decoded from.
        while (shadowOf(b).getCreatedFromBitmap() != null)
            b = shadowOf(b).getCreatedFromBitmap();
        return b;
    }
}
