package ralrarex.android.ui;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import ralrarex.android.util.ArchiveReader;
import ralrarex.android.util.StringUtil;

/**
 * A set of sprites with their images, cells and sounds, loaded from one ZIP archive holding:
 * <ul>
 * <li>"0.png", "1.png", ...: images[0], images[1], ... (numbered from 0, no gaps).</li>
 * <li>the frame table, entry "img.inf" (or the first constructor argument): UTF-8 text, one sprite
 * part a line, whole numbers separated by commas, TABs or spaces; blank lines and lines that start
 * with '#' are skipped. A line is <code>sprite frame image sx sy sw sh ox oy flipH flipV</code>,
 * and the line without its first number is the part row that SpriteFrame.getPart returns:
 * [0] frame, [1] image index (negative: a marker that is not drawn), [2..5] source x, y, width,
 * height, [6..7] offset from the draw position, [8] mirrored left-right, [9] upside down (wins
 * over [8]); missing numbers are 0, further numbers stay in the row. frames[sprite] holds frames 0
 * to the highest frame named, drawn part by part in line order; a frame without lines draws
 * nothing, a sprite without lines is null.</li>
 * <li>optionally the sound list, entry "se.inf" (or the second constructor argument): one sound a
 * line, an entry name (an OGG file in the archive) and a channel, 0 music or 1 effects (1 when
 * left out); sounds[i] plays the entry of line i.</li>
 * </ul>
 * cells holds one cell per sprite.
 */
public final class SpriteSet {
	public SpriteFrame[] frames;
	public Image[] images;
	/** Other names of images that some callers read (the same array). */
	public Image[] palette, sheet, a, image, iconFrame;
	/** Other names of frames (the same array). */
	public SpriteFrame[] b, animations, sprites, layouts, frameSets, parts, data, entries, icons;
	public Sound[] sounds;
	public Cell[] cells;
	private final String frameTable, soundList;

	public SpriteSet() {
		this("img.inf", "se.inf");
	}

	/** A set whose frame table and sound list have these entry names. */
	public SpriteSet(String frameTable, String soundList) {
		this.frameTable = frameTable;
		this.soundList = soundList;
		init();
	}

	/** Empties the set; returns it. */
	public SpriteSet init() {
		frames = new SpriteFrame[0];
		images = palette = sheet = a = image = iconFrame = new Image[0];
		b = animations = sprites = layouts = frameSets = parts = data = entries = icons = frames;
		sounds = new Sound[0];
		cells = new Cell[0];
		return this;
	}

	public void load(byte[] data) {
		load(new ByteArrayInputStream(data));
	}

	public void load(InputStream in) {
		ArchiveReader archive = new ArchiveReader(in);
		Vector<Image> imgs = new Vector<Image>();
		for (byte[] png; (png = archive.read(imgs.size() + ".png")) != null;) {
			imgs.addElement(Image.create(png));
		}
		images = palette = sheet = a = image = iconFrame = imgs.toArray(new Image[imgs.size()]);
		Vector<Vector<int[]>> sprites = new Vector<Vector<int[]>>();
		for (String[] f : rows(archive, frameTable)) {
			int[] row = new int[Math.max(10, f.length - 1)];
			for (int i = 1; i < f.length; i++) {
				row[i - 1] = Integer.parseInt(f[i]);
			}
			int s = Integer.parseInt(f[0]);
			if (s >= sprites.size()) {
				sprites.setSize(s + 1);
			}
			if (sprites.elementAt(s) == null) {
				sprites.setElementAt(new Vector<int[]>(), s);
			}
			sprites.elementAt(s).addElement(row);
		}
		frames = b = animations = this.sprites = layouts = frameSets = parts = data = entries = icons = new SpriteFrame[sprites.size()];
		cells = new Cell[frames.length];
		for (int s = 0; s < frames.length; s++) {
			frames[s] = sprites.elementAt(s) == null ? null : new SpriteFrame(this, sprites.elementAt(s));
			cells[s] = new Cell();
		}
		Vector<String[]> list = rows(archive, soundList);
		sounds = new Sound[list.size()];
		for (int i = 0; i < sounds.length; i++) {
			String[] f = list.elementAt(i);
			sounds[i] = new Sound(archive.read(f[0]), f.length > 1 ? Integer.parseInt(f[1]) : 1);
		}
	}

	/** Draws frame frame of sprite sprite at x, y. */
	public void drawSprite(Canvas g, float x, float y, int sprite, int frame) {
		frames[sprite].draw(g, x, y, images, frame);
	}

	/** Loads the set stored under the name in the game data (RecordStore 1; ResourceIndex names). */
	public void load(String name) {
		for (int i = 0; ; i++) {
			if (name.equals(ralrarex.android.data.ResourceIndex.getName(i))) {
				load(ralrarex.android.resource.RecordStore.readRecord(1, i));
				return;
			}
		}
	}

	/** drawSprite(g, x, y, sprite, 0). */
	public void a(Canvas g, float x, float y, int sprite) {
		drawSprite(g, x, y, sprite, 0);
	}

	/** Frees the images and stops the sounds; the set is empty afterwards. */
	public void release() {
		for (Image image : images) {
			if (image != null) {
				image.dispose();
			}
		}
		for (Sound sound : sounds) {
			sound.stop();
		}
		init();
	}

	private static Vector<String[]> rows(ArchiveReader archive, String name) {
		Vector<String[]> rows = new Vector<String[]>();
		String[] lines = StringUtil.readEntryLines(archive, name);
		for (int i = 0; lines != null && i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() > 0 && !line.startsWith("#")) {
				rows.addElement(line.split("[,\t ]+"));
			}
		}
		return rows;
	}

	/** A cell of the set: a value and a state that the game gives it. */
	public static final class Cell {
		private int value, state;

		public void setValue(int value) {
			this.value = value;
		}

		public void setState(int state) {
			this.state = state;
		}
	}
}
