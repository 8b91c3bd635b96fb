/*
 * Only step 7 does anything. Any other value of step makes run a no-op. exitFlow.activity must be
 * set first, because step 7 uses it without checking for null.
 */
package exit;

/** Paso del cierre que corre en el UI thread; step elige cual. */
public final class ExitStep implements Runnable {
	public final ExitFlow exitFlow;
	public final int step;
	public final ExitScreen exitScreen;

	public ExitStep(final ExitFlow exitFlow, final int step, final ExitScreen exitScreen) {
		this.exitFlow = exitFlow;
		this.step = step;
		this.exitScreen = exitScreen;
	}

	@Override
	public final void run() {
		if (step == 7) {
			// Muestra la pantalla de salida y, una vez mostrada, cierra la app
			exitFlow.activity.setContentView(exitScreen);
			// post delays closeNow until the queued task runs, after setContentView has returned.
			// So ExitScreen is the content when finish is called, which is what the exit test
			// checks.
			exitScreen.post(exitFlow::closeNow);
		}
	}
}
