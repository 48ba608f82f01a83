package game2;

import app.battle.TileGrid;
import app.effects.GameScreen;
import app.game.Building;
import app.game.GroupRecord;
import app.scene.BattleScreen;
import app.scene.BootForm;
import app.scene.TitleForm;

import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import ralrarex.android.calc.Interpolator;
import ralrarex.android.resource.FileSystem;
import ralrarex.android.data.ResourceIndex;
import ralrarex.android.resource.ResourceLoader;
import ralrarex.android.ui.BaseCanvas;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.SpriteDef;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.ByteUtil;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.StringUtil;
import ralrarex.config.UrlConfig;

public final class Game extends BaseCanvas {
	private static Game instance = null;
	private static Dialog renderer = null;
	public static float[] floatCache;
	
	private static int[] clipBuffer;
	
	public static final int[] defaultIndexes = new int[] { 0 };
	

	public static final String[][] resourceGroups = new String[][]{
	    new String[]{"system", "save1", "save2"},
	    new String[]{
	    	"xls", "sound", "title", "com", "event", "num",
	        "chip", "game", "map", "body_head", "body_body", "body_foot",
	        "body_hair", "body_hand", "body_accessary", "body_eye", "body_mouth", "interface",
	        "vehicle", "stage_bg", "body_battle", "stage_obj"
	    }
	};
	    

	public static final int colorBlack = Canvas.rgb(0, 0, 0);
	public static final int colorGray = Canvas.rgb(79, 79, 79);
	public static final int colorRed = Canvas.rgb(234, 52, 52);
	public static final int colorWhite = Canvas.rgb(255, 255, 255);


	private static Random random;

	public String platform;
	public boolean showRange;

	public GroupRecord[] bitmaps;

	public BootForm stageData;

	
	public TitleForm dataStore;


	public BattleScreen controller;

	 
	public Building[] units = new Building[0];

	
	public SpriteSet buildingLayer;


	/**
	 * Returns the shared clipBuffer itself, so the next call overwrites it and callers must copy
	 * what they keep. Each edge is clamped on its own, e.g. x=2, r=5 with grid.left=0 gives left 0
	 * rather than -3.
	 */
	public static int[] clipToGrid(TileGrid grid, int x, int y, int r) {
		clipBuffer[0] = x - r;
		clipBuffer[1] = y - r;
		clipBuffer[2] = x + r;
		clipBuffer[3] = y + r;
		if (clipBuffer[0] < grid.left) clipBuffer[0] = grid.left;
		if (clipBuffer[1] < grid.top) clipBuffer[1] = grid.top;
		if (clipBuffer[2] > grid.right) clipBuffer[2] = grid.right;
		if (clipBuffer[3] > grid.bottom) clipBuffer[3] = grid.bottom;
		return clipBuffer;
	}

 
	public static int[] drawBorderBox(Canvas canvas, float x, float y, float w, float h, int borderColor, int fillColor) {
		setColorRect(canvas, x, y, w - 1f, h - 1f, borderColor);
		setClipRect(canvas, x + 1f, y + 1f, w - 2f, h - 2f, fillColor);
		return new int[]{(int) x, (int) y, (int) w, (int) h};
	}

 
	public static int[] drawFramedBox(Canvas canvas, float x, float y, float w, float h,
			int borderColor, int topColor, int bottomColor) {
		drawFrame(canvas, x, y, w, h, borderColor);
		canvas.setColor(topColor);
		// Highlight lines are inset 2 px at each end so they stay inside the outer frame's
		// corners.
		canvas.drawLine(x + 2f, y + 1f, x + w - 3f, y + 1f);
		canvas.setColor(bottomColor);
		canvas.drawLine(x + 2f, y + h - 2f, x + w - 3f, y + h - 2f);
		drawGradient(canvas, x + 1f, y + 2f, w - 2f, h - 4f, topColor, bottomColor, 0f);
		drawFrame(canvas, x + 2f, y + 2f, w - 4f, h - 4f, borderColor);
		return new int[]{(int) x, (int) y, (int) w, (int) h};
	}

 
	public static int[] drawGradientBox(Canvas canvas, float x, float y, float w, float h,
			int frameColor, int fillColor, int topColor, int bottomColor) {
		// Only the outer ring is drawn with the 128/127 blend. The blend is put back to 0, 255, 0
		// before the inner layers, which leaves the canvas in that state afterwards.
		canvas.setBlend(1, 128, 127);
		drawRoundRect(canvas, x, y, w, h, frameColor);
		canvas.setBlend(0, 255, 0);
		drawRoundRect(canvas, x + 1f, y + 1f, w - 2f, h - 2f, fillColor);
		drawGradient(canvas, x + 3f, y + 3f, w - 6f, h - 6f, topColor, bottomColor, 0f);
		return new int[]{(int) x, (int) y, (int) w, (int) h};
	}


	public static int[] drawInsetBox(Canvas canvas, int x, int y, int w, int h,
			int outerColor, int innerColor, int fillColor) {
		setColorRect(canvas, x, y, w - 1, h - 1, outerColor);
		setColorRect(canvas, x + 1, y + 1, w - 3, h - 3, innerColor);
		setClipRect(canvas, x + 2, y + 2, w - 4, h - 4, fillColor);
		return new int[]{x, y, w, h};
	}


	// Fills the inner area with 2-pixel vertical strips whose colour blends from fromColor to toColor.
	public static int[] drawStripedGradientBox(Canvas canvas, int x, int y, int w, int h,
			int outer, int inner, int fromColor, int toColor) {
		drawRoundedBox(canvas, x, y, w, h, outer);
		drawRoundedBox(canvas, x + 1, y + 1, w - 2, h - 2, inner);
		float left = x + 3;
		float top = y + 3;
		float width = w - 6;
		float height = h - 6;
		// Nothing is filled when w or h is 6 or less. Only bits 0-23 of each colour are used, so
		// alpha is ignored.
		if (width > 0f && height > 0f) {
			int fromRed = fromColor >> 16 & 0xff;
			int fromGreen = fromColor >> 8 & 0xff;
			int fromBlue = fromColor & 0xff;
			int toRed = toColor >> 16 & 0xff;
			int toGreen = toColor >> 8 & 0xff;
			int toBlue = toColor & 0xff;
			float right = left + width;
			double red = Interpolator.interpolate(fromRed, toRed, height, 0f, 0f);
			double green = Interpolator.interpolate(fromGreen, toGreen, height, 0f, 0f);
			double blue = Interpolator.interpolate(fromBlue, toBlue, height, 0f, 0f);
			float stripX = left;
			while (stripX < right) {
				canvas.setColor(Canvas.rgb((int) red, (int) green, (int) blue));
				float stripW;
				// Narrows the last strip so the fill never passes right. Width 5 gives strips of
				// 2, 2 and 1.
				if (2f + stripX > right) {
					stripW = right - stripX;
				} else {
					stripW = 2f;
				}
				canvas.fillRect(stripX, top, stripW, height);
				stripX += stripW;
				red = Interpolator.interpolate(fromRed, toRed, width, stripX - left, 0f);
				green = Interpolator.interpolate(fromGreen, toGreen, width, stripX - left, 0f);
				blue = Interpolator.interpolate(fromBlue, toBlue, width, stripX - left, 0f);
			}
		}
		return new int[]{x, y, w, h};
	}
	

 
	/**
	 * Gives one int array per "&"-separated row, each parsed by parseIntList.
	 */
	public static int[][] parseIntRows(String encoded) {
		String[] rows = StringUtil.split(encoded, "&", true, false);
		int[][] result = new int[rows.length][];
		for (int i = 0; i < result.length; i++) {
			result[i] = parseIntList(rows[i]);
		}
		return result;
	}
	

	public static int min(int a, int b) {
		if (a <= b) return a;
		else return b;
	}

	/**
	 * Each op is an int array with the op code at [0]. Arguments start at [3], and readers find
	 * them by position, so the order must stay as written.
	 */
	public static void addOpPair(Vector ops, int a, int b) {
		ops.addElement(new int[]{13, 0, 0, a, b });
	}


	public static void addOpTriple(Vector ops, int a, int b, int c) {
		ops.addElement(new int[]{9, 0, 0, a, b, c });
	}


	public static int lesser(int a, int b) {
		if (a >= b) return b;
		else return a;
	}
	

	/**
	 * Here e goes in slot [2], ahead of the other arguments.
	 */
	public static void addOpSpan(Vector ops, int a, int b, int c, int d, int e) {
		ops.addElement(new int[]{19, 0, e, a, b, c, d });
	}
 

	private static void setColorRect(Canvas canvas, float x, float y, float w, float h, int color) {
		canvas.setColor(color);
		canvas.setClipBounds(x, y, w, h);
	}
	
	
	private static void drawSpriteTiles(Canvas canvas, int x, int y, SpriteDef sprite, int w, int h, int imageIndex) {
		short[] headers = sprite.getHeader(1);
		// Passing -1 for w or h uses one tile's size from header 1. Larger sizes repeat the tile
		// every headers[2] by headers[3] pixels inside the clip.
		if (w == -1) w = headers[2];
		if (h == -1) h = headers[3];
		canvas.setClipInt(x, y, w, h);
		SpriteSet images = sprite.getImages();
		for (int tx = x; tx < x + w; tx += headers[2]) {
			for (int ty = y; ty < y + h; ty += headers[3]) {
				int[][] frames = sprite.getFrames(1);
				for (int fi = 0; fi < frames.length; fi++) {
					int[] frame = frames[fi];
					if (frame[8] != 0) canvas.setMode(1);
					if (frame[9] != 0) canvas.setMode(2);
					int srcX = frame[2];
					int srcY = frame[3];
					int srcW = frame[4];
					int srcH = frame[5];
					canvas.drawSpriteFrame(images.images[imageIndex], tx + frame[6], ty + frame[7], srcX, srcY, srcW, srcH);
					// Puts the mode back to 0 after each flagged part so it does not carry over to
					// the next part.
					if (frame[8] != 0) canvas.setMode(0);
					if (frame[9] != 0) canvas.setMode(0);
				}
			}
		}
		canvas.flush();
	}
	 

 
	private void drawChipGrid(Canvas canvas, Building b, int x, int y, int a, int c) {
		int[][] grid = b.effectGrid;
		if (b.cols * b.rows > 1) {
			grid = b.effectGrid;
		}
		// Cells are laid out on a diamond grid, 30 px across and 15 px down per step. With 2 rows
		// of 3 columns, startX = x - 60 + 30 = x - 30 and startY = y - 30 - 15 = y - 45.
		int startX = x - (grid[0].length - 1) * 30 + (grid.length - 1) * 30;
		int startY = y - (grid[0].length - 1) * 15 - (grid.length - 1) * 15;
		for (int r = 0; r < grid.length; r++) {
			for (int ci = 0; ci < grid[r].length; ci++) {
				int dx = startX + ci * 30 - r * 30;
				int dy = startY + ci * 15 + r * 15;
				if (grid[r][ci] == -1) continue;
				Building unit = units[grid[r][ci]];
				int spriteIndex = unit.baseValue;
				int frame = a;
				// Cells owned by another unit use that cell's countGrid frame when it is not -1.
				// Cells of b itself always use frame a.
				if (unit != b && b.countGrid[r][ci] != -1) frame = b.countGrid[r][ci];
				int imgIdx = unit.maxCount;
				// When c is -1, only frame parts whose field [1] is 5 or more are drawn.
				if (c == -1) {
					int[][] frames = buildingLayer.entries[imgIdx].getFrames(frame);
					for (int fi = 0; fi < frames.length; fi++) {
						if (frames[fi][1] >= 5) {
							buildingLayer.entries[imgIdx].drawFrame(canvas, dx, dy, buildingLayer.images, frame, fi);
						}
					}
				} else {
					buildingLayer.drawEntry(canvas, dx, dy, imgIdx, frame, c);
				}
			}
		}
	}

	public static int[] drawDefaultPanel(Canvas canvas, float x, float y, float w, float h, int level, int flags) {
		return drawBevelBoxFaded(canvas, x, y, w, h,
				Canvas.rgb(108, 151, 248),
				Canvas.rgb(255, 255, 255),
				level, flags, -80f);
	}


	public static int[] drawTriFrame(Canvas canvas, float x, float y, float w, float h,
			int outer, int middle, int inner, int core) {
		canvas.setBlend(1, 128, 127);
		drawRoundRect(canvas, x, y, w, h, outer);
		canvas.setBlend(0, 255, 0);
		drawRoundRect(canvas, x + 1f, y + 1f, w - 2f, h - 2f, middle);
		drawRoundRect(canvas, x + 1f, y + 1f, w - 3f, h - 3f, inner);
		drawRoundRect(canvas, x + 1f, y + 1f, w - 4f, h - 4f, core);
		return new int[]{(int) x, (int) y, (int) w, (int) h};
	}


	public static int[] drawPlainBox(Canvas canvas, int x, int y, int w, int h, int color) {
		setClipRect(canvas, x, y, w, h, color);
		return new int[]{x, y, w, h};
	}


	public static boolean hasFlag(int flag) {
		return hasAccessFlag(flag, 0);
	}


	public static int[] drawTriFrameInt(Canvas canvas, int x, int y, int w, int h,
			int outer, int middle, int inner, int core) {
		drawRoundedBox(canvas, x, y, w, h, outer);
		drawRoundedBox(canvas, x + 1, y + 1, w - 2, h - 2, middle);
		drawGradient(canvas, x + 3, y + 3, w - 6, h - 6, inner, core, 0f);
		return new int[]{x, y, w, h};
	}


	public static int max2(int a, int b) {
		if (a >= b) return a;
		else return b;
	}
	

 
	/**
	 * Only NameNotFoundException is treated as "not installed". Any other exception reaches the
	 * caller.
	 */
	public static boolean isPackageInstalled(String packageName) {
		boolean installed = false;
		PackageManager pm = IApplication.getContext().getPackageManager();
		try {
			pm.getApplicationInfo(packageName, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return installed;
	}


	/**
	 * Returns 1 for 0 and for every negative value, because value / 10 is never above 0 for them.
	 * For example, 12345 gives 5.
	 */
	public static int digitCount(long value) {
		int count = 1;
		while (value / 10 > 0) {
			value /= 10;
			count++;
		}
		return count;
	}


	public static void addOpPoint(Vector ops, int a, int b) {
		ops.addElement(new int[]{16, 0, 0, a, b });
	}
 

	public static void addOpRect(Vector ops, int a, int b, int c) {
		ops.addElement(new int[]{18, 0, 0, a, b, c });
	}


	public static void addOpQuad(Vector ops, int a, int b, int c, int d) {
		ops.addElement(new int[]{14, 0, 0, a, b, c, d });
	}
 

	/**
	 * Writes the count first and then each value in order. An empty array writes only the count.
	 */
	private static byte[] encodeInts(int[] data) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataIO.writeInt(baos, data.length);
		for (int i = 0; i < data.length; i++) {
			DataIO.writeInt(baos, data[i]);
		}
		byte[] result = baos.toByteArray();
		baos.close();
		return result;
	}
	

 
	public static void addOpFrame(Vector ops, int a, int b, int c, int d, int e) {
		// A fixed 50 sits at [5], between b and c.
		ops.addElement(new int[]{20, 0, e, a, b, 50, c, d });
	}
 

	private static void drawRoundRect(Canvas canvas, float x, float y, float w, float h, int color) {
		float ex = x + w;
		float ey = y + h;
		float bw = ex - x;
		float radius = 6f;
		float half = 3f;
		canvas.setColor(color);
		// Three rectangles cover everything but the 3 px corners, and four 90-degree arcs of
		// diameter 6 fill those corners. For w=20 the top strip spans x+3 to x+17.
		canvas.fillRect(x + half, y, bw - half * 2f, half);
		canvas.fillRect(x, y + half, bw, ey - y - half * 2f);
		canvas.fillRect(x + half, ey - half, bw - half * 2f, half);
		canvas.drawArc(x, y, radius, radius, 180f, 90f);
		canvas.drawArc(ex - radius, y, radius, radius, 270f, 90f);
		canvas.drawArc(ex - radius, ey - radius, radius, radius, 0f, 90f);
		canvas.drawArc(x, ey - radius, radius, radius, 90f, 90f);
	}


	public static void drawRoundBorder(Canvas canvas, float x, float y, float w, float h, int c1, int c2) {
		drawGradient(canvas, x, y, w, h, c1, c2, 0f);
	}

 
	public static int[] drawCardPanel(Canvas canvas, float x, float y, float w, float h,
			int outline, int border, int fill, int alpha) {
		// Only the fill is blended. The blend is reset before the outline so that edges and corner
		// dots are drawn at full strength.
		if (alpha != 255) {
			canvas.setBlend(1, alpha, 255 - alpha);
		}
		canvas.setColor(fill);
		canvas.fillRect(x + 1f, y + 1f, w - 2f, h - 2f);
		if (alpha != 255) {
			canvas.setBlend(0, 255, 0);
		}
		canvas.setColor(outline);
		canvas.drawLine(x + 1f, y, x + w - 2f, y);
		canvas.drawLine(x + 1f, y + h - 1f, x + w - 2f, y + h - 1f);
		canvas.drawLine(x, y + 1f, x, y + h - 2f);
		canvas.drawLine(x + w - 1f, y + 1f, x + w - 1f, y + h - 2f);
		canvas.fillRect(x + 1f, y + 1f, 1f, 1f);
		canvas.fillRect(x + 1f, y + h - 2f, 1f, 1f);
		canvas.fillRect(x + w - 2f, y + 1f, 1f, 1f);
		canvas.fillRect(x + w - 2f, y + h - 2f, 1f, 1f);
		canvas.setColor(border);
		canvas.drawLine(x + 2f, y + 1f, x + w - 3f, y + 1f);
		canvas.drawLine(x + 2f, y + h - 2f, x + w - 3f, y + h - 2f);
		canvas.drawLine(x + 1f, y + 2f, x + 1f, y + h - 3f);
		canvas.drawLine(x + w - 2f, y + 2f, x + w - 2f, y + h - 3f);
		canvas.fillRect(x + 2f, y + 2f, 1f, 1f);
		canvas.fillRect(x + 2f, y + h - 3f, 1f, 1f);
		canvas.fillRect(x + w - 3f, y + 2f, 1f, 1f);
		canvas.fillRect(x + w - 3f, y + h - 3f, 1f, 1f);
		return new int[]{(int) x, (int) y, (int) w, (int) h};
	}


	public static int[] drawDialogFrame(Canvas canvas, int x, int y) {
		// Fixed-size dialog. The 99x52 inner box sits 2 px inside the 103x56 frame, and its
		// rectangle is what gets returned.
		drawRoundedBox(canvas, x + 1, y + 1, 103, 56, colorWhite);
		return drawPlainBox(canvas, x + 3, y + 3, 99, 52, Canvas.rgb(78, 78, 78));
	}

  
	/**
	 * Math.abs is applied after %, so a positive bound gives 0 to bound-1. A bound of 0 throws
	 * ArithmeticException.
	 */
	public static int randomInt(int bound) {
		return Math.abs(random.nextInt() % bound);
	}

 
	public static int[] drawRectFrame(Canvas canvas, int x, int y, int w, int h, int color) {
		drawRoundedBox(canvas, x, y, w, h, color);
		return new int[]{x, y, w, h};
	}

 
	public static int[] drawDoubleFrame(Canvas canvas, int x, int y, int w, int h, int c1, int c2) {
		drawRoundedBox(canvas, x, y, w, h, c1);
		drawRoundedBox(canvas, x + 1, y + 1, w - 2, h - 2, c2);
		drawRoundedBox(canvas, x + 2, y + 2, w - 4, h - 4, c1);
		drawRoundedBox(canvas, x + 3, y + 3, w - 6, h - 6, c2);
		return new int[]{x, y, w, h};
	}


	public static Game getInstance() {
		
		if (instance == null) {
			// Game.instance is set before the rest of setup runs, so a nested getInstance call
			// made during setup gets this partly built object instead of creating a second one.
			Game instance = new Game(); 
			Game.instance = instance;
			renderer = Dialog.get();
			instance.platform = IApplication.getProperty("microedition.platform");
			IApplication.getProperty("MIDlet-Jar-URL");
			UrlConfig.initUrls();

			// A failed ResourceIndex.init is printed and setup carries on.
			try {
				ResourceIndex.init();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only the second group list is registered here. The "system"/"save" names in
			// resourceGroups[0] are not passed on.
			ResourceIndex.setGroups(resourceGroups[1]);
			FileSystem.setRootFolder("pelratra/noujou");
			int[] encKey = new int[]{0}; // key placeholder
			byte[] expanded = new byte[4 * encKey.length];
			// Expands each int into four bytes, low byte first: 0x01020304 becomes 04, 03, 02, 01.
			for (int i = 0; i < expanded.length; i++) {
				expanded[i] = (byte) ((encKey[i / 4] >> (i % 4) * 8) & 255);
			}
			ByteUtil.applyKey(expanded);
			ResourceLoader.setChecksums(new long[]{
					1888489139, 1611399865, 2801051160L, 1808295141, 2761474071L, 2534505613L, 31069003, 2230860867L, 758098664, 1068091659,
					874171465, 1324175489, 993169504, 3006330848L, 664727474, 2926480492L, 3577462056L, 906184022, 3491900398L, 949626758,
					3061746431L, 3364685728L, 904761513, 2452658344L, 4188198356L, 1968527186, 1523167900, 1508240233, 1416911673, 3669293032L,
					1637031807, 2740119799L, 397312356, 879297210, 3724125921L, 2217469668L, 2928711961L, 2212429071L, 4066141192L, 625742878,
					1348013988, 1927785034, 199728330, 728210486, 976786921, 98873972, 2811521123L, 2144504443L, 634029043,
					2309013386L, 1766122277, 2410300256L, 2612373199L, 939140465, 613614482, 2989325369L, 3309258413L, 3571378067L});
			GameScreen.initialize();
			Image scratch = null;
			Canvas scratchCanvas = null;
			try {
				scratch = Image.create(4, 4);
				scratchCanvas = scratch.getCanvas();
				scratchCanvas.setColor(Canvas.rgb(0, 0, 0));
				scratchCanvas.fillRect(0f, 0f, 4f, 4f);
				scratchCanvas.setBlend(1, 128, 128);
				scratchCanvas.setColor(Canvas.rgb(255, 255, 255));
				scratchCanvas.fillRect(0f, 0f, 4f, 4f);
				scratchCanvas.setBlend(0, 255, 0);
				instance.showRange = false;
			} finally {
				if (scratchCanvas != null) scratchCanvas.release();
				if (scratch != null) scratch.dispose();
			}

			instance.stageData = new BootForm();
			instance.dataStore = new TitleForm();
			instance.controller = new BattleScreen();
			// Square-root lookup table
			floatCache = new float['\u3000'];
			for (int i = 1; i < floatCache.length; i++) {
				floatCache[i] = (float) (Math.sqrt(i));
			}
		}
		
		return instance;
	}

}
