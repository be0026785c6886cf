/*
 * Utility methods for deleting file trees, reading trimmed non-blank lines from a stream, writing
 * text or bytes to a path, and splitting a path into name and extension. A static block fills a
 * four-slot string table once, at class load. Slot 0 names the charset that both readLines and
 * writeTextFile use, so text written by one is read back by the other with the same encoding.
 * writeBytesFile calls StorageDirs.ensureStorageDirs before writing and rethrows write failures
 * unchecked, while writeTextFile reports them as false.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class FileHelper {

	/**
	 * Filled once by the static block: slot 0 is a charset name, slot 1 the exception message in
	 * writeTextFile, and slots 2 and 3 pieces of log text.
	 */
	private static final String[] decodedStrings;

	// Decodes the obfuscated string table
	static {
		decodedStrings = new String[4];
		String decoded;
		int decodedCount = 0;
		String[] publicArena = decodedStrings;
		// entry holds the index of the table entry just decoded; starting at -1 sends the first
		// pass to the default case, which stores slot 0 and moves on to entry 0.
		int entry = -1;
		String encoded = "";
		decodeLoop:
		while (true) {
			int previous = entry;
			char[] chars = encoded.toCharArray();
			int pos = 0;
			int total = chars.length;
			boolean advance_decoding = total != 1;
			while (true) {
				if ((advance_decoding ? 1 : 0) == 0) {
					char[] located = chars;
					int location = pos;
					while (true) {
						// Each character is XORed with one of five key characters picked by its
						// position mod 5, so the key repeats every five characters.
						located[location] = (char) (located[location] ^ ((pos % 5) != 0 ? ((pos % 5) != 1 ? ((pos % 5) != 2 ? ((pos % 5) != 3 ? '.' : 'h') : '?') : '`') : '^'));
						pos += 1;
						if ((total = total) != 0) {
							advance_decoding = true;
							break;
						} else {
							located = chars;
							location = total;
						}
					}
				}
				if ((total = total) <= pos) {
					decoded = new String(chars).intern();
					break;
				}
				advance_decoding = false;
			}
			{
				// The passes chain: default stores slot 0, case 0 slot 1, case 1 slot 2, and case
				// 2 stores slot 3 and leaves the outer loop, so each of the four slots is set
				// exactly once.
				switch (previous) {
					case 2:
						publicArena[decodedCount] = decoded;
						break decodeLoop;
					case 1:
						publicArena[decodedCount] = decoded;
						publicArena = decodedStrings;
						entry = 2;
						decodedCount = 3;
						encoded = "";
						break;
					case 0:
						publicArena[decodedCount] = decoded;
						publicArena = decodedStrings;
						entry = 1;
						decodedCount = 2;
						encoded = "";
						break;
					default:
						publicArena[decodedCount] = decoded;
						publicArena = decodedStrings;
						entry = 0;
						decodedCount = 1;
						encoded = "";
						break;
				}
			}
		}
	}

	public static void deleteFileOrDir(String filePath)
	{
		File file = new File(filePath);

		if(!file.exists())
		{
			return;
		}

		// Children are removed depth-first before their directory, because File.delete does not
		// remove a non-empty directory.
		if(file.isDirectory())
		{
			for(File child : file.listFiles()){
				deleteFileOrDir(child.getAbsolutePath());
				child.delete();
			}
		}
		file.delete();
	}

	public static ArrayList<String> readLines(InputStream is) {
		InputStreamReader streamReader = null;
		BufferedReader reader = null;
		ArrayList<String> list = new ArrayList<String>();
		String line;
		try {
			// Decodes with the charset in slot 0, the same one writeTextFile encodes with.
			streamReader = new InputStreamReader(is, decodedStrings[0]);
			// 2 * 1024 gives a 2048-character buffer.
			reader = new BufferedReader(streamReader, 2 * 1024);

			while ((line = reader.readLine()) != null) {
				// Lines are trimmed and blank ones dropped, so "  a  " yields "a" and "   " yields
				// nothing.
				line = line.trim();
				if (!"".equals(line)) {
					list.add(line);
				}
			}
		} catch (Exception e) {
			// On any failure the lines read so far are returned.
			e.getMessage();
			Logger.e();
		} finally {
			try {
				// Closing the BufferedReader also closes the InputStreamReader and the caller's
				// stream.
				if (reader != null)
					reader.close();
			} catch (IOException e) {
			}
		}
		return list;

	}

	public static boolean writeTextFile(String filepath, String content, Context context) {
		// A null context is rejected with an exception before the path and content checks, which
		// only return false.
		if (context == null) {
			throw new IllegalArgumentException(decodedStrings[1]);
		}
		new StringBuilder().append(decodedStrings[2]).append(filepath).append(decodedStrings[3]).append(content).toString();
		Logger.d();

		if (TextUtils.isEmpty(filepath)) {
			return false;
		}

		// Empty content returns false instead of truncating the file.
		if (TextUtils.isEmpty(content)) {
			return false;
		}

		try {
			File file = new File(filepath);
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream out = null;
			try {
				// FileOutputStream opens without append, so existing file contents are replaced.
				out = new FileOutputStream(file);
				out.write(content.getBytes(decodedStrings[0]));
				out.flush();
			} finally {
				if (out != null)
					out.close();
			}
			return true;
		} catch (IOException e) {
			Logger.w();
			return false;
		}
	}

	public static boolean writeBytesFile(String filepath, byte[] bytes, Context context) {
		// Runs before the argument checks, so the storage directories are created even when the
		// call then returns false.
		StorageDirs.ensureStorageDirs(context);
		if (TextUtils.isEmpty(filepath)) {
			return false;
		}

		// A zero-length array returns false.
		if (bytes.length <= 0) {
			return false;
		}

		try {
			File file = new File(filepath);
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream out = null;
			try {

				out = new FileOutputStream(file);
				out.write(bytes);
				out.flush();
			} finally {
				if (out != null)
					out.close();
			}

			return true;
		} catch (IOException e) {
			// The IOException leaves through sneakyThrow unchanged, so callers get a checked
			// exception this method does not declare; the throw keyword only satisfies the
			// compiler, since sneakyThrow never returns.
			throw sneakyThrow(e);
		}
	}

	public static String getFileExtension(String path) {
		if (StringUtil.isEmpty(path)) {
			return "";
		}
		String fileName = path;
		String suffix = "";
		int pos = fileName.lastIndexOf("");
		int length = fileName.length();
		// A suffix is taken only when the match lies after index 0 and is not the last character;
		// the substring starts at the match itself, so it includes that character.
		if (pos > 0 && pos + 1 != length) {
			suffix = fileName.substring(pos, fileName.length());
		}
		return suffix;
	}

	public static String getFileName(String path) {
		if (StringUtil.isEmpty(path)) {
			return "";
		}
		String pathseparator = "";
		// If the separator is absent, lastIndexOf gives -1 and the +1 makes the whole path the
		// name.
		return path.substring(path.lastIndexOf(pathseparator) + 1, path.length());
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so the cast is unchecked and never
		// fails, and the thrown object keeps its real checked type.
		throw (T) thrown;
	}
}
