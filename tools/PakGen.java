import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the game's ten paks into the directory given as the argument: glyphs rasterised from
 * DejaVu Sans, placeholder art (plain rectangles of palette colour 1), silent sounds, the texts and
 * the seven levels' maps, objects and scripts. Run at build time (generate-resources) as
 * java -Djava.awt.headless=true tools/PakGen.java <output dir>.
 */
public class PakGen {
	static File dir;

	public static void main(String[] a) throws Exception {
		dir = new File(a[0]);
		dir.mkdirs();
		fonts();
		sprites();
		tilesets();
		texts();
		levels();
		actions();
		sounds();
	}

	// Little-endian writer; be16 for scripts.pak words.
	static class Buf extends ByteArrayOutputStream {
		Buf u8(int v) {
			write(v);
			return this;
		}

		Buf u16(int v) {
			write(v);
			write(v >> 8);
			return this;
		}

		Buf s32(int v) {
			u16(v);
			return u16(v >> 16);
		}

		Buf be16(int v) {
			write(v >> 8);
			write(v);
			return this;
		}

		Buf bytes(byte[] b) {
			write(b, 0, b.length);
			return this;
		}

		Buf str(String s) {
			return bytes(s.getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	// Pak: u16 entries + 1, then u32 offsets from the end of the header (the last marks the end), then the data.
	static void pak(String name, List<byte[]> entries) throws Exception {
		Buf b = new Buf().u16(entries.size() + 1);
		int off = 0;
		for (byte[] e : entries) {
			b.s32(off);
			off += e.length;
		}
		b.s32(off);
		for (byte[] e : entries) {
			b.bytes(e);
		}
		try (FileOutputStream o = new FileOutputStream(new File(dir, name))) {
			b.writeTo(o);
		}
	}

	// ---------------------------------------------------------------- fonts

	/**
	 * fonts.pak entry 0: per font u16 glyph count, highest code, advance after each glyph, line
	 * height, space width, then each glyph's code. sprites_fonts.pak: one sheet per font, frame g =
	 * glyph g, ink in colour 1, each frame the glyph's ink columns by the line height.
	 */
	static void fonts() throws Exception {
		// Glyph 0 is the fallback '?', then the printable Latin-1 codes 32..126 and 160..255.
		int[] codes = new int[192];
		codes[0] = '?';
		for (int i = 1, c = 32; c < 256; c++) {
			if (c < 127 || c >= 160) {
				codes[i++] = c;
			}
		}
		// Pixel size and line height: 0 normal, 1 big (palette 0 the callers' ink, 1 red), 2 small (HUD digits).
		int[][] spec = {{10, 12}, {13, 16}, {8, 9}};
		Buf meta = new Buf();
		List<byte[]> sheets = new ArrayList<>();
		for (int f = 0; f < 3; f++) {
			int h = spec[f][1];
			BufferedImage img = new BufferedImage(40, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g.setFont(new java.awt.Font("DejaVu Sans", java.awt.Font.PLAIN, 1).deriveFont((float) spec[f][0]));
			// Baseline: the line height less the font's descent.
			int base = h - Math.round(g.getFontMetrics().getLineMetrics("g", g).getDescent());
			int space = g.getFontMetrics().charWidth(' ');
			meta.u16(codes.length).u16(255).u16(1).u16(h).u16(space);
			Buf s = new Buf().u16(codes.length).u8(f == 1 ? 2 : 1).u8(2).s32(0).s32(0xFFF0F0F0);
			if (f == 1) {
				s.s32(0).s32(0xFFFF2020);
			}
			for (int c : codes) {
				meta.u16(c);
				g.setColor(Color.BLACK);
				g.fillRect(0, 0, 40, h);
				g.setColor(Color.WHITE);
				g.drawString(String.valueOf((char) c), 4, base);
				int x0 = 40;
				int x1 = -1;
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < 40; x++) {
						if ((img.getRGB(x, y) & 0xFF) > 127) {
							x0 = Math.min(x0, x);
							x1 = Math.max(x1, x);
						}
					}
				}
				// A glyph without ink (spaces) is a blank as wide as a space.
				if (x1 < 0) {
					x0 = 0;
					x1 = space - 1;
				}
				s.u8(x1 - x0 + 1).u8(h);
				for (int y = 0; y < h; y++) {
					for (int x = x0; x <= x1; x++) {
						s.u8((img.getRGB(x, y) & 0xFF) > 127 ? 1 : 0);
					}
				}
			}
			sheets.add(s.toByteArray());
		}
		pak("fonts.pak", List.of(meta.toByteArray()));
		pak("sprites_fonts.pak", sheets);
	}

	// ---------------------------------------------------------------- sheets

	/**
	 * A Font sheet: u16 frames, u8 palettes, u8 colours each, the palettes as ARGB, then per frame
	 * u8 width, u8 height and the colour indices. Frames are given as (width, height, look): look 0
	 * a filled rectangle of colour 1, 1 its outline.
	 */
	static byte[] sheet(int[][] pals, int... f) {
		Buf b = new Buf().u16(f.length / 3).u8(pals.length).u8(pals[0].length);
		for (int[] p : pals) {
			for (int c : p) {
				b.s32(c);
			}
		}
		for (int i = 0; i < f.length; i += 3) {
			int w = f[i];
			int h = f[i + 1];
			b.u8(w).u8(h);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					b.u8(f[i + 2] == 0 || x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 1 : 0);
				}
			}
		}
		return b.toByteArray();
	}

	// One palette: transparent, then the ink.
	static int[][] ink(int c) {
		return new int[][]{{0, c}};
	}

	// sprites.pak: the 24 sheets in GameCanvas.sprites slot order.
	static void sprites() throws Exception {
		List<byte[]> s = new ArrayList<>();
		// 0 player: 0 stand 10x22, 1 step, 2 tucked (jump, crouch), 3 blow (arm out), 4 hurt (outline),
		// 5 the part that follows (above the head), 6 bullet, 7 aiming, 8 lying.
		s.add(sheet(ink(0xFF60B0FF), 10, 22, 0, 10, 21, 0, 10, 16, 0, 16, 22, 0, 10, 22, 1, 6, 4, 0, 4, 2, 0, 14, 22, 0,
				22, 8, 0));
		s.add(sheet(ink(0xFF909090), 12, 12, 0)); // 1 spare prop
		// 2 guard: 0 stand, 1 step, 2 attack, 3 down (lying), 4 dead (outline).
		s.add(sheet(ink(0xFFE04040), 10, 22, 0, 10, 21, 0, 14, 22, 0, 22, 8, 0, 22, 8, 1));
		s.add(sheet(ink(0xFFB08040), 12, 24, 0, 12, 4, 0)); // 3 door: closed, raised
		s.add(sheet(ink(0xFFFFE060), 8, 8, 0, 8, 8, 1)); // 4 lamp: lit, dim
		// 5 pickups and props 52-54: 0 ammo box, 1 medkit, 2 box, 3 pole, 4 shelf.
		s.add(sheet(ink(0xFF60E060), 8, 6, 0, 8, 8, 1, 12, 12, 0, 6, 24, 0, 24, 6, 0));
		s.add(sheet(ink(0xFFC0C0C0), 24, 12, 1)); // 6 sign
		s.add(sheet(ink(0xFFFFA020), 16, 16, 0, 24, 24, 1)); // 7 flash effect
		s.add(sheet(ink(0xFF808080), 12, 12, 1)); // 8 smoke
		s.add(sheet(ink(0xFF906030), 24, 24, 0)); // 9 crate
		s.add(sheet(ink(0xFF407040), 12, 18, 0)); // 10 barrel
		s.add(sheet(ink(0xFF30A030), 12, 24, 1)); // 11 plant
		s.add(sheet(ink(0xFF7090A0), 36, 6, 0)); // 12 pipe
		s.add(sheet(ink(0xFFFFFF80), 6, 6, 0, 2, 2, 0)); // 13 spark
		s.add(sheet(ink(0xFF40C0C0), 20, 14, 1, 20, 14, 0)); // 14 screen: off, on
		s.add(sheet(ink(0xFFD04080), 10, 16, 0)); // 15 flag
		// 16 HUD, palettes (transparent, ink, energy fill): 0 white, 1 and 2 red and yellow (overdrive
		// flashing), 3 blue (reload bar). Frames: 0 bar outline 60x8, 1 bar 60x8, 2 icon 12x10,
		// 3 icon outline, 4 spare-rounds icon, 5 full pip, 6 empty pip.
		int[][] hud = {{0, 0xFFFFFFFF, 0xFF20C020}, {0, 0xFFFF3030, 0xFF20C020}, {0, 0xFFFFE040, 0xFF20C020},
				{0, 0xFF6090FF, 0xFF20C020}};
		s.add(sheet(hud, 60, 8, 1, 60, 8, 0, 12, 10, 0, 12, 10, 1, 6, 10, 0, 2, 8, 0, 2, 2, 0));
		s.add(sheet(ink(0xFF909090), 12, 12, 0)); // 17 spare
		s.add(sheet(ink(0xFF40E0FF), 10, 10, 0, 10, 10, 1)); // 18 props 56: lit, dim
		s.add(sheet(ink(0xFFFFFFFF), 120, 40, 0)); // 19 intro logo (colour set by the intro)
		s.add(sheet(ink(0xFF304870), 88, 60, 0, 88, 60, 1)); // 20 title halves
		s.add(sheet(ink(0xFF5070A0), 44, 44, 1, 44, 44, 1, 44, 44, 1, 44, 44, 1)); // 21 title row
		// 22 portraits: 0 caller, 1 player (outline), 2 and 3 the same talking.
		s.add(sheet(ink(0xFFC0A080), 30, 36, 0, 30, 36, 1, 30, 30, 0, 30, 30, 1));
		s.add(sheet(ink(0xFF8080C0), 100, 60, 0)); // 23 splash image
		pak("sprites.pak", s);
	}

	/**
	 * tilesets.pak: 0 walls (frames: 0 brick, 1 ledge, 2 open block), 1 the same for the map of
	 * levels 3 and 4 with two palettes (level 4 uses 0, level 3 uses 1), 2 foreground (0 bush, 1 grille).
	 */
	static void tilesets() throws Exception {
		List<byte[]> t = new ArrayList<>();
		t.add(sheet(ink(0xFF8A5A3A), 12, 12, 0, 12, 6, 0, 12, 12, 1));
		t.add(sheet(new int[][]{{0, 0xFF5878A8}, {0, 0xFFB09058}}, 12, 12, 0, 12, 6, 0, 12, 12, 1));
		t.add(sheet(ink(0xFF1E5A28), 12, 12, 0, 12, 12, 1));
		pak("tilesets.pak", t);
	}

	// ---------------------------------------------------------------- texts

	// texts.pak: entries 0-13, each u16 count, u16 lengths, Latin-1 bytes.
	static void texts() throws Exception {
		String[][] t = new String[14][];
		for (int l = 0; l < 7; l++) {
			t[l] = LEVELS[l].text;
		}
		t[7] = new String[0];
		t[8] = new String[]{
				"A side-view stealth game", // 0 first splash (state 0)
				"Loading...", // 1 second splash while the art loads (state 1)
				"", // 2 (not shown)
				"For MIDP 2.0 phones", // 3 under the splash image (state 3)
		};
		t[9] = new String[]{
				"Quit", // 0 exit prompt, right soft key: save and quit
				"Back", // 1 exit prompt, left soft key: back to the menu
				"Fire: select", // 2 under the main menu list
				"Main menu", // 3 big, on the screen back to the menu
				"Please wait", // 4 below it
				"Continue", // 5 main menu
				"New game", // 6 main menu
				"High scores", // 7 main menu
				"Options", // 8 main menu
				"Help", // 9 main menu
				"", // 10 (not shown)
				"Credits", // 11 main menu
				"Exit", // 12 main menu
				"Back", // 13 last row of the submenus
				"Start", // 14 new game: level 1
				"Select level", // 15 new game: a level already opened
				"Level ", // 16 level picker "< Level 01 >", level title, high score rows
				"The yard", // 17-23 level names under the level title
				"The pit",
				"The shaft",
				"The bridge",
				"The bridge at night",
				"The office",
				"The way out",
				"", // 24 (not shown)
				"Total: ", // 25 big, high scores total
				"Music: ", // 26 options (all sound)
				"Effects: ", // 27 options
				"Vibration: ", // 28 options (also text overlays in play)
				"on", // 29 option value
				"off", // 30 option value
				"Loading...", // 31 top-left while a level loads and on the screen back to the menu
				"No scores yet", // 32 big, high scores when none is kept
				"Press a key", // 33 high scores, bottom
				"< Prev", // 34 help, bottom left
				"Next >", // 35 help, bottom right
				"Fire: back", // 36 help, bottom centre
				// 37-44 help pages (126 px wide, 7 lines); the runner below shows a move.
				"GOAL\nReach the exit of each level. Guards stand or patrol: keep out of their sight.",
				"MOVING\nLeft and right walk. Up jumps onto blocks and over gaps.",
				"HIDING\nIn a shadow no guard sees you. The icon at the top right shows when you are hidden.",
				"KNOCK-OUT\nWalk into a guard from behind and press fire to knock him out.",
				"SHOOTING\nFire with no guard in reach shoots. A shot is loud: the alert rises.",
				"AMMUNITION\nThe pips show the magazine. An empty one reloads from the spare rounds.",
				"ALERT\nThe top bar rises with noise and sightings. When it is full every guard hunts you.",
				"CALLS\nWhen the call icon flashes, press the left soft key to answer.",
		};
		t[10] = new String[]{
				"Yes", // 0 pause prompt, right soft key: do it
				"No", // 1 pause prompt, left soft key: back to the pause menu
				"Retry", // 2 game over, right soft key: retry from the checkpoint
				"Menu", // 3 game over, left soft key: main menu
				"GAME OVER", // 4 big, red, game over
				"Try again?", // 5 big, red, after it
				"Resume\nRestart\nSound:\nEffects:\nVibration:\nMain menu\nSave and quit", // 6 pause menu
				"Resume\nNext level\nSound:\nEffects:\nVibration:\nMain menu\nSave and quit", // 7 same after the unlock code
				"Resume", // 8-15 the highlighted pause row
				"Restart",
				"Sound: ", // 10 also the sound prompt's switch
				"Effects: ",
				"Vibration: ",
				"Main menu",
				"Save and quit",
				"Next level", // 15 row 1 after the unlock code
				"on", // 16
				"off", // 17
				"", // 18 (not shown)
				"Enable sound?", // 19 sound prompt at start
		};
		t[11] = new String[]{
				"Results", // 0 title
				"Time", // 1-8 row labels: time played
				"Spotted", // times seen
				"Knock-outs",
				"Kills",
				"Alarms", // times the meter was full
				"Retries",
				"Stealth", // share of the alert meter unused
				"Energy", // energy left
				"Total", // 9 before the total
				"x", // 10 between count and points
				"Any key", // 11 bottom prompt
		};
		t[12] = new String[]{
				// Credits: pages of ids 0-9, 10-19, 20-28, 29-37, 38-42; headings in the highlight colour.
				"CREDITS", "A side-view stealth game", "Version ", "", "Programming", "The project team", "",
				"Built for MIDP 2.0", "Design", "The project team",
				"Levels", "Seven levels", "of two screens", "Art", "Placeholder frames", "of plain", "rectangles", "",
				"Letters", "DejaVu Sans glyphs",
				"Sound", "Silent placeholder", "clips", "", "Testing", "MicroEmulator", "", "Tools", "Java and Maven",
				"Thanks", "Everyone who", "played a level", "Keys", "Arrows or 2 4 6 8", "Fire or 5", "Soft keys",
				"Code", "Written in Java",
				"", "Thank you", "for playing", "", "The end",
				"Any key: back", // 43 hint, bottom right
		};
		t[13] = new String[]{
				"You made it out.", // ending, lines 1-3
				"Every level is open.",
				"Thanks for playing.",
		};
		List<byte[]> e = new ArrayList<>();
		for (String[] s : t) {
			Buf b = new Buf().u16(s.length);
			for (String x : s) {
				b.u16(x.length());
			}
			for (String x : s) {
				b.str(x);
			}
			e.add(b.toByteArray());
		}
		pak("texts.pak", e);
	}

	// ---------------------------------------------------------------- levels

	/**
	 * A level: its texts (texts.pak entry L, for script 20 and the dialog), its dialog (speaker:
	 * 0 the player below, 1 the caller above; text id; frames shown) and its scripts.pak entry.
	 * Script entries are {opcode, args...}; {100, id, body...} stores script id. Positions are level
	 * pixels: walkers by their feet, zones and props by their top-left.
	 * Sprite args: 1 player {id 503, x, y, energy, magazine, spare}; 2 guard {id, x, y, patrol
	 * width, 0 stands / 1 patrols}; 5 ammo / 51 medkit {id, x, y, 0, 0, action, amount};
	 * 10-12 zones {id, x, y, w, h, event}; 50 shadow {id, x, y, w, h}; 6, 52-56 props {id, x, y,
	 * layer, sheet, action}; 99 {event}.
	 * Script bodies: 0 {n, events}; 1 {id, col, row, cols, rows, cell} cells on the top layer
	 * counted from the sprite's cell; 2 {x, y, energy, magazine, spare} checkpoint; 3 as 1 after
	 * handing the keys to sprite id; 4 {0, 0 show / 1 hide / 2 toggle the HUD} or {id, 0 clear /
	 * 1 set / 2 toggle flag 1}; 5 {id, action}; 6 {x1, y1, x2, y2} cell copy; 7 {x, y} camera;
	 * 8 {x, y, patrol width, state} new guard (id 8); 10 {sound, m, n} music; 11 {sound, m, n};
	 * 20 {x, screen y, text, ARGB4444 colour, align, anchor, frames} overlay; 21 {first, count,
	 * 1 at once / 0 on the left soft key while the icon flashes}; 42 {x, y, layer, sheet, action,
	 * frames} effect.
	 * Events 1000 level done, 1002 alarm if a guard is alerted, 1004 full alarm, 1005 energy 0.
	 */
	static class Lv {
		String[] text;
		int[][] dialog;
		int[][] script;

		Lv(String[] text, int[][] dialog, int[][] script) {
			this.text = text;
			this.dialog = dialog;
			this.script = script;
		}
	}

	// White text (ARGB4444 0xFFFF) at screen y 24, centred lines, anchor top | centre.
	static int[] say(int id, int text, int frames) {
		return new int[]{100, id, 20, 0, 24, text, 0xFFFF, 1, 17, frames};
	}

	static final Lv[] LEVELS = {
			// 0 The yard: walk, jump two blocks, hide in the bushes, knock out the standing guard from
			// behind, pass the patrol, exit.
			new Lv(new String[]{
					"Left and right walk, up jumps. Reach the exit at the far right of the next screen.", // 0 start overlay
					"Two guards ahead. Come up behind the first one and press fire to knock him out.", // 1 dialog
					"Understood. Going in.", // 2 dialog
			}, new int[][]{{1, 1, 60}, {0, 2, 30}}, new int[][]{
					say(0, 0, 75),
					{100, 1, 21, 0, 2, 1}, // 1: dialog lines 0-1 at once
					{100, 2, 10, 24, 1, 100}, // 2: level music (sound 24)
					{1, 503, 30, 156, 60, 7, 5},
					{99, 2}, // music now: it reads sounds.pak amid this entry
					{2, 10, 198, 156, 0, 0}, // stands, faces right
					{2, 11, 246, 156, 44, 1}, // patrols 246..290
					{50, 20, 48, 132, 36, 24}, // shadow in the bushes
					{5, 30, 126, 156, 0, 0, 0, 7}, // ammo box: 7 rounds
					{52, 40, 96, 96, 0, 5, 4}, // shelf
					{10, 50, 12, 108, 36, 48, 0}, // start: overlay
					{11, 51, 156, 108, 12, 48, 1}, // screen edge: dialog
					{10, 52, 300, 108, 24, 48, 1000}, // exit
			}),
			// 1 The pit: checkpoint, a deadly pit to jump, an incoming call, medkit.
			new Lv(new String[]{
					"Checkpoint: a retry starts here.", // 0 overlay
					"A call: press the left soft key to answer.", // 1 overlay
					"Nice jump. A guard patrols the far side.", // 2-4 dialog
					"I see him.",
					"Wait in the bushes until he turns away.",
			}, new int[][]{{1, 2, 60}, {0, 3, 30}, {1, 4, 60}}, new int[][]{
					{100, 0, 0, 3, 1, 2, 3}, // 0: checkpoint, overlay, sound
					{100, 1, 2, 100, 156, 60, 7, 5}, // 1: checkpoint at x 100: energy 60, 7 + 5 rounds
					say(2, 0, 45),
					{100, 3, 11, 4, 1, 100}, // 3: sound 4
					{100, 4, 0, 2, 5, 6}, // 4: call, overlay
					{100, 5, 21, 0, 3, 0}, // 5: dialog lines 0-2 on the left soft key
					say(6, 1, 60),
					{1, 503, 30, 156, 60, 7, 5},
					{2, 12, 66, 156, 0, 0}, // stands, faces right
					{2, 13, 230, 156, 60, 1}, // patrols 230..290
					{50, 21, 240, 132, 36, 24},
					{5, 31, 42, 156, 0, 0, 0, 5}, // ammo box: 5 rounds
					{51, 32, 198, 156, 0, 0, 1, 30}, // medkit: 30 energy
					{53, 41, 216, 132, 0, 5, 3}, // pole
					{12, 53, 96, 108, 12, 48, 0}, // checkpoint zone
					{10, 54, 132, 160, 36, 20, 1005}, // pit bottom: energy 0
					{11, 55, 180, 108, 12, 48, 4}, // call zone
					{10, 56, 300, 108, 24, 48, 1000},
			}),
			// 2 The shaft (two screens tall): camera looks down, drop through the hole into the
			// bushes, the lever zone opens the gate (two cell copies and the door), exit on the left.
			new Lv(new String[]{
					"The gate is open.", // 0 overlay
			}, new int[0][], new int[][]{
					{100, 0, 0, 5, 1, 2, 3, 4, 5}, // 0: open the gate
					{100, 1, 6, 24, 312, 60, 312}, // 1: empty cell (2, 26) over wall cell (5, 26)
					{100, 2, 6, 24, 324, 60, 324}, // 2: same for row 27
					{100, 3, 5, 60, 1}, // 3: door 60 -> action 1 (raised)
					{100, 4, 11, 3, 1, 100}, // 4: sound 3
					say(5, 0, 45),
					{100, 6, 7, 0, 84}, // 6: camera to y 84 (half of each screen)
					{1, 503, 20, 156, 60, 7, 3},
					{2, 14, 54, 156, 0, 0}, // upper screen, stands
					{2, 15, 78, 336, 36, 1}, // lower screen, patrols 78..114
					{50, 22, 120, 288, 36, 48}, // shadow in the bushes under the hole
					{5, 33, 90, 156, 0, 0, 0, 7},
					{6, 60, 60, 312, 0, 3, 0}, // door (sheet 3) over the wall gap, layer 0
					{54, 42, 36, 60, 0, 5, 2}, // box
					{55, 43, 12, 312, 0, 9, 0}, // crate (sheet 9)
					{11, 57, 84, 300, 24, 36, 0}, // lever zone
					{10, 58, 96, 132, 24, 24, 6}, // before the hole: camera
					{10, 59, 12, 300, 24, 36, 1000},
			}),
			// 3 The bridge: a bridge out of the player's cell over the chasm (opcode 3), a gate shuts
			// behind (opcode 1), a new guard.
			new Lv(new String[]{
					"A bridge slides out over the chasm.", // 0 overlay
					"The gate shut behind you. A guard is coming.", // 1 overlay
			}, new int[0][], new int[][]{
					{100, 0, 0, 2, 1, 2}, // 0: bridge, overlay
					{100, 1, 3, 503, 2, 0, 10, 1, 1}, // 1: keys stay with 503; bricks 2..11 cells right of him
					say(2, 0, 45),
					{100, 3, 0, 3, 4, 5, 6}, // 3: gate, guard, overlay
					{100, 4, 1, 61, -3, 0, 1, 4, 1}, // 4: bricks 3 cells left of zone 61, 4 tall
					{100, 5, 8, 260, 120, 40, 1}, // 5: new guard patrols 260..300
					say(6, 1, 60),
					{1, 503, 18, 120, 60, 7, 5},
					{2, 16, 50, 120, 40, 1}, // patrols 50..90
					{50, 23, 12, 96, 30, 24}, // shadow at the start
					{55, 44, 12, 96, 0, 11, 0}, // plant (sheet 11) marks it
					{5, 34, 246, 120, 0, 0, 0, 7},
					{10, 60, 96, 96, 12, 24, 0}, // chasm's lip: bridge
					{11, 61, 228, 72, 12, 48, 3}, // past the bridge: gate
					{12, 62, 132, 168, 72, 12, 1005}, // chasm bottom: energy 0
					{10, 63, 300, 72, 24, 48, 1000},
			}),
			// 4 The bridge at night (same map, palette 0): bridge from a zone (opcode 1) with a flash
			// and a sound; a guard who saw you at the alarm box raises the alarm (1002).
			new Lv(new String[]{
					"Cross the chasm. The guard by the alarm box must not see you.", // 0 overlay
			}, new int[0][], new int[][]{
					{100, 0, 0, 3, 1, 2, 3}, // 0: bridge, flash, sound
					{100, 1, 1, 60, 2, 2, 6, 1, 1}, // 1: bricks 2 right, 2 down of zone 60, 6 wide
					{100, 2, 42, 132, 108, 2, 7, 0, 20}, // 2: flash (sheet 7, action 0) 20 frames, layer 2
					{100, 3, 11, 5, 1, 100}, // 3: sound 5
					say(4, 0, 60),
					{1, 503, 18, 120, 60, 7, 5},
					{2, 17, 40, 120, 50, 1}, // patrols 40..90
					{2, 18, 216, 120, 0, 0}, // by the alarm box, faces right
					{50, 24, 12, 96, 30, 24},
					{56, 45, 12, 100, 2, 18, 0}, // blinking box (sheet 18) marks the shadow
					{51, 35, 228, 120, 0, 0, 1, 30},
					{10, 64, 12, 72, 24, 48, 4}, // start: overlay
					{10, 60, 108, 96, 12, 24, 0}, // bridge zone
					{11, 65, 252, 72, 12, 48, 1002}, // alarm box
					{12, 66, 132, 168, 72, 12, 1005},
					{10, 67, 300, 72, 24, 48, 1000},
			}),
			// 5 The office: HUD off and on, a zone re-armed, a guard felled by script.
			new Lv(new String[]{
					"The display is off. Climb the platform to switch it on.", // 0 overlay
					"Display on. The zone behind you works again.", // 1 overlay
					"A crate fell on the guard ahead.", // 2 overlay
					"This is the office. The display goes off ahead.", // 3-4 dialog
					"I will manage.",
			}, new int[][]{{1, 3, 60}, {0, 4, 30}}, new int[][]{
					{100, 0, 0, 2, 1, 2}, // 0: HUD off, overlay
					{100, 1, 4, 0, 1}, // 1: hide the HUD
					say(2, 0, 60),
					{100, 3, 0, 3, 4, 5, 6}, // 3: HUD on, re-arm, overlay
					{100, 4, 4, 0, 0}, // 4: show the HUD
					{100, 5, 4, 68, 0}, // 5: clear flag 1 of zone 68: it fires again
					say(6, 1, 60),
					{100, 7, 0, 3, 8, 9, 10}, // 7: guard down, flash, overlay
					{100, 8, 4, 19, 1}, // 8: flag 1 (down) on guard 19
					{100, 9, 42, 274, 134, 2, 7, 0, 20}, // 9: flash on him
					say(10, 2, 60),
					{100, 11, 21, 0, 2, 1}, // 11: dialog lines 0-1 at once
					{1, 503, 30, 156, 60, 7, 5},
					{2, 19, 282, 156, 0, 0}, // stands by the exit
					{2, 20, 126, 132, 84, 1}, // patrols the platform 126..210
					{50, 25, 228, 132, 36, 24},
					{5, 36, 90, 156, 0, 0, 0, 7},
					{55, 46, 36, 138, 0, 10, 0}, // barrel (sheet 10)
					{6, 47, 150, 24, 0, 4, 0}, // lamp (sheet 4)
					{6, 48, 180, 100, 0, 14, 0}, // screen (sheet 14)
					{10, 69, 12, 108, 36, 48, 11}, // start: dialog
					{10, 68, 60, 108, 12, 48, 0}, // HUD off
					{11, 70, 156, 84, 12, 48, 3}, // on the platform: HUD on
					{12, 71, 216, 108, 12, 48, 7}, // guard down
					{10, 72, 300, 108, 24, 48, 1000},
			}),
			// 6 The way out: music and dialog at the start, checkpoint, a new guard, the full alarm.
			new Lv(new String[]{
					"Checkpoint.", // 0 overlay
					"Guards coming near the exit.", // 1 overlay
					"Alarm! Every guard hunts you.", // 2 overlay, red
					"Last stretch. The exit is at the far right.", // 3-4 dialog
					"On my way.",
			}, new int[][]{{1, 3, 60}, {0, 4, 30}}, new int[][]{
					{100, 0, 0, 2, 1, 2}, // 0: music, dialog
					{100, 1, 10, 26, 1, 100}, // 1: music (sound 26)
					{100, 2, 21, 0, 2, 1}, // 2: dialog lines 0-1 at once
					{100, 3, 0, 2, 4, 5}, // 3: checkpoint, overlay
					{100, 4, 2, 150, 156, 60, 7, 10}, // 4: checkpoint at x 150
					say(5, 0, 45),
					{100, 6, 0, 3, 7, 8, 9}, // 6: guard, sound, overlay
					{100, 7, 8, 258, 156, 36, 1}, // 7: new guard patrols 258..294
					{100, 8, 11, 6, 1, 100}, // 8: sound 6
					say(9, 1, 60),
					{100, 10, 0, 2, 11, 1004}, // 10: overlay, full alarm
					{100, 11, 20, 0, 24, 2, 0xFF00, 1, 17, 60}, // 11: text 2 in red
					{1, 503, 30, 156, 60, 7, 5},
					{2, 21, 102, 156, 0, 0},
					{50, 26, 24, 132, 36, 24},
					{51, 37, 186, 156, 0, 0, 1, 30},
					{10, 73, 12, 108, 36, 48, 0}, // start: music, dialog
					{11, 74, 144, 108, 12, 48, 3}, // checkpoint
					{12, 75, 216, 108, 12, 48, 6}, // new guard
					{10, 76, 264, 108, 12, 48, 10}, // alarm plate
					{10, 77, 300, 108, 24, 48, 1000},
			}),
	};

	// Map rows; "n*row" repeats a row. '#' brick, '=' ledge, 'o' open block (solid layer 0);
	// 'b' bush, 'g' grille (foreground layer 1); '.' empty.
	static final String[] YARD = {"############################", "10*#..........................#",
			"#...bbb............#.......#", "#...bbb.#..........#.......#", "2*############################"};
	static final String[] PIT = {"############################", "10*#..........................#",
			"2*#...................bbb....#", "2*###########...##############"};
	static final String[] SHAFT = {"##############", "12*#............#", "2*##########..##", "9*#....#.......#",
			"4*#....#....bbb#", "2*##############"};
	static final String[] CHASM = {"############################", "9*#..........................#",
			"5*###########......###########"};
	static final String[] OFFICE = {"############################", "10*#..........................#",
			"2*#.........########.bbb.....#", "2*############################"};
	static final String[] EXIT = {"############################", "10*#..........................#",
			"#.bbb............#.........#", "#.bbb.#..........#.........#", "2*############################"};

	// A layer entry: tile size 12x12, tileset entry, palette, columns, rows, cells (tile frame + 1).
	static byte[] layer(String[] map, int tileset, String tiles) {
		List<String> rows = new ArrayList<>();
		for (String r : map) {
			int n = r.indexOf('*') < 0 ? 1 : Integer.parseInt(r.substring(0, r.indexOf('*')));
			for (int i = 0; i < n; i++) {
				rows.add(r.substring(r.indexOf('*') + 1));
			}
		}
		int cols = rows.get(0).length();
		Buf b = new Buf().u8(12).u8(12).u8(tileset).u8(0).u8(cols).u8(rows.size());
		for (String r : rows) {
			if (r.length() != cols) {
				throw new IllegalStateException("row length: " + r);
			}
			for (char c : r.toCharArray()) {
				b.u8(Math.max(0, tiles.indexOf(c)));
			}
		}
		return b.toByteArray();
	}

	// Layer 0 solid (tileset 0), layer 1 foreground (tileset 2).
	static void map2(List<byte[]> pak, String[] map) {
		pak.add(layer(map, 0, ".#=o"));
		pak.add(layer(map, 2, ".bg"));
	}

	/**
	 * As GameCanvas.levelPakTable places them: levels_01 entries 0-1 level 0, 2-3 level 1;
	 * levels_02 0-1 level 2, 2 levels 3 and 4 (one layer, tileset 1); levels_03 0-1 level 5, 2-3
	 * level 6. Also scripts.pak and dialogs.pak, entry L for level L.
	 */
	static void levels() throws Exception {
		List<byte[]> p = new ArrayList<>();
		map2(p, YARD);
		map2(p, PIT);
		pak("levels_01.pak", p);
		p = new ArrayList<>();
		map2(p, SHAFT);
		p.add(layer(CHASM, 1, ".#=o"));
		pak("levels_02.pak", p);
		p = new ArrayList<>();
		map2(p, OFFICE);
		map2(p, EXIT);
		pak("levels_03.pak", p);
		List<byte[]> sc = new ArrayList<>();
		List<byte[]> dl = new ArrayList<>();
		for (Lv l : LEVELS) {
			// Script entry: u8 word count, then big-endian words: opcode, args.
			Buf b = new Buf();
			for (int[] op : l.script) {
				b.u8(op.length);
				for (int w : op) {
					b.be16(w);
				}
			}
			sc.add(b.toByteArray());
			// Dialog entry: u16 count, then speaker, text id, frames.
			b = new Buf().u16(l.dialog.length);
			for (int[] d : l.dialog) {
				b.u8(d[0]).u8(d[1]).u8(d[2]);
			}
			dl.add(b.toByteArray());
		}
		pak("scripts.pak", sc);
		pak("dialogs.pak", dl);
	}

	// ---------------------------------------------------------------- actions

	// An action: sheet, frame count, then per frame sheet frame, dx, dy, ticks.
	static byte[] act(int sheet, int... f) {
		Buf b = new Buf().u8(sheet).u8(f.length / 4);
		for (int v : f) {
			b.u8(v);
		}
		return b.toByteArray();
	}

	// An actions.pak entry: u8 count, then the actions.
	static byte[] acts(byte[]... a) {
		Buf b = new Buf().u8(a.length);
		for (byte[] x : a) {
			b.bytes(x);
		}
		return b.toByteArray();
	}

	/**
	 * actions.pak, 43 entries: 0 shared (player sheet 0, HUD sheet 16, portraits sheet 22); level L
	 * reads 1+L (guard sheet 2, pickups sheet 5) and 8+L (props and effects); 15-42 are empty.
	 * Walkers' frames sit on the feet (dx -width/2, dy -height); props' and effects' on the top-left.
	 */
	static void actions() throws Exception {
		List<byte[]> e = new ArrayList<>();
		e.add(acts(
				// Player: 0 stand, 1 walk, 2 in the air, 3 blow, 4 hurt, 5 menu pose, 6 the part
				// above the head, 7 bullet, 8 shooting.
				act(0, 0, -5, -22, 10), act(0, 0, -5, -22, 4, 1, -5, -21, 4), act(0, 2, -5, -19, 10), act(0, 3, -5, -22, 6),
				act(0, 4, -5, -22, 3, 0, -5, -22, 3), act(0, 0, -5, -22, 8, 7, -5, -22, 8), act(0, 5, -3, -27, 10),
				act(0, 6, -2, -1, 10), act(0, 7, -5, -22, 6),
				// Help moves 9-20: walk, jump, run, hide, crouch, knock-out, shoot, roll, reload,
				// hurt, pick up, call.
				act(0, 0, -5, -22, 4, 1, -5, -21, 4), act(0, 0, -5, -22, 8, 2, -5, -40, 8, 2, -5, -30, 4),
				act(0, 1, -5, -21, 2, 0, -5, -23, 2), act(0, 4, -5, -22, 8, 0, -5, -22, 8),
				act(0, 2, -5, -16, 8, 0, -5, -22, 8), act(0, 0, -5, -22, 6, 3, -5, -22, 6),
				act(0, 7, -5, -22, 6, 0, -5, -22, 6), act(0, 8, -11, -8, 6, 2, -5, -16, 6),
				act(0, 0, -5, -22, 8, 2, -5, -16, 4), act(0, 4, -5, -22, 3, 0, -5, -22, 3),
				act(0, 0, -5, -22, 8, 2, -5, -16, 8), act(0, 0, -5, -22, 10, 7, -5, -22, 10),
				// HUD: 0 energy bar, 1 reload bar, 2 seen, 3 hidden, 4 alert meter, 5 spare rounds
				// (the number follows at its width), 6 full pip, 7 empty pip, 8 right-end icon,
				// 9 and 10 call icon (flashing), 11 dialog icon.
				act(16, 0, 2, 2, 10), act(16, 1, 2, 2, 10), act(16, 2, -14, 1, 10), act(16, 3, -14, 1, 10),
				act(16, 0, 0, 2, 10), act(16, 4, 0, -11, 10), act(16, 5, 30, -10, 10), act(16, 6, 30, -4, 10),
				act(16, 2, -14, -11, 10), act(16, 2, 0, -11, 10), act(16, 3, 0, -11, 10), act(16, 2, 0, -11, 10),
				// Portraits: 0 caller talking, 1 player talking, 2 caller listening, 3 player listening.
				act(22, 0, 0, -36, 6, 2, 0, -33, 6), act(22, 1, 0, -36, 6, 3, 0, -33, 6), act(22, 0, 0, -36, 10),
				act(22, 1, 0, -36, 10)));
		// Guard: 0 stand, 1 walk, 2 run, 3 attack, 4 down, 5 dead; sheet 5: 0 ammo box, 1 medkit,
		// 2 box, 3 pole, 4 shelf (2-4 props).
		byte[] guards = acts(act(2, 0, -5, -22, 10), act(2, 0, -5, -22, 5, 1, -5, -21, 5),
				act(2, 1, -5, -21, 2, 0, -5, -22, 2), act(2, 2, -5, -22, 4, 0, -5, -22, 4), act(2, 3, -11, -8, 10),
				act(2, 4, -11, -8, 10), act(5, 0, -4, -6, 10), act(5, 1, -4, -8, 10), act(5, 2, 0, 0, 10),
				act(5, 3, 0, 0, 10), act(5, 4, 0, 0, 10));
		// Props and effects, action 0 of each sheet (door: 0 closed, 1 raised); 4, 13, 14, 18 blink,
		// 7 (flash) grows.
		byte[] props = acts(act(1, 0, 0, 0, 10), act(3, 0, 0, 0, 10), act(3, 1, 0, 0, 10), act(4, 0, 0, 0, 8, 1, 0, 0, 8),
				act(6, 0, 0, 0, 10), act(7, 0, 0, 0, 3, 1, -4, -4, 3), act(8, 0, 0, 0, 10), act(9, 0, 0, 0, 10),
				act(10, 0, 0, 0, 10), act(11, 0, 0, 0, 10), act(12, 0, 0, 0, 10), act(13, 0, 0, 0, 4, 1, 2, 2, 4),
				act(14, 0, 0, 0, 8, 1, 0, 0, 8), act(15, 0, 0, 0, 10), act(17, 0, 0, 0, 10), act(18, 0, 0, 0, 6, 1, 0, 0, 6));
		for (int i = 1; i < 43; i++) {
			e.add(i < 8 ? guards : i < 15 ? props : new byte[1]);
		}
		pak("actions.pak", e);
	}

	// ---------------------------------------------------------------- sounds

	// sounds.pak: 29 silent clips, 0.1 s of 8 kHz 8-bit mono PCM (128 is silence).
	static void sounds() throws Exception {
		List<byte[]> e = new ArrayList<>();
		for (int i = 0; i < 29; i++) {
			Buf b = new Buf().str("RIFF").s32(36 + 800).str("WAVEfmt ").s32(16).u16(1).u16(1).s32(8000).s32(8000)
					.u16(1).u16(8).str("data").s32(800);
			for (int k = 0; k < 800; k++) {
				b.u8(128);
			}
			e.add(b.toByteArray());
		}
		pak("sounds.pak", e);
	}
}
