/**
 * One map layer: a grid of cells holding tile frame + 1, 0 for an empty cell.
 */
public class Layer {
	public int columns;
	public int rows;
	public int[] cells;
	// Draws the cells; tilesets[i] of Level.init for layer i.
	public Font tileset;

	/**
	 * Fills cols × rows cells with tile, from (col, row) cells past the cell of the sprite with the
	 * given id, or past cell (0, 0) when no sprite has it.
	 */
	public void setup(int id, int col, int row, int cols, int rows, int tile) {
		Sprite s = GameCanvas.findSpriteById(id);
		if (s != null) {
			col += (s.posX >> 8) / GameCanvas.level.tileWidth;
			row += (s.posY >> 8) / GameCanvas.level.tileHeight;
		}
		for (int y = row; y < row + rows; y++) {
			for (int x = col; x < col + cols; x++) {
				if (x >= 0 && y >= 0 && x < columns && y < this.rows) {
					cells[y * columns + x] = tile;
				}
			}
		}
	}
}
