package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileLayer
{

	/** Tile width as a bit shift. */
	public final int tileShiftX;
	/** Tile height as a bit shift. */
	public final int tileShiftY;
	/** Layer movement division. */
	public final int scrollShiftX;
	/** Layer movement division. */
	public final int scrollShiftY;
	/** Layer offset in pixels. */
	public final int offsetX;
	/** Layer offset in pixels. */
	public final int offsetY;
	/** Layer movement per time unit, in 1/1024 pixels. */
	public int driftX;
	/** Layer movement per time unit, in 1/1024 pixels. */
	public int driftY;

	/** Background tile map. -1 is blank, otherwise a tileset index.
	 * Both dimensions must be powers of two. */
	public int[][] tiles;
	/** Tileset. */
	public Image[] images;

	public TileLayer(
			int tileshiftX,
			int tileshiftY,
			int scrollshiftX,
			int scrollshiftY,
			int offsetx,
			int offsety,
			int driftx,
			int drifty)
	{
		tileShiftX = tileshiftX;
		tileShiftY = tileshiftY;
		scrollShiftX = scrollshiftX;
		scrollShiftY = scrollshiftY;
		offsetX = offsetx;
		offsetY = offsety;
		driftX = driftx;
		driftY = drifty;
	}

	/** Paint the background layer.
	 * @param gfx graphics to paint on.
	 */
	public void paint(Graphics gfx)
	{
		// Kept to 24 bits so the product below fits an int while the drift is under 128; the drift
		// restarts when time wraps.
		final int time = (int)(Game.now & 0x00FFFFFF);
		// Shift by 10 converts 1/1024 pixels: time 2048 at drift 512 gives 1024 pixels.
		int offsx = ((time * driftX) >> 10);
		int	offsy = ((time * driftY) >> 10);

		// Scroll shift 1 moves the layer with the view; shift 2 moves it at half speed, so viewX
		// 100 gives 50.
		final int	sx = offsx + offsetX + (Display2.cameraX << 1 >> scrollShiftX),
		sy = offsy + offsetY + (Display2.cameraY << 1 >> scrollShiftY),
		lx = sx >> tileShiftX,
		ly = sy >> tileShiftY,
		rx = lx + (Display2.screenWidth >> tileShiftX) + 1,
		ry = ly + (Display2.screenHeight >> tileShiftY) + 1;
		gfx.translate(-sx, -sy);

		for (int i = lx; i <= rx; ++i) {
			for (int j = ly; j <= ry; ++j) {
				// Masking wraps tile indices, negative ones too, so the map repeats; it needs
				// power-of-two sizes.
				int tin = tiles[j & (tiles.length - 1)][i & (tiles[0].length - 1)];
				if (tin != -1) {
					Image t = images[tin];
					if (t != null) {
						gfx.drawImage(t, i << tileShiftX, j << tileShiftY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}

		gfx.translate(sx, sy);
	}


};
