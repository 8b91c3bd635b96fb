/*
 * MainActivity.onCreate builds this class. It creates the ad controller, then a board sized to the
 * whole display in pixels, and passes itself to the board so the board can call back. The other
 * methods run through the activity or the board: decoding bitmaps, reading strings with a
 * fallback, playing the click sound on the board view, and building a new exit screen for this
 * activity.
 */
package game;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.SoundEffectConstants;

import ads.AdsController;

import board.BoardView;

import exit.ExitScreen;

import rc4812.android.solitario.MainActivity;

/**
 * Une la actividad con el tablero: crea la BoardView y le da bitmaps, textos, sonido y la
 * pantalla de salida.
 */
public final class GameDirector {
	public final MainActivity activity;
	public final AdsController adsController;
	public final BoardView boardView;

	public GameDirector(final MainActivity activity) {
		this.activity = activity;
		adsController = new AdsController();
		// El tablero se ajusta a la pantalla entera
		final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// widthPixels and heightPixels cover the whole display. The launch test checks that the
		// board stays within them and that its height is two thirds of its width.
		boardView = new BoardView(this, metrics.widthPixels, metrics.heightPixels);
	}

	public final Bitmap loadBitmap(final int resId) {
		return BitmapFactory.decodeResource(activity.getResources(), resId);
	}

	public final String getLocalizedString(final int id, final String fallback) {
		try {
			// getString throws Resources.NotFoundException for an id it does not know, and in that
			// case the fallback string is returned.
			return activity.getString(id);
		} catch (final Resources.NotFoundException e) {
			return fallback;
		}
	}

	/** Con anuncios el tablero deja sitio al banner. */
	public final boolean shouldShrinkBoard() {
		// Always true here, because the final field is set in the constructor before any call can
		// reach this method.
		return adsController != null;
	}

	/** Sonido de pulsacion de un boton de dialogo. */
	public final void onDialogButton() {
		boardView.playSoundEffect(SoundEffectConstants.CLICK);
	}

	public final ExitScreen createExitScreen() {
		// Builds a new view on every call. Nothing is kept or shared between calls.
		return new ExitScreen(activity);
	}
}
