/*
 * Holds the whole game in fixed arrays of reusable Card objects: the board grid, the cards in
 * hand, the slot heights, the drag and dialog flags, and the counters. The constructor fills the
 * grid and the hand array, then writes the deck in order, then calls reset. After that no Card is
 * created again, so a new game only rewrites the fields of these objects.
 */
package board;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Estado de la partida, uno por proceso: una BoardView nueva retoma el juego en curso.
 * Los contadores son atomicos porque los usan el thread del loop y el UI thread.
 */
public final class GameState {
	/**
	 * One slot for the whole process. The tests set it to null before each launch so that no
	 * earlier game is carried over.
	 */
	public static GameState instance;

	/**
	 * Indexed [row][col]. Columns: 0 the stock, 1 the pile turned from it, 2-5 the foundations and
	 * 6-12 the table columns. Row 0 is what lies under the first card of a column.
	 */
	public final Card[][] cards = new Card[53][13];
	// Cartas en mano, desde el indice 1: cabe una escalera entera K..A
	public final Card[] dragCards = new Card[14];
	// Cartas en cada slot
	public final int[] pileTops = new int[13];
	/**
	 * dragCount says how many entries of dragCards are in use, counting from index 1. It is 0 when
	 * no card is held, and a refused drop leaves it 0.
	 */
	public int dragCount, dragSource, dragRow, dialogMode;
	public boolean animating, dialogOpen, initialized;
	public final AtomicInteger moves = new AtomicInteger();
	public final AtomicInteger minutes = new AtomicInteger();
	public final AtomicInteger seconds = new AtomicInteger();
	public final AtomicInteger frameCount = new AtomicInteger();
	public final AtomicInteger animTicks = new AtomicInteger();
	public final AtomicInteger launchRow = new AtomicInteger();
	public final AtomicInteger launchCol = new AtomicInteger();
	// La baraja se conserva de partida en partida; startNewGame la mezcla en su sitio
	public final int[] deck = new int[52];

	public GameState() {
		for (int row = 0; row < cards.length; row++)
			for (int col = 0; col < 13; col++)
				cards[row][col] = new Card();
		for (int i = 0; i < dragCards.length; i++)
			dragCards[i] = new Card();
		for (int i = 0; i < 52; i++)
			deck[i] = (i / 13 + 1) * 100 + i % 13 + 1;
		// Called last, so that it runs on Card objects that already exist.
		reset();
	}

	/**
	 * Deja la mesa vacia y marca la partida para repartir. Mantiene los objetos Card, cuyo tamaño
	 * solo fija layoutForSize.
	 */
	public final void reset() {
		// Clears every row, including row 0 and rows beyond any pileTops value, so no card from
		// the last game is left present.
		for (final Card[] row : cards)
			for (final Card c : row)
				clear(c);
		for (final Card c : dragCards)
			clear(c);
		dragCount = 0;
		dragSource = 0;
		dragRow = 0;
		for (int i = 0; i < 13; i++)
			pileTops[i] = 0;
		// reset does not touch moves, minutes, seconds or deck. Whatever uses it must reset those
		// separately.
		initialized = true;
	}

	/**
	 * Clears only the card's identity, its flags and its speed. x, y, width and height stay as
	 * they were.
	 */
	private static void clear(final Card c) {
		c.present = false;
		c.faceDown = true;
		c.suit = c.rank = c.red = c.code = 0;
		c.vx = c.vy = 0;
	}
}
