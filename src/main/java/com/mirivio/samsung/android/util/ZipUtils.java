/*
 * Locates, reads and extracts entries of zip files on disk. On a match, findEntry hands the opened
 * ZipFile back inside a ZipEntryRef, so getEntryName and readEntry close it in a finally block.
 * Without a match, findEntry closes the file and returns null. Both readEntry and unzip copy data
 * through copyStream, which closes the output and input streams it is given.
 */
package com.mirivio.samsung.android.util;

import android.util.Log;

import com.mirivio.samsung.android.Application;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipUtils {
	
	private static final String TAG = ZipUtils.class.getSimpleName();

	public static final ZipUtils INSTANCE = new ZipUtils();
	
	/**
	 * Keeps the opened ZipFile next to the matched entry so the caller can read from it and then
	 * close it.
	 */
	private class ZipEntryRef {
		
		public ZipFile zipFile;
		public ZipEntry entry;
		public ZipEntryRef(ZipFile zipFile, ZipEntry entry) {
			super();
			this.zipFile = zipFile;
			this.entry = entry;
		}
		
		
	}
	
	private ZipUtils() {
		// hide constructor
	}
	
	/**
	 * Names are compared in lower case, and the first non-directory entry in archive order that
	 * matches wins.
	 */
	private ZipEntryRef findEntry(String zipFilePath, String entryName, boolean matchSubstrings) throws ZipException,IOException {
		File contentFile = new File(zipFilePath);
		ZipFile zipFile = null;
		zipFile = new ZipFile(contentFile);
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		String lowerCaseEntryName = entryName.toLowerCase();
		while (entries.hasMoreElements()) {
			ZipEntry e = entries.nextElement();
			String eName = e.getName().toLowerCase();
			if (e.isDirectory() || !nameMatches(lowerCaseEntryName, eName, matchSubstrings)) {
				continue;
			}
			return new ZipEntryRef(zipFile, e);
		}
		zipFile.close();
		return null;
	}
	
	/**
	 * buffer must hold at least 16384 bytes, the length each read asks for. Both streams are
	 * closed here, so callers must not reuse them.
	 */
	private void copyStream(InputStream inputStream, OutputStream outputStream,
		byte[] buffer) throws IOException {
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(inputStream, 16384);
			int read = 0;
			while ((read = bis.read(buffer, 0, 16384)) != -1) {
				outputStream.write(buffer, 0, read);
			}
		} finally {
			if (outputStream != null) {
				outputStream.flush();
				outputStream.close();

			}

			if (bis != null) {
				bis.close();
			}
		}

	}
	
	/**
	 * With substrings this is a suffix match, so content.opf matches oebps/content.opf; otherwise
	 * the whole name must be equal.
	 */
	private boolean nameMatches(String entryName, String fileName, boolean useSubstrings) {
		return useSubstrings ? fileName.endsWith(entryName) : fileName.equals(entryName);
	}
	
	/**
	 * Returns the matched entry's name in its original case for a suffix match, or null if no
	 * entry matches.
	 */
	public String getEntryName(String zipFilePath, String entryName) throws ZipException,IOException {
		ZipEntryRef entryRef = findEntry(zipFilePath, entryName, true);
		if (entryRef == null) {
			return null;
		}
		try {
			return entryRef.entry.getName();
		} finally {
			entryRef.zipFile.close();
		}
	}
	
	/**
	 * Requires an exact, case-insensitive name; a missing entry raises ZipException.
	 */
	public byte[] readEntry(String zipFilePath, String entryName) throws IOException {
		ZipEntryRef entryRef = findEntry(zipFilePath, entryName, false);
		if (entryRef == null) {
			throw new ZipException("Entry not found: " + entryName);
		}
		try {
			byte[] buffer = new byte[16384];
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream((int) entryRef.entry.getSize());
			InputStream inputStream = entryRef.zipFile.getInputStream(entryRef.entry);
			copyStream(inputStream, outputStream, buffer);
			return outputStream.toByteArray();
		} finally {
			entryRef.zipFile.close();
		}
	}

	// unzip the archive into the given folder
	public void unzip(String zipFilePath, String unarchivePath) throws ZipException,IOException {

		if (Application.debugMode) Log.d(TAG,"Unzipping:" + zipFilePath + " to:" + unarchivePath);

		File contentFile = new File(zipFilePath);
		ZipFile zipFile = new ZipFile(contentFile);
		try {

		File contentFolder = new File(unarchivePath);
		// mkdir makes only the last folder level; the parents of each entry are made with mkdirs
		// below.
		contentFolder.mkdir();
		// The separator is appended so that a sibling folder such as out2 cannot pass the prefix
		// check for out; an entry like ../x resolves outside and is skipped.
		String contentFolderPath = contentFolder.getCanonicalPath() + File.separator;

		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		byte[] buffer = new byte[16384];
		while (entries.hasMoreElements()) {
			ZipEntry e = entries.nextElement();
			String name = e.getName();
			File outputFile = new File(unarchivePath, name);
			// skip entries whose path would leave the target folder
			if (!outputFile.getCanonicalPath().startsWith(contentFolderPath)) {
				continue;
			}
			outputFile.getParentFile().mkdirs();
			if (!e.isDirectory()) {
				// copyStream closes output, so each file handle is released before the next entry.
				outputFile.createNewFile();
				OutputStream output =	new BufferedOutputStream(new FileOutputStream(outputFile), 16384);
				copyStream(zipFile.getInputStream(e), output, buffer);
			}

		}

		} finally {
			zipFile.close();
		}
	}
}
