package app.garrero;

public interface ValueCallback {
    /**
     * Delivers the touch's y position, the list position to select and the text to preview.
     */
    void onValueChanged(float yPosition, int itemPosition, String previewText);
}
