/*
 * Plain data with no logic: where a card sits, its size, its speed in the victory animation, which
 * card it is, and whether it shows. GameState creates these objects once and reuses them.
 */
package board;

/**
 * Una carta del tablero o de la mano.
 * x, y es el centro en pixeles y width, height las semi-extensiones: la carta se dibuja en
 * x ± width, y ± height.
 */
public final class Card {
	public float x, y;
	public float width, height;
	// Velocidad en la animacion de victoria
	public float vx, vy;
	// code es suit·100 + rank, el numero con el que onDraw elige el bitmap
	public int suit, rank, red, code;
	/**
	 * When present is false the slot is empty. GameState.clear sets present to false and faceDown
	 * to true, and it keeps the position and size.
	 */
	public boolean present, faceDown;
}
