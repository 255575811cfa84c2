/*
 * Holds an album's title and art name, set once in the constructor and only read through the
 * getters.
 */
package org.lansara.kangwul;

/**
 * One album: its title and the name of the drawable that holds its art.
 */
class AlbumModel {
    private String title;
    private String image;

    AlbumModel(String title, String image) {
        this.title = title;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }
}
