/*
 * Works out a dot's place again on each update from the clock alone, using its start and speeds.
 * No speed is added up from frame to frame, so a late or skipped update never moves the dot off
 * its path. update also says when the dot may be dropped, and draw paints it as a filled square.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A dot thrown out by a popped ball or by a rising shot. The start is in pixels, and the speeds
 * and the pull downward are in pixels times 64 per frame of 100 ms, like the game's other units.
 * Its place follows from the time since its birth; it is done once it falls below the ground.
 */
public class Particle {

	GameView view;

	int startX;

	int startY;

	int speedX;

	int speedY;

	int color;

	long birthTime;

	int size;

	int gravity;

	int x;

	int y;

	public Particle(GameView view, int x, int y, int speedX, int speedY, int color, long birthTime, int size, int gravity) {
		this.view = view;
		this.startX = this.x = x;
		this.startY = this.y = y;
		this.speedX = speedX;
		this.speedY = speedY;
		this.color = color;
		this.birthTime = birthTime;
		this.size = size;
		this.gravity = gravity;
	}

	/**
	 * Moves the dot to where it is now; returns true when it has fallen below the ground.
	 */
	public boolean update() {
		// Elapsed time is cut down to whole 100 ms steps, so the dot moves in steps of one frame.
		int frames = (int) ((System.currentTimeMillis() - birthTime) / 100);
		x = startX + speedX * frames / 64;
		// The height uses the same 64ths of a pixel as the speeds. With speedY -128, gravity 64
		// and 4 frames: (-512 + 64*16/2) / 64 = 0, so the dot is back at its start height.
		y = startY + (speedY * frames + gravity * frames * frames / 2) / 64;
		// groundY is read from the view at each call, in whole pixels.
		return y >= view.groundY;
	}

	public void draw(Graphics graphics, int offsetX) {
		graphics.setColor(color);
		// Only x is shifted by the camera; y is drawn as it is.
		graphics.fillRect(x + offsetX, y, size, size);
	}
}
