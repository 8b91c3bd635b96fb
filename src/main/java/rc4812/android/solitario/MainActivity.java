/*
 * onCreate builds the director, and with it the board, then shows the board as the content. The
 * board's loop thread starts in onResume and stops in onPause, so it runs only while the activity
 * is in the foreground. onDestroy stops it again and frees the board's bitmaps, which is why the
 * recreate test can find them recycled.
 */
package rc4812.android.solitario;

import android.app.Activity;
import android.os.Bundle;

import game.GameDirector;

/** Arranque de la app: muestra el tablero y enciende o apaga su loop con la actividad. */
public final class MainActivity extends Activity {
	public GameDirector director;

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		director = new GameDirector(this);
		setContentView(director.boardView);
	}

	@Override
	protected final void onResume() {
		super.onResume();
		director.boardView.startThread();
	}

	@Override
	protected final void onPause() {
		super.onPause();
		director.boardView.stopThread();
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		director.boardView.stopAndRecycle();
	}
}
