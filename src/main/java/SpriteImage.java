import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A decoded PNG that keeps its file bytes, so that a recoloured copy can be made by rewriting the
 * PNG's palette (PLTE chunk).
 */
final class SpriteImage {
	Image image;
	private final byte[] data;

	private SpriteImage(byte[] data) {
		this.data = data;
		image = Image.createImage(data, 0, data.length);
	}

	static SpriteImage load(String name) throws IOException {
		// Class.getResourceAsStream resolves a name without a leading slash against the class's
		// package, so one is added.
		if (!name.startsWith("/")) {
			name = "/" + name;
		}
		InputStream in = SpriteImage.class.getResourceAsStream(name);
		if (null == in) {
			throw new IOException(name);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return new SpriteImage(out.toByteArray());
		} finally {
			in.close();
		}
	}

	/**
	 * Returns a new image whose palette entries are replaced by rgb (0xRRGGBB), as far as both
	 * reach; the palette keeps its length. This image is left unchanged.
	 */
	SpriteImage withPalette(int[] rgb) {
		byte[] png = new byte[data.length];
		System.arraycopy(data, 0, png, 0, data.length);
		// Skips the 8-byte PNG signature. Each chunk is length (4), type (4), data (len) and CRC
		// (4), hence the step of 12 + len.
		int pos = 8;
		// Without a PLTE chunk the walk reaches the end, and the copy keeps the original palette.
		while (pos + 12 <= png.length) {
			int len = readInt(png, pos);
			if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
				// Entries are 3 bytes each. For example, a 48-byte PLTE with 20 colours given
				// rewrites 16 entries.
				int count = Math.min(len / 3, rgb.length);
				for (int i = 0; i < count; i++) {
					int o = pos + 8 + i * 3;
					png[o] = (byte) (rgb[i] >> 16);
					png[o + 1] = (byte) (rgb[i] >> 8);
					png[o + 2] = (byte) rgb[i];
				}
				// The CRC covers the type and the data but not the length, so it starts at pos + 4
				// and spans len + 4 bytes.
				int crc = crc32(png, pos + 4, len + 4);
				// The CRC sits right after the data, at pos + 8 + len.
				int o = pos + 8 + len;
				png[o] = (byte) (crc >>> 24);
				png[o + 1] = (byte) (crc >>> 16);
				png[o + 2] = (byte) (crc >>> 8);
				png[o + 3] = (byte) crc;
				break;
			}
			pos += 12 + len;
		}
		return new SpriteImage(png);
	}

	private static int readInt(byte[] b, int o) {
		return (b[o] & 0xff) << 24 | (b[o + 1] & 0xff) << 16 | (b[o + 2] & 0xff) << 8 | (b[o + 3] & 0xff);
	}

	private static int crc32(byte[] b, int off, int len) {
		// This is the CRC-32 that PNG uses: reflected polynomial 0xedb88320, with the register
		// started at all ones and inverted at the end.
		int c = 0xffffffff;
		for (int i = off; i < off + len; i++) {
			c ^= b[i] & 0xff;
			for (int k = 0; k < 8; k++) {
				c = (c & 1) != 0 ? (c >>> 1) ^ 0xedb88320 : c >>> 1;
			}
		}
		return ~c;
	}
}
