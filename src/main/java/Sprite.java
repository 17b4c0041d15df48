import java.io.InputStream;

/**
 * A game object: player, guard, pickup, zone, prop, effect, menu runner, panel line, or a plain
 * drawable (HUD, portraits). Positions are 8.8 fixed point.
 */
public class Sprite {
	/**
	 * actionData[slot][a]: action a of actions.pak entry slot, as read: sheet, frame count, then
	 * per frame sheet frame, dx, dy, ticks.
	 */
	public static byte[][][] actionData;
	// Level tile size; loadScripts sets it from the level.
	public static int tileWidth = 12;
	public static int tileHeight = 12;
	// Flag of shadow zones, so that findOverlap finds them.
	private static final int SHADOW = 0x40;

	public int type;
	public int id;
	public int posX;
	public int posY;
	/**
	 * 1 down or used, 4 in view, 8 hidden in a shadow zone, 0x20 animation frozen, 0x40 shadow
	 * zone, 0x100 active off-screen, 0x200 hit this frame, 0x1000 alarm source, 0x2000 noise
	 * source, 0x10000 dead.
	 */
	public int flags;
	public int energy;
	/**
	 * Player: 2 frames left of a blow, shot or hurt pose, 3 and 4 the pending knock-back, 5
	 * rounds in the magazine, 6 spare rounds, 7 reload 0 to 120 (120 loaded). Guard: 1 alert
	 * timer, 2 frames to the next hit, 5 mode (0 calm, 3 chasing, 4 attacking, -1 down), 12 id
	 * of the sprite to hunt.
	 */
	public int[] attributes = new int[16];
	// Guard: 0 stands, 1 patrols.
	public int state;
	public int defaultState;
	// The sprite a guard chases.
	public Sprite target;
	// Player and runner: 0 the part that follows; player: 1 the bullet.
	public Sprite[] children;
	// 0 standing, 1 walking or running, 2 in the air; bullet: 1 in flight.
	public int moveState;
	public int actionIndex = -1;
	public Font sheet;
	// The script arguments, copied (loadScripts reuses its array).
	public int[] args;
	// 1 facing right, -1 facing left (drawn mirrored).
	public int dir = 1;
	// Vertical speed, 8.8 pixels per frame (player).
	public int vy;
	// In the air after a jump: the landing makes a noise.
	public boolean jumped;
	// The current action's bytes, its frame and the ticks shown of that frame.
	public byte[] action;
	public int frame;
	public int tick;

	public Sprite(Font sheet, int type, int[] args, int layer) {
		this.sheet = sheet;
		this.type = type;
		if (type != -1) {
			init(type, args);
		}
		if (layer >= 0) {
			GameCanvas.registerSprite(this, layer);
		}
	}

	// Reads one actions.pak entry into actionData[slot].
	public static void loadActions(InputStream in, int slot) {
		try {
			byte[][] acts = new byte[in.read() & 0xff][];
			for (int a = 0; a < acts.length; a++) {
				int sheetIndex = in.read() & 0xff;
				int frames = in.read() & 0xff;
				acts[a] = new byte[2 + frames * 4];
				acts[a][0] = (byte) sheetIndex;
				acts[a][1] = (byte) frames;
				for (int i = 2; i < acts[a].length; i++) {
					acts[a][i] = (byte) in.read();
				}
			}
			actionData[slot] = acts;
		} catch (Exception e) {
		}
	}

	public void init(int type, int[] args) {
		this.type = type;
		if (args != null) {
			this.args = new int[args.length];
			System.arraycopy(args, 0, this.args, 0, args.length);
			id = args[0];
			posX = args[1] << 8;
			posY = args[2] << 8;
		} else {
			id = -1;
		}
		switch (type) {
			case 1:
				energy = args[3];
				attributes[5] = args[4];
				attributes[6] = args[5];
				attributes[7] = 120;
				children = new Sprite[]{part(6), part(7)};
				children[1].type = 9;
				setAction(0);
				break;

			case 2:
				state = defaultState = args[4];
				setAction(0);
				break;

			case 5:
			case 6:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
				setAction(args[5]);
				break;

			case 7:
				dir = -1;
				moveState = 1;
				children = new Sprite[]{part(6)};
				setAction(1);
				break;

			case 50:
				flags |= SHADOW;
				break;

			default:
				break;
		}
	}

	// A child on this sprite's sheet showing action n (the following part or the bullet).
	private Sprite part(int n) {
		Sprite s = new Sprite(sheet, -1, null, -1);
		s.id = -1;
		s.posX = posX;
		s.posY = posY;
		s.setAction(n);
		return s;
	}

	/**
	 * Starts action n: the n-th action of this sprite's sheet, counting slot 0 and then the
	 * level's slots. Looked up here, as the HUD sprite exists before actionData.
	 */
	public void setAction(int n) {
		if (n == actionIndex) {
			return;
		}
		actionIndex = n;
		frame = 0;
		tick = 0;
		action = null;
		int sheetIndex = 0;
		while (sheetIndex < GameCanvas.sprites.length && GameCanvas.sprites[sheetIndex] != sheet) {
			sheetIndex++;
		}
		int l = GameCanvas.levelIndex;
		int[] slots = {0, 1 + l, 8 + l, 15 + l, 22 + l, 29 + l, 36 + l};
		for (int s = 0; s < slots.length && actionData != null && sheet != null; s++) {
			byte[][] acts = actionData[slots[s]];
			for (int a = 0; acts != null && a < acts.length; a++) {
				if ((acts[a][0] & 0xff) == sheetIndex && n-- == 0) {
					action = acts[a];
					return;
				}
			}
		}
	}

	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	// Next tick of the animation; frames loop.
	public void finishFrame() {
		if (action == null) {
			return;
		}
		if (++tick >= (action[5 + frame * 4] & 0xff)) {
			tick = 0;
			if (++frame >= (action[1] & 0xff)) {
				frame = 0;
			}
		}
	}

	// Left edge of the current frame relative to the position (mirrored when facing left).
	private int frameLeft() {
		int f = 2 + frame * 4;
		return dir < 0 ? -action[f + 1] - (sheet.widths[action[f] & 0xff] & 0xff) : action[f + 1];
	}

	// {x1, y1, x2, y2} in pixels: the current frame, or the args rectangle without a sheet.
	public int[] getBounds() {
		if (sheet == null && args != null) {
			return new int[]{args[1], args[2], args[1] + args[3], args[2] + args[4]};
		}
		int x = posX >> 8;
		int y = posY >> 8;
		if (action == null) {
			return new int[]{x, y, x, y};
		}
		int f = action[2 + frame * 4] & 0xff;
		x += frameLeft();
		y += action[4 + frame * 4];
		return new int[]{x, y, x + (sheet.widths[f] & 0xff), y + (sheet.heights[f] & 0xff)};
	}

	public boolean intersects(int[] r) {
		int[] b = getBounds();
		return b[0] < r[2] && r[0] < b[2] && b[1] < r[3] && r[1] < b[3];
	}

	public boolean isInside(int[] r) {
		int[] b = getBounds();
		return b[0] >= r[0] && b[1] >= r[1] && b[2] <= r[2] && b[3] <= r[3];
	}

	// Draws the current frame at the position less (ox, oy) on Font.graphics.
	public void drawOffset(int ox, int oy) {
		if (action == null) {
			return;
		}
		// Transform 2 is the mirror, as Graphics.drawRegion takes it.
		sheet.drawFrame(action[2 + frame * 4] & 0xff, (posX - ox >> 8) + frameLeft(), (posY - oy >> 8) + action[4 + frame * 4],
				dir < 0 ? 2 : 0);
	}

	public void render(int camX, int camY) {
		if (type == 90) {
			// One line at a random row between top and bottom, in one of the two colours.
			int y = args[2] + GameCanvas.random.nextInt(args[3] - args[2] + 1) - (camY >> 8);
			int x = args[1] - (camX >> 8);
			Font.graphics.setColor(args[5 + GameCanvas.random.nextInt(2)]);
			Font.graphics.drawLine(x, y, x + args[4] - 1, y);
			return;
		}
		if (sheet != null && (type != 9 || moveState != 0)) {
			drawOffset(camX, camY);
		}
	}

	public int getAttribute(int i) {
		return attributes[i];
	}

	public void setAttribute(int i, int v) {
		attributes[i] = v;
	}

	// Energy less amount (not below 0) and a knock-back of (dx, dy) pixels, applied by react.
	public void applyEffect(int amount, int dx, int dy) {
		energy -= amount;
		if (energy < 0) {
			energy = 0;
		}
		attributes[3] = dx;
		attributes[4] = dy;
		flags |= 0x200;
	}

	// The player after a hit: knock-back where not solid, hurt pose, and the end at energy 0.
	public void react() {
		walk(attributes[3], false);
		fall(attributes[4]);
		flags &= ~0x200;
		pose(4);
		if (energy == 0) {
			GameCanvas.runEvent(1001, this);
		}
	}

	public void update() {
		Sprite p = GameCanvas.player;
		switch (type) {
			case 1:
				updatePlayer();
				break;

			case 2:
				updateGuard();
				break;

			case 5:
			case 51:
				// args[6] spare rounds (5) or energy up to 60 (51) for the player touching it.
				if (intersects(p.getBounds())) {
					if (type == 5) {
						p.attributes[6] += args[6];
					} else {
						p.energy = Math.min(60, p.energy + args[6]);
					}
					GameCanvas.unregisterSprite(this);
				}
				break;

			case 9:
				// In flight 6 px a frame; a solid cell or a guard stops it, and the guard dies.
				if (moveState == 0) {
					break;
				}
				posX += dir * 6 << 8;
				if (GameCanvas.level.isSolid(posX >> 8, posY >> 8)) {
					moveState = 0;
					break;
				}
				Sprite g = findGuard(getBounds());
				if (g != null) {
					g.flags |= 0x10001;
					g.attributes[5] = -1;
					GameCanvas.stats[3]++;
					moveState = 0;
				}
				break;

			case 10:
			case 11:
			case 12:
				// args[5] is the event run once when the player enters.
				if ((flags & 1) == 0 && intersects(p.getBounds())) {
					flags |= 1;
					GameCanvas.runEvent(args[5], this);
				}
				break;

			case 42:
				// energy is the frames left to show.
				if (--energy <= 0) {
					GameCanvas.unregisterSprite(this);
				}
				break;

			case 7:
				// Runs in from the right 2 px a frame to x = 176 - 44 × args[5], then plays
				// action args[4].
				if (moveState == 1) {
					posX -= 512;
					if (posX >> 8 <= 176 - 44 * args[5]) {
						posX = 176 - 44 * args[5] << 8;
						moveState = 0;
						dir = 1;
					}
				}
				setAction(moveState == 1 ? 1 : args[4]);
				follow();
				break;

			default:
				break;
		}
	}

	private void updatePlayer() {
		Sprite shot = children[1];
		// A bullet that left the view is spent.
		if ((shot.flags & 4) == 0) {
			shot.moveState = 0;
		}
		boolean mine = this == GameCanvas.player && energy > 0;
		int held = mine ? GameCanvas.prevKeys : 0;
		int pressed = mine ? GameCanvas.pressedKeys : 0;
		boolean ground = vy >= 0 && solid(posX >> 8, posY >> 8);
		if (ground) {
			vy = 0;
		}
		int step = 0;
		if ((held & GameCanvas.KEY_LEFT) != 0) {
			step = -2;
		} else if ((held & GameCanvas.KEY_RIGHT) != 0) {
			step = 2;
		}
		if (step != 0) {
			dir = step > 0 ? 1 : -1;
			walk(step, false);
		}
		if ((pressed & GameCanvas.KEY_UP) != 0 && ground) {
			// 6 px a frame up: about 3 tiles high.
			vy = -1536;
			jumped = true;
		}
		if (!ground || vy < 0) {
			// Gravity half a pixel a frame per frame, falling at most 6 px a frame.
			vy = Math.min(vy + 128, 1536);
			int ny = posY + vy;
			if (fall((ny >> 8) - (posY >> 8))) {
				vy = 0;
			} else {
				posY = ny;
			}
		}
		ground = solid(posX >> 8, posY >> 8);
		if (ground && jumped) {
			jumped = false;
			GameCanvas.raiseAlert(this, 1);
		}
		moveState = !ground ? 2 : step != 0 ? 1 : 0;
		if ((pressed & GameCanvas.KEY_FIRE) != 0) {
			Sprite g = findGuard(getBounds());
			if (g != null) {
				// Knock-out.
				g.flags |= 1;
				g.attributes[5] = -1;
				GameCanvas.stats[2]++;
				pose(3);
			} else if (attributes[5] > 0) {
				attributes[5]--;
				shot.dir = dir;
				shot.setPosition(posX + (dir * 8 << 8), posY - (12 << 8));
				shot.moveState = 1;
				GameCanvas.raiseAlert(this, 2);
				pose(8);
			}
		}
		// An empty magazine reloads from the spare rounds: attributes[7] rises reloadStep a frame
		// up to 120.
		if (attributes[5] == 0 && attributes[6] > 0) {
			if (attributes[7] >= 120) {
				attributes[7] = 0;
			} else if ((attributes[7] += GameCanvas.reloadStep[GameCanvas.levelIndex]) >= 120) {
				attributes[7] = 120;
				attributes[5] = Math.min(7, attributes[6]);
				attributes[6] -= attributes[5];
			}
		}
		hide();
		if (attributes[2] > 0) {
			attributes[2]--;
		} else {
			setAction(moveState);
		}
		follow();
	}

	private void updateGuard() {
		int l = GameCanvas.levelIndex;
		Sprite p = GameCanvas.player;
		if ((flags & 0x10001) != 0) {
			// Down or dead: a body, hidden in a shadow zone.
			hide();
			setAction((flags & 0x10000) != 0 ? 5 : 4);
			return;
		}
		if (attributes[1] > 0 && --attributes[1] == 0) {
			target = null;
			attributes[12] = 0;
			attributes[5] = 0;
			flags &= ~0x1000;
		}
		int dx = (p.posX - posX) >> 8;
		if (attributes[5] < 2) {
			// A noise (running timer) turns a calm guard towards the player.
			if (attributes[1] > 0) {
				dir = dx < 0 ? -1 : 1;
			}
			if ((p.flags & 8) == 0 && dx * dir >= 0 && Math.abs(dx) <= tileWidth * 6
					&& Math.abs((p.posY - posY) >> 8) <= tileHeight) {
				attributes[5] = 3;
				target = p;
				flags |= 0x1000;
				attributes[1] = GameCanvas.alertTimers[0][l];
				GameCanvas.stats[1]++;
				GameCanvas.sightFloor += GameCanvas.alertValues[l] >> GameCanvas.sightShift[l];
				GameCanvas.raiseAlert(this, 2);
			}
		}
		Sprite t = target;
		if (t == null && attributes[12] != 0) {
			t = GameCanvas.findSpriteById(attributes[12]);
		}
		if (t != null) {
			dir = t.posX < posX ? -1 : 1;
			if (t == p && intersects(p.getBounds())) {
				// Hits guardDamage energy with a knock-back of guardKnockback px every
				// guardHitDelay frames.
				attributes[5] = 4;
				setAction(3);
				if (--attributes[2] <= 0) {
					attributes[2] = GameCanvas.guardHitDelay[l];
					p.applyEffect(GameCanvas.guardDamage[l], dir * GameCanvas.guardKnockback[l], 0);
				}
			} else {
				attributes[5] = 3;
				setAction(2);
				walk(dir * 2, true);
			}
		} else if (state == 1) {
			// Patrols from x = args[1] to args[1] + args[3], turning at the ends and where it
			// cannot go on.
			setAction(1);
			int x = posX >> 8;
			if ((dir > 0 ? x >= args[1] + args[3] : x <= args[1]) || !walk(dir, true)) {
				dir = -dir;
			}
		} else {
			setAction(0);
		}
	}

	// Flag 8 while over a shadow zone.
	private void hide() {
		if (GameCanvas.findOverlap(this, SHADOW) != null) {
			flags |= 8;
		} else {
			flags &= ~8;
		}
	}

	// Shows pose action n for 6 frames.
	private void pose(int n) {
		setAction(n);
		attributes[2] = 6;
	}

	// Places the following part on this sprite.
	private void follow() {
		children[0].posX = posX;
		children[0].posY = posY;
		children[0].dir = dir;
	}

	// An active guard that is not down and overlaps r.
	private static Sprite findGuard(int[] r) {
		for (int i = 0; i < GameCanvas.activeCount; i++) {
			Sprite s = GameCanvas.activeSprites[i];
			if (s != null && s.type == 2 && (s.flags & 0x10001) == 0 && s.intersects(r)) {
				return s;
			}
		}
		return null;
	}

	// A solid cell under the body (7 px wide) in row y.
	private static boolean solid(int x, int y) {
		return GameCanvas.level.isSolid(x - 3, y) || GameCanvas.level.isSolid(x + 3, y);
	}

	// A solid cell in column x beside the body (20 px tall) standing on row y.
	private static boolean wall(int x, int y) {
		Level lv = GameCanvas.level;
		return lv.isSolid(x, y - 1) || lv.isSolid(x, y - 10) || lv.isSolid(x, y - 20);
	}

	// Moves d px across, one at a time, until a wall (or, on a ledge, the floor's end); false when
	// stopped.
	private boolean walk(int d, boolean ledge) {
		int x = posX >> 8;
		int y = posY >> 8;
		int s = d > 0 ? 1 : -1;
		boolean free = true;
		for (; d != 0; d -= s) {
			if (wall(x + 4 * s, y) || ledge && !GameCanvas.level.isSolid(x + 4 * s, y)) {
				free = false;
				break;
			}
			x += s;
		}
		posX = x << 8;
		return free;
	}

	// Moves n px down (up when negative) until a floor or ceiling; true when stopped.
	private boolean fall(int n) {
		int x = posX >> 8;
		int y = posY >> 8;
		while (n > 0 && !solid(x, y)) {
			y++;
			n--;
		}
		while (n < 0 && !solid(x, y - 21)) {
			y--;
			n++;
		}
		posY = y << 8;
		return n != 0;
	}
}
