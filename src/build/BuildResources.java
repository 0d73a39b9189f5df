/*
 * Generates the game's binary data from the text sources. main reads each source and fills three
 * in-memory packs keyed 0, 1 and r, then writes the first two as .pak archives and the third as
 * loose files, followed by silent WAV files. art turns each art.txt line into a PNG, a palette or
 * a .sprite, and tracks turns tracks.txt into level files L<id> in pack 1. All builders encode
 * through DataOutputStream, so multi-byte fields are big-endian except where silence reverses them
 * for WAV. Every pack must be filled before pak runs, which main's order ensures.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Builds the game's data files from the text sources in src/main/data:
 * lang.dat, res_0.pak (menus), res_1.pak (race), the files both packs share and the sounds.
 * Usage: java src/build/BuildResources.java src/main/data target/classes
 */
public class BuildResources {
	/**
	 * Maps each pack key to file names and their contents; LinkedHashMap keeps insertion order,
	 * which fixes the order of entries and data in each .pak.
	 */
	static final Map<String, Map<String, byte[]>> packs = new LinkedHashMap<>();

	public static void main(String[] args) throws IOException {
		Path src = Path.of(args[0]), out = Path.of(args[1]);
		// Every pack key used in art.txt and tracks.txt must be one of these three, as art and
		// tracks look packs up without creating them.
		for (String pack : new String[] { "0", "1", "r" })
			packs.put(pack, new LinkedHashMap<>());
		Files.createDirectories(out);
		Files.write(out.resolve("lang.dat"), lang(lines(src.resolve("lang.txt"))));
		for (String line : lines(src.resolve("art.txt")))
			art(line.split("\\s+"));
		tracks(lines(src.resolve("tracks.txt")));
		Files.write(out.resolve("res_0.pak"), pak(packs.get("0")));
		Files.write(out.resolve("res_1.pak"), pak(packs.get("1")));
		// Pack r is not archived: each of its entries becomes a file of that name in the output
		// directory.
		for (Map.Entry<String, byte[]> file : packs.get("r").entrySet())
			Files.write(out.resolve(file.getKey()), file.getValue());
		for (int i = 0; i < 14; i++)
			Files.write(out.resolve("sound" + i + ".wav"), silence());
	}

	/** The lines of a source file without comments and blank lines. */
	static List<String> lines(Path path) throws IOException {
		List<String> lines = new ArrayList<>();
		// Only lines whose first character is # count as comments; an indented # line is kept.
		for (String line : Files.readAllLines(path, StandardCharsets.UTF_8))
			if (!line.isBlank() && !line.startsWith("#"))
				lines.add(line);
		return lines;
	}

	/** lang.dat: int count, then count texts (writeUTF); ids not listed are empty. */
	static byte[] lang(List<String> lines) throws IOException {
		Map<Integer, String> texts = new LinkedHashMap<>();
		// At least 289 ids are always written, and a larger id raises the count: ids up to 300
		// give 301 entries, with the gaps empty.
		int count = 289;
		for (String line : lines) {
			// Each line is an id, a tab, then the text; a literal backslash-n becomes a newline,
			// and a repeated id keeps its last text.
			int tab = line.indexOf('\t');
			int id = Integer.parseInt(line.substring(0, tab));
			texts.put(id, line.substring(tab + 1).replace("\\n", "\n"));
			count = Math.max(count, id + 1);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(count);
		for (int id = 0; id < count; id++)
			out.writeUTF(texts.getOrDefault(id, ""));
		return bytes.toByteArray();
	}

	/** One line of art.txt: an image (and its .sprite), or a coin palette. */
	static void art(String[] f) throws IOException {
		// Palette lines read: plte, name, pack, one colour; the file holds a single PLTE chunk of
		// three bytes.
		if (f[0].equals("plte")) {
			packs.get(f[2]).put(f[1] + ".plte", chunk("PLTE", palette(new String[] { f[3] })));
			return;
		}
		// Image lines read: name, width, height, cell count, pack, colours, then optionally |
		// followed by sequences and frame data.
		int w = Integer.parseInt(f[1]), h = Integer.parseInt(f[2]), cells = Integer.parseInt(f[3]);
		int bar = List.of(f).indexOf("|");
		int end = bar < 0 ? f.length : bar;
		String[] colours = new String[cells];
		// Cells past the listed colours reuse the last one: with 4 cells and colours f00 0f0, the
		// cells get f00, 0f0, 0f0, 0f0.
		for (int c = 0; c < cells; c++)
			colours[c] = f[Math.min(5 + c, end - 1)];
		Map<String, byte[]> pack = packs.get(f[4]);
		pack.put(f[0] + ".png", png(w, h, colours));
		// A sprite is written only when | appears; each frame is one cell, w / cells wide, and an
		// absent list defaults to -.
		if (bar >= 0)
			pack.put(f[0] + ".sprite", sprite(cells, w / cells, h, bar + 1 < f.length ? f[bar + 1] : "-",
					bar + 2 < f.length ? f[bar + 2] : "-"));
	}

	/** An indexed PNG, one flat opaque colour per cell, cells side by side. */
	static byte[] png(int w, int h, String[] colours) throws IOException {
		// Repeated colours share one palette index, in order of first use.
		List<String> distinct = new ArrayList<>();
		for (String colour : colours)
			if (!distinct.contains(colour))
				distinct.add(colour);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			for (int y = 0; y < h; y++) {
				// Each scanline starts with filter byte 0 (None), then one palette index per
				// pixel; each cell is w / colours.length pixels wide, so w must be a multiple of
				// the cell count for every column to fall in a cell.
				z.write(0);
				for (int x = 0; x < w; x++)
					z.write(distinct.indexOf(colours[x / (w / colours.length)]));
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { (byte) 137, 'P', 'N', 'G', 13, 10, 26, 10 });
		// IHDR: width and height as big-endian ints with only the low 16 bits set, bit depth 8,
		// colour type 3 (indexed), then default compression and filter and no interlace.
		out.write(chunk("IHDR", new byte[] { 0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 3, 0, 0, 0 }));
		out.write(chunk("PLTE", palette(distinct.toArray(new String[0]))));
		// tRNS gives every palette entry alpha 255, so the whole image is opaque.
		byte[] opaque = new byte[distinct.size()];
		Arrays.fill(opaque, (byte) 255);
		out.write(chunk("tRNS", opaque));
		out.write(chunk("IDAT", raw.toByteArray()));
		out.write(chunk("IEND", new byte[0]));
		return bytes.toByteArray();
	}

	/** RGB triples from colours written as three hex digits. */
	static byte[] palette(String[] colours) {
		byte[] rgb = new byte[colours.length * 3];
		for (int i = 0; i < rgb.length; i++)
			rgb[i] = (byte) (Character.digit(colours[i / 3].charAt(i % 3), 16) * 17);
		return rgb;
	}

	/** A whole PNG chunk: length, type, data, CRC. */
	static byte[] chunk(String type, byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		CRC32 crc = new CRC32();
		// The CRC covers the type and data but not the leading 4-byte length.
		crc.update(bytes.toByteArray(), 4, data.length + 4);
		out.writeInt((int) crc.getValue());
		return bytes.toByteArray();
	}

	/** A .sprite: frames (cell, transform), sequences, then frame data. */
	static byte[] sprite(int frames, int w, int h, String sequences, String data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ByteArrayOutputStream.write keeps only the low 8 bits, so every count and value in a
		// sprite must fit in 0-255.
		out.write(frames);
		out.write(w);
		out.write(h);
		for (int f = 0; f < frames; f++) {
			// Frame f shows cell f with transform 0.
			out.write(f);
			out.write(0);
		}
		String[] groups = groups(sequences);
		out.write(groups.length);
		for (String group : groups) {
			// Sequences are separated by ; and their frame numbers by commas, each prefixed by its
			// length: 0,1;2,3 gives 2, then 2 0 1, then 2 2 3.
			out.write(group.split(",").length);
			for (String value : group.split(","))
				out.write(Integer.parseInt(value));
		}
		groups = groups(data);
		// Only the first group's length is written as the values per frame, so every group must
		// hold as many values.
		out.write(groups.length == 0 ? 0 : groups[0].split(",").length);
		for (String group : groups)
			for (String value : group.split(","))
				out.write(Integer.parseInt(value));
		return out.toByteArray();
	}

	static String[] groups(String list) {
		return list.equals("-") ? new String[0] : list.split(";");
	}

	/** The level files L<id> from tracks.txt (format of RaceLevel.loadRoad and loadObjects). */
	static void tracks(List<String> lines) throws IOException {
		for (int i = 0; i < lines.size(); i++) {
			String[] f = lines.get(i).split("\\s+");
			List<String[]> objects = new ArrayList<>();
			// The object lines directly below a track line belong to that track; ++i consumes
			// them, so the outer loop resumes at the next track.
			while (i + 1 < lines.size() && lines.get(i + 1).startsWith("object"))
				objects.add(lines.get(++i).split("\\s+"));
			// Track lines read: a leading word, id, road width, texture digits, then the pieces.
			packs.get("1").put("L" + f[1], level(Integer.parseInt(f[2]), f[3], List.of(f).subList(4, f.length), objects));
		}
	}

	static byte[] level(int width, String textures, List<String> pieces, List<String[]> objects) throws IOException {
		List<double[]> points = new ArrayList<>();
		List<Integer> heights = new ArrayList<>();
		// Heading is in degrees, with 0 pointing to -y; 90 makes the first segment run along +x.
		double x = 0, y = 0, heading = 90;
		points.add(new double[] { 0, 0 });
		heights.add(128);
		for (String piece : pieces) {
			// A piece starting with T is turn x count, the turn being per segment (e.g. T30x3);
			// any other piece is a count with an optional H and hill, so S8H20 gives 8 segments
			// and hill 20.
			String[] p = piece.substring(1).split("[xH]");
			int n = Integer.parseInt(p[piece.charAt(0) == 'T' ? 1 : 0]);
			double turn = piece.charAt(0) == 'T' ? Double.parseDouble(p[0]) : 0;
			int hill = piece.contains("H") ? Integer.parseInt(p[1]) : 0;
			for (int s = 1; s <= n; s++) {
				// Each segment is 32 units long and is steered by the heading at its midpoint:
				// T30x3 uses 105, 135 and 165 degrees and leaves the heading at 180.
				double h = Math.toRadians(heading + turn * (s - 0.5));
				x += 32 * Math.sin(h);
				y -= 32 * Math.cos(h);
				points.add(new double[] { x, y });
				// The squared sine makes the hill 0 at both ends of a piece and highest at its
				// middle: with n 4 and hill 20, the heights are 138, 148, 138, 128.
				heights.add(128 + (int) Math.round(hill * Math.pow(Math.sin(Math.PI * s / n), 2)));
			}
			heading += turn * n;
		}
		// The pieces must lead back to the origin, as the road is a closed loop.
		if (Math.hypot(x, y) > 0.01)
			throw new IllegalStateException("track does not close: " + pieces);
		int n = points.size();
		List<List<int[]>> entries = new ArrayList<>();
		for (int i = 0; i < n; i++)
			entries.add(new ArrayList<>());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeShort(n);
		for (int i = 0; i < n; i++) {
			// The last point closes the loop, so index n - 1 maps to 0 and repeats the first
			// point's exact values instead of the slightly drifted end.
			double[] point = points.get(i % (n - 1));
			// Coordinates are stored as fixed point, scaled by 1024.
			out.writeInt((int) Math.round(point[0] * 1024));
			out.writeInt((int) Math.round(point[1] * 1024));
			out.write(width);
			out.write(heights.get(i % (n - 1)));
			// Texture digits cycle along the road: with 01, segments alternate between textures 0
			// and 1.
			out.write(textures.charAt(i % (n - 1) % textures.length()) - '0');
		}
		out.write(objects.size());
		for (int o = 0; o < objects.size(); o++) {
			String[] f = objects.get(o);
			int kind = Integer.parseInt(f[1]);
			out.writeByte(kind);
			// Object lines read: object, kind, name, comma-separated data or -, then placements;
			// only kinds up to 3 store the name.
			if (kind <= 3)
				out.writeUTF(f[2]);
			String[] data = f[3].equals("-") ? new String[0] : f[3].split(",");
			out.write(data.length);
			for (String value : data)
				out.write(Integer.parseInt(value));
			for (int k = 4; k < f.length; k++) {
				// A placement is a segment or a first-last range, then / and one value, or two for
				// kind 3; 3-5/2 adds object o with value 2 to segments 3, 4 and 5.
				String[] place = f[k].split("/");
				String[] range = place[0].split("-");
				for (int s = Integer.parseInt(range[0]); s <= Integer.parseInt(range[range.length - 1]); s++)
					entries.get(s).add(kind == 3 ? new int[] { o, Integer.parseInt(place[1]), Integer.parseInt(place[2]) }
							: new int[] { o, Integer.parseInt(place[1]) });
			}
		}
		// After the objects, each of the n points lists its entries: a count, then the object
		// index and values of each entry.
		for (List<int[]> list : entries) {
			out.write(list.size());
			for (int[] entry : list)
				for (int value : entry)
					out.write(value);
		}
		return bytes.toByteArray();
	}

	/** A pack: short header size, short count, count x (UTF name, int offset, int size), then the files in order. */
	static byte[] pak(Map<String, byte[]> files) throws IOException {
		// The header is 4 bytes for the two shorts plus, per entry, a 2-byte length, the name and
		// two ints; the UTF-8 length matches writeUTF for names without NUL or characters outside
		// the BMP.
		int header = 4;
		for (String name : files.keySet())
			header += 2 + name.getBytes(StandardCharsets.UTF_8).length + 8;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(header);
		out.writeShort(files.size());
		// Offsets count from the end of the header: a single 100-byte file named a.png gives
		// header 19, offset 0, and data starting at byte 19.
		int offset = 0;
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			out.writeUTF(file.getKey());
			out.writeInt(offset);
			out.writeInt(file.getValue().length);
			offset += file.getValue().length;
		}
		for (byte[] data : files.values())
			out.write(data);
		return bytes.toByteArray();
	}

	/** A silent sound: 0.1 s of 8 kHz 8-bit mono PCM in a WAV file (little-endian fields). */
	static byte[] silence() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("RIFF");
		// DataOutputStream is big-endian, so each WAV field is byte-reversed; 36 + 800 is the RIFF
		// size counted after this field.
		out.writeInt(Integer.reverseBytes(36 + 800));
		out.writeBytes("WAVEfmt ");
		// fmt fields: size 16, PCM format 1 and 1 channel packed as two shorts, 8000 Hz, 8000
		// bytes/s, then block align 1 and 8 bits packed the same way.
		for (int field : new int[] { 16, 1 | 1 << 16, 8000, 8000, 1 | 8 << 16 })
			out.writeInt(Integer.reverseBytes(field));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(800));
		// 800 samples at 8000 Hz last 0.1 s; 128 is the midpoint of unsigned 8-bit PCM, that is,
		// silence.
		for (int i = 0; i < 800; i++)
			out.write(128);
		return bytes.toByteArray();
	}
}
