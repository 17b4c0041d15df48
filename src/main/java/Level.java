import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A map of layers drawn through a view: layer 0 is solid, the top layer is drawn over the
 * sprites. Only cells marked dirty are redrawn, unless the whole view is.
 */
public class Level {
	public Layer[] layers;
	// The view's top-left in level pixels and how far the last scrollTo moved it.
	public int viewX;
	public int viewY;
	public int scrollDx;
	public int scrollDy;
	public int viewWidth;
	public int viewHeight;
	public int tileWidth;
	public int tileHeight;
	// Where the view's top-left shows on the screen.
	public int offsetX;
	public int offsetY;
	// The whole view is redrawn on the next render.
	public boolean dirty;
	// One mark per cell of layer 0: redraw it.
	public boolean[] marks;

	/**
	 * Reads layerCount layers: tile width, tile height, tileset entry, palette, columns, rows,
	 * then the cells of cellBytes bytes each.
	 */
	public void load(InputStream in, int layerCount, long cellBytes) {
		layers = new Layer[layerCount];
		try {
			for (int i = 0; i < layerCount; i++) {
				Layer l = new Layer();
				int tw = in.read() & 0xff;
				int th = in.read() & 0xff;
				byte tileset = (byte) in.read();
				byte palette = (byte) in.read();
				l.columns = in.read() & 0xff;
				l.rows = in.read() & 0xff;
				l.cells = new int[l.columns * l.rows];
				for (int c = 0; c < l.cells.length; c++) {
					for (int b = 0; b < cellBytes; b++) {
						l.cells[c] |= (in.read() & 0xff) << (b << 3);
					}
				}
				if (i == 0) {
					tileWidth = tw;
					tileHeight = th;
					GameCanvas.tilesetId0 = tileset;
					GameCanvas.tilesetPalette0 = palette;
				} else if (i == 1) {
					GameCanvas.tilesetId1 = tileset;
					GameCanvas.tilesetPalette1 = palette;
				}
				layers[i] = l;
			}
		} catch (Exception e) {
		}
		marks = new boolean[layers[0].columns * layers[0].rows];
	}

	public void init(int viewWidth, int viewHeight, Font[] tilesets) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		for (int i = 0; i < layers.length && i < tilesets.length; i++) {
			layers[i].tileset = tilesets[i];
		}
		dirty = true;
	}

	// Moves the view to (x, y) level pixels, kept inside the map.
	public void scrollTo(int x, int y) {
		int maxX = layers[0].columns * tileWidth - viewWidth;
		int maxY = layers[0].rows * tileHeight - viewHeight;
		x = x > maxX ? maxX : x;
		y = y > maxY ? maxY : y;
		x = x < 0 ? 0 : x;
		y = y < 0 ? 0 : y;
		scrollDx = x - viewX;
		scrollDy = y - viewY;
		viewX = x;
		viewY = y;
		if (scrollDx != 0 || scrollDy != 0) {
			dirty = true;
		}
	}

	// Marks the cells under r = {x1, y1, x2, y2} in level pixels.
	public void markDirty(int[] r) {
		int columns = layers[0].columns;
		int rows = layers[0].rows;
		int x1 = r[0] / tileWidth;
		int y1 = r[1] / tileHeight;
		int x2 = (r[2] - 1) / tileWidth;
		int y2 = (r[3] - 1) / tileHeight;
		for (int y = y1 < 0 ? 0 : y1; y <= y2 && y < rows; y++) {
			for (int x = x1 < 0 ? 0 : x1; x <= x2 && x < columns; x++) {
				marks[y * columns + x] = true;
			}
		}
	}

	public void render(Graphics g) {
		g.setClip(offsetX, offsetY, viewWidth, viewHeight);
		g.setColor(0);
		if (dirty) {
			g.fillRect(offsetX, offsetY, viewWidth, viewHeight);
		}
		Font.setGraphics(g);
		int columns = layers[0].columns;
		for (int y = viewY / tileHeight; y <= (viewY + viewHeight - 1) / tileHeight && y < layers[0].rows; y++) {
			for (int x = viewX / tileWidth; x <= (viewX + viewWidth - 1) / tileWidth && x < columns; x++) {
				if (dirty) {
					marks[y * columns + x] = true;
				} else if (marks[y * columns + x]) {
					g.fillRect(x * tileWidth - viewX + offsetX, y * tileHeight - viewY + offsetY, tileWidth, tileHeight);
				} else {
					continue;
				}
				drawCell(0, x, y);
			}
		}
		dirty = false;
	}

	// Draws layer index over the marked cells whose top lies above screen row limit >> 8.
	public void renderLayer(int index, int limit) {
		if (index >= layers.length) {
			return;
		}
		int columns = layers[0].columns;
		for (int y = viewY / tileHeight; y <= (viewY + viewHeight - 1) / tileHeight && y < layers[0].rows; y++) {
			if (y * tileHeight - viewY + offsetY >= limit >> 8) {
				break;
			}
			for (int x = viewX / tileWidth; x <= (viewX + viewWidth - 1) / tileWidth && x < columns; x++) {
				if (marks[y * columns + x]) {
					drawCell(index, x, y);
				}
			}
		}
	}

	private void drawCell(int index, int x, int y) {
		Layer l = layers[index];
		if (x >= l.columns || y >= l.rows) {
			return;
		}
		int tile = l.cells[y * l.columns + x];
		if (tile != 0 && l.tileset != null) {
			l.tileset.drawFrame(tile - 1, x * tileWidth - viewX + offsetX, y * tileHeight - viewY + offsetY, 0);
		}
	}

	public void flush() {
		for (int i = 0; i < marks.length; i++) {
			marks[i] = false;
		}
	}

	// Copies the cell at level pixel (x1, y1) of every layer to (x2, y2).
	public void copyBlock(int x1, int y1, int x2, int y2) {
		for (int i = 0; i < layers.length; i++) {
			Layer l = layers[i];
			l.cells[y2 / tileHeight * l.columns + x2 / tileWidth] = l.cells[y1 / tileHeight * l.columns + x1 / tileWidth];
		}
		markDirty(new int[]{x2, y2, x2 + 1, y2 + 1});
	}

	// A non-empty layer-0 cell under level pixel (x, y); outside the map counts as solid.
	public boolean isSolid(int x, int y) {
		Layer l = layers[0];
		if (x < 0 || y < 0 || x >= l.columns * tileWidth || y >= l.rows * tileHeight) {
			return true;
		}
		return l.cells[y / tileHeight * l.columns + x / tileWidth] != 0;
	}
}
