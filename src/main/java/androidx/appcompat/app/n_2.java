package androidx.appcompat.app;

import androidx.appcompat.widget.k0_2;

import exit.ExitFlow;

/** Paso del cierre que corre en el UI thread; step elige cual. */
public final class n_2 implements Runnable {
	public final ExitFlow exitFlow;
	public final int step;
	public final k0_2 exitScreen;

	public n_2(final ExitFlow exitFlow, final int step, final k0_2 exitScreen) {
		this.exitFlow = exitFlow;
		this.step = step;
		this.exitScreen = exitScreen;
	}

	@Override
	public final void run() {
		if (step == 7) {
			// Muestra la pantalla de salida y, una vez mostrada, cierra la app
			exitFlow.activity.setContentView(exitScreen);
			exitScreen.post(exitFlow::closeNow);
		}
	}
}
