/*
 * Each test places exact cards on the board and then checks what a drag or tap does with them.
 * Most cases are refused moves, which must put everything back with no move counted. A recycled
 * stock must turn its cards in the same order, and a deal must always hold all 52 cards.
 */
package rc4812.android.solitario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import board.Card;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The rules that the moves rest on. */
public final class RulesTest extends BoardTestBase {
	/** Drags the top card of column 6 onto column 7's 9 of hearts and expects it back on 6. */
	private void assertRefusedOnNineOfHearts(final int code) {
		// Column 7 is rebuilt on every call, so earlier calls cannot change the target.
		clear(7);
		put(7, 309, false);
		drag(top(6), 7);
		assertEquals(code, top(6).code);
		assertTrue(top(6).present);
		assertEquals(1, state.pileTops[7]);
		assertEquals(0, state.dragCount);
		// A refused drop must not count a move.
		assertEquals(0, state.moves.get());
	}

	@Test
	public void columnDropsOfTheSameColourTheWrongRankOrOnTheSameColumnGoBackWithoutAMove() {
		clear(6);
		// Suit 1 is red here, as is the 9 of suit 3, so the colours are the same.
		put(6, 108, false);
		assertRefusedOnNineOfHearts(108);
		clear(6);
		// The colour is right, but 7 is two ranks below 9.
		put(6, 407, false);
		assertRefusedOnNineOfHearts(407);
		clear(6);
		put(6, 309, false);
		final Card eight = put(6, 408, false);
		// Dropping a card back on its own column gives the same result as a refused drop.
		drag(eight, 6);
		assertEquals(2, state.pileTops[6]);
		assertEquals(408, top(6).code);
		assertEquals(0, state.moves.get());
	}

	@Test
	public void foundationsRefuseAWrongSuitAWrongRankAndANonAceOnAnEmptySlot() {
		clear(2);
		put(2, 301, false);
		clear(3);
		// 402 is the wrong suit for foundation 2, which holds 301. 303 skips 302. 105 is not an
		// ace, and it goes onto empty foundation 3.
		for (final int code : new int[] { 402, 303, 105 }) {
			clear(6);
			put(6, code, false);
			drag(top(6), code == 105 ? 3 : 2);
			assertEquals(code, top(6).code);
			assertEquals(1, state.pileTops[2]);
			assertEquals(0, state.pileTops[3]);
		}
	}

	@Test
	public void theRecycledStockTurnsItsCardsInTheSameOrderAgain() {
		clear(0);
		clear(1);
		// Pile 1 is given 101, 202 and 303, with 303 on top. The first tap moves all three into
		// the stock, and the next three turn them back into the same rows.
		put(1, 101, false);
		put(1, 202, false);
		put(1, 303, false);
		tap(419, 52);
		assertEquals(3, view.countVisible(0));
		for (int i = 0; i < 3; i++)
			tap(419, 52);
		assertEquals(101, state.cards[1][1].code);
		assertEquals(202, state.cards[2][1].code);
		assertEquals(303, state.cards[3][1].code);
	}

	/** 52 different cards: 28 in the columns with only the tops face up, 1 on pile 1, 23 in the stock. */
	private void assertDeal() {
		final Set<Integer> codes = new HashSet<>();
		int inColumns = 0;
		for (int col = 0; col <= 12; col++)
			for (int row = 1; row <= state.pileTops[col]; row++) {
				final Card c = state.cards[row][col];
				assertTrue(c.present);
				// The code must match suit·100 + rank, so a card whose fields disagree is caught.
				assertEquals(c.suit * 100 + c.rank, c.code);
				codes.add(c.code);
				if (col >= 6) {
					inColumns++;
					// A column card must be face down exactly when it is below the top of its
					// column.
					assertEquals(row < state.pileTops[col], c.faceDown);
				}
			}
		assertEquals(52, codes.size());
		assertEquals(28, inColumns);
		assertEquals(1, state.pileTops[1]);
		assertEquals(23, state.pileTops[0]);
		for (int col = 2; col <= 5; col++)
			assertEquals(0, view.countVisible(col));
	}

	@Test
	public void eachDealHoldsTheWholeDeckWithOnlyTheColumnTopsFaceUp() {
		assertDeal();
		clear(6);
		drag(put(6, 301, false), 2);
		// Lowering pileTops before put makes put overwrite column 11's top card with the king of
		// suit 1. Dragging the king away must turn the card below it face up.
		state.pileTops[11]--;
		drag(put(11, 113, false), 6);
		assertFalse(top(11).faceDown);
		tap(55, 305);
		// The new deal must hold the whole deck again, because put changes only cards and never
		// deck.
		tap(171, 150);
		assertFalse(state.dialogOpen);
		assertDeal();
	}
}
