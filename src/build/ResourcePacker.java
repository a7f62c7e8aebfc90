/*
 * Packs the sectioned text in main.txt and the question lines in dom.txt into two binary
 * resources, main.tmr and dom.tmr, and writes loose PNG pictures beside them in the output folder.
 * main does everything in one pass. readSections splits the source into named sections, filled and
 * drawFont render pictures through png, and writeStrings writes counted string lists. The font
 * line both renders the glyph sheet and fills glyphData, so it has to be read before the glyph
 * table is written. Image flags go into the flag table first and layout flags after them, each
 * group in source order.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Build tool, run by Maven before compiling: packs the plain text sources in src/main/data into the
 * resource files the MIDlet reads (/main.tmr, /dom.tmr) and writes the pictures it loads by name.
 * The formats follow ResourceReader and the order of reads in QuizScreen.initialize.
 * Usage: java ResourcePacker.java <data folder> <classes folder>
 */
class ResourcePacker
{
	// The font's rows are texts 16..20 and its pixels are kept in bytes by QuizScreen.glyphTable.
	static final int FONT_FIRST_TEXT = 16;
	static final int FONT_ROWS = 5;
	static final int FONT_PITCH = 13;
	/**
	 * Serves both as the glyph sheet's width and as the widest a font row may be, so every
	 * right-edge x stored in glyphData fits a signed byte, from 0 to 127.
	 */
	static final int BYTE_LIMIT = 127;

	public static void main(String[] args) throws IOException
	{
		File data = new File(args[0]);
		File out = new File(args[1]);
		out.mkdirs();
		Map<String, List<String>> sections = readSections(new File(data, "main.txt"));
		List<String> texts = sections.get("texts");
		// Blank lines are dropped, so questions.size() is both the record count written to dom.tmr
		// and the number of numbered copies made for a %d picture name.
		List<String> questions = Files.readAllLines(new File(data, "dom.txt").toPath(), StandardCharsets.US_ASCII);
		questions.removeIf(String::isEmpty);

		List<Integer> flags = new ArrayList<>();
		List<String> names = new ArrayList<>();
		List<byte[]> stored = new ArrayList<>();
		int[] glyphData = null;
		for (String line : sections.get("images"))
		{
			// Fields are separated by whitespace: name and flag, then either the word font and a
			// hex colour, or width, height and a hex colour.
			String[] f = line.split("\\s+");
			int flag = Integer.parseInt(f[1]);
			byte[] png;
			if (f[2].equals("font"))
			{
				// Four header slots plus one slot per character of the font rows; for example,
				// rows of 20, 18, 22, 19 and 21 characters give 4 + 100 = 104 ints.
				glyphData = new int[4 + String.join("", texts.subList(FONT_FIRST_TEXT, FONT_FIRST_TEXT + FONT_ROWS)).length()];
				png = drawFont(texts, Integer.parseInt(f[3], 16), glyphData);
			}
			else
			{
				png = filled(Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4], 16));
			}
			flags.add(flag);
			names.add(f[0]);
			// A zero flag embeds the PNG in main.tmr, in the same order as the names. Any other
			// flag writes it as its own file under that name, but the name is still listed.
			if (flag == 0)
				stored.add(png);
			else
				Files.write(new File(out, f[0]).toPath(), png);
		}
		// Layout lines contribute only their flag, after all image flags, so the first entries of
		// the flag table line up with the image names.
		for (String line : sections.get("layout"))
			flags.add(Integer.parseInt(line.split("\\s+")[1]));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream main = new DataOutputStream(bytes);
		writeStrings(main, texts);
		// main.tmr holds, in order: texts, the flag count and flags, image names, embedded PNGs
		// each led by an int length, the glyph table, then the about and help lines.
		main.writeShort(flags.size());
		for (int flag : flags)
			main.writeInt(flag);
		writeStrings(main, names);
		for (byte[] png : stored)
		{
			main.writeInt(png.length);
			main.write(png);
		}
		main.writeShort(glyphData.length);
		for (int value : glyphData)
			main.writeInt(value);
		writeStrings(main, sections.get("about"));
		writeStrings(main, sections.get("help"));
		Files.write(new File(out, "main.tmr").toPath(), bytes.toByteArray());

		// Resetting the shared buffer keeps main.tmr's bytes out of dom.tmr; the main stream is
		// not written to again.
		bytes.reset();
		DataOutputStream dom = new DataOutputStream(bytes);
		dom.writeShort(questions.size());
		for (String question : questions)
		{
			// Questions are stored as a short length plus raw ASCII bytes rather than with
			// writeUTF, so the length counts one byte per character.
			dom.writeShort(question.length());
			dom.write(question.getBytes(StandardCharsets.US_ASCII));
		}
		Files.write(new File(out, "dom.tmr").toPath(), bytes.toByteArray());

		// Plain pictures loaded by name; a name with %d is written once per question, from 101 on.
		for (String line : sections.get("files"))
		{
			String[] f = line.split("\\s+");
			byte[] png = filled(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3], 16));
			// With five questions, a name such as q%d.png is written as q101.png through q105.png,
			// all the same picture. A name without %d is written once, and String.format leaves it
			// as it is.
			int count = f[0].contains("%d") ? questions.size() : 1;
			for (int n = 0; n < count; n++)
				Files.write(new File(out, String.format(f[0], 101 + n)).toPath(), png);
		}
	}

	/** Sections open with a "[name]" line; every other line is kept, but for trailing empty ones and "//" comments. */
	static Map<String, List<String>> readSections(File file) throws IOException
	{
		// LinkedHashMap keeps sections in file order; a repeated header replaces the earlier list
		// under that name.
		Map<String, List<String>> sections = new LinkedHashMap<>();
		List<String> current = null;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
		{
			// Comment lines are skipped anywhere, even inside a section. Lines before the first
			// header are dropped because current is still null.
			if (line.startsWith("//"))
				continue;
			if (line.startsWith("[") && line.endsWith("]"))
				sections.put(line.substring(1, line.length() - 1), current = new ArrayList<>());
			else if (current != null)
				current.add(line);
		}
		// Only trailing empty lines are trimmed; blank lines inside a section stay as empty
		// strings in the written lists.
		for (List<String> lines : sections.values())
			while (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty())
				lines.remove(lines.size() - 1);
		return sections;
	}

	static void writeStrings(DataOutputStream out, List<String> strings) throws IOException
	{
		// Writes the count as a 16-bit short, then each string in DataOutput's modified UTF-8 with
		// its own two-byte length.
		out.writeShort(strings.size());
		for (String s : strings)
			out.writeUTF(s);
	}

	static byte[] filled(int width, int height, int rgb) throws IOException
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// new Color(int) ignores the top byte, so the hex value acts as 0xRRGGBB.
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, width, height);
		g.dispose();
		return png(image);
	}

	/**
	 * Draws the characters of the font rows, one row per FONT_PITCH pixels from y 0, each glyph one
	 * advance wide, and fills glyphData as buildGlyphTable reads it: [1] rows, [2] first row y,
	 * [3] pitch - 1, then the right-edge x of each glyph.
	 */
	static byte[] drawFont(List<String> texts, int rgb, int[] glyphData) throws IOException
	{
		// ARGB so the space around the glyphs stays transparent; the sheet is BYTE_LIMIT wide and
		// five rows of FONT_PITCH pixels high.
		BufferedImage image = new BufferedImage(BYTE_LIMIT, FONT_ROWS * FONT_PITCH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		// With antialiasing off, each glyph pixel is either fully drawn or left transparent.
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
		g.setColor(new Color(rgb));
		FontMetrics metrics = g.getFontMetrics();
		glyphData[1] = FONT_ROWS;
		glyphData[2] = 0;
		glyphData[3] = FONT_PITCH - 1;
		int index = 4;
		for (int row = 0; row < FONT_ROWS; row++)
		{
			int x = 0;
			for (char c : texts.get(FONT_FIRST_TEXT + row).toCharArray())
			{
				// QuizScreen.drawText shows the pitch - 1 pixel rows from the row's top.
				// Each glyph is clipped to its own cell, so no overhang shows beside its neighbours.
				g.setClip(x, row * FONT_PITCH, metrics.charWidth(c), FONT_PITCH);
				// The baseline sits the descent above the row's last pixel line. With a descent of
				// 2, row 0's baseline is 13 - 1 - 2 = 10, so descenders end at y 11, the last of
				// the pitch - 1 visible rows.
				g.drawString(String.valueOf(c), x, (row + 1) * FONT_PITCH - 1 - metrics.getDescent());
				x += metrics.charWidth(c);
				// Stores each glyph's inclusive right edge. Widths of 6 and 5 give 5 and 10, and a
				// glyph's left edge is the previous value plus one, or 0 at the start of a row.
				glyphData[index++] = x - 1;
			}
			// Checked only once the row is drawn, so an over-wide row stops the build before this
			// PNG and main.tmr are written.
			if (x > BYTE_LIMIT)
				throw new IOException("font row " + row + " is " + x + " px wide, over " + BYTE_LIMIT);
		}
		g.dispose();
		return png(image);
	}

	static byte[] png(BufferedImage image) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
