package ads;

import android.util.Log;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and only logs each
 * request, so that a run shows when the game asked for one.
 */
public final class AdsController {
	public static final String TAG = "Ads";

	public final void onDialogShown() {
		Log.i(TAG, "onDialogShown");
	}

	public final void onNewGame() {
		Log.i(TAG, "onNewGame");
	}
}
