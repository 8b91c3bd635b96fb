/*
 * Starts MainActivity through the launch intent, then drives the board with real MotionEvents.
 * After each event it runs the main looper so that posted work finishes before the test asserts.
 * Taps are given in the 480×320 reference frame and scaled to pixels. Drags start on a card and
 * end on slotX and slotY. The helpers clear and put change GameState directly to set up exact
 * positions, and drawnTexts records every string the board draws.
 */
package rc4812.android.solitario;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import board.BoardView;
import board.Card;
import board.GameState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launches the app as the launcher does and touches the board as a finger would. */
@RunWith(RobolectricTestRunner.class)
public abstract class BoardTestBase {
	Intent launchIntent;
	ActivityController<MainActivity> controller;
	MainActivity activity;
	BoardView view;
	GameState state;

	@Before
	public void launch() {
		// Without this a later test could pick up the game left by the test before it.
		GameState.instance = null;
		final Context context = RuntimeEnvironment.getApplication();
		// Resolving the launcher intent checks that the app declares MainActivity as its launch
		// activity.
		launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Robolectric's setup() takes the activity through create, start, resume and visible, so
		// the loop thread is already running when this returns.
		controller = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
		idle();
		activity = controller.get();
		view = activity.director.boardView;
		state = view.gameState;
	}

	@After
	public void stopLoop() {
		// The loop thread is a real thread, so it has to be stopped here or it would keep running
		// after the test ends.
		view.stopThread();
	}

	static void idle() {
		// Robolectric queues work for the main looper, and idle runs it now, including anything
		// posted by touch handling or by ExitStep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void touch(final int action, final float x, final float y) {
		final long now = SystemClock.uptimeMillis();
		// The down time and the event time are the same, and metaState is 0.
		final MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		view.dispatchTouchEvent(event);
		event.recycle();
		idle();
	}

	/** A tap at a point of the 480×320 reference frame. */
	void tap(final float refX, final float refY) {
		// For example, with scaleX 2 and scaleY 2 a tap at (419, 52) lands at pixel (838, 104).
		touch(MotionEvent.ACTION_DOWN, refX * view.scaleX, refY * view.scaleY);
		touch(MotionEvent.ACTION_UP, refX * view.scaleX, refY * view.scaleY);
	}

	/** Drags from a card's visible strip (its top edge, under the card above it) to slot col. */
	void drag(final Card from, final int toCol) {
		// The grab point is 5 reference units below the card's top edge, scaled by scaleX. For
		// example, y = 100, height = 30 and scaleX = 2 give 100 - 30 + 10 = 80.
		final float x = from.x, y = from.y - from.height + 5 * view.scaleX;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, view.slotX[toCol], view.slotY[toCol]);
		touch(MotionEvent.ACTION_UP, view.slotX[toCol], view.slotY[toCol]);
	}

	/** Empties slot col. */
	void clear(final int col) {
		// Starts at row 1 because row 0 never holds a card. Only present is cleared, so codes and
		// flags stay until put writes over them.
		for (int row = 1; row < state.cards.length; row++)
			state.cards[row][col].present = false;
		state.pileTops[col] = 0;
	}

	/** Lays the card with this code (suit·100 + rank) on top of slot col. */
	Card put(final int col, final int code, final boolean faceDown) {
		// The pre-increment puts the first card on an empty slot at row 1, and each later card one
		// row higher.
		final Card c = state.cards[++state.pileTops[col]][col];
		c.code = code;
		// For example, code 408 gives suit 4 and rank 8. 309 gives red 1, and 408 gives red 0.
		c.suit = code / 100;
		c.rank = code % 100;
		c.red = c.suit == 1 || c.suit == 3 ? 1 : 0;
		c.faceDown = faceDown;
		c.present = true;
		return c;
	}

	Card top(final int col) {
		// On an empty slot this returns the row-0 card, whose present is false.
		return state.cards[state.pileTops[col]][col];
	}

	/** The texts that onDraw writes. */
	List<String> drawnTexts() {
		final List<String> texts = new ArrayList<>();
		// Only this drawText overload is captured. Text drawn through any other overload, and all
		// other drawing, goes onto the bitmap and is not recorded.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(final String text, final float x, final float y, final Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	static void waitFor(final BooleanSupplier condition, final long millis) throws InterruptedException {
		// Returns quietly when time runs out, so the caller must assert the condition itself.
		final long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(10);
	}
}
