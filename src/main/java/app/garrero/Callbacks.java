/*
 * Groups four callback interfaces, each with one invoke method that takes no arguments and returns
 * nothing.
 */
package app.garrero;

public class Callbacks {

    public interface OnErrorCallback {
        void invoke();
    }

    public interface OnRetryCallback {
        void invoke();
    }

    public interface OnDismissCallback {
        void invoke();
    }

    public interface OnSuccessCallback {
        void invoke();
    }

}
