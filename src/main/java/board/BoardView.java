package board;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import exit.ExitFlow;
import exit.ExitScreen;
import exit.ExitStep;

import game.GameDirector;

import java.util.ArrayList;
import java.util.Random;

import rc4812.android.solitario.MainActivity;
import rc4812.android.solitario.R;

/**
 * View principal del tablero.
 * Implementa Runnable para su propio bucle de animación, que corre en un
 * Thread separado controlado con startThread/stopThread.
 */
public final class BoardView extends View implements Runnable {
	@Override
	public final boolean
	dispatchTouchEvent(final MotionEvent ev) {
		// Events with source 0 are consumed without reaching the view. A null event, or a
		// NullPointerException thrown while dispatching, also returns true. Only an event the view
		// did not handle returns false.
		try {
			if (ev != null && ev.getSource() != 0) {
				final boolean handled = super.dispatchTouchEvent(ev);
				if (!handled) {
					return false; // Don't consume if not handled
				}
			}
		} catch (final NullPointerException e) {
			// Handle null pointer
		}
		return true;
	}
	public final GameDirector director;
	public final GameState gameState;

	// Bitmaps
	public final Bitmap background;
	public final Bitmap bottomBar;
	public final Bitmap menuBitmap;

	public final Bitmap heartsCard01;
	public final Bitmap heartsCard02;
	public final Bitmap heartsCard03;
	public final Bitmap heartsCard04;
	public final Bitmap heartsCard05;
	public final Bitmap heartsCard06;
	public final Bitmap heartsCard07;
	public final Bitmap heartsCard08;
	public final Bitmap heartsCard09;
	public final Bitmap heartsCard10;
	public final Bitmap heartsCard11;
	public final Bitmap heartsCard12;
	public final Bitmap heartsCard13;
	public final Bitmap spadesCard01;
	public final Bitmap spadesCard02;
	public final Bitmap spadesCard03;
	public final Bitmap spadesCard04;
	public final Bitmap spadesCard05;
	public final Bitmap spadesCard06;
	public final Bitmap spadesCard07;
	public final Bitmap spadesCard08;
	public final Bitmap spadesCard09;
	public final Bitmap spadesCard10;
	public final Bitmap spadesCard11;
	public final Bitmap spadesCard12;
	public final Bitmap spadesCard13;
	public final Bitmap clubsCard01;
	public final Bitmap clubsCard02;
	public final Bitmap clubsCard03;
	public final Bitmap clubsCard04;
	public final Bitmap clubsCard05;
	public final Bitmap clubsCard06;
	public final Bitmap clubsCard07;
	public final Bitmap clubsCard08;
	public final Bitmap clubsCard09;
	public final Bitmap clubsCard10;
	public final Bitmap clubsCard11;
	public final Bitmap clubsCard12;
	public final Bitmap clubsCard13;
	public final Bitmap diamondsCard01;
	public final Bitmap diamondsCard02;
	public final Bitmap diamondsCard03;
	public final Bitmap diamondsCard04;
	public final Bitmap diamondsCard05;
	public final Bitmap diamondsCard06;
	public final Bitmap diamondsCard07;
	public final Bitmap diamondsCard08;
	public final Bitmap diamondsCard09;
	public final Bitmap diamondsCard10;
	public final Bitmap diamondsCard11;
	public final Bitmap diamondsCard12;
	public final Bitmap diamondsCard13;

	public final Bitmap cardBack;
	public final Bitmap pileFull;
	public final Bitmap pileHalf;
	public final Bitmap pileEmpty;

	public int viewWidth = 0;
	public int viewHeight = 0;
	// Grid de cartas reutilizado para draw
	public final Rect cardRects[][];

	/**
	 * hasSize and running are read by the loop thread and written from the UI thread.
	 */
	public volatile boolean hasSize = false;

	public Thread thread = null;
	public volatile boolean running = true;

	// Paints reutilizados
	public Paint textPaint = null;
	public Paint dialogPaint = null;
	// Labels
	public final String newGameLabel;
	public final String exitLabel;
	public final String movesLabel;
	public final String timeLabel;
	public final String exitGamePrompt;
	public final String yesLabel;
	public final String noLabel;
	public final String startNewGamePrompt;
	// Temporizador y animacion
	public long lastSecondNanos = 0;
	/**
	 * This is added to vy on every animated update. layoutForSize sets it to 0.005·scaleX px per
	 * frame².
	 */
	public float gravity;
	// Layout
	public float scaleX, scaleY;
	// Rects de posicionamiento — reutilizados en onDraw (UI thread) para evitar allocations
	public final Rect boardRect = new Rect(0, 0, 0, 0);
	public final Rect barRect = new Rect(0, 0, 0, 0);
	public final Rect stockRect = new Rect(0, 0, 0, 0);
	/**
	 * onDraw uses only entries 1-12, matching the hand slots.
	 */
	public final Rect[] dragRects = new Rect[13];
	// Offsets X en resolucion 480
	public final int[] xOffsets = { 417, 358, 62, 116, 170, 222, 62, 121, 180, 239, 299, 358, 416 };
	// Offsets Y en resolucion 320
	public final int[] yOffsets = { 52, 52, 52, 52, 52, 52, 142, 142, 142, 142, 142, 142, 142 };
	// Posiciones pre-escaladas para dibujar slots (evita multiplicacion por frame)
	public final float[] slotX = new float[13];
	/**
	 * Slot indices are shared by all 13-entry arrays: 0 is the stock, 1 the pile turned from it,
	 * 2-5 the foundations and 6-12 the columns.
	 */
	public final float[] slotY = new float[13];

	public BoardView(GameDirector gd, int w, int h) {
		super(gd.activity);
		// There is one GameState per process, created under the class lock. A new BoardView picks
		// up the existing game instead of starting blank.
		synchronized (GameState.class) {
			if (GameState.instance == null)
				GameState.instance = new GameState();
			gameState = GameState.instance;
		}
		director = gd;
		// onDraw indexes this as [row][col] and uses rows 1-50 and columns 1-12.
		cardRects = new Rect[54][15];
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dialogPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Configurar paints una sola vez

		textPaint.setColor(Color.rgb(250, 250, 250));
		textPaint.setTypeface(Typeface.SANS_SERIF);

		dialogPaint.setTextAlign(Paint.Align.CENTER);
		dialogPaint.setColor(Color.rgb(250, 250, 250));
		dialogPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

		// Pre-initialize card rects to prevent allocations during onDraw
		for (int col = 0; col < 54; col++) {
			for (int row = 0; row < 15; row++) {
				cardRects[col][row] = new Rect(0, 0, 1, 1); // Initialize with minimal size
			}
		}
		for (int i = 0; i < 13; i++) {
			dragRects[i] = new Rect(0, 0, 1, 1);
		}
		// This must be assigned before the first loadBitmap call. Otherwise the bitmaps below
		// would not be tracked and stopAndRecycle would not release them.
		loadedBitmaps = new ArrayList<>();

		// Cargar bitmaps
		background = loadBitmap(R.drawable.fondo05);
		// Any of these fields is null when loadBitmap fails.
		bottomBar = loadBitmap(R.drawable.barra2);
		menuBitmap = loadBitmap(R.drawable.menu);

		heartsCard01 = loadBitmap(R.drawable.c01);
		heartsCard02 = loadBitmap(R.drawable.c02);
		heartsCard03 = loadBitmap(R.drawable.c03);
		heartsCard04 = loadBitmap(R.drawable.c04);
		heartsCard05 = loadBitmap(R.drawable.c05);
		heartsCard06 = loadBitmap(R.drawable.c06);
		heartsCard07 = loadBitmap(R.drawable.c07);
		heartsCard08 = loadBitmap(R.drawable.c08);
		heartsCard09 = loadBitmap(R.drawable.c09);
		heartsCard10 = loadBitmap(R.drawable.c10);
		heartsCard11 = loadBitmap(R.drawable.c11);
		heartsCard12 = loadBitmap(R.drawable.c12);
		heartsCard13 = loadBitmap(R.drawable.c13);
		spadesCard01 = loadBitmap(R.drawable.p01);
		spadesCard02 = loadBitmap(R.drawable.p02);
		spadesCard03 = loadBitmap(R.drawable.p03);
		spadesCard04 = loadBitmap(R.drawable.p04);
		spadesCard05 = loadBitmap(R.drawable.p05);
		spadesCard06 = loadBitmap(R.drawable.p06);
		spadesCard07 = loadBitmap(R.drawable.p07);
		spadesCard08 = loadBitmap(R.drawable.p08);
		spadesCard09 = loadBitmap(R.drawable.p09);
		spadesCard10 = loadBitmap(R.drawable.p10);
		spadesCard11 = loadBitmap(R.drawable.p11);
		spadesCard12 = loadBitmap(R.drawable.p12);
		spadesCard13 = loadBitmap(R.drawable.p13);
		clubsCard01 = loadBitmap(R.drawable.t01);
		clubsCard02 = loadBitmap(R.drawable.t02);
		clubsCard03 = loadBitmap(R.drawable.t03);
		clubsCard04 = loadBitmap(R.drawable.t04);
		clubsCard05 = loadBitmap(R.drawable.t05);
		clubsCard06 = loadBitmap(R.drawable.t06);
		clubsCard07 = loadBitmap(R.drawable.t07);
		clubsCard08 = loadBitmap(R.drawable.t08);
		clubsCard09 = loadBitmap(R.drawable.t09);
		clubsCard10 = loadBitmap(R.drawable.t10);
		clubsCard11 = loadBitmap(R.drawable.t11);
		clubsCard12 = loadBitmap(R.drawable.t12);
		clubsCard13 = loadBitmap(R.drawable.t13);
		diamondsCard01 = loadBitmap(R.drawable.d01);
		diamondsCard02 = loadBitmap(R.drawable.d02);
		diamondsCard03 = loadBitmap(R.drawable.d03);
		diamondsCard04 = loadBitmap(R.drawable.d04);
		diamondsCard05 = loadBitmap(R.drawable.d05);
		diamondsCard06 = loadBitmap(R.drawable.d06);
		diamondsCard07 = loadBitmap(R.drawable.d07);
		diamondsCard08 = loadBitmap(R.drawable.d08);
		diamondsCard09 = loadBitmap(R.drawable.d09);
		diamondsCard10 = loadBitmap(R.drawable.d10);
		diamondsCard11 = loadBitmap(R.drawable.d11);
		diamondsCard12 = loadBitmap(R.drawable.d12);
		diamondsCard13 = loadBitmap(R.drawable.d13);
		cardBack = loadBitmap(R.drawable.anv);

		pileFull = loadBitmap(R.drawable.montonentero);
		pileHalf = loadBitmap(R.drawable.montonmitad);
		pileEmpty = loadBitmap(R.drawable.montonvacio);

		// Cargar labels UI
		newGameLabel = gd.getLocalizedString(R.string.new_game, "New Game");
		exitLabel = gd.getLocalizedString(R.string.exit, "Exit");
		// The trailing spaces separate the label from the count appended in onDraw.
		movesLabel = gd.getLocalizedString(R.string.moves, "Moves") + ":   ";
		timeLabel = gd.getLocalizedString(R.string.time, "Time") + ":   ";
		exitGamePrompt = gd.getLocalizedString(R.string.exit_game, "Exit Game ?");
		yesLabel = gd.getLocalizedString(R.string.yes, "Yes");
		noLabel = gd.getLocalizedString(R.string.no, "No");
		startNewGamePrompt = gd.getLocalizedString(R.string.start_new_game, "Start New Game ?");

		// Calcular tamano inicial
		if (h > w) {
			// This fits a 3:2 board (480×320) inside w×h. Portrait 1080×1920 gives width 1080 and
			// height 720.
			viewWidth = w;
			viewHeight = w * 320 / 480;
			if (viewHeight > h) {
				viewHeight = h;
				viewWidth = h * 480 / 320;
			}
		} else {
			// Landscape 1920×1080 gives height 1080 and width 1620, which fits. The integer
			// division truncates.
			viewHeight = h;
			viewWidth = h * 480 / 320;
			if (viewWidth > w) {
				viewWidth = w;
				viewHeight = w * 320 / 480;
			}
		}
		// Both sides shrink by 10%, truncated: 1620×1080 becomes 1458×972.
		if (gd.shouldShrinkBoard()) {
			viewHeight = (int) (viewHeight * 0.9);
			viewWidth = (int) (viewWidth * 0.9);
		}
	}
	/**
	 * Devuelve el indice de columna (6-12) que recibe una pulsacion en (x, y).
	 * Devuelve 0 si no hay columna.
	 */
	public final int columnAt(final int x, final int y) {
		// These are hit ranges in the reference frame for columns 6-12, tested only below y = 100.
		// Touches in the gaps between ranges, or above, give 0.
		int col = 0;
		if (y > 100 * scaleY) {
			if (x > 40 * scaleX && x < 92 * scaleX)
				col = 6;
			if (x > 95 * scaleX && x < 150 * scaleX)
				col = 7;
			if (x > 155 * scaleX && x < 210 * scaleX)
				col = 8;
			if (x > 215 * scaleX && x < 269 * scaleX)
				col = 9;
			if (x > 272 * scaleX && x < 322 * scaleX)
				col = 10;
			if (x > 333 * scaleX && x < 386 * scaleX)
				col = 11;
			if (x > 392 * scaleX && x < 445 * scaleX)
				col = 12;
		}
		return col;
	}
	/** Slot 3 (x=95-142, y=19-86) */
	public final boolean isSlot3Hit(final int x, final int y) {
		// The comparisons are strict, so a touch exactly on an edge misses.
		return x > 95 * scaleX && x < 142 * scaleX && y > 19 * scaleY
				&& y < 86 * scaleY;
	}
	/** Slot 5 (x=201-249, y=19-86) */
	public final boolean isSlot5Hit(final int x, final int y) {
		return x > 201 * scaleX && x < 249 * scaleX && y > 19 * scaleY
				&& y < 86 * scaleY;
	}
	/** Slot 2 (x=41-88, y=19-86) */
	public final boolean isSlot2Hit(final int x, final int y) {
		return x > 41 * scaleX && x < 88 * scaleX && y > 19 * scaleY && y < 86 * scaleY;
	}
	/** Slot 4 (x=148-195, y=19-86) */
	public final boolean isSlot4Hit(final int x, final int y) {
		return x > 148 * scaleX && x < 195 * scaleX && y > 19 * scaleY
				&& y < 86 * scaleY;
	}
	/** Dialog NO button */
	public final boolean isNoHit(final int x, final int y) {
		// The NO box spans x 257-366 and the YES box 118-225, so they never overlap. onDraw
		// centres the labels at x 314 and 170 inside them.
		return x > 257 * scaleX && x < 366 * scaleX && y > 115 * scaleY
				&& y < 186 * scaleY;
	}
	/** Dialog YES button */
	public final boolean isYesHit(final int x, final int y) {
		return x > 118 * scaleX && x < 225 * scaleX && y > 115 * scaleY
				&& y < 186 * scaleY;
	}
	/**
	 * Muestra la pantalla de salida y cierra la app.
	 * setClickable(false) evita que el jugador pueda hacer más jugadas
	 * mientras se cierra.
	 */
	public final void showExitScreenAndClose() {
		// Touches stop first, so onTouchEvent discards anything that arrives while the exit runs.
		try { setClickable(false); } catch (Exception ignored) {}
		final ExitFlow exitFlow = new ExitFlow(director);
		// Evitar que el cierre se ejecute dos veces
		if (!exitFlow.started.getAndSet(true)) {
			// The flow continues only if its started flag was false.
			final GameDirector gameDirector = exitFlow.director;
			final MainActivity activity = exitFlow.activity = gameDirector.activity;
			try {
				if (activity == null)
					throw new Exception("showExitScreenAndClose: gameDirector or activity is null");
				final ExitScreen exitScreen = gameDirector.createExitScreen();
				activity.runOnUiThread(new ExitStep(exitFlow, 7, exitScreen));
			} catch (Exception e) {
				// Any failure, a null activity included, closes at once instead of showing the
				// exit screen.
				exitFlow.closeNow();
			}
		}
	}
	/**
	 * Actualiza la animacion de victoria (cartas que rebotan con gravedad)
	 * y el contador de tiempo.
	 */
	public final void update() {
		// Contador global de frames
		gameState.frameCount.incrementAndGet();

		// The win is when foundations 2-5 each hold 13 present cards. This is checked on every
		// update, not only after a move.
		if (countVisible(2) == 13 && countVisible(3) == 13 && countVisible(4) == 13 && countVisible(5) == 13)
			gameState.animating = true;

		if (gameState.animating) {
			gameState.animTicks.incrementAndGet();
			// Actualizar fisica de cartas animadas (caida con gravedad)
			for (int col = 2; col <= 5; col++) {
				// Only cards with a non-zero horizontal speed move. A card stays still until the
				// launcher below gives it a velocity.
				for (int row = 1; row <= 13; row++) {
					if (gameState.cards[row][col].vx != 0) {
						gameState.cards[row][col].x += gameState.cards[row][col].vx;
						gameState.cards[row][col].y += gameState.cards[row][col].vy;
						gameState.cards[row][col].vy += gravity;

						// y is the card centre and height its half-extent (cards are drawn y ±
						// height), so this is floor contact. The card is lifted scaleX above the
						// floor and keeps 75% of its speed with the vertical direction reversed:
						// vy 4 becomes -3.
						if (gameState.cards[row][col].y >= viewHeight -
								gameState.cards[row][col].height) {
							gameState.cards[row][col].y = viewHeight -
									gameState.cards[row][col].height - scaleX;
							gameState.cards[row][col].vx *= 0.75f;
							gameState.cards[row][col].vy *= -0.75f;
						}
					}
				}
			}
			// Lanzar una carta cada 60 frames
			if (gameState.frameCount.get() % 60 == 0) {
				// One card is launched per 60 frames, along a row from foundation 2 to 5 and then
				// on to the next row. The angle in radians is random in [-0.2·scaleX, 0.5 -
				// 0.2·scaleX). The speed is in [0.2·scaleX, 0.7·scaleX): at scaleX 2 that is 0.4
				// to 1.4 px per frame.
				if (gameState.launchRow.get() < 14 && gameState.launchCol.get() <= 12) {
					final double angle = (Math.random() * 0.5) - (scaleX * 0.2);
					final double speed = (Math.random() * 0.5 * scaleX) + (scaleX * 0.2);
					gameState.cards[gameState.launchRow.get()][gameState.launchCol.get()].vx = (float) (Math.cos(angle) * speed);
					gameState.cards[gameState.launchRow.get()][gameState.launchCol.get()].vy = (float) (Math.sin(angle) * speed);

					if (gameState.launchCol.incrementAndGet() > 5) {
						gameState.launchCol.set(2);
						gameState.launchRow.incrementAndGet();
					}
					if (gameState.launchRow.get() == 13 && gameState.launchCol.get() == 5)
						gameState.animating = false;
				}
			}
			// Win celebration — inicializado una sola vez en el frame 3250
			if (gameState.animTicks.get() == 3250) {
				// At tick 3250, rows 1-51 of columns 1-12 get a random direction over about a full
				// turn (0 to 6.3 rad) and a speed from 0.2·scaleX to 7.2·scaleX. The physics loop
				// above moves only columns 2-5, rows 1-13.
				for (int winRow = 1; winRow < 52; winRow++) {
					for (int winCol = 1; winCol < 13; winCol++) {
						final double speed = (Math.random() * 7 * scaleX) + (scaleX * 0.2);
						final double angle = Math.random() * 6.3;
						gameState.cards[winRow][winCol].vx = (float) (Math.cos(angle) * speed);
						gameState.cards[winRow][winCol].vy = (float) (Math.sin(angle) * speed);
					}
				}
			}
			if (gameState.animTicks.get() == 3500) {
				// At tick 3500 the victory dialog (mode 2) opens. From then on run() stops calling
				// update().
				gameState.dialogOpen = true;
				gameState.dialogMode = 2;
				if (director != null && director.adsController != null)
					director.adsController.onDialogShown();
			}
		}

		// Contar tiempo
		if (System.nanoTime() - lastSecondNanos >= 1000000000L &&
				!gameState.dialogOpen && !gameState.animating && gameState.moves.get() > 0
				&& running) {
			// The clock adds at most one second per update, only after the first move and only
			// while no dialog or animation is running. lastSecondNanos is reset to the current
			// time, not advanced by one second, so time past the boundary is not carried over.
			// Seconds roll into minutes at 60.
			gameState.seconds.incrementAndGet();
			lastSecondNanos = System.nanoTime();
			if (gameState.seconds.get() == 60) {
				gameState.seconds.set(0);
				gameState.minutes.incrementAndGet();
			}
		}
	}
	/**
	 * Posiciona todas las cartas en sus slots.
	 * Slots 0-5: todas las cartas en la posicion del slot. Slots 6-12: en cascada.
	 */
	public final void layoutCards() {
		// Slots 0-5: todas las cartas en posicion fija
		for (int col = 0; col <= 5; col++) {
			// Every card of slots 0-5 shares the slot position. onDraw paints rows in order, so
			// the highest present row is the one seen.
			for (int row = 0; row < 52; row++) {
				gameState.cards[row][col].x = slotX[col];
				gameState.cards[row][col].y = slotY[col];
			}
		}
		// Slots 6-12: cascada vertical
		for (int col = 6; col <= 12; col++) {
			float cumulativeY = 0;
			for (int row = 1; row < 52; row++) {
				gameState.cards[row][col].x = slotX[col];
				gameState.cards[row][col].y = slotY[col] + cumulativeY;
				// Each cascaded row sits 10·scaleX lower: at scaleX 2, row 3 is 40 px below row 1.
				// positionDragStack uses the same step, so a held stack matches a column.
				cumulativeY += scaleX * 10; // offset vertical entre cartas apiladas
			}
		}
	}
	/** Devuelve el numero de cartas presentes en una pila. */
	public final int countVisible(final int col) {
		// Rows 1-52 are counted, and row 0 never is.
		int count = 0;
		for (int row = 1; row < 53; row++)
			if (gameState.cards[row][col].present)
				count++;
		return count;
	}
	/** Detiene el loop y libera los bitmaps del juego. */
	public final void stopAndRecycle() {
		running = false; // Stop the main loop first
		// running is cleared before recycling so the loop stops posting redraws. The list is
		// emptied, so a second call does nothing. startThread sets running back to true.
		if (loadedBitmaps != null) {
			for (Bitmap bitmap : loadedBitmaps) {
				if (bitmap != null && !bitmap.isRecycled())
					bitmap.recycle();
			}
			loadedBitmaps.clear();
		}
	}
	/** Lista para rastrear bitmaps cargados para liberar memoria de forma segura */
	public final ArrayList<Bitmap> loadedBitmaps;
	/**
	 * Carga un bitmap con manejo seguro de errores.
	 *
	 * @param resId ID del recurso drawable
	 * @return Bitmap cargado, o null si hubo error
	 */
	public final synchronized Bitmap loadBitmap(final int resId) {
		// Verificar que el director sea válido
		if (director == null)
			return null;

		Bitmap bitmap = null;
		try {
			// This returns null when director is null or when loading throws, OutOfMemoryError
			// included. A bitmap is tracked only when it is non-null and not recycled.
			bitmap = director.loadBitmap(resId);
			if (bitmap != null && !bitmap.isRecycled()) {
				// Agregar a la lista de bitmaps cargados
				if (loadedBitmaps != null)
					synchronized (loadedBitmaps) {
						loadedBitmaps.add(bitmap);
					}
			}
		} catch (final Exception | OutOfMemoryError e) {
			// Manejo silencioso de errores al cargar bitmaps
		}
		return bitmap;
	}
	/** Inicia una nueva partida: reinicia timer, baraja y reparte. */
	public final void startNewGame() {
		// A new deal happens only while gameState.initialized is set. Otherwise the cards are just
		// laid out again.
		if (gameState.initialized) {
			// Reiniciar variables
			gameState.moves.set(0);
			gameState.minutes.set(0);
			gameState.seconds.set(0);
			gameState.animating = false;
			gameState.frameCount.set(0);
			gameState.animTicks.set(0);
			gameState.launchRow.set(1);
			gameState.launchCol.set(2);
			lastSecondNanos = System.nanoTime();
			final Random random1 = new Random();
			final Random random2 = new Random();
			// Baraja de cartas al azar
			for (int s = 0; s < 1000; s++) {
				// nextInt() % 52 lies in -51..51, so Math.abs gives an index from 0 to 51. The
				// do-while keeps the two positions different, so each of the 1000 passes swaps two
				// cards.
				final int s1 = Math.abs(random1.nextInt() % 52);
				int s2;
				do {
					s2 = Math.abs(random2.nextInt() % 52);
				} while (s2 == s1);
				final int aux = gameState.deck[s2];
				gameState.deck[s2] = gameState.deck[s1];
				gameState.deck[s1] = aux;
			}
			// Posicionar cartas
			layoutCards();
			// Llenar el mazo con la baraja
			for (int row = 1; row < 53; row++) {
				gameState.cards[row][0].rank = gameState.deck[row - 1];
				// Codes are suit·100 + rank, matching the bitmaps chosen in onDraw (101 draws
				// diamondsCard01). Subtracting 100 while above 100 leaves the rank: 312 → 12.
				while (gameState.cards[row][0].rank > 100)
					gameState.cards[row][0].rank -= 100;
				gameState.cards[row][0].suit = 0;
				if (gameState.deck[row - 1] > 100 && gameState.deck[row - 1] < 120)
					gameState.cards[row][0].suit = 1; // diamantes
				if (gameState.deck[row - 1] > 200 && gameState.deck[row - 1] < 220)
					gameState.cards[row][0].suit = 2; // treboles
				if (gameState.deck[row - 1] > 300 && gameState.deck[row - 1] < 320)
					gameState.cards[row][0].suit = 3; // corazones
				if (gameState.deck[row - 1] > 400 && gameState.deck[row - 1] < 420)
					gameState.cards[row][0].suit = 4; // picas
				// red is 1 for 1xx and 3xx codes and 0 for 2xx and 4xx codes.
				gameState.cards[row][0].red = gameState.deck[row - 1] > 100 && gameState.deck[row - 1] < 120 ||
					gameState.deck[row - 1] > 300 && gameState.deck[row - 1] < 320 ? 1 : 0;
				if (gameState.deck[row - 1] > 200 && gameState.deck[row - 1] < 220 ||
					gameState.deck[row - 1] > 400 && gameState.deck[row - 1] < 420)
					gameState.cards[row][0].red = 0;
				gameState.cards[row][0].code = gameState.deck[row - 1];
				gameState.cards[row][0].present = true;
				// After this loop the stock holds 52 cards and pileTops[0] is 52.
				gameState.pileTops[0] = row;
			}
			// Repartir del mazo a las columnas 6-12 (1 a 7 cartas)
			for (int col = 6; col < 13; col++)
				for (int row = 1; row < col + 1 - 5; row++) {
					// Column col receives col - 5 cards, 1 in column 6 up to 7 in column 12, 28 in
					// all, taken from the stock top. Cards are written at the loop row while
					// pileTops[col] is incremented, so the two agree only if pileTops[col] starts
					// at 0. Only the last card of each column is set face up here.
					gameState.cards[row][col].suit = gameState.cards[gameState.pileTops[0]][0].suit;
					gameState.cards[row][col].rank = gameState.cards[gameState.pileTops[0]][0].rank;
					gameState.cards[row][col].red = gameState.cards[gameState.pileTops[0]][0].red;
					gameState.cards[row][col].code = gameState.cards[gameState.pileTops[0]][0].code;
					// La ultima carta de cada columna queda boca arriba
					if (row == col - 5)
						gameState.cards[row][col].faceDown = false;
					gameState.cards[row][col].present = true;
					gameState.pileTops[col]++;
					gameState.cards[gameState.pileTops[0]][0].present = false;
					gameState.pileTops[0]--;
				}
			// One card is turned onto pile 1, leaving 23 in the stock.
			drawFromStock();
			// Clearing the flag makes later calls, such as one after a size change, only re-run
			// layoutCards and keep the current deal.
			gameState.initialized = false;
		} else
			layoutCards();
	}
	/**
	 * Recalcula todos los arrays de layout para el tamaño actual del view.
	 */
	public final void layoutForSize(final int w, final int h) {
		viewWidth = w;
		viewHeight = h;
		// Everything is placed in a 480×320 reference frame and then scaled. At 960×640 both
		// scales are 2, body text is 20 px and dialog text is 30 px.
		scaleX = (float) w / 480;
		scaleY = (float) h / 320;
		// Tamanio de texto proporcional al frame
		textPaint.setTextSize((int) (scaleX * 10));
		dialogPaint.setTextSize((int) (scaleX * 15));
		boardRect.set(0, 0, viewWidth, viewHeight);
		stockRect.set((int) (393 * scaleX), (int) (15 * scaleY), (int) (442 * scaleX), (int) (86 * scaleY));
		barRect.set(0, (int) (290 * scaleY), viewWidth, viewHeight);
		for (int i = 0; i < 13; i++) {
			// Slot centres are stored in pixels, so layoutCards and pickUp need no further
			// scaling.
			slotX[i] = xOffsets[i] * scaleX;
			slotY[i] = yOffsets[i] * scaleY;
			// width and height are half-extents (drawn x ± width, y ± height), so a card covers
			// 48×67 reference units.
			gameState.dragCards[i].width = scaleX * 24;
			gameState.dragCards[i].height = scaleY * 33.5f;
			gameState.dragCards[i].present = false;
		}
		for (int col = 0; col < 13; col++)
			for (int row = 1; row < 52; row++) {
				gameState.cards[row][col].width = scaleX * 24;
				gameState.cards[row][col].height = scaleY * 33.5f;
				// While a new game is pending, every card is hidden and parked on the stock slot,
				// and the counters are cleared, so the next deal starts from an empty table.
				if (gameState.initialized) {
					gameState.cards[row][col].present = false;
					gameState.cards[row][col].x = slotX[0];
					gameState.cards[row][col].y = slotY[0];
				}
			}
		if (gameState.initialized) {
			gameState.moves.set(0);
			gameState.minutes.set(0);
			gameState.seconds.set(0);
		}
		// Parametros de animacion
		gravity = scaleX * 0.005f;
	}
	@Override
	public final void onDraw(final Canvas canvas) {
		canvas.drawBitmap(background, null, boardRect, null);


		// The stock image shows how much is left: full for more than 14 cards, half for 6-14, the
		// empty image for 1-5, and nothing at 0.
		try {
			// Dibujar el mazo segun las cartas que le quedan
			if (countVisible(0) > 14)
				canvas.drawBitmap(pileFull, null, stockRect, null);
			if (countVisible(0) > 5 && countVisible(0) < 15)
				canvas.drawBitmap(pileHalf, null, stockRect, null);
			if (countVisible(0) > 0 && countVisible(0) < 6)
				canvas.drawBitmap(pileEmpty, null, stockRect, null);
		} catch (final Exception ignored) {
			// A failure here skips the rest of this frame.
			return;
		}
		// Dibujar cartas en la mesa
		for (int col = 1; col < 13; col++)
			for (int row = 1; row < 51; row++)
				if (gameState.cards[row][col].present) {
					// Set bounds for this card using the pre-allocated rect
					cardRects[row][col].set(
						(int) (gameState.cards[row][col].x - gameState.cards[row][col].width),
						(int) (gameState.cards[row][col].y - gameState.cards[row][col].height),
						(int) (gameState.cards[row][col].x + gameState.cards[row][col].width),
						(int) (gameState.cards[row][col].y + gameState.cards[row][col].height)
					);
					// Table cards are centred on (x, y) with half-extents width and height. Column
					// 0 is not drawn card by card, because the stock image stands in for it.
					if (gameState.cards[row][col].faceDown)
						canvas.drawBitmap(cardBack, null, cardRects[row][col], null);
					else switch (gameState.cards[row][col].code) {
						case 101:
							canvas.drawBitmap(diamondsCard01, null, cardRects[row][col], null);
							break;
						case 102:
							canvas.drawBitmap(diamondsCard02, null, cardRects[row][col], null);
							break;
						case 103:
							canvas.drawBitmap(diamondsCard03, null, cardRects[row][col], null);
							break;
						case 104:
							canvas.drawBitmap(diamondsCard04, null, cardRects[row][col], null);
							break;
						case 105:
							canvas.drawBitmap(diamondsCard05, null, cardRects[row][col], null);
							break;
						case 106:
							canvas.drawBitmap(diamondsCard06, null, cardRects[row][col], null);
							break;
						case 107:
							canvas.drawBitmap(diamondsCard07, null, cardRects[row][col], null);
							break;
						case 108:
							canvas.drawBitmap(diamondsCard08, null, cardRects[row][col], null);
							break;
						case 109:
							canvas.drawBitmap(diamondsCard09, null, cardRects[row][col], null);
							break;
						case 110:
							canvas.drawBitmap(diamondsCard10, null, cardRects[row][col], null);
							break;
						case 111:
							canvas.drawBitmap(diamondsCard11, null, cardRects[row][col], null);
							break;
						case 112:
							canvas.drawBitmap(diamondsCard12, null, cardRects[row][col], null);
							break;
						case 113:
							canvas.drawBitmap(diamondsCard13, null, cardRects[row][col], null);
							break;
						case 201:
							canvas.drawBitmap(clubsCard01, null, cardRects[row][col], null);
							break;
						case 202:
							canvas.drawBitmap(clubsCard02, null, cardRects[row][col], null);
							break;
						case 203:
							canvas.drawBitmap(clubsCard03, null, cardRects[row][col], null);
							break;
						case 204:
							canvas.drawBitmap(clubsCard04, null, cardRects[row][col], null);
							break;
						case 205:
							canvas.drawBitmap(clubsCard05, null, cardRects[row][col], null);
							break;
						case 206:
							canvas.drawBitmap(clubsCard06, null, cardRects[row][col], null);
							break;
						case 207:
							canvas.drawBitmap(clubsCard07, null, cardRects[row][col], null);
							break;
						case 208:
							canvas.drawBitmap(clubsCard08, null, cardRects[row][col], null);
							break;
						case 209:
							canvas.drawBitmap(clubsCard09, null, cardRects[row][col], null);
							break;
						case 210:
							canvas.drawBitmap(clubsCard10, null, cardRects[row][col], null);
							break;
						case 211:
							canvas.drawBitmap(clubsCard11, null, cardRects[row][col], null);
							break;
						case 212:
							canvas.drawBitmap(clubsCard12, null, cardRects[row][col], null);
							break;
						case 213:
							canvas.drawBitmap(clubsCard13, null, cardRects[row][col], null);
							break;
						case 301:
							canvas.drawBitmap(heartsCard01, null, cardRects[row][col], null);
							break;
						case 302:
							canvas.drawBitmap(heartsCard02, null, cardRects[row][col], null);
							break;
						case 303:
							canvas.drawBitmap(heartsCard03, null, cardRects[row][col], null);
							break;
						case 304:
							canvas.drawBitmap(heartsCard04, null, cardRects[row][col], null);
							break;
						case 305:
							canvas.drawBitmap(heartsCard05, null, cardRects[row][col], null);
							break;
						case 306:
							canvas.drawBitmap(heartsCard06, null, cardRects[row][col], null);
							break;
						case 307:
							canvas.drawBitmap(heartsCard07, null, cardRects[row][col], null);
							break;
						case 308:
							canvas.drawBitmap(heartsCard08, null, cardRects[row][col], null);
							break;
						case 309:
							canvas.drawBitmap(heartsCard09, null, cardRects[row][col], null);
							break;
						case 310:
							canvas.drawBitmap(heartsCard10, null, cardRects[row][col], null);
							break;
						case 311:
							canvas.drawBitmap(heartsCard11, null, cardRects[row][col], null);
							break;
						case 312:
							canvas.drawBitmap(heartsCard12, null, cardRects[row][col], null);
							break;
						case 313:
							canvas.drawBitmap(heartsCard13, null, cardRects[row][col], null);
							break;
						case 401:
							canvas.drawBitmap(spadesCard01, null, cardRects[row][col], null);
							break;
						case 402:
							canvas.drawBitmap(spadesCard02, null, cardRects[row][col], null);
							break;
						case 403:
							canvas.drawBitmap(spadesCard03, null, cardRects[row][col], null);
							break;
						case 404:
							canvas.drawBitmap(spadesCard04, null, cardRects[row][col], null);
							break;
						case 405:
							canvas.drawBitmap(spadesCard05, null, cardRects[row][col], null);
							break;
						case 406:
							canvas.drawBitmap(spadesCard06, null, cardRects[row][col], null);
							break;
						case 407:
							canvas.drawBitmap(spadesCard07, null, cardRects[row][col], null);
							break;
						case 408:
							canvas.drawBitmap(spadesCard08, null, cardRects[row][col], null);
							break;
						case 409:
							canvas.drawBitmap(spadesCard09, null, cardRects[row][col], null);
							break;
						case 410:
							canvas.drawBitmap(spadesCard10, null, cardRects[row][col], null);
							break;
						case 411:
							canvas.drawBitmap(spadesCard11, null, cardRects[row][col], null);
							break;
						case 412:
							canvas.drawBitmap(spadesCard12, null, cardRects[row][col], null);
							break;
						case 413:
							canvas.drawBitmap(spadesCard13, null, cardRects[row][col], null);
							break;
					}
				}
		// Dibujar cartas en mano
		for (int i = 1; i < 13; i++)
			if (gameState.dragCards[i].present) {
				// Use pre-allocated rects
				dragRects[i].set(
					(int) (gameState.dragCards[i].x - gameState.dragCards[i].width),
					(int) (gameState.dragCards[i].y - gameState.dragCards[i].height),
					(int) (gameState.dragCards[i].x + gameState.dragCards[i].width),
					(int) (gameState.dragCards[i].y + gameState.dragCards[i].height)
				);
				// Hand cards are drawn after the table so they cover it, and they are always drawn
				// face up.
				switch (gameState.dragCards[i].code) {
					case 101:
						canvas.drawBitmap(diamondsCard01, null, dragRects[i], null);
						break;
					case 102:
						canvas.drawBitmap(diamondsCard02, null, dragRects[i], null);
						break;
					case 103:
						canvas.drawBitmap(diamondsCard03, null, dragRects[i], null);
						break;
					case 104:
						canvas.drawBitmap(diamondsCard04, null, dragRects[i], null);
						break;
					case 105:
						canvas.drawBitmap(diamondsCard05, null, dragRects[i], null);
						break;
					case 106:
						canvas.drawBitmap(diamondsCard06, null, dragRects[i], null);
						break;
					case 107:
						canvas.drawBitmap(diamondsCard07, null, dragRects[i], null);
						break;
					case 108:
						canvas.drawBitmap(diamondsCard08, null, dragRects[i], null);
						break;
					case 109:
						canvas.drawBitmap(diamondsCard09, null, dragRects[i], null);
						break;
					case 110:
						canvas.drawBitmap(diamondsCard10, null, dragRects[i], null);
						break;
					case 111:
						canvas.drawBitmap(diamondsCard11, null, dragRects[i], null);
						break;
					case 112:
						canvas.drawBitmap(diamondsCard12, null, dragRects[i], null);
						break;
					case 113:
						canvas.drawBitmap(diamondsCard13, null, dragRects[i], null);
						break;
					case 201:
						canvas.drawBitmap(clubsCard01, null, dragRects[i], null);
						break;
					case 202:
						canvas.drawBitmap(clubsCard02, null, dragRects[i], null);
						break;
					case 203:
						canvas.drawBitmap(clubsCard03, null, dragRects[i], null);
						break;
					case 204:
						canvas.drawBitmap(clubsCard04, null, dragRects[i], null);
						break;
					case 205:
						canvas.drawBitmap(clubsCard05, null, dragRects[i], null);
						break;
					case 206:
						canvas.drawBitmap(clubsCard06, null, dragRects[i], null);
						break;
					case 207:
						canvas.drawBitmap(clubsCard07, null, dragRects[i], null);
						break;
					case 208:
						canvas.drawBitmap(clubsCard08, null, dragRects[i], null);
						break;
					case 209:
						canvas.drawBitmap(clubsCard09, null, dragRects[i], null);
						break;
					case 210:
						canvas.drawBitmap(clubsCard10, null, dragRects[i], null);
						break;
					case 211:
						canvas.drawBitmap(clubsCard11, null, dragRects[i], null);
						break;
					case 212:
						canvas.drawBitmap(clubsCard12, null, dragRects[i], null);
						break;
					case 213:
						canvas.drawBitmap(clubsCard13, null, dragRects[i], null);
						break;
					case 301:
						canvas.drawBitmap(heartsCard01, null, dragRects[i], null);
						break;
					case 302:
						canvas.drawBitmap(heartsCard02, null, dragRects[i], null);
						break;
					case 303:
						canvas.drawBitmap(heartsCard03, null, dragRects[i], null);
						break;
					case 304:
						canvas.drawBitmap(heartsCard04, null, dragRects[i], null);
						break;
					case 305:
						canvas.drawBitmap(heartsCard05, null, dragRects[i], null);
						break;
					case 306:
						canvas.drawBitmap(heartsCard06, null, dragRects[i], null);
						break;
					case 307:
						canvas.drawBitmap(heartsCard07, null, dragRects[i], null);
						break;
					case 308:
						canvas.drawBitmap(heartsCard08, null, dragRects[i], null);
						break;
					case 309:
						canvas.drawBitmap(heartsCard09, null, dragRects[i], null);
						break;
					case 310:
						canvas.drawBitmap(heartsCard10, null, dragRects[i], null);
						break;
					case 311:
						canvas.drawBitmap(heartsCard11, null, dragRects[i], null);
						break;
					case 312:
						canvas.drawBitmap(heartsCard12, null, dragRects[i], null);
						break;
					case 313:
						canvas.drawBitmap(heartsCard13, null, dragRects[i], null);
						break;
					case 401:
						canvas.drawBitmap(spadesCard01, null, dragRects[i], null);
						break;
					case 402:
						canvas.drawBitmap(spadesCard02, null, dragRects[i], null);
						break;
					case 403:
						canvas.drawBitmap(spadesCard03, null, dragRects[i], null);
						break;
					case 404:
						canvas.drawBitmap(spadesCard04, null, dragRects[i], null);
						break;
					case 405:
						canvas.drawBitmap(spadesCard05, null, dragRects[i], null);
						break;
					case 406:
						canvas.drawBitmap(spadesCard06, null, dragRects[i], null);
						break;
					case 407:
						canvas.drawBitmap(spadesCard07, null, dragRects[i], null);
						break;
					case 408:
						canvas.drawBitmap(spadesCard08, null, dragRects[i], null);
						break;
					case 409:
						canvas.drawBitmap(spadesCard09, null, dragRects[i], null);
						break;
					case 410:
						canvas.drawBitmap(spadesCard10, null, dragRects[i], null);
						break;
					case 411:
						canvas.drawBitmap(spadesCard11, null, dragRects[i], null);
						break;
					case 412:
						canvas.drawBitmap(spadesCard12, null, dragRects[i], null);
						break;
					case 413:
						canvas.drawBitmap(spadesCard13, null, dragRects[i], null);
						break;
				}
			}
		// Impresion de textos en barra inferior

		canvas.drawBitmap(bottomBar, null, barRect, null);

		canvas.drawText(
			newGameLabel, 22 * scaleX + (-10 * scaleX / 2), 310 * scaleY,
			textPaint
		);

		canvas.drawText(exitLabel, 415 * scaleX, 310 * scaleY, textPaint);

		canvas.drawText(movesLabel + gameState.moves, 120 * scaleX, 310 * scaleY, textPaint);

		// Seconds below 10 get a leading zero: 3 min 7 s shows 3:07.
		if (gameState.seconds.get() < 10)
			// Usar área específica para el tiempo
			canvas.drawText(
				timeLabel + gameState.minutes +
					":0" + gameState.seconds, 290 * scaleX + (-10 * scaleX),
				310 * scaleY, textPaint
			);
		else
			// Usar área específica para el tiempo
			canvas.drawText(
				timeLabel + gameState.minutes +
					":" + gameState.seconds, 290 * scaleX + (-10 * scaleX),
				310 * scaleY, textPaint
			);
		// Dialogo si el juego esta parado

		if (gameState.dialogOpen) {
			// The dialog image covers the whole board. YES is common to every mode, and the second
			// button reads No in modes 0 and 1 and Exit in the victory dialog (mode 2).
			canvas.drawBitmap(menuBitmap, null, boardRect, null);

			switch (gameState.dialogMode) {
				case 0:
					canvas.drawText(exitGamePrompt, 240 * scaleX, 100 * scaleY, dialogPaint);
					canvas.drawText(noLabel, 314 * scaleX, 175 * scaleY, dialogPaint);
					break;
				case 1:
					canvas.drawText(startNewGamePrompt, 240 * scaleX, 100 * scaleY, dialogPaint);
					canvas.drawText(noLabel, 314 * scaleX, 175 * scaleY, dialogPaint);
					break;
				case 2:
					canvas.drawText(startNewGamePrompt, 240 * scaleX, 100 * scaleY, dialogPaint);
					canvas.drawText(exitLabel, 314 * scaleX, 175 * scaleY, dialogPaint);
					break;
			}

			canvas.drawText(yesLabel, 170 * scaleX, 175 * scaleY, dialogPaint);
		}
	}
	@Override
	public final void onMeasure(final int widthMeasureSpec,
								   final int heightMeasureSpec) {
		// This reports the fitted size from the constructor whatever the parent's measure specs
		// are.
		setMeasuredDimension(viewWidth, viewHeight);
	}
	@Override
	public final void onSizeChanged(final int w, final int h,
									   final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Layout and the first deal happen only on the first non-zero size, and later size changes
		// are ignored. hasSize is set even when layout or dealing throws, so the loop still leaves
		// its wait.
		if (w != 0 && h != 0 && !hasSize) {
			viewWidth = w;
			viewHeight = h;
			try {
				layoutForSize(w, h);
				startNewGame();
			} catch (final Exception ignored) {
			}
			hasSize = true;
		}
	}
	@Override
	public final boolean onTouchEvent(final MotionEvent event) {
		// No procesar toques si el view no es clickeable (el juego se está cerrando)
		if (!isClickable()) return true;

		final boolean handled = super.onTouchEvent(event);
		final int action = event.getAction();
		// Trabajar sobre una copia del evento
		final MotionEvent eventCopy = MotionEvent.obtain(event);
		try {
			// handleTouch works on a copy, which is recycled in finally even when handling throws.
			// The original event stays intact for the release check below.
			handleTouch(eventCopy);
		} catch (final Exception ignored) {
		} finally {
			eventCopy.recycle();
		}
		// performClick fires only for a release inside the view's bounds.
		if (action == MotionEvent.ACTION_UP) {
			final float x = event.getX(), y = event.getY();
			if (x >= 0 && x < getWidth() && y >= 0 && y < getHeight())
				super.performClick();
		}
		// This returns the framework's result, not whether the game used the touch.
		return handled;
	}
	/**
	 * Procesa un toque recibido sobre una copia del MotionEvent.
	 */
	public final void handleTouch(final MotionEvent event) {
		try {
			// On release, foundations 2-5 take priority, then the column band y 100-300, and
			// otherwise the hand returns to its source.
			boolean handledDialog = false;

			final int x = (int) event.getX();
			final int y = (int) event.getY();

			// On press every check runs in turn, not as else-if. The Exit and New Game bar areas
			// open their dialog even while another is showing, switching its mode.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Click en mazo
				if (x > 395 * scaleX && x < 443 * scaleX && y > 19 * scaleY &&
					y < 86 * scaleY && !gameState.dialogOpen)
					drawFromStock();
				// Click en pila 1
				if (x > 336 * scaleX && x < 383 * scaleX && y > 19 * scaleY &&
					y < 86 * scaleY && !gameState.dialogOpen)
					pickUp(1);
				// Click en pila 2
				if (isSlot2Hit(x, y) && !gameState.dialogOpen)
					pickUp(2);
				// Click en pila 3
				if (isSlot3Hit(x, y) && !gameState.dialogOpen)
					pickUp(3);
				// Click en pila 4
				if (isSlot4Hit(x, y) && !gameState.dialogOpen)
					pickUp(4);
				// Click en pila 5
				if (isSlot5Hit(x, y) && !gameState.dialogOpen)
					pickUp(5);
				// Click on columns — identifica qué columna fue tocada y recoge el stack
				if (y > 100 * scaleY && y < 300 * scaleY && !gameState.dialogOpen)
					grabFromColumn(x, y);
				// Click Exit
				if (x > 378 * scaleX && x < 475 * scaleX && y > 292 * scaleY &&
					y < 318 * scaleY) {
					gameState.dialogOpen = true;
					gameState.dialogMode = 0;
					if (director != null && director.adsController != null)
						director.adsController.onDialogShown();
					handledDialog = true;
				}
				// Click New Game
				if (x > 6 * scaleX && x < 104 * scaleX && y > 292 * scaleY && y < 318 * scaleY) {
					gameState.dialogOpen = true;
					gameState.dialogMode = 1;
					if (director != null && director.adsController != null)
						director.adsController.onDialogShown();
					handledDialog = true;
				}
				// Sí en diálogo "Exit Game?"
				if (isYesHit(x, y) && gameState.dialogOpen && gameState.dialogMode == 0) {
					if (director != null)
						director.onDialogButton();
					showExitScreenAndClose();
					handledDialog = true;
				}
				// Sí en diálogo "Start new game?"
				if (isYesHit(x, y) && gameState.dialogOpen && gameState.dialogMode == 1) {
					gameState.dialogOpen = false;
					if (director != null)
						director.onDialogButton();
					gameState.reset();
					startNewGame();
					if (director != null && director.adsController != null)
						director.adsController.onNewGame();
					handledDialog = true;
				}
				// Sí en diálogo de victoria
				if (isYesHit(x, y) && gameState.dialogOpen && gameState.dialogMode == 2) {
					gameState.dialogOpen = false;
					if (director != null)
						director.onDialogButton();
					gameState.reset();
					startNewGame();
					if (director != null && director.adsController != null)
						director.adsController.onNewGame();
					handledDialog = true;
				}
				// No en diálogo "Exit Game?"
				if (isNoHit(x, y) && gameState.dialogOpen && gameState.dialogMode == 0) {
					gameState.dialogOpen = false;
					if (!handledDialog && director != null)
						director.onDialogButton();
				}
				// No en diálogo "Start new game?"
				if (isNoHit(x, y) && gameState.dialogOpen && gameState.dialogMode == 1) {
					gameState.dialogOpen = false;
					if (!handledDialog && director != null)
						director.onDialogButton();
				}
				// No en diálogo de victoria
				if (isNoHit(x, y) && gameState.dialogOpen && gameState.dialogMode == 2) {
					// Choosing Exit in the victory dialog leaves it open while the exit flow runs.
					if (director != null)
						director.onDialogButton();
					showExitScreenAndClose();
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP ||
				event.getAction() == MotionEvent.ACTION_CANCEL) {
				// Soltar sobre una fundacion, una columna o devolver al origen
				if (isSlot2Hit(x, y))
					dropOnFoundation(2);
				else if (isSlot3Hit(x, y))
					dropOnFoundation(3);
				else if (isSlot4Hit(x, y))
					dropOnFoundation(4);
				else if (isSlot5Hit(x, y))
					dropOnFoundation(5);
				else if (y > 100 * scaleY && y < 300 * scaleY)
					dropOnColumn(x, y);
				else
					returnDragged(gameState.dragSource);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE)
				if (gameState.dragCount > 0)
					positionDragStack(x, y);
		} catch (final Exception ignored) {
		}
	}
	@Override
	public final void run() {
		while (running && !Thread.currentThread().isInterrupted()) {
			// Nothing is updated until onSizeChanged has set the scales and dealt. Polling every
			// 10 ms keeps the loop from spinning meanwhile.
			if (!hasSize) {
				try {
					SystemClock.sleep(10);
				} catch (final Exception | AssertionError e) {
					// Ignore exceptions during yield
				}
				continue;
			}
			// Verificar si se debe salir del bucle
			if (Thread.currentThread().isInterrupted())
				break;
			final long frameStart = System.nanoTime();
			// Usar try-catch separado para update() y postInvalidate() para mejor diagnóstico
			if (!gameState.dialogOpen) {
				// update() is skipped while a dialog is open. This freezes the win animation, the
				// launch counters and the clock until the dialog closes.
				try {
					update();
				} catch (final Exception ignored) {
					// Silenciar errores de update
				}
			}
			try {
				// Solicitar redibujo sincronizado con el VSYNC del dispositivo
				postInvalidateOnAnimation();
			} catch (final Exception | AssertionError e) {
				// Ignorar si la vista se desprende durante invalidate
			}
			// Target frame time to avoid hard locking the CPU.
			final long elapsedMs = (System.nanoTime() - frameStart) / 1000000;
			// The frame budget is 16 ms in play and 2 ms during the win animation. Each pass
			// sleeps out the rest of its budget, so while animating update() runs at most once per
			// 2 ms. A card launch every 60 frames then comes no more often than every 120 ms, and
			// the 3250-tick celebration starts no sooner than 6.5 s after the win. The clock uses
			// System.nanoTime, so the frame rate does not change it.
			final long frameBudgetMs = gameState.animating ? 2 : 16;
			final long wait = frameBudgetMs - elapsedMs;
			if (wait > 0)
				SystemClock.sleep(wait);
		}
	}
	/** Detiene el thread del loop de forma segura. */
	public final void stopThread() {
		// Sincronizar para asegurar que el thread sea detenido correctamente
		synchronized (threadLock) {
			// Touches go off before running is cleared. The lock keeps start and stop from
			// interleaving.
			if (thread != null) {
				// Deshabilitar toques primero para evitar nuevos eventos
				setClickable(false);
				// Marcar para salida segura
				running = false;
				final Thread localThread = thread;
				// thread is cleared before the join, so a later startThread creates a fresh
				// Thread, because a finished Thread cannot be started again.
				thread = null;
				try {
					// Esperar a que el thread termine con un timeout
					localThread.join(2000);
				} catch (final InterruptedException e) {
					// Restaurar el estado de interrupción
					Thread.currentThread().interrupt();
				}
				// Si aún está vivo, forzar su interrupción
				if (localThread.isAlive())
					try {
						// If the loop has not ended within 2 s, it is interrupted. run() checks
						// the interrupt flag on every pass.
						localThread.interrupt();
					} catch (final SecurityException e) {
						// Ignorar si no tenemos permisos para interrumpir
					}
			}
		}
	}
	/** Inicia el thread del loop de forma segura. */
	public final void startThread() {
		synchronized (threadLock) {
			if (thread == null)
				thread = new Thread(this);
			if (thread != null) {
				// This sets running back to true, undoing stopThread or stopAndRecycle.
				running = true;
				setClickable(true);
				try {
					if (!thread.isAlive())
						thread.start();
				} catch (final IllegalThreadStateException e) {
					// Ignorar si el thread ya está en ejecución
				}
			}
		}
	}
	// Lock para arrancar y detener el thread
	public final Object threadLock = new Object();
	/**
	 * Devuelve a la columna indicada las cartas arrastradas que
	 * han sido soltadas en una posición no válida.
	 */
	public final void returnDragged(final int col) {
		// A single held card goes back on top of col. This branch drops dragCount to 0, so the
		// branch below does not also run.
		if (gameState.dragCount == 1) {
			gameState.pileTops[col]++;
			gameState.dragCards[gameState.dragCount].present = false;
			gameState.cards[gameState.pileTops[col]][col].suit = gameState.dragCards[gameState.dragCount].suit;
			gameState.cards[gameState.pileTops[col]][col].rank = gameState.dragCards[gameState.dragCount].rank;
			gameState.cards[gameState.pileTops[col]][col].red = gameState.dragCards[gameState.dragCount].red;
			gameState.cards[gameState.pileTops[col]][col].code = gameState.dragCards[gameState.dragCount].code;
			gameState.cards[gameState.pileTops[col]][col].present = true;
			gameState.dragCount--;
			gameState.moves.incrementAndGet();
		}
		// With several cards held, they are restored in hand order, so the column reads as it did
		// before the grab. Both branches count a move.
		if (gameState.dragCount > 1) {
			for (int i = 1; i <= gameState.dragCount; i++) {
				gameState.pileTops[col]++;
				gameState.cards[gameState.pileTops[col]][col].suit =
						gameState.dragCards[i].suit;
				gameState.cards[gameState.pileTops[col]][col].rank =
						gameState.dragCards[i].rank;
				gameState.cards[gameState.pileTops[col]][col].red =
						gameState.dragCards[i].red;
				gameState.cards[gameState.pileTops[col]][col].code =
						gameState.dragCards[i].code;
				// Face-down state is cleared only when the target differs from the source. A card
				// returning to its source keeps whatever flag that slot already held.
				if (col != gameState.dragSource)
					gameState.cards[gameState.pileTops[col]][col].faceDown =
							false;
				gameState.cards[gameState.pileTops[col]][col].present = true;
				gameState.dragCards[i].present = false;
			}
			gameState.dragCount = 0;
			gameState.moves.incrementAndGet();
		}
	}
	/**
	 * Suelta la carta arrastrada sobre una fundacion si la jugada es valida;
	 * si no, la devuelve a su origen.
	 */
	public final void dropOnFoundation(int col) {
		// Solo una carta va a una fundacion: una escalera vuelve entera a su origen
		if (gameState.dragCount > 1) {
			returnDragged(gameState.dragSource);
			return;
		}
		// Un as va a una fundacion vacia; si no, misma figura y rango siguiente
		if (gameState.dragCards[gameState.dragCount].rank != 1 || gameState.pileTops[col] != 0)
			if (gameState.dragCards[gameState.dragCount].suit != gameState.cards[gameState.pileTops[col]][col].suit ||
				gameState.dragCards[gameState.dragCount].rank != gameState.cards[gameState.pileTops[col]][col].rank + 1) {
				// Rejected, so the card goes back to its source, and returnDragged counts that as
				// a move.
				returnDragged(gameState.dragSource);
				return;
			}
		// Accepted when an ace goes onto an empty foundation, or when the card has the suit of the
		// foundation top and is one rank higher, e.g. a 5 of suit 2 on a 4 of suit 2. The check
		// and the placement both use dragCards[dragCount], the only card in the hand.
		if (gameState.dragCount > 0) {
			gameState.pileTops[col]++;
			gameState.dragCards[gameState.dragCount].present = false;
			gameState.cards[gameState.pileTops[col]][col].suit = gameState.dragCards[gameState.dragCount].suit;
			gameState.cards[gameState.pileTops[col]][col].rank = gameState.dragCards[gameState.dragCount].rank;
			gameState.cards[gameState.pileTops[col]][col].red = gameState.dragCards[gameState.dragCount].red;
			gameState.cards[gameState.pileTops[col]][col].code = gameState.dragCards[gameState.dragCount].code;
			if (col != gameState.dragSource)
				gameState.cards[gameState.pileTops[col]][col].faceDown = false;
			gameState.cards[gameState.pileTops[col]][col].present = true;
			gameState.dragCount--;
			// Only column sources (6-12) reveal a card underneath. Piles 1-5 are emptied through
			// pickUp, which never sets dragRow.
			if (gameState.dragSource >= 6 && col != gameState.dragSource)
				gameState.cards[gameState.dragRow - 1][gameState.dragSource].faceDown = false;
			gameState.moves.incrementAndGet();
		}
	}
	/** Levanta a la mano la carta superior de la pila indicada (1-5). */
	public final void pickUp(final int col) {
		if (gameState.pileTops[col] > 0) {
			// This appends to the hand rather than replacing it, and dragSource becomes this pile.
			// It acts only when the pile holds at least one card.
			gameState.dragCount++;
			gameState.dragCards[gameState.dragCount].x = slotX[col];
			gameState.dragCards[gameState.dragCount].y = slotY[col];
			gameState.dragCards[gameState.dragCount].present = true;
			gameState.dragCards[gameState.dragCount].suit = gameState.cards[gameState.pileTops[col]][col].suit;
			gameState.dragCards[gameState.dragCount].rank = gameState.cards[gameState.pileTops[col]][col].rank;
			gameState.dragCards[gameState.dragCount].red = gameState.cards[gameState.pileTops[col]][col].red;
			gameState.dragCards[gameState.dragCount].code = gameState.cards[gameState.pileTops[col]][col].code;
			if (col != gameState.dragSource)
				gameState.dragCards[gameState.dragCount].faceDown = false;
			gameState.cards[gameState.pileTops[col]][col].present = false;
			gameState.pileTops[col]--;
			gameState.dragSource = col;
		}
	}
	/**
	 * Levanta a la mano la carta tocada de una columna y todas las que
	 * tiene encima.
	 */
	public final void grabFromColumn(final int x, final int y) {
		final int col = columnAt(x, y);
		final int top = gameState.pileTops[col];
		int row = top + 1;
		Card c;
		// Recorrer de arriba a abajo — encontrar la carta más alta cuyo hitbox contiene (x, y)
		do {
			// Rows are scanned from the top card down, and the first card whose box contains the
			// touch wins. Cascaded cards overlap, and the upper one is the one seen. If none
			// matches, the scan stops at row 0 and nothing is taken.
			row--;
			c = gameState.cards[row][col];
		} while (!(x > c.x - c.width && x < c.x + c.width &&
			y > c.y - c.height && y < c.y + c.height) && row >= 1);
		// No se puede arrastrar una carta boca abajo
		if (row > 0 && !gameState.cards[row][col].faceDown) {
			// The held stack is first placed at the touched card's own position, so it does not
			// jump before the first move event.
			final int baseX = (int) gameState.cards[row][col].x;
			final int baseY = (int) gameState.cards[row][col].y;
			// Rows row..top move to the hand in ascending order. dragCards[1] is the touched card
			// and the last entry is the former top. dropOnColumn checks dragCards[1] against the
			// target.
			for (int r = row; r <= top; r++) {
				gameState.dragCount++;
				gameState.dragCards[gameState.dragCount].suit = gameState.cards[r][col].suit;
				gameState.dragCards[gameState.dragCount].rank = gameState.cards[r][col].rank;
				gameState.dragCards[gameState.dragCount].red = gameState.cards[r][col].red;
				gameState.dragCards[gameState.dragCount].code = gameState.cards[r][col].code;
				if (col != gameState.dragSource)
					gameState.dragCards[gameState.dragCount].faceDown = false;
				gameState.cards[r][col].present = false;
				gameState.pileTops[col]--;
			}
			gameState.dragSource = col;
			// dragRow is kept so that a successful drop can turn face up the card at dragRow - 1,
			// the one left exposed in the source column.
			gameState.dragRow = row;
			positionDragStack(baseX, baseY);
		}
	}
	/**
	 * Pasa la carta superior del mazo a la pila 1.
	 * Si el mazo esta vacio, devuelve al mazo las cartas de la pila 1.
	 */
	public final void drawFromStock() {
		if (gameState.pileTops[0] > 0) {
			gameState.pileTops[1]++;
			gameState.cards[gameState.pileTops[1]][1].suit = gameState.cards[gameState.pileTops[0]][0].suit;
			gameState.cards[gameState.pileTops[1]][1].rank = gameState.cards[gameState.pileTops[0]][0].rank;
			gameState.cards[gameState.pileTops[1]][1].red = gameState.cards[gameState.pileTops[0]][0].red;
			gameState.cards[gameState.pileTops[1]][1].code = gameState.cards[gameState.pileTops[0]][0].code;
			gameState.cards[gameState.pileTops[1]][1].faceDown = false;
			gameState.cards[gameState.pileTops[1]][1].present = true;
			gameState.cards[gameState.pileTops[0]][0].present = false;
			gameState.pileTops[0]--;
		} else {
			final int cardsToReturn = gameState.pileTops[1];
			// Volver cartas a la pila de repartir
			gameState.pileTops[0] = 1;
			// Pile 1 is copied back from its top down, so the card turned most recently lands in
			// stock row 1 and the first card turned ends on top. The next pass turns the cards in
			// the same order as before. With A, B, C in pile 1 (C on top), the stock becomes C, B,
			// A from row 1, and pileTops[0] goes 1 → 4 and is then trimmed to 3. With pile 1 empty
			// it ends at 0. No move is counted.
			for (int i = 0; i < cardsToReturn; i++) {
				gameState.cards[gameState.pileTops[0]][0].code = gameState.cards[gameState.pileTops[1]][1].code;
				gameState.cards[gameState.pileTops[0]][0].suit = gameState.cards[gameState.pileTops[1]][1].suit;
				gameState.cards[gameState.pileTops[0]][0].red = gameState.cards[gameState.pileTops[1]][1].red;
				gameState.cards[gameState.pileTops[0]][0].rank = gameState.cards[gameState.pileTops[1]][1].rank;
				gameState.cards[gameState.pileTops[0]][0].present = true;
				gameState.cards[gameState.pileTops[1]][1].present = false;
				gameState.pileTops[0]++;
				gameState.pileTops[1]--;
			}
			// Ajustar el índice final
			gameState.pileTops[0]--;
		}
	}

	/**
	 * Dropea todas las cartas de la mano sobre una de las columnas 6-12.
	 * Si la jugada no es valida, las cartas vuelven a su origen.
	 */
	public final void dropOnColumn(final int x, final int y) {
		// columnAt returns 0 outside the column hit boxes. That value, and any out-of-range index,
		// send the cards toward the source column.
		int col = columnAt(x, y);
		final int localDragCount = gameState.dragCount;
		// Si no se resolvió columna destino, volver al origen
		if (col == 0 || col >= gameState.pileTops.length)
			col = gameState.dragSource;
		// This is the target height before any change. The catch below restores it if copying
		// fails partway.
		final int origSnapshot = gameState.pileTops[col];
		if (localDragCount > 0) {
			try {
				// Un rey puede ir siempre a una columna vacía
				if (gameState.dragCards[1].rank != 13 || origSnapshot != 0) {
					// The drop is checked against the column's top card, which is row 0 when the
					// column is empty. Only a king on an empty column skips this check. The drop
					// is rejected when that top is face up and the lowest held card has the same
					// colour, is not exactly one rank lower, or the target is the source column. A
					// black 8 (red 0) on a red 9 (red 1) passes.
					final Card top = gameState.cards[origSnapshot][col];
					// Comprobar compatibilidad de color/rank con la cima actual
					if (!top.faceDown && (gameState.dragCards[1].red == top.red ||
						gameState.dragCards[1].rank != top.rank - 1 ||
						col == gameState.dragSource)) {
						// Jugada no valida: las cartas vuelven a su columna origen
						for (int i = 1; i <= gameState.dragCount; i++) {
							// Rejected cards go back to the source in hand order without counting
							// a move, unlike returnDragged, which counts one.
							gameState.pileTops[gameState.dragSource]++;
							final Card dest = gameState.cards[gameState.pileTops[gameState.dragSource]][gameState.dragSource];
							dest.suit = gameState.dragCards[i].suit;
							dest.rank = gameState.dragCards[i].rank;
							dest.red = gameState.dragCards[i].red;
							dest.code = gameState.dragCards[i].code;
							dest.present = true;
							gameState.dragCards[i].present = false;
						}
						gameState.dragCount = 0;
						return;
					}
				}

				// Volcamos las cartas hacia la columna destino
				for (int i = 1; i <= gameState.dragCount; i++) {
					// The held stack is appended in hand order, so the touched card lands on the
					// old top and the rest cascade above it. Cards dropped on another column are
					// forced face up.
					gameState.pileTops[col]++;
					gameState.cards[gameState.pileTops[col]][col].suit = gameState.dragCards[i].suit;
					gameState.cards[gameState.pileTops[col]][col].rank = gameState.dragCards[i].rank;
					gameState.cards[gameState.pileTops[col]][col].red = gameState.dragCards[i].red;
					gameState.cards[gameState.pileTops[col]][col].code = gameState.dragCards[i].code;
					if (col != gameState.dragSource)
						gameState.cards[gameState.pileTops[col]][col].faceDown = false;
					gameState.cards[gameState.pileTops[col]][col].present = true;
					gameState.dragCards[i].present = false;
				}

				gameState.dragCount = 0;
				// This reveals the card that was under the moved stack in the source column.
				if (gameState.dragRow > 0 && col != gameState.dragSource)
					gameState.cards[gameState.dragRow - 1][gameState.dragSource].faceDown = false;
				gameState.moves.incrementAndGet();
			} catch (final Exception e) {
				// Revert to an earlier consistent state and request return operation.
				gameState.dragCount = localDragCount;
				// The counts taken before the drop are restored, so returnDragged rebuilds the
				// source from the whole hand.
				gameState.pileTops[col] = origSnapshot;
				returnDragged(gameState.dragSource);
			}
		}
	}
	/** Posiciona las cartas arrastradas en cascada siguiendo el dedo. */
	public final void positionDragStack(final int x, final int y) {
		float offsetY = 0;
		for (int i = 1; i <= gameState.dragCount; i++) {
			gameState.dragCards[i].x = x;
			gameState.dragCards[i].y = y + offsetY;
			// The same 10·scaleX step as layoutCards is used, with dragCards[1] placed at the
			// finger.
			offsetY += scaleX * 10;
			gameState.dragCards[i].present = true;
		}
	}
}
