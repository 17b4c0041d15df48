import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames with palettes: glyphs, sprite frames or tiles.
 */
public class Font {
	// Where drawFrame draws.
	public static Graphics graphics;
	// Size of the frame last selected.
	public static int frameWidth;
	public static int frameHeight;
	public int frameCount;
	// ARGB colours of each palette; index 0 is transparent.
	public int[][] palettes;
	// The palette the frame images were built from; null forces a rebuild.
	public int[] currentPalette;
	public byte[] widths;
	public byte[] heights;
	// Colour indices of each frame, row by row.
	public byte[][] pixels;
	// Each frame's image in currentPalette, made when it is first drawn.
	public Image[] images;

	public static void setGraphics(Graphics g) {
		graphics = g;
	}

	// Reads one sheet and leaves the stream just after it.
	public void load(InputStream in) {
		try {
			frameCount = in.read() & 0xff | (in.read() & 0xff) << 8;
			int paletteCount = in.read() & 0xff;
			int colourCount = in.read() & 0xff;
			palettes = new int[paletteCount][colourCount];
			for (int p = 0; p < paletteCount; p++) {
				for (int c = 0; c < colourCount; c++) {
					palettes[p][c] = in.read() & 0xff | (in.read() & 0xff) << 8 | (in.read() & 0xff) << 16 | (in.read() & 0xff) << 24;
				}
			}
			widths = new byte[frameCount];
			heights = new byte[frameCount];
			pixels = new byte[frameCount][];
			for (int f = 0; f < frameCount; f++) {
				widths[f] = (byte) in.read();
				heights[f] = (byte) in.read();
				pixels[f] = new byte[(widths[f] & 0xff) * (heights[f] & 0xff)];
				int n = 0;
				while (n < pixels[f].length) {
					int r = in.read(pixels[f], n, pixels[f].length - n);
					if (r < 0) {
						break;
					}
					n += r;
				}
			}
		} catch (Exception e) {
		}
		currentPalette = null;
		setPalette(0);
	}

	// Selects palette p; frame images are rebuilt from it as they are drawn. An index that is no
	// palette changes nothing.
	public void setPalette(int p) {
		if (p < 0 || p >= palettes.length || currentPalette == palettes[p]) {
			return;
		}
		currentPalette = palettes[p];
		images = new Image[frameCount];
	}

	public void selectFrame(int f) {
		frameWidth = widths[f] & 0xff;
		frameHeight = heights[f] & 0xff;
	}

	// Draws frame f with its top-left at x, y; transform as Graphics.drawRegion takes it.
	public void drawFrame(int f, int x, int y, int transform) {
		selectFrame(f);
		if (frameWidth == 0 || frameHeight == 0) {
			return;
		}
		if (images[f] == null) {
			int[] rgb = new int[frameWidth * frameHeight];
			for (int i = 0; i < rgb.length; i++) {
				int c = pixels[f][i] & 0xff;
				rgb[i] = c == 0 || c >= currentPalette.length ? 0 : currentPalette[c];
			}
			images[f] = Image.createRGBImage(rgb, frameWidth, frameHeight, true);
		}
		graphics.drawRegion(images[f], 0, 0, frameWidth, frameHeight, transform, x, y, 20);
	}
}
