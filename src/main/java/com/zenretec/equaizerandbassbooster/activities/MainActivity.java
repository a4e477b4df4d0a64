/*
 * Sets the main layout and binds MusicService for as long as the activity lives, keeping the
 * service from the binder in musicService until the connection drops. The static shuffle and
 * repeat flags are process-wide state that decides which song follows a finished one.
 */
package com.zenretec.equaizerandbassbooster.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.zenretec.equaizerandbassbooster.R;
import com.zenretec.equaizerandbassbooster.service.MusicService;

/**
 * The app's start: shows activity_main and binds MusicService, which plays the songs.
 */
public class MainActivity extends Activity {
    public static boolean isShuffle = false, isRepeate = false;
    public MusicService musicService;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for MusicService's own binder in this process. musicService
            // stays null until this callback runs on the main thread, which is after onCreate has
            // returned.
            musicService = ((MusicService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bindService(new Intent(this, MusicService.class), connection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Pairs with bindService in onCreate. musicService is not cleared on unbind, because
        // onServiceDisconnected only fires when the service dies.
        unbindService(connection);
        super.onDestroy();
    }
}
