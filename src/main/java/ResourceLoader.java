import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the entries of one pak. A pak is a folder of plain files on the class path named like the
 * pak, so "/m2.png" of "/co.pak" is the resource "/co.pak/m2.png". A missing entry gives null, or a
 * negative index.
 */
public class ResourceLoader {
	String pakPath;

	public ResourceLoader(String pakPath, boolean plain) {
		this.pakPath = pakPath;
	}

	public InputStream getResourceStream(String name) throws IOException {
		InputStream in = name == null ? null : getClass().getResourceAsStream(pakPath + name);
		if (in == null) {
			throw new IOException(pakPath + name);
		}
		return in;
	}

	public int indexOf(String name) {
		return name != null && getClass().getResource(pakPath + name) != null ? 0 : -1;
	}

	public byte[] loadBytes(String name) {
		try {
			InputStream in = getResourceStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	public Image loadImage(String name) {
		byte[] bytes = loadBytes(name);
		return bytes == null ? null : Image.createImage(bytes, 0, bytes.length);
	}

	public String loadText(String name) {
		try {
			byte[] bytes = loadBytes(name);
			return bytes == null ? null : new String(bytes, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}
}
