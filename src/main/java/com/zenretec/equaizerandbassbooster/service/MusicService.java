/*
 * Plays the device's music as a bound Android service. On creation it scans the MediaStore audio
 * library on a background task into parallel arrays indexed alike. Clients holding the LocalBinder
 * drive playback through play/pause, play-now and seek calls. The current track is read from the
 * static MusicFile fields; onCompletion moves them to the next index i, following MainActivity's
 * shuffle and repeat flags, then calls playNextSong. That call resets the player and prepares it
 * asynchronously, and onPrepared starts it and posts a notification, while the audio focus field
 * chooses full volume, ducking or a pause.
 */
package com.zenretec.equaizerandbassbooster.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;

import com.zenretec.equaizerandbassbooster.R;
import com.zenretec.equaizerandbassbooster.activities.MainActivity;
import com.zenretec.equaizerandbassbooster.supportclasses.MusicFile;
import com.zenretec.equaizerandbassbooster.supportclasses.MusicFocusHelper;
import com.zenretec.equaizerandbassbooster.supportclasses.MusicFocusable;
import com.zenretec.equaizerandbassbooster.supportclasses.Song;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

public class MusicService extends Service implements OnCompletionListener,
        OnPreparedListener, OnErrorListener, MusicFocusable {
    /**
     * Set true in onBind and onRebind and false in onUnbind.
     */
    public static boolean bound;
    public static ArrayList<String> songlist;
    /**
     * Becomes true in LoadSongName.onPostExecute, which does not run when the scan is cancelled
     * because the query returned null.
     */
    public static boolean isLoaded = false;
    /**
     * Replaced by a new list at the start of each scan and filled with one Song per row, newest
     * first.
     */
    public static ArrayList<Song> arrayListSong;
    /**
     * Titles, indexed the same way as id_array, artist_array and albmidlong.
     */
    public static String[] songs_array;
    public final IBinder mBinder = new LocalBinder();
    InputStream in;
    LayoutInflater inflater;
    View view;
    // Published last for each row, so a reader that sees it sees the other arrays at least as long.
    public volatile Long[] id_array;
    /**
     * albmidlong holds album ids by the same index as id_array; playNextSong reads its entry at i
     * to find the album art.
     */
    public Long[] durr, albmidlong;
    public String[] artist_array;
    /**
     * i is the index of the current song in the parallel arrays and is moved by onCompletion;
     * playNextSong sets s back to 0.
     */
    public int i = 0, s = 0;
    Integer[] song_count;
    public ArrayList<Long> sngid;
    /**
     * Moves Stopped to Preparing in playNextSong, Preparing to Playing in onPrepared, and between
     * Playing and Paused in processPlayPauseRequest.
     */
    public State mState = State.Stopped;
    public MediaPlayer mp = null;
    boolean mStartPlayingAfterRetrieve = false;
    /**
     * Flipped by each onError and cleared by onCompletion; it decides whether an error replays the
     * song.
     */
    boolean mRetried = false;
    public ArrayList<String> songs;
    NotificationManager mNotificationManager;
    Uri mWhatToPlayAfterRetrieve = null;
    PauseReason mPauseReason = PauseReason.UserRequest;
    /**
     * Starts without focus; onCreate sets it to Focused on devices older than Froyo, where no
     * focus helper exists.
     */
    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    public Song song;
    MusicFocusHelper musicFocusHelper = null;
    /**
     * The volume while ducking, well below full volume, so other apps' sound is heard over ours.
     */
    public final float DUCK_VOLUME = 0.1f;
    /**
     * One id is shared by notify, startForeground and cancel, so each call replaces or removes the
     * same notification.
     */
    final int NOTIFICATION_ID = 1;
    Notification mNotification = null;
    static final String TAG = "Music Player";

    public MusicService() {

    }

    /**
     * The first call builds the player and registers this service for its callbacks. Later calls
     * reset the existing player to idle so that setDataSource can be called on it again.
     */
    void createMediaPlayerIfNeeded() {
        if (mp == null) {
            mp = new MediaPlayer();

            // A partial wake lock keeps the CPU running during playback while the screen is off.
            mp.setWakeMode(getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);

            // we want the media player to notify us when it's ready preparing,
            // and when it's done playing:
            mp.setOnPreparedListener(this);
            mp.setOnCompletionListener(this);
            mp.setOnErrorListener(this);
        } else
            mp.reset();
    }

    /**
     * Starts the library scan. The focus helper is built only from Froyo (API 8) onward.
     */
    public void onCreate() {
        mNotificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.activity_main, null);

        // The scan is asynchronous, so a play request that arrives first finds id_array still
        // null, and playNextSong returns early.
        new LoadSongName().execute();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            musicFocusHelper = new MusicFocusHelper(getApplicationContext(),
                    this);
        else
            mAudioFocus = AudioFocus.Focused;
    }

    /**
     * Hands clients the service instance itself, so a client in the same process calls its methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service after killing it unless start intents are
        // pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Acts as a toggle. From Stopped it plays the track in MusicFile.id, from Paused it resumes
     * without preparing again, and from Preparing or Playing it pauses.
     */
    public void processPlayPauseRequest() {
        switch (mState) {
            case Stopped:
                tryToGetAudioFocus();
                playNextSong();
                break;
            case Paused:
                tryToGetAudioFocus();
                mState = State.Playing;
                // The text argument is not read; the notification takes its text from
                // MusicFile.song_name.
                setUpAsForeground(null);
                configAndStartMediaPlayer();
                break;
            case Preparing:
            case Playing:
                mState = State.Paused;
                mp.pause();
                setUpAsForeground(null);
                relaxResources(false); // keep the MediaPlayer while paused
                giveUpAudioFocus(); // focus is requested again when playback resumes
                break;
        }
    }

    /**
     * Restarts the track named by MusicFile.id from the beginning, whatever the current state.
     */
    public void processPlayNowRequest() {
        tryToGetAudioFocus();
        playNextSong();
    }
    /**
     * pos is in milliseconds; the call is ignored while no player exists.
     */
    public void setPosition(int pos){
        if (mp != null){
            mp.seekTo(pos);
        }
    }
    /**
     * Always leaves foreground and removes that notification. The player is released only when the
     * argument is true.
     */
    void relaxResources(boolean releaseMediaPlayer) {
        // stop being a foreground service
        stopForeground(true);

        // stop and release the Media Player, if it's available
        if (releaseMediaPlayer && mp != null) {
            mp.reset();
            mp.release();
            mp = null;
        }
    }

    /**
     * If abandonFocus returns false, the state stays Focused.
     */
    void giveUpAudioFocus() {
        if (mAudioFocus == AudioFocus.Focused && musicFocusHelper != null
                && musicFocusHelper.abandonFocus())
            mAudioFocus = AudioFocus.NoFocusNoDuck;
    }

    /**
     * Applies the focus state to the player: no focus pauses it, duck focus plays at DUCK_VOLUME,
     * full focus plays at 1.0. The caller must make sure mp is not null.
     */
    void configAndStartMediaPlayer() {
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            // If we don't have audio focus and can't duck, we have to pause,
            // even if mState
            // is State.Playing. But we stay in the Playing state so that we
            // know we have to resume playback once we get the focus back.
            if (mp.isPlaying())
                mp.pause();
            return;
        } else if (mAudioFocus == AudioFocus.NoFocusCanDuck)
            mp.setVolume(DUCK_VOLUME, DUCK_VOLUME);
        else
            mp.setVolume(1.0f, 1.0f);
        if (!mp.isPlaying())
            mp.start();
    }

    /**
     * Does nothing when focus is already held or when there is no helper.
     */
    void tryToGetAudioFocus() {
        if (mAudioFocus != AudioFocus.Focused && musicFocusHelper != null
                && musicFocusHelper.requestFocus())
            mAudioFocus = AudioFocus.Focused;
    }

    /**
     * Plays the track named by MusicFile.id, not by i. The album art comes from albmidlong[i], so
     * the art matches the track only while MusicFile.id equals id_array[i].
     */
    void playNextSong() {
        mState = State.Stopped;
        relaxResources(false); // release everything except MediaPlayer
        s = 0;
        // Returning here leaves mState Stopped and the player untouched.
        if (id_array == null || id_array.length == 0)
            // no songs loaded? abort
            return;
        try {
            createMediaPlayerIfNeeded();
            // The stream type must be set before the player is prepared.
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            Uri uri = new MusicFile(MusicFile.id).getUri();
            mp.setDataSource(getApplicationContext(), uri);
            try {
                // Album art goes into the static MusicFile.bmp, which both notification builders
                // scale. Art that is missing or cannot be decoded falls back to the app icon, so
                // the bitmap is set before onPrepared runs.
                InputStream in = getApplicationContext().getContentResolver()
                        .openInputStream(getImageUri(albmidlong[i]));
                MusicFile.bmp = BitmapFactory.decodeStream(in);
                in.close();
                if (MusicFile.bmp == null)
                    MusicFile.bmp = BitmapFactory.decodeResource(
                            this.getResources(), R.drawable.song_icon);
            } catch (FileNotFoundException ex1) {
                MusicFile.bmp = BitmapFactory.decodeResource(
                        this.getResources(), R.drawable.song_icon);
            }
            // The state is set before prepareAsync, so a pause request during preparation takes
            // the Preparing branch.
            mState = State.Preparing;
            mp.prepareAsync(); // prepare async to not block main
        } catch (IOException ex) {
            // setDataSource failing lands here with mState still Stopped, so nothing plays.
            ex.printStackTrace();
        }
        // starts preparing the stream in the background.
        // We will be notified when it's done.
    }

    /**
     * Chooses the next index. With shuffle on and i not the last index it picks a random one; with
     * repeat on it keeps i; otherwise it moves forward, wrapping to 0 after the last. Example:
     * with 5 songs, i=4 and shuffle on, 4 > 4 is false, so repeat or the wrap to 0 decides.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A track that finished normally clears the retry toggle, so the next error gets a replay
        // again.
        mRetried = false;
        if (MainActivity.isShuffle && id_array.length - 1 > i) {
            Random rand = new Random();
            // Draws from 0 to length-1, which can be the current index, so the same song may play
            // again.
            int shufflePos = rand.nextInt(id_array.length);
            i = shufflePos;
            MusicFile.id = id_array[shufflePos];
            MusicFile.song_name = songs_array[shufflePos];
            MusicFile.artist_name = artist_array[shufflePos];
        } else if (MainActivity.isRepeate && id_array.length > i) {
            MusicFile.id = id_array[i];
            MusicFile.song_name = songs_array[i];
            MusicFile.artist_name = artist_array[i];
        } else if (id_array.length - 1 > i) {

            i++;
            MusicFile.id = id_array[i];
            MusicFile.song_name = songs_array[i];
            MusicFile.artist_name = artist_array[i];

        } else {
            i = 0;
            MusicFile.id = id_array[i];
            MusicFile.song_name = songs_array[i];
            MusicFile.artist_name = artist_array[i];
        }
        playNextSong();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mState = State.Playing;
        // Posts through notify, so this does not make the service foreground.
        updateNotification(MusicFile.song_name);
        configAndStartMediaPlayer();
    }

    /**
     * MusicFile.bmp must not be null here; playNextSong sets it before preparing. The bitmap is
     * replaced in place by a 72x72 copy.
     */
    void updateNotification(String text) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this);
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for both builders, and
        // SINGLE_TOP reuses MainActivity if it is already on top.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),
                0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentTitle(TAG);
        mBuilder.setContentText(MusicFile.song_name);
        mBuilder.setSmallIcon(R.drawable.song_icon);
        MusicFile.bmp = Bitmap.createScaledBitmap(MusicFile.bmp, 72, 72, true);
        mBuilder.setLargeIcon(MusicFile.bmp);
        mBuilder.setContentIntent(pi);
        mBuilder.setOngoing(true);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Builds the same notification as updateNotification but shows it through startForeground. The
     * icon set first is overwritten further down by the album art.
     */
    void setUpAsForeground(String text) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                R.drawable.song_icon));
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),
                0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentTitle(TAG);
        mBuilder.setContentText(MusicFile.song_name);
        mBuilder.setSmallIcon(R.drawable.song_icon);
        MusicFile.bmp = Bitmap.createScaledBitmap(MusicFile.bmp, 72, 72, true);
        mBuilder.setLargeIcon(MusicFile.bmp);
        mBuilder.setContentIntent(pi);
        mBuilder.setOngoing(true);
        startForeground(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Releases the player fully, so the replay builds a new one. Returning true stops onCompletion
     * from being called for this error.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mState = State.Stopped;
        relaxResources(true);
        giveUpAudioFocus();
        // The song is tried once more; if that fails too, playback stops.
        mRetried = !mRetried;
        // Example: a first error flips mRetried from false to true and replays; a second error
        // before any completion flips it back to false and stops, with mState Stopped.
        if (mRetried)
            processPlayNowRequest();
        return true; // true indicates we handled the error
    }

    @Override
    public void onGainedAudioFocus() {
        mAudioFocus = AudioFocus.Focused;
        if (mState == State.Playing)
            configAndStartMediaPlayer();
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck
                : AudioFocus.NoFocusNoDuck;
        if (mp != null && mp.isPlaying())
            configAndStartMediaPlayer(); // will automatically duck if needed
    }

    @Override
    public void onDestroy() {
        mState = State.Stopped;
        relaxResources(true);
        giveUpAudioFocus();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        bound = true;
        return mBinder;
    }

    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    enum PauseReason {
        UserRequest, // paused by user request
        FocusLoss, // paused because of audio focus loss
    }

    /**
     * Audio focus state held by the service.
     */
    enum AudioFocus {
        NoFocusNoDuck, // we don't have audio focus, and can't duck
        NoFocusCanDuck, // we don't have focus, but may keep playing ("ducking")
        Focused
        // we have full audio focus
    }

    /**
     * Milliseconds; 0 while no player exists.
     */
    public int getPosition() {
        return mp != null ? mp.getCurrentPosition() : 0;
    }

    /**
     * Milliseconds, taken from the player; 0 while no player exists.
     */
    public int getDur() {
        return mp != null ? mp.getDuration() : 0;
    }

    /**
     * Queries the external audio store, fills one list per column, and rebuilds the public arrays
     * from those lists after every row.
     */
    public class LoadSongName extends AsyncTask<Object, Object, Object> {
        ProgressDialog progDialoge;
        public Cursor cursor;
        public int count;
        ArrayList<String> songs;
        ArrayList<Long> albmid, durationarr;
        ArrayList<String> songartist;
        ArrayList<Integer> countarry;

        /**
         * Runs on the main thread before the scan and gives the scan fresh lists, including the
         * outer sngid.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            songs = new ArrayList<>();
            sngid = new ArrayList<>();
            albmid = new ArrayList<>();
            durationarr = new ArrayList<>();
            songartist = new ArrayList<>();
            countarry = new ArrayList<>();
        }

        @Override
        protected Object doInBackground(Object... params) {
            String[] projection = {MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ALBUM_ID};

            // Newest additions come first, so index 0 is the most recently added song.
            String ORDER = MediaStore.Audio.Media.DATE_ADDED + " DESC";

            // The query uses the external audio store only. If the query returns null, the task is
            // cancelled and isLoaded stays false.
            cursor = getApplicationContext().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                    null, null, ORDER);
            if (cursor == null) {
                cancel(false);
                return null;
            }

            count = cursor.getCount();
            int no = 0;
            arrayListSong = new ArrayList<>();
            // An empty result skips the loop, so the arrays keep their earlier contents (null on a
            // first scan), yet isLoaded still becomes true.
            if (cursor.moveToFirst()) {
                int titleColumn = cursor
                        .getColumnIndex(MediaStore.Audio.Media.TITLE);
                int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int durationColumn = cursor
                        .getColumnIndex(MediaStore.Audio.Media.DURATION);
                int albumIdColumn = cursor
                        .getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                do {
                    // Assigns the outer field, so after the scan song holds the last row.
                    song = new Song();
                    String title = cursor.getString(titleColumn);
                    songs.add(title);
                    song.setSong_name(title);

                    // For Song Id
                    Long songId = cursor.getLong(idColumn);
                    sngid.add(songId);
                    song.setId(songId);

                    // For artist
                    String artistName = cursor.getString(artistColumn);
                    songartist.add(artistName);
                    song.setArtist_name(artistName);

                    // For Duration
                    Long durationValue = cursor.getLong(durationColumn);
                    durationarr.add(durationValue);
                    song.setDuration(durationValue);

                    // For Album ID
                    Long albumId = cursor.getLong(albumIdColumn);
                    albmid.add(albumId);
                    // Stores the album art uri in string form.
                    song.setImageUri(getImageUri(albumId) + "");

                    countarry.add(no++);

                    /*
                    *  This lines are for load all data to array
                    */
                    //Convert SongName To Array
                    songs_array = songs.toArray(new String[songs.size()]);

                    //Convert Artist name to Array
                    artist_array = songartist.toArray(new String[songartist.size()]);

                    //Convert Album Id to Array
                    albmidlong = albmid.toArray(new Long[albmid.size()]);

                    song_count = countarry
                            .toArray(new Integer[countarry.size()]);

                    //Convert SongID to array
                    id_array = sngid.toArray(new Long[sngid.size()]);

                    arrayListSong.add(song);

                } while (cursor.moveToNext());
            }
            // Closed only after the loop.
            cursor.close();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            isLoaded = true;
        }
    }

    public Uri getImageUri(Long albm_id) {
        final Uri sArtworkUri = Uri
                .parse("content://media/external/audio/albumart");
        return ContentUris.withAppendedId(sArtworkUri, albm_id);
    }
    /**
     * Called when the user removes the app's task from recent tasks.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Cancels the now-playing notification. The player itself keeps running.
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
}
