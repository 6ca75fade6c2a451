/*
 * Interprets per-sprite bytecode scripts from a packed archive and draws sprite frames, boxes and
 * text for each one. initialize loads script 0 and builds a root sprite. updateSprites is then
 * called once per tick: it runs executeScript for each in-view sprite in draw order, re-sorts that
 * order by depth plus Y when asked, and rotates the pending and draw buffer indices. setScreen
 * rotates the shown and pending indices and renders. The script bytes, global registers, sprite
 * table, draw order and decoded opcode are static and shared by all sprites. Each instance keeps
 * its own program counter, position, bounds, condition flag and locals.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

final class ScriptVm extends GameBase {
	public static Cell[] frames = null;
	/**
	 * Decoded opcode of the instruction being run. Every instruction overwrites it, so it is only
	 * meaningful inside executeScript.
	 */
	private static short opcode;
	/**
	 * Operand resolution mask. Bit 0 decides whether the next readOperand or readShortOperand
	 * value is a register code, and each read shifts the mask right. A value of -1 stays -1 under
	 * >>, so every operand is resolved.
	 */
	private static int operandFlags;
	/**
	 * Bytes of the current level's script. Every sprite's pc indexes into it, and loadScript swaps
	 * in a new array.
	 */
	private static byte[] scriptData;
	/**
	 * Number of slots handed out in sprites. Freed slots below it may be null, and the spawn
	 * instruction caps it at 32.
	 */
	private static int spriteCount;
	private static ScriptVm[] sprites;
	private static int drawOrderCount;
	/**
	 * Sprite slot indices in update and draw order. Only the first drawOrderCount entries count,
	 * and entries equal to -9999 are skipped.
	 */
	private static short[] drawOrder;
	/**
	 * Sort keys parallel to drawOrder, refilled with depth + posY just before sorting.
	 */
	private static int[] sortKeys;
	/**
	 * When above zero after the update pass, the draw order is re-sorted. A finishing sprite sets
	 * it to 100, and extended instruction 73 adds to it.
	 */
	private static short sortPending;
	/**
	 * Position in drawOrder of the sprite now running. The spawn instruction moves it back when it
	 * removes earlier entries, so the running pass neither skips nor repeats a sprite.
	 */
	private static int updateIndex;
	public static SpriteData currentMap;
	public static SpriteData loadingMap;
	/**
	 * Set by a level load so that the next camera-follow instruction jumps the camera to its
	 * target instead of leaving it in place. Cleared once the camera has moved.
	 */
	private static boolean snapCamera;
	private static String textFile = "text.txt";
	private static String tilesetName;
	private static String backgroundName;
	private static String mapName;
	private static String loadingMapName;
	private static String tileMapName;
	/**
	 * Hashes of what is loaded, with -1 meaning nothing. Slot 0 holds the tileset name, 1 the
	 * background, 2 the map, 7 the script index and 9 the text file. A level load sets slot 8 to
	 * -1.
	 */
	private static int[] loadedHashes;
	/**
	 * Per-sprite unit for script coordinates. It follows the map tile size or a screen grid,
	 * depending on anchorMode.
	 */
	private short tileWidth;
	private short tileHeight;
	/**
	 * Three buffer indices. updateSprites swaps pending with draw, and setScreen swaps shown with
	 * pending, so a finished frame moves draw → pending → shown. Starting as 0, 1, 2 keeps them
	 * distinct, and swaps preserve that.
	 */
	private static int pendingBuffer;
	private static int drawBuffer;
	private static int shownBuffer;
	private static RepaintThread loaderThread;
	/**
	 * Global registers. Operand codes 120-127 map onto entries 17-24.
	 */
	private static int[] registers = new int[25];
	private static Random rng = new Random();
	public static boolean cameraMoved;
	/**
	 * Set by another sprite's kill instruction. The slot is cleared the next time updateSprites
	 * reaches this sprite.
	 */
	private boolean removed;
	private int pc;
	private int savedPc;
	/**
	 * Per-sprite condition flag. Compare, arithmetic and several extended instructions write it,
	 * and the conditional branches test it.
	 */
	private int compareResult;
	/**
	 * Offset into the current animation, added to its base tile. animCountdown counts calls until
	 * the next step, and lastAnimTile detects a switch to another animation.
	 */
	private short animFrame;
	private byte animCountdown;
	/**
	 * 0 places the sprite in world coordinates relative to the camera, with culling. Any other
	 * value pins it to the screen through anchorOffsetX/Y, without culling.
	 */
	private byte anchorMode;
	/**
	 * -1 turns off off-screen skipping in updateSprites. A positive value widens the view margin
	 * by that many map tiles.
	 */
	private byte animIndex;
	private short lastAnimTile;
	private int branchPc;
	/**
	 * Frame index into currentMap, or -1 when none is set. With -1, updateSprites does not cull
	 * the sprite.
	 */
	private short frame;
	private short posX;
	private short posY;
	/**
	 * Added to posY to form the draw-order sort key.
	 */
	private int depth;
	/**
	 * World-space box of what the sprite last drew. Culling in updateSprites and isVisible uses
	 * it.
	 */
	private short left;
	private short right;
	private short top;
	private short bottom;
	private short screenX;
	private short screenY;
	/**
	 * Position in 1/128-pixel units, where posX equals fixedX >> 7. Moves accumulate here so
	 * fractional steps are kept.
	 */
	private int fixedX;
	private int fixedY;
	private short tileCol;
	private short tileRow;
	/**
	 * Per-sprite variables, reached through operand codes from 60 upward. Another sprite reaches
	 * them through codes from 128 upward when this sprite is its ownerId.
	 */
	private int[] localVars = new int[24];
	/**
	 * Slot of the sprite this one last spawned, or -1. Operand codes 128+ and the kill instruction
	 * go through it.
	 */
	private short ownerId;
	private short spriteId;
	private boolean negativeAnim;
	private short anchorOffsetX;
	private short anchorOffsetY;

	/**
	 * Loads script 0, then resetSprites builds the 33-slot table whose root sprite starts at pc 0.
	 * After that it marks every load slot as empty and sets up the three distinct buffer indices
	 * and the screen surface.
	 */
	public static boolean initialize() {
		sprites = new ScriptVm[1];
		sprites[0] = new ScriptVm(0, (short) 0);

		loadScript(0);
		cameraX = 0;
		cameraY = 0;
		resetSprites();

		loadedHashes = new int[10];
		// With every hash at -1, the first level load compares nothing as equal and loads
		// everything.
		for (int i = 0; i < 10; i++) {
			loadedHashes[i] = -1;
		}
		GameBase.initGlobals();
		pendingBuffer = 0;
		drawBuffer = 1;
		shownBuffer = 2;
		renderEnabled = true;
		initScreen();
		return true;
	}

	/**
	 * Reads script number index from the archive. The file starts with two skipped bytes, then a
	 * table of 3-byte little-endian offsets counted from the end of those two bytes. At the offset
	 * come a length read by GameBase.readInt, one skipped byte, and the script bytes. Returns
	 * false on IOException; if that happens after the length was read, scriptData already holds
	 * the new, partly filled array.
	 */
	private static boolean loadScript(int index) {
		InputStream in = GameBase.openResource("/allscripts1.bin");
		try {
			in.read();
			in.read();
			in.skip(index * 3);
			// 24-bit offset of the script inside the archive
			byte b1 = (byte) in.read();
			byte b2 = (byte) in.read();
			byte b3 = (byte) in.read();
			// After the offset is read the stream sits at 2 + index*3 + 3, so skipping this amount
			// lands at 2 + offset. For example, index 2 with offset 100: position 11, skip 100 - 3
			// - 6 = 91, arriving at byte 102.
			int i = ((b1 & 0xFF) | (b2 & 0xFF) << 8 | (b3 & 0xFF) << 16) - 3 - index * 3;
			in.skip(i);
			reportProgress(10);
			int j = GameBase.readInt(in);
			in.skip(1L);
			scriptData = new byte[j];
			GameBase.readFully(in, scriptData, 0, j);
			in.close();
			return true;
		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * Starts a fresh 33-entry table with only the root sprite at pc 0 and a draw order holding
	 * just slot 0. Every earlier sprite and its state is dropped.
	 */
	private static void resetSprites() {
		sortKeys = new int[33];
		drawOrder = new short[33];
		drawOrderCount = 1;
		spriteCount = 1;
		sprites = new ScriptVm[33];
		sprites[0] = new ScriptVm(0, (short) 0);
		drawOrder[0] = 0;
	}

	/**
	 * Does nothing unless a loading screen is up. At 0 it starts a RepaintThread at maximum
	 * priority, and at 100 it stops that thread and clears the three loading flags. Every other
	 * step only updates loadProgress and pauses.
	 */
	public static void reportProgress(int percent) {
		if (!loadingScreen) {
			return;
		}
		loadProgress = (byte) percent;

		if (percent == 0) {
			loaderThread = new RepaintThread();
			loaderThread.setPriority(Thread.MAX_PRIORITY);
			loaderThread.start();
		} else if (percent == 100) {
			if (loaderThread != null) {
				loaderThread.stopped = true;
				loaderThread = null;
			}
			GameBase.showLoadingBar = false;
			GameBase.loadingScreen = false;
			GameBase.showLoadingText = false;
		}

		// short pause so the loading screen gets a chance to paint
		try {
			// Waits about 10 ms, yielding and sleeping in 5 ms steps. Any exception ends the wait
			// early.
			long l1 = System.currentTimeMillis() + 10L;
			while (System.currentTimeMillis() <= l1) {
				Thread.yield();
				Thread.sleep(5L);
			}
		} catch (Exception e) {
		}
	}

	private static void initScreen() {
		// The surface is created and filled with color 0 only once. Later calls keep the existing
		// one.
		if (GameCanvas.frame == null) {
			GameCanvas.frame = new Surface(screenWidth, screenHeight);
			GameCanvas.frame.color = 0;
			GameCanvas.frame.fillRect(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Tile size is copied from the map tile size in force at creation. ownerId -1 means nothing
	 * has been spawned yet.
	 */
	private ScriptVm(int startPc, short id) {
		pc = startPc;
		tileWidth = (short) mapTileWidth;
		tileHeight = (short) mapTileHeight;
		ownerId = -1;
		spriteId = id;
	}

	/**
	 * Quicksort on sortKeys[low..high] that swaps drawOrder in step, so slots end up in ascending
	 * key order; equal keys keep no fixed order. For keys [5,1,3], pivot 1 swaps 5 and 1 to give
	 * [1,5,3], then sorting [1..2] with pivot 5 swaps to give [1,3,5]. The caller must pass low <=
	 * high inside the arrays.
	 */
	private static void sortSprites(int low, int high) {
		int k = low;
		int m = high;
		int n = sortKeys[((low + high) / 2)];
		while (k <= m) {
			while (sortKeys[k] < n) {
				k++;
			}
			while (sortKeys[m] > n) {
				m--;
			}
			if (k <= m) {
				// Equal keys are not swapped, but both indices still move on, which keeps the
				// partition loop ending.
				if (sortKeys[k] != sortKeys[m]) {
					short j = drawOrder[k];
					drawOrder[k] = drawOrder[m];
					drawOrder[m] = j;

					int i = sortKeys[k];
					sortKeys[k] = sortKeys[m];
					sortKeys[m] = i;
				}
				k++;
				m--;
			}
		}
		if (low < m) {
			sortSprites(low, m);
		}
		if (k < high) {
			sortSprites(k, high);
		}
	}

	/**
	 * Runs one tick. Each sprite in drawOrder that is still present and inside the view runs its
	 * script; removed sprites have their slots cleared. It then re-sorts if asked, redraws the
	 * background when the camera moved, swaps pending and draw buffers and refreshes layers 0-31.
	 * The spawn instruction can change drawOrderCount and updateIndex while this loop runs.
	 */
	public static void updateSprites() {
		sortPending = 0;
		cameraMoved = false;
		GameCanvas.frameCount++;
		updateIndex = 0;
		while (updateIndex < drawOrderCount) {
			short s;
			if ((s = drawOrder[updateIndex]) != -9999) {
				// If a script clears CGame.isActive, the tick stops here, skipping the sort and
				// the buffer swap.
				if (!CGame.isActive) {
					return;
				}

				if ((sprites[s] != null)) {
					if (sprites[s].removed) {
						sprites[s] = null;
					} else {
						boolean inView = true;
						byte b;
						// Culling needs an animIndex other than -1, a set position (freshly
						// spawned sprites have posX -1) and a frame.
						if (((b = sprites[s].animIndex) != -1) && (sprites[s].posX != -1) && (sprites[s].frame != -1)) {
							int i = 0;
							int j = 0;

							// The margin grows with animIndex; for example, 2 with 16-pixel tiles
							// gives 32 pixels on each side.
							if (sprites[s].animIndex > 0) {
								i = b * mapTileWidth;
								j = b * mapTileHeight;
							}
							int i1 = cameraX;
							// sprites outside the view and its margin are not run this frame
							if ((sprites[s].right < i1 - i) || (sprites[s].left > i1 + screenWidth + i)
									|| (sprites[s].top > cameraY + screenHeight + j) || (sprites[s].bottom < cameraY - j)) {
								inView = false;
							}
						}
						// executeScript resets activeSprite to -1. A return instruction can set it
						// to another slot, and this loop then runs that sprite until nothing more
						// is handed on.
						if (inView) {
							activeSprite = s;
							do {
								boolean bool2 = sprites[activeSprite].executeScript();
								if (!CGame.isActive) {
									return;
								}
								// true means the script ended, through instruction 50, the quit
								// instruction or an exception. The slot cleared is s, the sprite
								// whose turn it was.
								if (bool2) {
									sprites[s] = null;
									sortPending = 100;
								}
							} while (activeSprite != -1);
							// The call stack is emptied after each sprite's turn, so unbalanced
							// calls do not carry into the next sprite.
							stackPointer = 0;
						}
					}
				}
			}
			updateIndex += 1;
		}
		if (sortPending > 0) {
			for (int k = 0; k < drawOrderCount; k++) {
				// Empty or freed slots get the largest key, so they sort to the end.
				int i1 = Integer.MAX_VALUE;
				short s;
				if (((s = drawOrder[k]) >= 0) && (sprites[s] != null) && (sprites[s].spriteId != -1)) {
					i1 = sprites[s].depth + sprites[s].posY;
				}
				sortKeys[k] = i1;
			}
			sortSprites(0, drawOrderCount - 1);
		}
		if ((!noTileset) && (cameraMoved)) {
			snapCamera = false;
			GameBase.redrawBackground();
		}
		int s1 = pendingBuffer;
		pendingBuffer = drawBuffer;
		drawBuffer = s1;
		GameBase.updateLayers(0, 31);

		GameBase.selectDrawBuffer(drawBuffer);
	}

	/**
	 * Reads bytes up to a zero terminator and leaves pc just past it. Each byte is sign-extended
	 * into a char, so bytes of 0x80 and above become chars from 0xFF80.
	 */
	private String readString() {
		StringBuffer buf = new StringBuffer();
		while (scriptData[pc] != 0) {
			buf.append((char) scriptData[(pc++)]);
		}
		pc += 1;
		return buf.toString();
	}

	/**
	 * Reads one signed byte. If bit 0 of operandFlags is set it is resolved as a register code.
	 * The shift lets the next operand use the next bit; with flags 0b10, the first operand is
	 * literal and the second is resolved.
	 */
	private int readOperand() {
		int i = scriptData[(pc++)];
		if ((operandFlags & 1) != 0) {
			i = resolveOperand(i);
		}
		operandFlags >>= 1;
		return i;
	}

	// 16-bit little-endian operand
	private int readShortOperand() {
		// The high byte stays signed, so values run from -32768 to 32767; callers mask with 0xFFFF
		// to get addresses. Bytes 0x34, 0x12 give 0x1234.
		int i = scriptData[(pc + 1)] << 8 | scriptData[pc] & 0xFF;
		pc += 2;
		if ((operandFlags & 1) != 0) {
			i = resolveOperand(i);
		}
		operandFlags >>= 1;
		return i;
	}

	// 0-59 and 120-127 are global registers, 60-119 this sprite's locals, 128+ the spawned sprite's locals
	private int resolveOperand(int operand) {
		// Masking to 0-255 turns a signed byte such as -1 into 255, which is owner local 127. Code
		// 125 reads registers[22]. Reads through a missing owner or an out-of-range index return 0
		// instead of throwing.
		if ((operand &= 255) < 60) {
			return registers[operand];
		}
		if (operand < 120) {
			return localVars[(operand - 60)];
		}
		if (operand < 128) {
			return registers[(operand - 120 + 17)];
		}
		try {
			return sprites[ownerId].localVars[(operand - 128)];
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Mirror of resolveOperand for stores. A store through a missing or out-of-range owner is
	 * silently dropped.
	 */
	private void writeOperand(int operand, int value) {
		if ((operand &= 255) < 60) {
			registers[operand] = value;
			return;
		}
		if (operand < 120) {
			localVars[(operand - 60)] = value;
			return;
		}
		if (operand < 128) {
			registers[(operand - 120 + 17)] = value;
			return;
		}
		try {
			sprites[ownerId].localVars[(operand - 128)] = value;
		} catch (Exception e) {
		}
	}

	/**
	 * Converts a script amount to 1/128-pixel units. With tileWidth 16, an amount of 64 gives
	 * 2048, which is 16 pixels, one tile, after >> 7.
	 */
	private int tileToPixelX(int tiles) {
		return (tiles * tileWidth << 1);
	}

	private int tileToPixelY(int tiles) {
		return (tiles * tileHeight << 1);
	}

	/**
	 * Recomputes the bounds from the frame's offset and size in currentMap, relative to posX/posY.
	 * Culling and box merging rely on these.
	 */
	private void setFrame(short index) {
		frame = index;
		left = ((short) (posX + currentMap.getOffsetX(frame)));
		top = ((short) (posY + currentMap.getOffsetY(frame)));
		right = ((short) (left + currentMap.getWidth(frame)));
		bottom = ((short) (top + currentMap.getHeight(frame)));
	}

	/**
	 * Returns false while the inherited isActive flag is off; it is set by the camera
	 * instructions. Otherwise it computes screenX/Y and, for anchorMode 0, rejects only boxes
	 * lying wholly past one edge of the view. Anchored sprites use position plus anchor offset and
	 * are never rejected.
	 */
	private boolean isVisible() {
		if (!isActive) {
			return false;
		}
		if (anchorMode == 0) {
			short s2 = left;
			screenX = ((short) (posX - cameraX));
			screenY = ((short) (posY - cameraY));
			if (s2 > cameraX + screenWidth) {
				return false;
			}
			if (top > cameraY + screenHeight) {
				return false;
			}
			if ((s2 < cameraX) && (right < cameraX)) {
				return false;
			}
			if ((top < cameraY) && (bottom < cameraY)) {
				return false;
			}
		} else {
			screenX = ((short) (posX + anchorOffsetX));
			screenY = ((short) (posY + anchorOffsetY));
		}
		return true;
	}

	private void drawFrame() {
		if (!isVisible()) {
			return;
		}
		// Non-zero anchorMode is passed as a flag so the frame is drawn in screen space.
		GameBase.drawSprite(anchorMode != 0, frame, screenX, screenY);
		spritesDrawn = true;
	}

	/**
	 * Shape 8 with zero width and height clears the clip rectangle instead of drawing. Otherwise
	 * alignH/alignV choose 0 left/top, 1 centre or 2 right/bottom. For example, posX 100, width
	 * 40, alignH 1 gives left 80 and right 120.
	 */
	private void drawBox(short shape, short width, short height, short alignH,
						 short alignV) {
		if ((shape == 8) && (width == 0) && (height == 0)) {
			GameBase.clipX = 0;
			GameBase.clipY = 0;
			GameBase.clipWidth = 0;
			GameBase.clipHeight = 0;
			return;
		}
		short s1 = posX;
		short s2 = posY;

		left = (right = posX);
		top = (bottom = posY);
		if (alignH == 1) {
			left = ((short) (left - (width >> 1)));
		} else if (alignH == 2) {
			left = ((short) (left - width));
		}
		right = ((short) (left + width));
		if (alignV == 1) {
			top = ((short) (top - (height >> 1)));
		} else if (alignV == 2) {
			top = ((short) (top - height));
		}
		bottom = ((short) (top + height));

		// isVisible works from posX/posY, so they are moved to the box's top-left corner for the
		// check and restored right after.
		posX = left;
		posY = top;
		boolean visible = isVisible();
		posX = s1;
		posY = s2;
		if (!visible) {
			return;
		}

		GameBase.drawShape(anchorMode != 0, shape, screenX, screenY, width, height);
		spritesDrawn = true;
	}

	/**
	 * Passes the most recently finished frame, the pending buffer, to display and renders it with
	 * the current map.
	 */
	public static void setScreen(Surface surface, boolean paramBoolean) {
		int s = shownBuffer;
		shownBuffer = pendingBuffer;
		pendingBuffer = s;

		GameBase.selectDisplayBuffer(shownBuffer);

		GameBase.render(surface, currentMap);
	}

	/**
	 * Operands are, in order: base tile, step count, tiles per step, delay (negative plays
	 * backwards) and a mask of which tiles in the step to draw. Base 10, 3 steps, 2 tiles, delay 4
	 * draws tiles 10-11 for four calls, then 12-13, then 14-15, then wraps. The bounds end as the
	 * union of the drawn tiles, or all zero when the mask selects none.
	 */
	private void advanceAnimation() {
		short s1 = 0;
		short s2 = 0;
		short s3 = 0;
		short s4 = 0;
		short s5 = (short) readOperand();
		short s6 = (short) readOperand();
		short s7 = (short) readOperand();

		int k = 0;
		boolean bool = false;
		int j;
		// a negative delay plays the animation backwards
		if ((j = readOperand()) < 0) {
			bool = true;
			j = -j;
		}
		// A change of base tile or direction restarts the animation, at offset 0 forwards or at
		// the last step backwards. An expired countdown only reloads the delay.
		if ((s5 != lastAnimTile) || (negativeAnim != bool) || (animCountdown <= 0)) {
			animCountdown = ((byte) j);
			if ((s5 != lastAnimTile) || (negativeAnim != bool)) {
				animFrame = (bool ? (short) ((s6 - 1) * s7) : (short) 0);
			}
		}
		negativeAnim = bool;

		int i = readOperand();

		lastAnimTile = s5;
		// The tile is chosen before the step below, so each step shows for the full delay.
		s5 = (short) (animFrame + s5);
		animCountdown = ((byte) (animCountdown - 1));
		if (animCountdown == 0) {
			if (bool) {
				animFrame = ((short) (animFrame - s7));
			} else {
				animFrame = ((short) (animFrame + s7));
			}
		}
		// Wraps past either end. Forward from offset 4 with 3 steps of 2 reaches 6 and returns to
		// 0.
		if (animFrame >= s6 * s7) {
			animFrame = 0;
		}
		if (animFrame < 0) {
			animFrame = (short) ((s6 - 1) * s7);
		}
		for (j = 0; j < s7; j++) {
			// Bit j of the mask selects tile base+j.
			if ((i & 0x1) == 1) {
				setFrame(s5);
				drawFrame();
				if (k == 0) {
					s1 = left;
					s2 = right;
					s3 = top;
					s4 = bottom;
					k = 1;
				} else {
					if (s1 > left) {
						s1 = left;
					}
					if (s2 < right) {
						s2 = right;
					}
					if (s3 > top) {
						s3 = top;
					}
					if (s4 < bottom) {
						s4 = bottom;
					}
				}
			}
			s5 = (short) (s5 + 1);
			i >>>= 1;
		}
		left = s1;
		right = s2;
		top = s3;
		bottom = s4;
	}

	/**
	 * Runs this sprite's instructions until one yields. Returns false to yield for this tick.
	 * Returns true when the sprite should be freed: end instruction 50, quit, or any exception,
	 * which also clears CGame.isActive. Opcode 63 escapes to a second opcode byte.
	 */
	private boolean executeScript() {
		try {
			activeSprite = -1;
			for (;;) {
				// the two top bits tell how the operands that follow are resolved
				operandFlags = ((opcode = (short) scriptData[(pc++)]) & 0xC0) >> 6;
				opcode = (short) (opcode & 0x3F);
				// Mode 1 becomes -1, resolving every operand. Mode 2 reads a mask byte. Mode 3
				// stays 3, resolving the first two. Instructions that test operandFlags != 0
				// resolve whenever the mode is not 0.
				if (operandFlags == 1) {
					operandFlags = -1;
				} else if (operandFlags == 2) {
					operandFlags = scriptData[(pc++)] & 0xFF;
				}
				switch (opcode) {
				// Move. The destination code is raw, and the source is a literal or resolved when
				// any mode bit is set.
				case 0: {
					writeOperand(scriptData[(pc++)],
							operandFlags != 0 ? resolveOperand(scriptData[(pc++)]) : scriptData[(pc++)]);
					break;
				}
				// Branch if compareResult equals the operand. The signed offset counts from the
				// offset byte itself, so offset 5 at byte 40 lands on 45. Otherwise the offset
				// byte is skipped.
				case 1: {
					int b3 = scriptData[(pc++)];
					if (operandFlags != 0) {
						b3 = resolveOperand(b3);
					}
					int m = scriptData[pc];
					if (compareResult == b3) {
						pc += m;
						branchPc = pc;
					} else {
						pc += 1;
					}
					break;
				}
				case 2: {
					int b4 = scriptData[(pc++)];
					if (operandFlags != 0) {
						b4 = resolveOperand(b4);
					}
					int n = scriptData[pc];
					if (compareResult != b4) {
						pc += n;
						branchPc = pc;
					} else {
						pc += 1;
					}
					break;
				}
				// Store a 16-bit value. The destination byte is read raw, so the first flag bit
				// applies to the value.
				case 3: {
					writeOperand(scriptData[(pc++)], readShortOperand());
					break;
				}
				// Relative jump by an unsigned byte counted from the offset byte, forward in mode
				// 0 and backward otherwise. Byte 10 at position 200 going backward lands on 190.
				case 4: {
					int j1 = scriptData[pc] & 0xFF;
					if (operandFlags != 0) {
						j1 = -j1;
					}
					pc += j1;
					branchPc = pc;
					break;
				}
				case 5: {
					pc = (branchPc = readShortOperand() & 0xFFFF);
					break;
				}
				// Equality test into compareResult. The first operand is always a register code.
				case 6: {
					int b5 = resolveOperand(scriptData[(pc++)]);
					if (b5 == (operandFlags != 0 ? resolveOperand(scriptData[(pc++)]) : scriptData[(pc++)])) {
						compareResult = 1;
					} else {
						compareResult = 0;
					}
					break;
				}
				case 7: {
					// call: push the caller and its return address, then jump
					branchPc = readShortOperand() & 0xFFFF;
					// Pushes three bytes: the sprite id, then pc high and low bytes, where pc
					// already points past the address. Then it jumps to the target.
					short s2 = spriteId;
					callStack[(stackPointer++)] = ((byte) spriteId);
					int k = sprites[s2].pc;
					callStack[(stackPointer++)] = ((byte) (k >> 8));
					callStack[(stackPointer++)] = ((byte) k);
					sprites[s2].pc = branchPc;
					if (s2 == spriteId) {
						break;
					}
					activeSprite = s2;
					break;
				}
				case 8: {
					compareResult = scriptData[(pc++)];
					if (operandFlags != 0) {
						compareResult = resolveOperand(compareResult);
					}
					break;
				}
				// Moves by tile-scaled amounts in fixed point. With tileWidth 16, an amount of 32
				// adds 1024, which is 8 pixels. The bounds shift by the same whole-pixel change so
				// they keep matching the drawn frame.
				case 9: {
					int i1 = readOperand();
					int n1 = readOperand();

					if (i1 != 0) {
						fixedX += tileToPixelX(i1);
					}
					if (n1 != 0) {
						fixedY += tileToPixelY(n1);
					}
					short s3 = posX;
					posX = ((short) (fixedX >> 7));
					short s4 = (short) (s3 - posX);
					short s5 = posY;
					posY = ((short) (fixedY >> 7));
					short s6 = (short) (s5 - posY);

					left = ((short) (left - s4));
					right = ((short) (right - s4));
					top = ((short) (top - s6));
					bottom = ((short) (bottom - s6));
					break;
				}
				// Add, subtract, increment and decrement also leave their result in compareResult;
				// multiply and the shifts do not.
				case 10: {
					byte b6 = scriptData[(pc++)];
					int b7 = resolveOperand(b6);
					compareResult = (b7 + (operandFlags != 0 ? resolveOperand(scriptData[(pc++)]) : scriptData[(pc++)]));
					writeOperand(b6, compareResult);
					break;
				}
				case 11: {
					byte b8 = scriptData[(pc++)];
					int b9 = resolveOperand(b8);
					compareResult = (b9 + 1);
					writeOperand(b8, compareResult);
					break;
				}
				case 12: {
					byte b10 = scriptData[(pc++)];
					int b11 = resolveOperand(b10);
					compareResult = (b11 - (operandFlags != 0 ? resolveOperand(scriptData[(pc++)]) : scriptData[(pc++)]));
					writeOperand(b10, compareResult);
					break;
				}
				// Jumps back to the position saved by instruction 22.
				case 13:
					pc = savedPc;
					break;
				case 14: {
					byte b12 = scriptData[(pc++)];
					if (resolveOperand(b12) < (operandFlags != 0 ? resolveOperand(scriptData[(pc++)]) : scriptData[(pc++)])) {
						compareResult = 1;
					} else {
						compareResult = 0;
					}
					break;
				}
				case 15: {
					// return: pop the return address and the caller
					stackPointer--;
					int i2;
					// Pops pc low, then pc high, then the caller id, leaving stackPointer where
					// the id was. If that id is another sprite, this sprite yields and
					// updateSprites runs the other one next.
					int k = (i2 = callStack[stackPointer--] & 0xFF) | (callStack[stackPointer--] & 0xFF) << 8;
					i2 = callStack[stackPointer] & 0xFF;
					sprites[spriteId].pc = (k & 0xFFFF);
					if (i2 == spriteId) {
						break;
					}
					activeSprite = i2;

					return false;
				}
				case 16: {
					int b13 = resolveOperand(scriptData[(pc++)]);
					if (b13 > (operandFlags != 0 ? resolveOperand(scriptData[(pc++)]) : scriptData[(pc++)])) {
						compareResult = 1;
					} else {
						compareResult = 0;
					}
					break;
				}
				// Yields until the next tick, resuming at the following instruction.
				case 17:
					return false;
				// Places the sprite relative to the screen. Bits 0-1 of the third operand align
				// horizontally (0 left, 1 centre, 2 or 3 right) and bits 2-3 vertically.
				// Subtracting the anchor offset cancels what isVisible adds back for anchored
				// sprites.
				case 18: {
					int i3 = readOperand();
					int i4 = readOperand();
					int i5 = readOperand() & 0xFF;

					switch (i5 & 0x3) {
					case 0:
						break;
					case 1:
						i3 += (screenWidth >> 1);
						break;
					case 2:
					case 3:
						i3 += screenWidth;
					}
					switch (i5 & 0xC) {
					case 0:
						break;
					case 4:
						i4 += (screenHeight >> 1);
						break;
					case 8:
					case 12:
						i4 += screenHeight;
					}
					if (anchorMode == 0) {
						i3 += cameraX;
						i4 += cameraY;
					}
					i3 -= anchorOffsetX;
					i4 -= anchorOffsetY;

					posX = ((short) i3);
					posY = ((short) i4);
					fixedX = (posX << 7);
					fixedY = (posY << 7);
					// The tile cell is updated only when both tile sizes are positive, which
					// avoids division by zero.
					if ((tileWidth > 0) && (tileHeight > 0)) {
						tileCol = ((short) (posX / tileWidth));
						tileRow = ((short) (posY / tileHeight));
					}
					break;
				}
				case 19: {
					// A negative key index branches while keyEdges[-k] is clear, so -3 tests slot
					// 3. A positive index branches when the edge is set and consumes it.
					int k = readOperand();

					branchPc = readShortOperand() & 0xFFFF;
					if (k < 0) {
						if (GameCanvas.keyEdges[(-k)] == 0) {
							pc = branchPc;
						}
					} else if (GameCanvas.keyEdges[k] != 0) {
						pc = branchPc;
						GameCanvas.keyEdges[k] = 0;
					}
					break;
				}
				case 20: {
					byte b1 = scriptData[(pc++)];
					int b14 = resolveOperand(b1);
					compareResult = (b14 - 1);
					writeOperand(b1, compareResult);
					break;
				}
				case 21: {
					short s7 = scriptData[(pc++)];
					writeOperand(s7, compareResult);
					break;
				}
				// Saves pc for the later jump of instruction 13.
				case 22: {
					savedPc = pc;
					break;
				}
				case 23: {
					byte b15 = scriptData[(pc++)];
					int b16 = resolveOperand(b15);
					writeOperand(b15, (b16 * (operandFlags != 0 ? resolveOperand(scriptData[(pc++)]) : scriptData[(pc++)])));
					break;
				}
				// Draws a frame chosen by a literal or resolved byte, updating the bounds first.
				case 25: {
					short s8 = (short) (operandFlags != 0 ? resolveOperand(scriptData[(pc++)]) : scriptData[(pc++)]);
					setFrame(s8);
					drawFrame();
					break;
				}
				case 27: {
					// String operands throughout are biased by 2, so a script value of 2 names
					// string 0.
					int i = readOperand() - 2;
					int j2 = readOperand();
					int i6 = readOperand();
					short s9 = -32768;

					left = (right = posX);
					top = (bottom = posY);
					int k2 = GameBase.textWidth(i);
					switch (j2) {
					case 0:
						right += k2;
					case 1:
						left -= (k2 >> 1);
						right += (k2 >> 1);
						break;
					case 2:
						left -= k2;
						break;
					}
					int l1 = GameBase.textHeight(i);
					switch (i6) {
					// Alignment 0 falls through into the centring code of case 1; the same happens
					// for the vertical alignment.
					case 0:
						bottom += l1;
					case 1:
						top -= (l1 >> 1);
						bottom += (l1 >> 1);
						break;
					case 2:
						top -= l1;
						break;
					}
					if (!isVisible()) {
						break;
					}
					GameBase.drawText(anchorMode != 0, 3, screenX, screenY, j2, i6, i, s9);
					spritesDrawn = true;

					break;
				}
				// Reads one byte from a table in the script, at a 16-bit base plus an index.
				case 29: {
					byte b17 = scriptData[(pc++)];
					int k = (readShortOperand() & 0xFFFF) + readOperand();

					writeOperand(b17, scriptData[k]);
					break;
				}
				case 30: {
					byte b18 = scriptData[(pc++)];
					int b19 = resolveOperand(b18);
					writeOperand(b18, (b19 << (operandFlags != 0 ? resolveOperand(scriptData[(pc++)]) : scriptData[(pc++)])));
					break;
				}
				case 31: {
					byte b20 = scriptData[(pc++)];
					int b21 = resolveOperand(b20);
					writeOperand(b20, (b21 >> (operandFlags != 0 ? resolveOperand(scriptData[(pc++)]) : scriptData[(pc++)])));
					break;
				}
				case 32: {
					colorRed = (short) (readOperand() & 0xFF);

					colorGreen = (short) (readOperand() & 0xFF);

					colorBlue = (short) (readOperand() & 0xFF);

					break;
				}
				// Sizes use the same fixed-point scale as movement, and any positive size is
				// raised to at least 1 pixel. With tileWidth 16, a size of 3 gives 96 >> 7 = 0,
				// which becomes 1. Shape 7 is used when the first operand is 0, else 6. Zero sizes
				// draw nothing.
				case 33: {
					int j3 = readShortOperand();

					int n2 = readShortOperand();
					int boxWidth = tileToPixelX(n2) >> 7;
					if ((boxWidth == 0) && (n2 > 0)) {
						boxWidth = 1;
					}
					int i7 = readShortOperand();
					int boxHeight = tileToPixelY(i7) >> 7;
					if ((boxHeight == 0) && (i7 > 0)) {
						boxHeight = 1;
					}
					int k3 = readShortOperand();

					int i8 = readShortOperand();

					int l3;
					if (j3 == 0) {
						l3 = 7;
					} else {
						l3 = 6;
					}
					if ((boxHeight != 0) && (boxWidth != 0)) {
						drawBox((short) l3, (short) boxWidth, (short) boxHeight, (short) k3, (short) i8);
					}
					break;
				}
				// Centres the sprite on a tile cell: column 3 with 16-pixel tiles gives posX 56.
				// Clearing frame stops culling until a frame is set again.
				case 34: {
					tileCol = (short) readShortOperand();
					tileRow = (short) readShortOperand();
					frame = -1;
					posX = ((short) (tileCol * tileWidth + (tileWidth >> 1)));
					fixedX = (posX << 7);

					posY = ((short) (tileRow * tileHeight + (tileHeight >> 1)));
					fixedY = (posY << 7);

					break;
				}
				// Only records the layout name; the level-load instruction uses it.
				case 48: {
					tileMapName = readString();

					break;
				}
				case 50:
					return true;
				case 51: {
					tilesetName = readString();

					fullRedraw = true;
					break;
				}
				case 52: {
					GameCanvas.clearKeys(false);

					break;
				}
				// Spawns a sprite at the given pc. If every slot is taken and 32 are in use, it
				// gives up and ownerId stays -1. The new sprite has posX -1, so it is not culled
				// before it is placed.
				case 53: {
					int j4 = readShortOperand() & 0xFFFF;

					this.ownerId = -1;
					// reuse the last free slot, otherwise take a new one
					for (int i10 = 0; i10 < spriteCount; i10++) {
						if (sprites[i10] == null) {
							this.ownerId = ((short) i10);
						}
					}
					if (this.ownerId == -1) {
						if (spriteCount >= 32) {
							break;
						}
						this.ownerId = (short) spriteCount;
						drawOrder[this.ownerId] = this.ownerId;
						spriteCount++;
					}
					sprites[this.ownerId] = new ScriptVm(j4, this.ownerId);
					sprites[this.ownerId].posX = -1;
					sprites[this.ownerId].depth = 0;
					short s10 = this.ownerId;
					// drop stale entries, then put the new sprite at the end of the draw order
					for (int i3 = 0; i3 < drawOrderCount; i3++) {
						// Removes entries for the reused slot and for freed slots, keeping -9999
						// entries. updateIndex is pulled back for each removal before it. Because
						// the new sprite is appended at the end, it runs later in this same pass.
						short s;
						if ((s = drawOrder[i3]) == s10 || s >= 0 && sprites[s] == null) {
							int i4 = drawOrderCount - i3 - 1;
							System.arraycopy(drawOrder, i3 + 1, drawOrder, i3, i4);
							drawOrder[--drawOrderCount] = 0;
							if (updateIndex > i3) {
								updateIndex--;
							}
							i3--;
						}
					}
					drawOrder[drawOrderCount++] = s10;
					break;
				}
				case 63:
					opcode = ((short) (scriptData[(pc++)] & 0xFF));
					switch (opcode) {
					case 0: {
						backgroundName = readString();

						fullRedraw = true;
						break;
					}
					// Anchor modes 1-3 divide the screen into an 8, 16 or 15 cell grid and centre
					// the leftover. A 250-pixel width in mode 3 gives tileWidth 16 and offset 5.
					// Modes 4-6 use map tiles centred horizontally, at top, middle and bottom.
					// Other modes leave the tile size as it was.
					case 1: {
						anchorMode = ((byte) readOperand());
						if (anchorMode != 0) {
							// Pinned sprites are never skipped as off-screen.
							animIndex = -1;
						}
						switch (anchorMode) {
						case 0:
							tileWidth = ((short) mapTileWidth);
							tileHeight = ((short) mapTileHeight);
							anchorOffsetX = 0;
							anchorOffsetY = 0;
							break;
						case 1:
							tileWidth = ((short) (screenWidth >> 3));
							tileHeight = ((short) (screenHeight >> 3));
							anchorOffsetX = ((short) (screenWidth - (tileWidth << 3) >> 1));
							anchorOffsetY = ((short) (screenHeight - (tileHeight << 3) >> 1));
							break;
						case 2:
							tileWidth = ((short) (screenWidth >> 4));
							tileHeight = ((short) (screenHeight >> 4));
							anchorOffsetX = ((short) (screenWidth - (tileWidth << 4) >> 1));
							anchorOffsetY = ((short) (screenHeight - (tileHeight << 4) >> 1));
							break;
						case 3:
							tileWidth = ((short) (screenWidth / 15));
							tileHeight = ((short) (screenHeight / 15));
							anchorOffsetX = ((short) (screenWidth - tileWidth * 15 >> 1));
							anchorOffsetY = ((short) (screenHeight - tileHeight * 15 >> 1));
							break;
						case 4:
							tileWidth = ((short) mapTileWidth);
							tileHeight = ((short) mapTileHeight);
							anchorOffsetX = ((short) (screenWidth - mapTileWidth >> 1));
							anchorOffsetY = ((short) (-mapTileHeight >> 1));
							break;
						case 5:
							tileWidth = ((short) mapTileWidth);
							tileHeight = ((short) mapTileHeight);
							anchorOffsetX = ((short) (screenWidth - mapTileWidth >> 1));
							anchorOffsetY = ((short) (screenHeight - mapTileHeight >> 1));
							break;
						case 6:
							tileWidth = ((short) mapTileWidth);
							tileHeight = ((short) mapTileHeight);
							anchorOffsetX = ((short) (screenWidth - mapTileWidth >> 1));
							anchorOffsetY = ((short) (screenHeight - (mapTileHeight >> 1)));
						}
						break;
					}
					case 4: {
						animIndex = ((byte) readOperand());
						break;
					}
					case 7: {
						// Logical not of a variable, written back and into compareResult.
						int k4 = scriptData[(pc++)];
						compareResult = resolveOperand(k4) == 0 ? 1 : 0;
						writeOperand(k4, compareResult);
						break;
					}
					case 8: {
						// Logical and of a variable with an operand, written back and into
						// compareResult.
						int l4 = scriptData[(pc++)];
						int j9 = operandFlags != 0 ? resolveOperand(scriptData[(pc++)]) : scriptData[(pc++)];
						compareResult = ((j9 != 0) && (resolveOperand(l4) != 0)) ? 1 : 0;
						writeOperand(l4, compareResult);
						break;
					}
					case 9: {
						byte b23 = scriptData[(pc++)];
						// Picks a random value from 0 to bound - 1, the mask making it
						// non-negative first. A zero bound throws, and the outer handler ends the
						// script.
						int i11 = (rng.nextInt() & 0x7FFFFFFF) % readOperand();

						writeOperand(b23, i11);
						break;
					}
					case 11: {
						// load another level
						int j5 = readOperand();
						// Loads script j5 as a new level. The map is kept when the map and text
						// file hashes match the previous load. The tileset is reloaded when its
						// hash differs. The background is reloaded when its name changed or the
						// tileset was reloaded. Sprites are reset and tilesetName is cleared, so
						// the next level must name it again. Yields whether or not the load
						// succeeded.
						noTileset = false;
						GameBase.loadingInProgress = true;
						if (loadingMapName != null) {
							LoadingAnimation.sprites = null;
							// Building the loading animation's SpriteData can alter these three
							// flags, so they are saved and put back.
							boolean bool1 = GameBase.showLoadingBar;
							boolean bool2 = GameBase.loadingScreen;
							boolean bool3 = GameBase.showLoadingText;

							LoadingAnimation.sprites = new SpriteData(loadingMapName, true);
							GameBase.showLoadingBar = bool1;
							GameBase.loadingScreen = bool2;
							GameBase.showLoadingText = bool3;
							loadingMapName = null;
						}
						reportProgress(0);
						reportProgress(5);
						if (loadScript(j5)) {
							loadedHashes[7] = j5;

							reportProgress(20);

							spriteCount = 0;
							sprites = new ScriptVm[1];
							sprites[0] = new ScriptVm(0, (short) 0);
							drawOrder = null;
							GameBase.tileBuffer = null;
							if (mapName != null) {
								int j6 = mapName.hashCode();

								int k6 = textFile.hashCode();
								if ((j6 == loadedHashes[2]) && (k6 == loadedHashes[9])) {
									currentMap.loadImages();
								} else {
									currentMap = null;
									currentMap = new SpriteData(mapName, j6 == loadedHashes[2]);
									reportProgress(40);
									if ((textData != null) && (textData.length > 0)) {
										GameBase.loadText(textFile);
									}
									loadedHashes[2] = j6;

									loadedHashes[9] = k6;
								}
							}
							reportProgress(80);
							snapCamera = true;
							reportProgress(85);
							int l5 = -1;

							int l6 = -1;

							String layout;
							// The tile layout comes from tileMapName unless it is null or "*", in
							// which case it comes from the tileset name.
							if ((tileMapName != null) && (!tileMapName.equals("*"))) {
								layout = tileMapName;
							} else {
								layout = tilesetName;
							}
							if ((tilesetName != null) && (!tilesetName.equals("*"))) {
								l5 = tilesetName.hashCode();
								noTileset = false;
							} else {
								noTileset = true;
							}
							if (backgroundName != null) {
								l6 = backgroundName.hashCode();
							}
							boolean bool4 = false;

							if ((l5 != loadedHashes[0]) || (-1 != loadedHashes[8])) {
								tilesetImage = null;
								if (!noTileset) {
									tilesetImage = ImageLoader.load("/" + tilesetName + ".bmp");
								}
								loadedHashes[0] = l5;

								loadedHashes[8] = -1;
								bool4 = true;
							}
							reportProgress(90);
							if (!noTileset) {
								if (loadTileMap(layout)) {
									initMap();
								}
							} else {
								// Without a tileset, a 100 by 100 map of 16-pixel tiles is set up.
								mapTileWidth = 16;
								mapTileHeight = 16;
								mapWidth = 100;
								mapHeight = 100;
								worldWidth = 100;
								worldHeight = 100;
								initMap();
							}
							if ((backgroundName != null) && (!backgroundName.equals("*"))) {
								if ((l6 != loadedHashes[1]) || (bool4)) {
									backgroundImage = ImageLoader.load("/" + backgroundName + ".bmp");
									backgroundWidth = backgroundImage.getWidth();
								}
							} else {
								backgroundWidth = 0;
							}
							loadedHashes[1] = l6;

							if ((tilesetImage != null) && (tilesetImage.getWidth() == 0)) {
								tilesetImage = null;
							}
							reportProgress(95);
							if (!noTileset) {
								GameBase.prepareTiles();
							} else {
								GameBase.tileImages = null;
								GameBase.tileBuffer = null;
							}
							reportProgress(97);
							resetSprites();
							sprites[0].animIndex = -1;
							// Drawing stays off until a camera instruction (63/15 or 63/62) turns
							// it on again.
							isActive = false;
							spritesDrawn = false;
							initScreen();
							GameBase.layerMask = 65535;
							reportProgress(100);
							if (LoadingAnimation.sprites != null) {
								LoadingAnimation.sprites = null;
							}
							tilesetName = null;
							GameBase.loadingInProgress = false;
							// Input is held off for 200 ms and pending keys are dropped, so
							// presses from the old level do not carry over.
							GameCanvas.blockUntil = (System.currentTimeMillis() + 200L);
							GameCanvas.clearKeys(false);
						}
						return false;
					}
					case 13: {
						// Appends string k9 to string k7, adding a "|" separator unless k9 is
						// exactly "|".
						int k7 = readOperand() - 2;
						int k9 = readOperand() - 2;
						String str1 = new StringBuffer(GameBase.getString(k7)).toString();
						String str2 = new String(GameBase.getString(k9));
						if (!str2.equals("|")) {
							str2 = new StringBuffer().append(str2).append("|").toString();
						}
						str1 = new StringBuffer().append(str1).append(str2).toString();
						GameBase.setString(k7, str1);
						break;
					}
					case 15: {
						// Sets the camera target to this sprite. In camera modes 1 and 5,
						// fullRedraw stays off only when it was off and the target lies within the
						// scroll margins. After a level load the camera jumps straight to the
						// target.
						targetX = (posX << 7);
						targetY = (posY << 7);
						clampCameraTarget();
						if ((cameraMode == 1) || (cameraMode == 5)) {
							if ((Math.abs(followX - targetX) <= scrollMarginX << 7)
									&& (Math.abs(followY - targetY) <= scrollMarginY << 7) && (!fullRedraw)) {
								fullRedraw = false;
							} else {
								fullRedraw = true;
							}
							if (snapCamera) {
								cameraX = (targetX - viewOffsetX >> 7);
								cameraY = (targetY - viewOffsetY >> 7);

								cameraMoved = true;
								snapCamera = false;
							}
							followX = targetX;
							followY = targetY;
						}
						isActive = true;
						break;
					}
					case 16: {
						mapName = readString();

						break;
					}
					case 17: {
						// Writes the text size in movement units, the inverse of tileToPixel: 32
						// pixels with tileWidth 16 gives 128.
						int m2 = readOperand() - 2;
						int n3 = scriptData[(pc++)];
						int i12 = scriptData[(pc++)];
						writeOperand(n3, (GameBase.textWidth(m2) << 7 >> 1) / tileWidth);

						writeOperand(i12, (GameBase.textHeight(m2) << 7 >> 1) / tileHeight);

						break;
					}
					case 19: {
						// Absolute branch taken when compareResult differs from the operand.
						int n4 = readOperand();
						int i13 = readShortOperand() & 0xFFFF;
						if (compareResult != n4) {
							pc = (branchPc = i13);
						}
						break;
					}
					case 24: {
						// Quits: switches to mode 0, stops the game and frees this sprite.
						setMode(0);
						CGame.isActive = false;
						return true;
					}
					case 27: {
						// Marks the last spawned sprite for removal; it is freed when
						// updateSprites next reaches it.
						if ((this.ownerId >= 0) && (this.ownerId < spriteCount) && (sprites[this.ownerId] != null)) {
							sprites[this.ownerId].removed = true;
						}
						break;
					}
					case 30: {
						// The camera mode byte is taken raw, never resolved.
						cameraMode = scriptData[(pc++)];
						break;
					}
					case 35: {
						GameCanvas.loadKeyMap((byte) readOperand());

						break;
					}
					case 53: {
						// Writes a character into a string at a given position.
						int i14 = readOperand();

						int i15 = readOperand() - 2;
						int i17 = readOperand();
						GameBase.setChar(i15, i17, (char) i14);
						break;
					}
					case 62: {
						int i16 = readOperand();

						int i18 = readOperand();

						// Centres the camera on a tile cell at once, stopping any scroll, and
						// turns drawing back on.
						targetX = (i16 * mapTileWidth << 7);
						targetY = (i18 * mapTileHeight << 7);
						clampCameraTarget();
						followX = targetX;
						followY = targetY;

						scrollSpeedX = 0;
						scrollSpeedY = 0;
						cameraX = (followX - viewOffsetX >> 7);
						cameraY = (followY - viewOffsetY >> 7);

						isActive = true;
						cameraMoved = true;
						break;
					}
					case 66: {
						// 32-bit little-endian value from a table in the script
						byte b25 = scriptData[(pc++)];
						int k16 = readShortOperand() & 0xFFFF;

						// Entries are 4 bytes wide, so base 1000 with index 3 reads bytes 1012 to
						// 1015.
						int offset = readOperand() << 2;
						writeOperand(b25,
								(scriptData[(k16 + offset)] & 0xFF) + ((scriptData[(k16 + offset + 1)] & 0xFF) << 8)
										+ ((scriptData[(k16 + offset + 2)] & 0xFF) << 16)
										+ (scriptData[(k16 + offset + 3)] << 24));
						break;
					}
					case 73: {
						sortPending += (scriptData[(pc++)] & 0xFF);
						break;
					}
					case 79: {
						// Makes the string "|", adding a 0 terminator when space remains, and
						// invalidates its cache entry.
						int j8 = readOperand() - 2;

						int j13 = GameBase.stringOffsets[j8];
						GameBase.stringChars[(j13++)] = '|';
						if (j13 < GameBase.stringOffsets[(j8 + 1)]) {
							GameBase.stringChars[j13] = 0;
						}
						GameBase.stringCache[j8] = -1;
						break;
					}
					case 87: {
						byte b27 = scriptData[(pc++)];
						byte b28 = scriptData[(pc++)];
						writeOperand(b27, worldWidth);

						writeOperand(b28, worldHeight);

						break;
					}
					case 95: {
						byte b29 = scriptData[(pc++)];
						byte b30 = scriptData[(pc++)];
						writeOperand(b29, screenWidth);
						writeOperand(b30, screenHeight);
						break;
					}
					case 96: {
						// These instructions consume their operand bytes and do nothing else.
						readOperand();
						break;
					}
					case 100: {
						// Reads a byte into opcode and does nothing with it.
						opcode = ((short) (scriptData[(pc++)] & 0xFF));
						break;
					}
					case 118: {
						animFrame = ((short) readOperand());
						break;
					}
					case 123: {
						advanceAnimation();
						break;
					}
					case 124: {
						textFile = readString();

						GameBase.loadText(textFile);
						break;
					}
					case 137: {
						pc++;
						break;
					}
					case 142:
						switch (scriptData[(pc++)] & 0xFF) {
						case 0: {
							int s11 = readOperand() - 2;
							int i22 = readOperand();
							GameBase.setString(s11, Integer.toString(i22));
							break;
						}
						}
						break;
					case 146: {
						GameBase.stringCache[(readShortOperand() - 2)] = -1;
						break;
					}
					case 147: {
						// Wraps text to a width in tiles times tileWidth, storing
						// GameBase.wrapText's result in compareResult.
						int k1 = readOperand();
						int k5 = readOperand() - 2;
						int j17 = readOperand() - 2;
						int j20 = readOperand() * tileWidth;
						compareResult = GameBase.wrapText(k1, k5, j17, j20);
						break;
					}
					case 161: {
						GameCanvas.clearKeys(false);
						// Requests a new state and yields.
						nextState = (byte) readOperand();
						return false;
					}
					case 165: {
						compareResult = 0;
						break;
					}
					case 177: {
						writeOperand(scriptData[(pc++)], GameBase.stringToInt(readOperand() - 2));
						break;
					}
					case 187:
						switch (scriptData[(pc++)] & 0xFF) {
						// Sets up the loading screen used by the next level load. The animation is
						// placed at the sprite's screen position when visible, else at screen
						// centre.
						case 1: {
							loadingScreen = true;
							loadingMapName = readString();

							LoadingAnimation.startFrame = readOperand();

							LoadingAnimation.stepCount = readOperand();

							LoadingAnimation.framesPerStep = readOperand();

							LoadingAnimation.looping = (readOperand() != 0);
							if (isVisible()) {
								LoadingAnimation.posX = screenX;
								LoadingAnimation.posY = screenY;
							} else {
								LoadingAnimation.posX = (screenWidth >> 1);
								LoadingAnimation.posY = (screenHeight >> 1);
							}
							break;
						}
						}
						break;
					case 188: {
						pc++;
						break;
					}
					case 195: {
						pc++;
						break;
					}
					case 196: {
						// Sub-ops 0 and 1 consume their operands and do nothing else. A failing
						// session call runs handleSessionError and yields, and finishing a session
						// always yields. Java evaluates call arguments left to right, so the
						// operand order is fixed.
						switch (scriptData[(pc++)] & 0xFF) {
						case 0: {
							readOperand();
							break;
						}
						case 1: {
							readOperand();
							readOperand();
							readOperand();
							break;
						}
						case 2: {
							if (!beginSession()) {
								handleSessionError();
								return false;
							}
							break;
						}
						case 3: {
							writeOperand(scriptData[(pc++)], sessionResult());
							break;
						}
						case 4: {
							if (!putEntry(readOperand() - 2, readOperand())) {
								handleSessionError();
								return false;
							}
							break;
						}
						case 5: {
							if (!getEntry(readOperand(), readOperand() - 2)) {
								handleSessionError();
								return false;
							}
							break;
						}
						case 6: {
							setMode(3);
							if (!finishSession(readOperand())) {
								handleSessionError();
								return false;
							}
							return false;
						}
						case 7: {
							writeOperand(scriptData[(pc++)], sessionStatus);
							break;
						}
						}
						break;
					}
					case 229: {
						// 32-bit little-endian operand
						int k1 = scriptData[(pc + 3)] << 8 | scriptData[(pc + 2)] & 0xFF;
						// The top byte stays signed, giving the full 32-bit range. The resolve
						// step uses the same flag bit as the other operand readers.
						k1 = k1 << 8 | scriptData[(pc + 1)] & 0xFF;
						k1 = k1 << 8 | scriptData[pc] & 0xFF;
						pc += 4;
						if ((operandFlags & 1) != 0) {
							k1 = resolveOperand(k1);
						}
						operandFlags >>= 1;

						GameBase.layerMask = k1;
						break;
					}
					case 231: {
						// Calls drawBox with shape 8, so zero sizes clear the clip rectangle.
						int k12 = tileToPixelX(readShortOperand()) >> 7;

						int m13 = tileToPixelY(readShortOperand()) >> 7;

						int n14 = readShortOperand();

						int n15 = readShortOperand();

						drawBox((short) 8, (short) k12, (short) m13, (short) n14, (short) n15);
						break;
					}
					case 238: {
						// The destination code is itself read as an operand and may be resolved.
						writeOperand(readOperand(), animFrame);
						compareResult = animFrame;
						break;
					}
					case 240: {
						pc++;
						break;
					}
					case 251: {
						// Same sizing as instruction 33, drawing shape 11 aligned at the top-left.
						int l13 = readShortOperand();
						int w13 = tileToPixelX(l13) >> 7;
						if ((w13 == 0) && (l13 > 0)) {
							w13 = 1;
						}
						int m15 = readShortOperand();
						int h15 = tileToPixelY(m15) >> 7;
						if ((h15 == 0) && (m15 > 0)) {
							h15 = 1;
						}
						drawBox((short) 11, (short) w13, (short) h15, (short) 0, (short) 0);
						break;
					}
					case 255:
						switch (scriptData[(pc++)] & 0xFF) {
						case 2:
							// Prints a script string to standard error.
							System.err.println(readString());
							break;
						}
						break;
					}
					break;
				// Unknown opcodes do nothing, and their operand bytes are then decoded as the next
				// instructions.
				default:
					break;
				}
			}
		} catch (Exception e) {
			// Any runtime error, such as an index out of range, stops the game and frees this
			// sprite.
			e.printStackTrace();
			CGame.isActive = false;
			return true;
		}
	}
}
