/*
 * Each test launches the app, arranges cards with put and clear, then uses taps and drags as a
 * player would and checks GameState, the drawn texts and the activity. The reference points used
 * throughout are: (419, 52) for the stock, (55, 305) for New Game, (426, 305) for Exit, and (171,
 * 150) and (311, 150) for the left and right dialog buttons.
 */
package rc4812.android.solitario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;
import android.view.ViewGroup;

import board.BoardView;
import board.Card;

import exit.ExitScreen;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** One test for each job of the game, run from the launched MainActivity. */
public final class GameJobsTest extends BoardTestBase {
	@Test
	public void launcherStartsTheDealtBoardFittedToTheScreen() {
		assertEquals(MainActivity.class.getName(), launchIntent.getComponent().getClassName());
		assertSame(view, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		final DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		assertTrue(view.getWidth() <= screen.widthPixels && view.getHeight() <= screen.heightPixels);
		// 480×320 has the ratio 3:2. The delta of 1 allows for rounding to whole pixels.
		assertEquals(view.getWidth() * 2 / 3, view.getHeight(), 1);
		for (int col = 6; col <= 12; col++) {
			// Columns 6 to 12 are dealt 1 to 7 cards, 28 in all. Along with 23 in the stock and 1
			// on pile 1, that makes 52.
			assertEquals(col - 5, view.countVisible(col));
			assertFalse(top(col).faceDown);
		}
		assertEquals(1, view.countVisible(1));
		assertEquals(23, view.countVisible(0));
		assertTrue(drawnTexts().containsAll(List.of("New Game", "Moves:   0", "Time:   0:00", "Exit")));
		assertTrue(view.thread.isAlive());
	}

	@Test
	public void stockTapTurnsTheTopCardAndTheEmptyStockTakesPileOneBack() {
		final int turned = top(0).code;
		tap(419, 52);
		assertEquals(turned, top(1).code);
		assertEquals(2, view.countVisible(1));
		// These 22 taps, plus the first tap, turn all 23 stock cards, so pile 1 ends with 24.
		for (int i = 0; i < 22; i++)
			tap(419, 52);
		assertEquals(0, view.countVisible(0));
		// Tapping the empty stock moves all 24 cards back and leaves pile 1 empty.
		tap(419, 52);
		assertEquals(24, view.countVisible(0));
		assertEquals(0, view.countVisible(1));
	}

	@Test
	public void aRunMovesOntoTheOtherColourOneRankUpAndTheCardLeftIsTurned() {
		clear(6);
		put(6, 405, true);
		final Card eight = put(6, 408, false);
		put(6, 307, false);
		clear(7);
		put(7, 309, false);
		// The 8 of suit 4 carries the 7 above it onto the 9 of suit 3. That is the other colour
		// and one rank up, so column 7 ends at three cards and the 5 below is turned face up.
		drag(eight, 7);
		assertEquals(3, state.pileTops[7]);
		assertEquals(408, state.cards[2][7].code);
		assertEquals(307, top(7).code);
		assertEquals(1, state.pileTops[6]);
		assertFalse(top(6).faceDown);
		assertEquals(1, state.moves.get());

		clear(8);
		final Card king = put(8, 113, false);
		clear(12);
		// A king can go onto an empty column.
		drag(king, 12);
		assertEquals(113, top(12).code);
		assertEquals(0, view.countVisible(8));
		// A touch in the emptied column hits no card and takes nothing.
		tap(180, 200);
		assertEquals(0, state.pileTops[8]);
		assertEquals(2, state.moves.get());
	}

	@Test
	public void foundationsTakeAnAceThenTheSameSuitOneUpFromAColumnAndFromPileOne() {
		clear(6);
		// The ace of suit 3 starts foundation 2. Then a 2 of suit 3, laid on top of the dealt
		// pile-1 card, follows it, and pile 1 goes back to one card.
		drag(put(6, 301, false), 2);
		put(1, 302, false);
		drag(top(1), 2);
		assertEquals(2, state.pileTops[2]);
		assertEquals(302, top(2).code);
		assertEquals(0, view.countVisible(6));
		assertEquals(1, view.countVisible(1));
		// A stack whose last card fits goes back whole, and the card under it stays face down.
		clear(7);
		put(7, 410, true);
		final Card four = put(7, 204, false);
		put(7, 303, false);
		drag(four, 2);
		// Foundation 2 stays at 302, and column 7 keeps all three cards.
		assertEquals(2, state.pileTops[2]);
		assertEquals(3, state.pileTops[7]);
		assertEquals(303, top(7).code);
		assertTrue(state.cards[1][7].faceDown);
		assertEquals(0, state.dragCount);
	}

	@Test
	public void cardsFromPileOneAndFromAFoundationDropOnAColumn() {
		clear(7);
		put(7, 409, false);
		put(1, 308, false);
		// The 8 of suit 3 from pile 1 goes onto the 9 of suit 4, then the 7 of suit 4 from
		// foundation 3 goes onto it, which empties foundation 3.
		drag(top(1), 7);
		put(3, 407, false);
		drag(top(3), 7);
		assertEquals(3, state.pileTops[7]);
		assertEquals(308, state.cards[2][7].code);
		assertEquals(407, top(7).code);
		assertEquals(0, view.countVisible(3));
	}

	@Test
	public void movesAndTimeShowInTheBarAndTheClockStartsWithTheFirstMove() throws Exception {
		// More than a second passes with no move, and seconds must still be 0.
		Thread.sleep(1100);
		assertEquals(0, state.seconds.get());
		clear(7);
		put(7, 409, false);
		put(1, 308, false);
		drag(top(1), 7);
		waitFor(() -> state.seconds.get() > 0, 3000);
		// Pausing stops the loop, so seconds cannot change between drawing and reading. "0:0"
		// assumes fewer than 10 seconds, which the 3 s wait makes sure of.
		controller.pause();
		final List<String> texts = drawnTexts();
		assertTrue(texts.contains("Moves:   1"));
		assertTrue(texts.contains("Time:   0:0" + state.seconds.get()));
		assertTrue(state.seconds.get() > 0);
	}

	@Test
	public void newGameAsksAndYesDealsAgainFromZero() {
		tap(419, 52);
		// After one stock tap and one tap on pile 1, moves is 1. A No answer keeps it, and a Yes
		// resets it to 0.
		tap(359, 52);
		tap(55, 305);
		assertTrue(drawnTexts().contains("Start New Game ?"));
		tap(311, 150);
		assertFalse(state.dialogOpen);
		assertEquals(1, state.moves.get());
		tap(55, 305);
		tap(171, 150);
		assertFalse(state.dialogOpen);
		assertEquals(0, state.moves.get());
		assertTrue(drawnTexts().contains("Time:   0:00"));
		assertEquals(23, view.countVisible(0));
		assertEquals(1, view.countVisible(1));
	}

	@Test
	public void exitAsksAndYesShowsTheExitScreenAndClosesTheApp() {
		tap(426, 305);
		assertTrue(drawnTexts().contains("Exit Game ?"));
		tap(311, 150);
		assertFalse(state.dialogOpen);
		tap(426, 305);
		tap(171, 150);
		// This passes through ExitStep step 7: ExitScreen becomes the content, and finish is
		// called after that.
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof ExitScreen);
		assertTrue(activity.isFinishing());
	}

	/** Fills the foundations but for the king of spades, which waits on column 6. */
	private Card almostWon() {
		// Foundations 2 to 5 are given suits 1 to 4, rank by rank. Foundation 5 stops at 12, which
		// makes 51 cards, and the king 413 waits on column 6.
		for (int f = 2; f <= 5; f++) {
			clear(f);
			for (int rank = 1; rank <= (f < 5 ? 13 : 12); rank++)
				put(f, (f - 1) * 100 + rank, false);
		}
		clear(6);
		return put(6, 413, false);
	}

	@Test
	public void aWinAnimatesThenTheVictoryDialogDealsAgainOrExits() throws Exception {
		drag(almostWon(), 5);
		waitFor(() -> state.animating, 2000);
		assertTrue(state.animating);
		waitFor(() -> state.dialogOpen, 60000);
		// dialogMode 2 is the dialog that opens after the win animation. Its left button deals
		// again, and its right button exits.
		assertEquals(2, state.dialogMode);
		tap(171, 150);
		assertFalse(state.dialogOpen);
		// Both flags go false after the answer, and a full deal leaves 23 cards in the stock
		// again.
		assertFalse(state.animating);
		assertEquals(23, view.countVisible(0));

		drag(almostWon(), 5);
		waitFor(() -> state.dialogOpen, 60000);
		tap(311, 150);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theLoopFollowsPauseAndResumeAndARecreatedActivityKeepsTheGame() {
		// A single stock turn before recreation, with 22 in the stock and 2 on pile 1 afterwards,
		// shows that the game was kept and not dealt again.
		tap(419, 52);
		controller.pause();
		assertNull(view.thread);
		controller.resume();
		assertTrue(view.thread.isAlive());
		final BoardView old = view;
		controller.recreate();
		idle();
		view = controller.get().director.boardView;
		// When the old activity is destroyed it frees its own board's bitmaps, while the new board
		// shares the same GameState.
		assertTrue(old.background.isRecycled());
		assertSame(state, view.gameState);
		assertEquals(2, view.countVisible(1));
		assertEquals(22, view.countVisible(0));
		assertTrue(view.thread.isAlive());
		controller.pause().stop().destroy();
		assertTrue(view.cardBack.isRecycled());
	}

	@Test
	public void theAdsStandInHearsOfDialogsAndNewGames() {
		// Clearing the log drops messages from launch, so only this dialog and this new game are
		// counted, in that order.
		ShadowLog.clear();
		tap(55, 305);
		tap(171, 150);
		assertEquals(List.of("onDialogShown", "onNewGame"),
				ShadowLog.getLogsForTag("Ads").stream().map(log -> log.msg).toList());
	}
}
