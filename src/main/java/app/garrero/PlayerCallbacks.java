/*
 * Groups the callback interfaces for VidstaPlayer events: start, prepared, completion, error,
 * progress with a time, and size changes (width and height, without the player).
 */
package app.garrero;

public class PlayerCallbacks {
	public interface OnStartListener {
		void onStart(VidstaPlayer player);
	}

	public interface OnPreparedListener {
		void onPrepared(VidstaPlayer player);
	}

	public interface OnCompletionListener {
		void onCompletion(VidstaPlayer player);
	}

	public interface OnErrorListener {
		void onError(VidstaPlayer player);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(int width, int height);
	}

	public interface OnProgressListener {
		void onProgress(VidstaPlayer player, int time);
	}

	public interface PlayerControlsListener {
	}
}
