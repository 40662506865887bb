package com.mirivio.samsung.android.util;

import android.util.Log;

import com.mirivio.samsung.android.reading.EPubParsingException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParser {
	
	private static final String TAG = XmlParser.class.getSimpleName();
	
	private static final SAXParserFactory PARSER_FACTORY = SAXParserFactory.newInstance();
	static { PARSER_FACTORY.setNamespaceAware(true); } // the handlers match on localName
	
	/**
	 * Encodings tried in this order after the parser's own detection fails.
	 */
	private static final String[] ENCODINGS = new String[]{"UTF-16","UTF-8", "ISO-8859-1", "US-ASCII"};

	public static final XmlParser INSTANCE = new XmlParser();
	
	private XmlParser() {
		//INSTANCE
	}
	
    /**
     * Remove all non alphanumeric characters from the string. 
     * 
     * @param in the string to strip, may be null
     * @return the stripped string, or null if in is null
     */
    public static String stripNonAlphanumeric(String in)
    {
        if (in == null) {
            return null;
        }
        
        StringBuffer out = new StringBuffer(16);
        for (int i=0; i < in.length(); ++i) {
          char ch = in.charAt(i);
          // Keeps ASCII letters and digits only; accented letters and other scripts are dropped.
          if (isInRange(ch, 'a', 'z') || isInRange(ch, 'A', 'Z') || isInRange(ch, '0', '9'))
            out.append(ch);
        }

        return out.toString();
    }
	
	private InputSource createInputSource(byte[] contentBytes, int charsetIndex) throws UnsupportedEncodingException {
		ByteArrayInputStream contentStream = new ByteArrayInputStream(contentBytes);
		InputSource inputSource = new InputSource(contentStream);
		//A negative index leaves the encoding to the parser
		if (charsetIndex >=0) {
			inputSource.setEncoding(ENCODINGS[charsetIndex]);
		}
		return inputSource;
	}
	
	/**
	 * Tries index -1 (parser detects the encoding), then each ENCODINGS entry, stopping at the
	 * first complete parse. The handler also receives the events of failed attempts. Throws
	 * EPubParsingException when every attempt fails.
	 */
	private void parseWithFallbackEncodings(DefaultHandler handler, byte[] contentBytes) {
		boolean fileParsed = false;
		try {
			// One parser is reused across all attempts.
			SAXParser parser = PARSER_FACTORY.newSAXParser();
			for (int charsetIndex = -1; charsetIndex < ENCODINGS.length; charsetIndex++) {
				try {
					InputSource inputSource = createInputSource(contentBytes, charsetIndex);
					parser.parse(inputSource, handler);
					fileParsed = true;
					break;
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "Charset index" + charsetIndex + " not supported.", e);
				} catch (SAXException e) {
					Log.e(TAG, "Sax exception, trying next charset (" + (charsetIndex + 1) + ").", e);
					continue;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		if (!fileParsed) {
			String errorMsg = "Could not find the correct charset to parse file.";
			throw new EPubParsingException(errorMsg);
		}
	}
	
    /**
     * Check that a char can be found in a range. For some reason java has no definition of this for chars.
     * 
     * @param c the char to check
     * @param start the lowest char of the range
     * @param end the highest char of the range
     * @return true if c lies within the range, bounds included
     */
    public static boolean isInRange(char c, char start, char end)
    {
        if (start <= c && end >= c) {
            return true;
        }
        return false;
    }

    private byte[] readFileBytes(File file) {
		InputStream is = null;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Could not find file", e);
		}
		
		if (is == null) {
			String errorMsg = "Could not get input stream.";
			throw new EPubParsingException(errorMsg);
		}	
		// The array is sized from the file length at this moment; the int cast limits it to 2 GB.
		byte[] contentBytes = new byte[(int) file.length()];
		try {
			new DataInputStream(is).readFully(contentBytes);
		} catch (Exception e) {
			Log.e(TAG, "Error reading data", e);
			throw new EPubParsingException("Could not read file");
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				//Safe to ignore.
			}
		}
		return contentBytes;
	}

    /**
     * Turns IOException into the unchecked EPubParsingException.
     */
    private byte[] readZipEntryBytes(String zipPath, String path) {
        try {
            return ZipUtils.INSTANCE.readEntry(zipPath, path);
        } catch (IOException e) {
            Log.e(TAG, "Error reading data", e);
            throw new EPubParsingException("Could not read zipentry");
        }
    }

    /**
     * Throws EPubParsingException when the file cannot be read or parsed in any encoding.
     */
    public void parseFile(File file, DefaultHandler handler) {
        byte[] bytes = readFileBytes(file);
        parseWithFallbackEncodings(handler, bytes);
    }
    
    /**
     * Parse XML from a zip entry. 
     * 
     * @param zipPath path of the zip file
     * @param path name of the entry inside the zip file
     * @param handler the SAX handler receiving the parse events
     */
    public void parseZipEntry(String zipPath, String path, DefaultHandler handler) {
        byte[] bytes =  readZipEntryBytes(zipPath, path);
        parseWithFallbackEncodings(handler, bytes);
    }
}
