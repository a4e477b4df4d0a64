package com.zenretec.equaizerandbassbooster.supportclasses;

/**
 * One song of the library, as LoadSongName reads it from the media store.
 */
public class Song {
    private String song_name, artist_name, imageUri;
    /**
     * Boxed Long, so an id or duration that is never set stays null rather than 0.
     */
    private Long id, duration;

    public void setSong_name(String song_name) {
        this.song_name = song_name;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setArtist_name(String artist_name) {
        this.artist_name = artist_name;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }
}
