package cn.jpush.android.util;

import java.io.File;
import java.util.Comparator;

// Orders files from newest to oldest by modification time
final class FileModifiedComparator implements Comparator {
	@Override
	public final int compare(Object first, Object second) {
		File file0 = (File) first;
		File file1 = (File) second;
		return file0.lastModified() > file1.lastModified() ? -1 : (file0.lastModified() < file1.lastModified() ? 1 : 0);
	}
}
