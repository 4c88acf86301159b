/*
 * Builds a MIDP TiledLayer from a flat byte array of cell values and paints it at a camera offset.
 * draw shifts the layer, paints it and puts it back, as AnimSprite does.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * A tiled layer whose cells are given row by row, one byte a cell.
 */
public class TileGrid extends TiledLayer {

	public TileGrid(int columns, int rows, Image image, int tileWidth, int tileHeight, byte[] cells) {
		super(columns, rows, image, tileWidth, tileHeight);
		for (int i = 0; i < cells.length; i++) {
			// Byte i goes to column i % columns and row i / columns. With 3 columns, byte 3 lands
			// at (0, 1).
			setCell(i % columns, i / columns, cells[i]);
		}
	}

	/**
	 * Paints the layer shifted by x and y, then puts it back where it was.
	 */
	public void draw(Graphics graphics, int x, int y) {
		int left = getX();
		int top = getY();
		setPosition(left + x, top + y);
		paint(graphics);
		setPosition(left, top);
	}
}
