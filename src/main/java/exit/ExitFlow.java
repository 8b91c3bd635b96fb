/*
 * Holds what closing the app needs: the director, and the activity, which is not passed to the
 * constructor and must be assigned afterwards. It also has a flag that can only be set once.
 */
package exit;

import java.util.concurrent.atomic.AtomicBoolean;

import game.GameDirector;

import rc4812.android.solitario.MainActivity;

/** Cierre de la app: pantalla de salida y fin de la actividad. */
public final class ExitFlow {
	// Evita que el cierre se ejecute dos veces
	public final AtomicBoolean started = new AtomicBoolean(false);
	public final GameDirector director;
	public MainActivity activity;

	public ExitFlow(final GameDirector director) {
		this.director = director;
	}

	/** Cierra la app. */
	public final void closeNow() {
		// Does nothing while activity is still null, so a close requested before the activity is
		// assigned is lost.
		if (activity != null)
			activity.finish();
	}
}
