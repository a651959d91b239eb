package app.garrero;

public interface ValueCallback {
    /**
     * Delivers a drag value, a visibility value and a message in one call.
     */
    void onValueChanged(float mDrag, int visibility, String message);
}
