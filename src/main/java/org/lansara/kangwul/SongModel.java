/*
 * Carries one song's details for the song list and player screens; every field is filled through
 * setters, none by a constructor.
 */
package org.lansara.kangwul;

import android.graphics.Bitmap;

/**
 * One song: its title, the link it plays from, its 0-based album index and the album art.
 */
class SongModel {
    private String title;
    /**
     * path has no getter and is package-visible, so code in this package reads and writes the
     * field directly.
     */
    String path;
    private int album;
    private Bitmap albumArt;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getAlbum() {
        return album;
    }

    public void setAlbum(int album) {
        this.album = album;
    }

    public Bitmap getAlbumArt() {
        return albumArt;
    }

    public void setAlbumArt(Bitmap albumArt) {
        this.albumArt = albumArt;
    }
}
