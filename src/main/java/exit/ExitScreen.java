/*
 * A view with no drawing of its own. All it shows is the fondo05 drawable set as its background.
 */
package exit;

import android.content.Context;
import android.view.View;

import rc4812.android.solitario.R;

/** Pantalla de salida: el fondo de la mesa a pantalla completa mientras se cierra la app. */
public final class ExitScreen extends View {
	public ExitScreen(final Context context) {
		super(context);
		setBackgroundResource(R.drawable.fondo05);
	}
}
