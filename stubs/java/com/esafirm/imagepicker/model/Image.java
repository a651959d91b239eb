/*
 * Stand-in for esafirm's ImagePicker Image: one picked image file.
 */
package com.esafirm.imagepicker.model;

public class Image {

    private final String path;

    /**
     * Only the path is kept; the library's Image also carries an id and a name.
     */
    public Image(String path) {
        this.path = path;
    }

    /** The image file's path on the device. */
    public String getPath() {
        return path;
    }
}
