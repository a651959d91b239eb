/*
 * Callback that receives a new on or off state as a boolean.
 */
package app.garrero;

public interface OnStateChangedListener
{
    void onValueChanged(boolean on);
}
