/*
 * Resolves and creates the directories this code stores files in: on external storage when AppUtil
 * reports an SD card, and under the app's internal files directory otherwise. The external layout
 * hangs off a subdirectory chosen once by getOrCreateSubDir and kept in default SharedPreferences,
 * so later calls get the same path. ensureStorageDirs creates that root, its primary and secondary
 * children and a per-package folder. The internal fallback in getPackageSubDir sits under
 * cacheRoot, which the static block builds, and loses its oldest entry once it holds more than
 * ten. cleanStaleDirs removes files-directory entries whose names match a pattern from the string
 * table.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StorageDirs {

	/**
	 * Seven entries set by the static block: slots 0 and 1 are the primary and secondary child
	 * suffixes, slot 2 the external base prefix, slots 3 and 4 log text, slot 5 the preference
	 * key, and slot 6 the regex for cleanStaleDirs.
	 */
	private static final String[] decodedStrings;

	// Decodes the obfuscated string table and builds cacheRoot from it
	static {
		decodedStrings = new String[7];
		String decoded;
		int decodedCount = 0;
		String[] publicArena = decodedStrings;
		// Starts at -1 so the first pass lands in the default case and stores slot 0.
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
						// Each character is XORed with a five-position key chosen by pos mod 5.
						located[location] = (char) (located[location] ^ ((pos % 5) != 0 ? ((pos % 5) != 1 ? ((pos % 5) != 2 ? ((pos % 5) != 3 ? 79 : 16) : 16) : 112) : 25));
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
				// Passes chain from default (slot 0) through case 4 (slot 5); case 5 stores slot
				// 6, then decodes one more string outside the table to build cacheRoot, and ends
				// the loop.
				switch (previous) {
					case 5: {
						publicArena[decodedCount] = decoded;
						StringBuilder decodedString = new StringBuilder();
						char[] decodedChars = "".toCharArray();
						int decodedLength = decodedChars.length;
						boolean inProcess;
						int returnValue = 0;
						int limit = decodedLength;
						if (decodedLength == 1) {
							inProcess = false;
						} else {
							inProcess = true;
						}
						while (true) {
							if (!inProcess) {
								int listIndex = returnValue;
								while (true) {
									// Uses the same five-position key as the table entries.
									decodedChars[listIndex] = (char) (decodedChars[listIndex] ^ (returnValue % 5 != 0 ? (returnValue % 5 != 1 ? (returnValue % 5 != 2 ? (returnValue % 5 != 3 ? 79 : 16) : 16) : 112) : 25));
									returnValue++;
									if (limit != 0) break;
									listIndex = limit;
								}
								inProcess = true;
							} else if (limit <= returnValue) {
								decoded = new String(decodedChars).intern();
								break;
							} else
								inProcess = false;
						}

						// cacheRoot is wrapped in separators, so it can follow getFilesDir()
						// directly and be followed by a type name.
						cacheRoot = decodedString.append(File.separator).append(decoded).append(File.separator).toString();
						break decodeLoop;
					}
					case 4:
						publicArena[decodedCount] = decoded;
						publicArena = decodedStrings;
						entry = 5;
						decodedCount = 6;
						encoded = "";
						break;
					case 3:
						publicArena[decodedCount] = decoded;
						publicArena = decodedStrings;
						entry = 4;
						decodedCount = 5;
						encoded = "";
						break;
					case 2:
						publicArena[decodedCount] = decoded;
						publicArena = decodedStrings;
						entry = 3;
						decodedCount = 4;
						encoded = "";
						break;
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

	/**
	 * Assigned in the static block above; a static field may be assigned before its declaration,
	 * and only a read there would be illegal.
	 */
	public static final String cacheRoot;

	/**
	 * Each directory is created only if it is not already a directory, and mkdirs results are
	 * ignored.
	 */
	public static void ensureStorageDirs(Context context) {
		if (AppUtil.isSdCardAvailable()) {
			// The persisted subdirectory gives all four paths the same root.
			String subDir = StorageDirs.getOrCreateSubDir(context);
			File rootDir
					= new File(Environment.getExternalStorageDirectory().getAbsolutePath() + subDir);
			if (!rootDir.isDirectory()) {

				rootDir.mkdirs();
			}
			File primaryDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + subDir + decodedStrings[0]);
			if (!primaryDir.isDirectory()) {

				primaryDir.mkdirs();
			}
			File secondaryDir =
					new File(Environment.getExternalStorageDirectory().getAbsolutePath()
							+ subDir + decodedStrings[1]);
			if (!secondaryDir.isDirectory()) {

				secondaryDir.mkdirs();
			}
			File packageRoot =
					new File(Environment.getExternalStorageDirectory().getAbsolutePath()
							+ subDir
							+ File.separator
							+ context.getPackageName());
			if (!packageRoot.isDirectory()) {
				packageRoot.mkdirs();
			}
		} else {
			// Without an SD card nothing is created.
			Logger.e();
		}
	}

	public static String getFilesSubDir(Context context, String subFolder) {
		String subDir = context.getFilesDir() + "" + subFolder;
		File dir = new File(subDir);
		if (!dir.exists()) {
			// mkdir creates a single level and its result is ignored.
			dir.mkdir();
		}
		return subDir + "";
	}

	private static String getOrCreateSubDir(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String subDir = pref.getString(decodedStrings[5], "");
		// Once a value is stored, later calls skip this block and return it directly.
		if (TextUtils.isEmpty(subDir)) {
			// 创建 SubDir
			String baseDir =
					Environment.getExternalStorageDirectory().getAbsolutePath()
							+ decodedStrings[2];
			File base = new File(baseDir);
			if (base.exists()) {
				List<String> names = new ArrayList<String>();
				File[] subDirs = base.listFiles();
				// listFiles can return null, for example on an I/O error, which counts as zero
				// entries.
				int count = subDirs == null ? 0 : subDirs.length;
				for (int i = 0; i < count; ++i) {
					File item = subDirs[i];
					if (item.isDirectory()) {
						names.add(item.getName());
						new StringBuilder(decodedStrings[4]).append(item.getName()).toString();
						Logger.d();
					}
				}
				if (names.size() > 0) {
					// The middle existing directory is reused, e.g. five names give index 2;
					// listFiles order is unspecified, so which name that is depends on the file
					// system.
					int idx = names.size() / 2;
					subDir = decodedStrings[2] + names.get(idx);
				} else {
					subDir =
							decodedStrings[2]
									+ UUID.randomUUID().toString().substring(0, 5);
				}
			} else {
				base.mkdirs();
				subDir = decodedStrings[2] + UUID.randomUUID().toString().substring(0, 5);
			}
			new StringBuilder(decodedStrings[3]).append(subDir).toString();
			Logger.i();

			// commit writes synchronously, so the choice is saved before the path is returned.
			pref.edit().putString(decodedStrings[5], subDir).commit();
		}
		return subDir;
	}

	public static String getExternalPrimaryDir(Context context) {
		if (AppUtil.isSdCardAvailable()) {
			String resultDir =
					StorageDirs.appendSeparator(Environment.getExternalStorageDirectory()
							.getAbsolutePath())
							+ getOrCreateSubDir(context)
							+ decodedStrings[0];
			File directoryFile = new File(resultDir);
			if (!directoryFile.isDirectory()) {
				// A missing directory triggers ensureStorageDirs for the whole layout, and the
				// path is returned even if creation fails.
				StorageDirs.ensureStorageDirs(context);
			}
			// Unlike getExternalSecondaryDir, this result ends with a separator.
			return resultDir + File.separator;
		} else {
			// An empty string signals that no SD card is available.
			return "";
		}
	}

	private static String appendSeparator(String path) {
		// A null or empty path returns an empty string.
		if (TextUtils.isEmpty(path)) {
			return "";
		}

		if (path.lastIndexOf(File.separator) != 0) {
			path = path + File.separator;
		}
		return path;
	}

	public static String getExternalSecondaryDir(Context context) {
		if (AppUtil.isSdCardAvailable()) {
			String resultDir =
					StorageDirs.appendSeparator(Environment.getExternalStorageDirectory()
							.getAbsolutePath())
							+ StorageDirs.getOrCreateSubDir(context)
							+ decodedStrings[1];

			File directoryFile = new File(resultDir);
			if (!directoryFile.isDirectory()) {
				StorageDirs.ensureStorageDirs(context);
			}

			return resultDir + "";

		} else {
			return "";
		}
	}

	public static String getPackageSubDir(Context context, String type) {
		if (AppUtil.isSdCardAvailable()) {
			// External path: base prefix, package name, then type, ending with a separator.
			String packageSubDir = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ decodedStrings[2]
					+ context.getPackageName()
					+ File.separator + type
					+ File.separator;
			File directory = new File(packageSubDir);
			if (!directory.exists()) {
				directory.mkdirs();
			}
			return packageSubDir;
		}

		String cacheDir = context.getFilesDir() + cacheRoot;
		File cacheFile = new File(cacheDir);
		File[] files;
		// More than ten cached entries: remove the oldest one
		if (cacheFile.exists() && cacheFile.isDirectory() && (files = cacheFile.listFiles()).length > 10) {
			// FileModifiedComparator sorts newest first, so the last element is the oldest. Only
			// one entry goes per call, e.g. eleven drop to ten, and the type folder created below
			// can raise the count again until the next call.
			Arrays.sort(files, new FileModifiedComparator());
			File oldestFile = files[files.length - 1];
			deleteRecursive(oldestFile);
		}

		String packageSubDir = context.getFilesDir() + cacheRoot + type;
		File directory = new File(packageSubDir);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		// This internal path has no trailing separator, unlike the external one.
		return packageSubDir + "";
	}

	private static boolean deleteRecursive(File dir) {
		// 如果要删除文件夹，删除文件夹
		try {
			if (!dir.exists()) {
				return false;
			}
			if (dir.isFile()) {
				return dir.delete();
			}
			// 递归删除目录中的子目录
			String[] names = dir.list();
			int count = names.length;

			for (int i = 0; i < count; ++i) {
				String item = names[i];
				File file = new File(dir, item);
				if (file.isDirectory()) {
					StorageDirs.deleteRecursive(file);
				} else {
					file.delete();
				}
			}
			// Failures on children are not checked; they show up only when the final directory
			// delete returns false.
			return dir.delete();
		} catch (Exception e) {
			// Any exception is logged, and the method returns false.
			Logger.e();
		}
		return false;
	}

	public static void cleanStaleDirs(Context context) {
		File fileRoot = context.getFilesDir();
		File[] files = fileRoot.listFiles();
		int count = files.length;

		for (int i = 0; i < count; ++i) {
			File fileItem = files[i];
			String fileName = fileItem.getName();
			if (!TextUtils.isEmpty(fileName)) {
				// matches() requires the whole name to fit the pattern, not just part of it; the
				// pattern is compiled again for each entry.
				Pattern pattern = Pattern.compile(decodedStrings[6]);
				Matcher matcher = pattern.matcher(fileName);
				if (matcher.matches()) {
					// FileHelper.deleteFileOrDir handles both plain files and directory trees.
					FileHelper.deleteFileOrDir(fileItem.getAbsolutePath());
				}
			}
		}
	}
}
