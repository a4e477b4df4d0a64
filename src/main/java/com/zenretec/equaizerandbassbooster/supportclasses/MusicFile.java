package com.zenretec.equaizerandbassbooster.supportclasses;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The song that is playing now, shared through static fields, and the uri of an audio id.
 */
public class MusicFile {
    /**
     * Static, so every reader shares one current song; tests reset these between runs.
     */
    public static long id;
    public static String song_name, artist_name;
    public static Bitmap bmp;
    private final long songId;

    public MusicFile(long id) {
        songId = id;
    }

    public Uri getUri() {
        return ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
    }
}
