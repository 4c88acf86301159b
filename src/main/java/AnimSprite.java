/*
 * Wraps a MIDP Sprite so it can be painted either at an absolute place or shifted by a camera
 * offset. draw reads the stored position, paints through paintAt, then writes the old position
 * back, so the offset never stays in the sprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite whose frames are cut from one image, painted at a camera offset or at a given place.
 */
public class AnimSprite extends Sprite {

	public AnimSprite(Image image, int frameWidth, int frameHeight) {
		super(image, frameWidth, frameHeight);
	}

	public void defineCollisionRect(int x, int y, int width, int height) {
		defineCollisionRectangle(x, y, width, height);
	}

	/**
	 * Paints the sprite shifted by x and y, then puts it back where it was.
	 */
	public void draw(GameView view, Graphics graphics, int x, int y) {
		int left = getX();
		int top = getY();
		paintAt(graphics, left + x, top + y);
		// Without this reset, each frame's offset would add onto the stored position and the
		// sprite would drift.
		setPosition(left, top);
	}

	public void paintAt(Graphics graphics, int x, int y) {
		setPosition(x, y);
		paint(graphics);
	}
}
