import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the resource pack, restable.dat and res0.dat, into the given folder
 * (the classes, so that the MIDlet JAR carries them): ids 0..101 in the
 * formats, tiles and phases that MIDletApp and GameScreen read. Art is a blank
 * placeholder, flat rectangles; sounds are the shortest valid MIDI file.
 */
public class ResourcePack {

	/**
	 * ids 0..101; write() reads every one of them, so each must be set by main before it runs.
	 */
	static final int COUNT = 102;
	static final byte[][] res = new byte[COUNT][];

	// palette of every image; entries 4, 21, 24 and 30 are the player's colours
	static final int[] PALETTE = { 0x000000, 0xFFFFFF, 0x6BFFFF, 0x000080, 0x404040, 0xC00000, 0x6E49AA,
			0xFFFF00, 0x808080, 0x2060C0, 0xFFC000, 0x20A020, 0x805020, 0xA0A0A0, 0xFF8000, 0x00C0C0,
			0xC000C0, 0x604000, 0x004000, 0x400000, 0x6B4A52, 0xE0E0E0, 0xFFD0A0, 0x303060, 0xB0B0B0,
			0x80FF80, 0xFF80FF, 0x8080FF, 0x208080, 0x800080, 0x202020, 0xC0C080 };
	/**
	 * Indices into PALETTE, one per band of the sprite sheet, top band first.
	 */
	static final int[] PLAYER_COLOURS = { 21, 24, 30, 4 };

	// tiles
	static final int GROUND = 1, LOW_BAR_GROUND = 3, HAZARD = 9, RAIL = 13, LANDING = 21, RAMP_LEFT = 29,
			RAMP_RIGHT = 30, WALL = 33, BAR = 82;
	// segment kinds, indices in resource 62
	static final int FLAT = 0, RAILS = 1, RAMP = 2, LOW_BAR = 3, HAZARDS = 4, WALLS = 5, GAP = 6, LANDINGS = 7;
	// item types
	static final int ENERGY = 1, WHEEL = 2, ROLLING = 3, LETTER = 4, BOUNCING = 5;

	// player sprites
	static final int ROLL = 0, DUCK = 1, AIR = 2, CRASH = 3, GRIND = 4, BACK = 5, TRICK = 6;
	// script flags: trick keys taken, walls checked, ground contact
	static final int KEYS = 1, WALL_CHECK = 2, GROUND_CONTACT = 4;

	public static void main(String[] args) throws IOException {
		images();
		script();
		sprites();
		levels();
		// A header chunk of 6 bytes (format 0, one track, 96 ticks per quarter note), then a
		// 4-byte track that holds only delta 0 and the end-of-track event FF 2F 00.
		byte[] midi = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0,
				(byte) 0xFF, 0x2F, 0 };
		// The nine sound ids share one array; write() copies its bytes once per id, so res0.dat
		// holds nine copies.
		for (int id = 93; id <= 101; id++)
			res[id] = midi;
		// args[0] is the output folder; without it this throws before anything is written.
		write(args[0]);
	}

	static void images() throws IOException {
		// Every colour given to png must be below 32, the palette's length, or the PNG indexes
		// past its palette.
		res[0] = png(80, 40, 5); // logo
		res[1] = png(16, 16, 1); // background of screen 1005
		res[2] = png(176, 83, 6); // menu/title banner and the strip under the title
		// sprite sheet: six player frames of 16x24 in four bands, then the items
		byte[] player = new byte[112 * 24];
		// n / 112 is the row and every 6 rows make a band, so rows 0-5 take entry 21, rows 6-11
		// take 24, rows 12-17 take 30 and rows 18-23 take 4.
		for (int n = 0; n < player.length; n++)
			player[n] = (byte) PLAYER_COLOURS[n / 112 / 6];
		res[3] = png(112, 24, player);
		res[4] = png(84, 12, 10);
		// Fills ids 5..9 and 12..16; 10 and 11 are set after the loop.
		for (int world = 0; world < 5; world++) {
			res[5 + world] = png(88, 24, 9 + world); // far background tiles
			res[12 + world] = png(120, 50, 11 + world); // world banners
		}
		res[10] = png(176, 100, 3); // character select background
		res[11] = png(24, 12, 7); // arrows: left half, right half
		res[17] = png(120, 108, 12); // tile set: 10 x 9 tiles of 12x12
		res[18] = png(120, 40, 7); // title
		// Character 6, id 25, is drawn grey (entry 8) as the locked one; the others take entries
		// 16 to 21.
		for (int character = 0; character < 7; character++)
			res[19 + character] = png(40, 50, character == 6 ? 8 : 16 + character); // portraits, 25 locked
		res[26] = png(88, 16, 28); // near background tile
		res[27] = png(60, 30, 31); // HUD strip
		res[28] = png(16, 16, 23); // wallpaper of the text screens
	}

	/** Phase script (29) and phase start table (30) */
	static void script() {
		ByteArrayOutputStream script = new ByteArrayOutputStream();
		byte[] start = new byte[23];
		// Six rising steps, 26 up in all, while walls are checked; every phase that uses them then
		// falls in phase 3.
		int[] rise = { -6, -6, -5, -4, -3, -2 };
		// Each phase 0..22 appears exactly once, so every slot of start is set; the order only
		// decides where each phase lies in the script.
		int[] phases = { 0, 1, 2, 3, 4, 5, 19, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 20, 21, 22 };
		for (int phase : phases) {
			// Each entry is 4 bytes, so this is an entry index; the byte cast keeps 8 bits, and
			// this script comes to 90 entries.
			start[phase] = (byte) (script.size() / 4);
			switch (phase) {
			case 1: // roll forward
				loop(script, ROLL, 0, KEYS | GROUND_CONTACT);
				break;
			case 2: // jump
			case 7: // tricks 1 and 2
			case 8:
			case 9: // tricks 7 and 9, the ramp's flip
			case 10:
			case 15: // trick 3
			case 16:
				for (int dy : rise)
					entry(script, phase == 2 ? AIR : TRICK, 0, dy, WALL_CHECK);
				next(script, 3);
				break;
			case 3: // fall
				// The fall speeds up by one each tick, from 1 to 4, then holds at 5.
				entry(script, AIR, 0, 1, GROUND_CONTACT);
				entry(script, AIR, 0, 2, GROUND_CONTACT);
				entry(script, AIR, 0, 3, GROUND_CONTACT);
				entry(script, AIR, 0, 4, GROUND_CONTACT);
				loop(script, AIR, 5, GROUND_CONTACT);
				break;
			case 4: // landing
				entry(script, DUCK, 0, 0, GROUND_CONTACT);
				next(script, 1);
				break;
			case 5: // grind start
				entry(script, GRIND, 0, 0, KEYS | GROUND_CONTACT);
				next(script, 19);
				break;
			case 19: // grind
				loop(script, GRIND, 0, KEYS | GROUND_CONTACT);
				break;
			case 6: // crash
				loop(script, CRASH, 0, 0);
				break;
			case 11: // turn backward
				entry(script, BACK, 0, 0, GROUND_CONTACT);
				next(script, 12);
				break;
			case 12: // roll backward
				loop(script, BACK, 0, KEYS | GROUND_CONTACT);
				break;
			case 13: // turn forward
				entry(script, ROLL, 0, 0, GROUND_CONTACT);
				next(script, 1);
				break;
			// Eight ticks of ducking, then rolling on.
			case 14: // duck
				for (int n = 0; n < 8; n++)
					entry(script, DUCK, 0, 0, GROUND_CONTACT);
				next(script, 1);
				break;
			case 21: // end of level rolling backward
				entry(script, BACK, 0, 0, 0);
				next(script, 20);
				break;
			case 22: // game over
				loop(script, CRASH, 0, 0);
				break;
			default: // 0 not used, 17 title roll, 18 waiting at the start, 20 end of level
				loop(script, ROLL, 0, 0);
				break;
			}
		}
		res[29] = script.toByteArray();
		res[30] = start;
	}

	static void entry(ByteArrayOutputStream script, int sprite, int dx, int dy, int flags) {
		// write(int) keeps the low 8 bits, so dy -6 is stored as 0xFA and the markers -1 and -2 as
		// 0xFF and 0xFE.
		script.write(sprite);
		script.write(dx);
		script.write(dy);
		script.write(flags);
	}

	/** one entry repeated for ever */
	static void loop(ByteArrayOutputStream script, int sprite, int dy, int flags) {
		entry(script, sprite, 0, dy, flags);
		// The -2 marker closes the loop; its dx byte holds 1 and the rest are 0.
		entry(script, -2, 1, 0, 0);
	}

	static void next(ByteArrayOutputStream script, int phase) {
		// The -1 marker carries the phase to go on with in its dx byte.
		entry(script, -1, phase, 0, 0);
	}

	/** Sprite table (31): source x, y, width, height, anchor x, y */
	static void sprites() {
		// 37 entries of 6 bytes; entries not set here (7 to 29 and 35) stay all zero.
		byte[] table = new byte[37 * 6];
		// Frames are 16 wide at x = 16 * n and anchored at the bottom centre: anchor x 8, anchor y
		// equal to the height.
		int[][] player = { { 0, 0, 16, 24, 8, 24 }, { 16, 10, 16, 14, 8, 14 }, { 32, 0, 16, 22, 8, 22 },
				{ 48, 14, 16, 10, 8, 10 }, { 64, 2, 16, 22, 8, 22 }, { 80, 0, 16, 24, 8, 24 },
				{ 96, 0, 16, 20, 8, 20 } };
		for (int n = 0; n < player.length; n++)
			sprite(table, n, player[n]);
		// items on sheet 4, which starts 24 rows down
		sprite(table, 30, new int[] { 0, 24, 11, 11, 5, 11 }); // bonus letter
		sprite(table, 31, new int[] { 12, 24, 8, 12, 4, 12 }); // energy drink
		sprite(table, 32, new int[] { 24, 24, 10, 10, 5, 10 }); // wheel
		sprite(table, 33, new int[] { 36, 24, 12, 12, 6, 12 }); // rolling obstacle
		sprite(table, 34, new int[] { 48, 24, 12, 12, 6, 12 });
		sprite(table, 36, new int[] { 60, 24, 12, 12, 6, 12 }); // bouncing obstacle
		res[31] = table;
	}

	static void sprite(byte[] table, int index, int[] values) {
		for (int n = 0; n < 6; n++)
			table[index * 6 + n] = (byte) values[n];
	}

	/** Segments (62), levels (32..61) and their items (63..92) */
	static void levels() throws IOException {
		// 8 kinds, each of 11 columns of 8 bytes; only byte 5 (the row above) and byte 6 (the
		// ground row) are ever set.
		byte[] segments = new byte[8 * 88];
		for (int kind = 0; kind < 8; kind++)
			for (int col = 0; col < 11; col++) {
				int at = kind * 88 + col * 8;
				// Ground goes in first, so the kind checks below replace it in their columns.
				segments[at + 6] = GROUND;
				boolean middle = col == 5 || col == 6;
				if (kind == RAILS && col >= 1 && col <= 9)
					segments[at + 5] = RAIL;
				if (kind == RAMP && (col == 2 || col == 3))
					segments[at + 6] = (byte) (col == 2 ? RAMP_LEFT : RAMP_RIGHT);
				if (kind == LOW_BAR && middle) {
					segments[at + 5] = (byte) BAR;
					segments[at + 6] = LOW_BAR_GROUND;
				}
				if (kind == HAZARDS && middle)
					segments[at + 6] = HAZARD;
				if (kind == WALLS && col == 6)
					segments[at + 6] = WALL;
				// Tile 0 leaves the two middle columns open.
				if (kind == GAP && middle)
					segments[at + 6] = 0;
				if (kind == LANDINGS && col >= 4 && col <= 6) {
					segments[at + 5] = LANDING;
					segments[at + 6] = WALL;
				}
			}
		res[62] = segments;

		// Level n takes hurdles[n % 5]: level 0 has landings, level 4 the gap, level 5 landings
		// again.
		int[] hurdles = { LANDINGS, LOW_BAR, HAZARDS, WALLS, GAP };
		// The segments are flat, rails, ramp, flat, the hurdle, flat, the same for all 30 levels.
		for (int level = 0; level < 30; level++) {
			// grind ticks, landings, then the segments
			res[32 + level] = new byte[] { 0, 4, 0, 1, FLAT, RAILS, RAMP, FLAT, (byte) hurdles[level % 5], FLAT };
			ByteArrayOutputStream items = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(items);
			// x and y are stored as 2/3 of the map position; 79 is the ground
			item(out, 80, 79, WHEEL);
			item(out, 120, 79, ENERGY);
			item(out, 200, 30, LETTER); // over the rail
			item(out, 460, 79, WHEEL); // after the ramp
			item(out, 500, 79, BOUNCING);
			item(out, 540, 79, WHEEL);
			item(out, 640, 79, ROLLING); // after the hurdle
			item(out, 700, 79, WHEEL);
			res[63 + level] = items.toByteArray();
		}
	}

	static void item(DataOutputStream out, int x, int y, int type) throws IOException {
		// (2v + 2) / 3 is 2v/3 rounded up: x 80 gives 54 and y 79 gives 53. writeShort is
		// big-endian, unlike restable.dat.
		out.writeShort((x * 2 + 2) / 3);
		out.writeShort((y * 2 + 2) / 3);
		out.writeByte(type);
	}

	static byte[] png(int width, int height, int colour) throws IOException {
		byte[] pixels = new byte[width * height];
		// The cast keeps the low 8 bits, which are taken as a palette index.
		java.util.Arrays.fill(pixels, (byte) colour);
		return png(width, height, pixels);
	}

	/** An 8-bit indexed PNG with the common palette */
	static byte[] png(int width, int height, byte[] pixels) throws IOException {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(header);
		out.writeInt(width);
		out.writeInt(height);
		// Bit depth 8 and colour type 3 (indexed), then compression, filter and interlace all 0.
		out.write(new byte[] { 8, 3, 0, 0, 0 });
		chunk(file, "IHDR", header.toByteArray());
		// 32 entries make 96 bytes of RGB; the byte casts drop the higher bits of each int.
		byte[] palette = new byte[PALETTE.length * 3];
		for (int n = 0; n < PALETTE.length; n++) {
			palette[n * 3] = (byte) (PALETTE[n] >> 16);
			palette[n * 3 + 1] = (byte) (PALETTE[n] >> 8);
			palette[n * 3 + 2] = (byte) PALETTE[n];
		}
		chunk(file, "PLTE", palette);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(data);
		for (int y = 0; y < height; y++) {
			// Each scanline must start with its filter type byte; pixels must hold width * height
			// bytes.
			deflater.write(0); // no filter
			deflater.write(pixels, y * width, width);
		}
		// close finishes the zlib stream; reading data before it would give a truncated IDAT.
		deflater.close();
		chunk(file, "IDAT", data.toByteArray());
		chunk(file, "IEND", new byte[0]);
		return file.toByteArray();
	}

	static void chunk(ByteArrayOutputStream file, String type, byte[] data) throws IOException {
		DataOutputStream out = new DataOutputStream(file);
		// The length counts the data only, and the CRC covers type and data but not the length;
		// all are big-endian as PNG needs.
		out.writeInt(data.length);
		byte[] typeBytes = type.getBytes("US-ASCII");
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}

	/** restable.dat: little-endian count, data size, then offset and size per id */
	static void write(String folder) throws IOException {
		new java.io.File(folder).mkdirs();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int[] table = new int[2 + 2 * COUNT];
		table[0] = COUNT;
		for (int id = 0; id < COUNT; id++) {
			// Offsets run on in id order, so each id's bytes start where the previous id's ended.
			table[2 + 2 * id] = data.size();
			table[3 + 2 * id] = res[id].length;
			data.write(res[id]);
		}
		// restable.dat thus comes to (2 + 2 * 102) * 4 = 824 bytes.
		table[1] = data.size();
		try (FileOutputStream out = new FileOutputStream(folder + "/restable.dat")) {
			// Each int is written low byte first.
			for (int value : table)
				for (int shift = 0; shift < 32; shift += 8)
					out.write(value >> shift);
		}
		try (FileOutputStream out = new FileOutputStream(folder + "/res0.dat")) {
			data.writeTo(out);
		}
	}
}
