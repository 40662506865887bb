/*
 * Reads and writes text files and deletes files and folders, either at once or in two stages. The
 * two-stage delete renames each item with TEMP_SUFFIX plus a random number, then a background task
 * deletes every item carrying that suffix in the affected folders, so the caller does not wait for
 * large trees. A storage check reports free space in the internal data directory.
 */
package com.mirivio.samsung.android.util;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FileUtils {

	/**
	 * 256 KiB, that is 262,144 bytes of free space; anything less counts as low.
	 */
	public final static long LOW_STORAGE_THRESHOLD = 1024l * 256l;

	private static final int BUFFER_SIZE = 8192;
	private static final int WRITE_CHUNK_SIZE = 1024 * 256;

	private static final int MAX_RENAME_ATTEMPTS = 10;
	private static final int RENAME_SUFFIX_RANGE = 100000; // between 0 and 1 less than this number
	private static final String TEMP_SUFFIX = "-kepub-temp";

	private static final String TAG = FileUtils.class.getSimpleName();

	public static FileUtils INSTANCE = new FileUtils();

	private FileUtils() {
	}

	public void cleanTempItems(File fileDir) {
		new TempCleanupTask().execute(fileDir);
	}

	public StringBuilder readFile(File file) throws IOException {
		// The byte length is only a capacity hint for the builder; multibyte text yields fewer
		// chars than that.
		return readFile(file, (int) file.length());
	}

	public StringBuilder readFile(File file, int capacity) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		return readStream(fis, capacity);
	}

	public StringBuilder readBytes(byte[] buffer, int capacity) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		return readStream(bais, capacity);
	}

	/**
	 * Uses the default charset and appends the platform line separator after every line, so line
	 * endings are normalized and the result ends with a separator whenever a line was read.
	 * Closing the reader also closes the stream.
	 */
	private StringBuilder readStream(InputStream input, int capacity) throws IOException {
		StringBuilder text = new StringBuilder(capacity);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(input), BUFFER_SIZE);
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line).append(System.getProperty("line.separator"));
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(TAG, "Failed to close the reader", e);
				}
			}
		}
		return text;
	}

	public void writeFile(File file, CharSequence text) throws IOException {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(file), BUFFER_SIZE);
			int length = text.length();
			int chunkStart = 0;
			int chunkEnd = 0;
			// Writes in 262,144-char chunks: 600,000 chars go as 0 to 262,144, 262,144 to 524,288
			// and 524,288 to 600,000, the append end being exclusive. Empty text skips the loop
			// and leaves an empty file.
			while (chunkEnd != length) {
				chunkEnd = Math.min(chunkStart + WRITE_CHUNK_SIZE, length);
				writer.append(text, chunkStart, chunkEnd);
				chunkStart = chunkEnd;
			}
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					Log.e(TAG, "Failed to close the writer for file: " + file.getName(), e);
				}
			}
		}
	}

	public boolean isStorageLow() {
		// A failed StatFs lookup reports Long.MAX_VALUE, so storage then never counts as low.
		return INSTANCE.getAvailableInternalMemory() < LOW_STORAGE_THRESHOLD;
	}

	public boolean deleteTree(File dir) {
		return deleteRecursively(dir);
	}

	public boolean deletePath(String path) {
		return deleteDirectoryByPath(path);
	}

	public boolean deletePathQuietly(String path) {
		return deleteDirectoryByPath(path);
	}

	/**
	 * Returns false if any file is missing or cannot be renamed, but still starts the cleanup for
	 * the others. The cleanup deletes every suffixed item in those folders, including leftovers
	 * from earlier calls.
	 */
	public boolean deleteFiles(List<File> files) {
		boolean delSuccess = true;
		List<File> cleanDirs = new ArrayList<File>();
		for (File file : files) {
			if (renameForDeletion(file)) {
				cleanDirs.add(file.getParentFile());
			} else {
				delSuccess = false;
			}
		}
		new TempCleanupTask().execute(cleanDirs.toArray(new File[cleanDirs.size()]));

		return delSuccess;
	}

	public boolean deleteFile(File file) {
		ArrayList<File> fileList = new ArrayList<File>();
		fileList.add(file);
		return deleteFiles(fileList);
	}

	public long getAvailableInternalMemory() {
		try {
			File dataDir = Environment.getDataDirectory();
			StatFs stats = new StatFs(dataDir.getPath());
			// Cast before multiplying: 4,096-byte blocks times 1,000,000 is 4,096,000,000, beyond
			// the int range.
			long result = (long) stats.getBlockSize() * stats.getAvailableBlocks();
			Log.d(TAG, "available internal memory: " + result);
			return result;
		} catch (Exception e) {
			Log.e(TAG, "error getting available internal memory", e);
			return Long.MAX_VALUE;
		}
	}

	private boolean deleteDirectoryByPath(String path) {
		if (path != null) {
			return deleteRecursively(new File(path));
		}
		return false;
	}

	/**
	 * Stops at the first child that fails, returning false with earlier deletions already done; an
	 * unreadable folder listing also gives false.
	 */
	private boolean deleteRecursively(File file) {
		if (file.isDirectory()) {
			String[] children = file.list();
			if (children == null) {
				return false;
			}
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursively(new File(file, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// Delete the file, or the directory now that it is empty
		return file.delete();
	}

	private boolean renameForDeletion(File file) {
		if (file.exists()) {
			boolean succeeded = false;
			int attempts = 0;
			Random rand = new Random();
			// Up to 10 tries, each with a random number below 100,000, retrying while the rename
			// fails.
			while (!succeeded && attempts < MAX_RENAME_ATTEMPTS) {
				String destPath = file.getAbsolutePath() + TEMP_SUFFIX + rand.nextInt(RENAME_SUFFIX_RANGE);
				succeeded = file.renameTo(new File(destPath));
				attempts++;
			}
			if (succeeded) {
				return true;
			} else {
				Log.e(TAG, "Cannot rename folder/file for deletion");
				return false;
			}
		} else {
			return false;
		}
	}

	private class TempCleanupTask extends AsyncTask<File, Void, Void> {

		@Override
		protected Void doInBackground(File... fileDirs) {
			List<String> cleanedDirs = new ArrayList<String>();
			for (File eachFileDir : fileDirs) {
				// Skips missing or non-folder entries and folders already cleaned, since several
				// files may share a parent.
				if (eachFileDir.exists() && eachFileDir.isDirectory() && !cleanedDirs.contains(eachFileDir.getPath())) {
					cleanedDirs.add(eachFileDir.getPath());
					cleanDir(eachFileDir);
				}
			}
			Log.d(TAG, "Finished deleting all temp items");
			return null;
		}

		private void cleanDir(File dir) {
			try {
				File[] tempItems = dir.listFiles(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String filename) {
						return filename.contains(TEMP_SUFFIX);
					}
				});
				for (File eachItem : tempItems) {
					try {
						deleteRecursively(eachItem);
						Log.d(TAG, "deleted temp item: " + eachItem.getName());
					} catch (Exception eInner) {
						// log and continue
						Log.d(TAG, "Failed to delete temp item: " + eachItem.getName(), eInner);
					}
				}
			} catch (Exception e) {
				// log and continue
				Log.d(TAG, "Failed to delete temp items in the dir: " + dir.getName(), e);
			}
		}

	}

}
