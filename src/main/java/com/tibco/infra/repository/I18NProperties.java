package com.tibco.infra.repository;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * A class to manage i18n-localizable Java properties for persistence. This 
 * implementation is strictly for storage and retrieval of a set of properties.
 */
public final class I18NProperties extends Properties {
	private String encoding = defaultEncoding;
	
	public I18NProperties()
	{
		super();
	}

	public I18NProperties(Properties props)
	{
		super(props);
	}

	public I18NProperties(Properties props, String encoding)
	{
		super(props);
		this.encoding = encoding;
	}
	
	public synchronized Object setProperty(String key, String value)
	{
		// Setting "file.encoding" also switches the charset that store uses for later writes.
		if (key.equals(fileEncodingKey)) {
			encoding = value;
		}
		
		return super.setProperty(key, value);
	}

	public synchronized void load(InputStream inStream) throws IOException {
		// The whole stream is read into memory up front so it can be parsed twice, once to find
		// the encoding and once to load.
		byte[] bytes = inStream.readAllBytes();
		detectEncoding(new ByteArrayInputStream(bytes));
		
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		
		// Reference comparison is deliberate: detectEncoding interns the detected name, so only
		// the exact constant "ISO8859-1" takes the inherited path; a spelling like "ISO-8859-1"
		// goes through loadWithEncoding.
		if (encoding == defaultEncoding) {
			super.load(in);
		} else {
			loadWithEncoding(in, encoding);
		}
	}
	
	/**
	 * Load instance to get the file encoding
	 * 
	 * @param inStream
	 * @throws IOException
	 */
	private void detectEncoding(InputStream inStream) throws IOException
	{
		Properties temp = new Properties();
		temp.load(inStream);
		// The first pass uses the inherited loader, so the encoding entry's value is read as
		// ISO-8859-1 text.
		encoding = temp.getProperty(fileEncodingKey);
		
		// Get encoding from the stream itself when the
		// encoding property is not set
		if (encoding == null) {
			// The fallback is the platform default charset's name, because the reader is built
			// without a charset.
			InputStreamReader r = new InputStreamReader(inStream);
			encoding = r.getEncoding();
		}
		// Interning lets load and store compare the encoding with == against defaultEncoding.
		encoding = encoding.intern();
	}

	/*
	 * Loads the properties stream according to the file.encoding
	 * setting
	 */	
	private synchronized void loadWithEncoding(InputStream inStream, String encoding) throws IOException {
	    BufferedReader in =
	        new BufferedReader(new InputStreamReader(inStream, encoding));
	    while (true) {
	        // Get next line
	        String line = in.readLine();
	        if (line == null)
	            return;

	        if (line.length() > 0) {
	            // Continue lines that end in slashes if they are not comments
	            char firstChar = line.charAt(0);
	            if ((firstChar != '#') && (firstChar != '!')) {
	                // A line with an odd count of trailing backslashes continues onto the next
	                // line. At end of input the continuation is empty, so the backslash is
	                // dropped.
	                while (endsWithEscape(line)) {
	                    // Read the continuation line
	                    String parts = in.readLine();
	                    if (parts == null) {
	                    	parts = new String("");
	                    }

	                    // Current line without the trailing backslash
	                    String comment = line.substring(0, line.length() - 1);
	                    int len = parts.length();
	                    int i = 0, j = 0;

	                    // Leading whitespace on a continuation line is skipped, so "a=1\" followed
	                    // by "   2" yields "12".
	                    for (i=0; i < len; i++) {
	                        if (whitespaceChars.indexOf(parts.charAt(i)) == -1)
	                            break;
	                    }
	                    String nextLine = parts.substring(i, len);
	                    line = new String(comment + nextLine);
	                }
	                int len = line.length();

	                // Find start of key
	                int keyStart = 0;
	                for (keyStart=0; keyStart<len; keyStart++) 
	                    if (whitespaceChars.indexOf(line.charAt(keyStart)) 
	                        == -1)
	                        break;

	                // Blank lines are ignored
	                if (keyStart == len)
	                    continue;

	                // Find separation between key and value
	                int separatorIndex = keyStart;
	                for (separatorIndex=keyStart; separatorIndex<len; separatorIndex++) {
	                    char currentChar = line.charAt(separatorIndex);
	                    // A backslash escapes the next character, so "a\=b=c" has the key "a\=b",
	                    // which unescape turns into "a=b".
	                    if (currentChar == '\\')
	                        separatorIndex++;
	                    else if (keyTerminators.indexOf(currentChar) != -1)
	                        break;
	                }

	                // Skip over whitespace after key if any
	                int valueIndex = separatorIndex;
	                for (valueIndex=separatorIndex; valueIndex < len; valueIndex++) 
	                    if (whitespaceChars.indexOf(line.charAt(valueIndex))
	                        == -1)
	                        break;

	                // Skip over one non whitespace key value separators if any
	                if (valueIndex < len) 
	                    if (strictKeyValueSeparators.indexOf(line.charAt(valueIndex)) 
	                        != -1)
	                        valueIndex++;

	                // Skip over white space after other separators if any
	                while (valueIndex < len) {
	                    if (whitespaceChars.indexOf(line.charAt(valueIndex)) == -1)
	                        break;
	                    valueIndex++;
	                }

	                String key = line.substring(keyStart, separatorIndex);
	                // A key with no separator at all gets an empty value.
	                String value = (separatorIndex < len) 
	                    ? line.substring(valueIndex, len)
	                    : ""; 
	                this.put(unescape(key), unescape(value));
	            }
	        }
	    }

	}
	
	/**
	 * Resolves backslash escape sequences
	 */
	private String unescape(String s) {
	    int len = s.length();
	    StringBuffer outBuffer = new StringBuffer(len);

	    int i = 0;
	    while (i < len) {
		char aChar = s.charAt(i++);
		if (aChar == '\\') {
		   aChar = s.charAt(i++);  
		   if (aChar == 'u' && i + 4 <= len) {
		      aChar = (char) Integer.parseInt(s.substring(i, i + 4), 16);
		      i += 4;
		   } else if (aChar == 't') 
		      aChar = '\t';
		   else if (aChar == 'r') 
		      aChar = '\r';
		   else if (aChar == 'n') 
		      aChar = '\n';
		   else if (aChar == 'f') 
		       aChar = '\f'; 
		   outBuffer.append(aChar);
		} else {
		   outBuffer.append(aChar);
		}
	    }
	    return outBuffer.toString();
	}
	
	/*
	 * Escapes special characters for storage
	 */
	private String escape(String str, boolean escapeSpace) {
	    int len = str.length();
	    StringBuffer outBuffer = new StringBuffer(len*2);

	    for (int i = 0; i < len; i++) {
		char aChar = str.charAt(i);

		switch (aChar) {
		case ' ':
		    // A leading space is always escaped so that load keeps it; other spaces are escaped
		    // only when escapeSpace is set, as it is for keys.
		    if (i == 0 || escapeSpace) 
			outBuffer.append('\\');

		    outBuffer.append(' ');
		    break;
		case '\\':outBuffer.append('\\'); outBuffer.append('\\');
			  break;
		case '\t':outBuffer.append('\\'); outBuffer.append('t');
			  break;
		case '\n':outBuffer.append('\\'); outBuffer.append('n');
			  break;
		case '\r':outBuffer.append('\\'); outBuffer.append('r');
			  break;
		case '\f':outBuffer.append('\\'); outBuffer.append('f');
			  break;
		case '=': // Fall through
		case ':': // Fall through
		case '#': // Fall through
		case '!':
		    outBuffer.append('\\'); 
		    outBuffer.append(aChar);
		    break;
		default:
		    // Characters outside printable ASCII are written as-is and left to the writer's
		    // charset, unlike the inherited store, which writes them as escapes.
		    if (aChar < 0x0020 || aChar > 0x007e) {
		        // For file.encoding support, unicode characterr
		        // are stored as-is, no escaping is needed
		        outBuffer.append(aChar);
		    } else {
                        if (specialSaveChars.indexOf(aChar) != -1)
                            outBuffer.append('\\');
                        outBuffer.append(aChar);
		    }
		}
	    }
	    return outBuffer.toString();
	}
	
	public synchronized void save(OutputStream out, String header) {
		try {
			// Any IOException is silently discarded here.
			store(out, header);
		} catch (IOException e) {
		}
	}
	
	public synchronized void store(OutputStream out, String header) throws IOException {
		// The inherited store writes ISO-8859-1 with unicode escapes; the code below writes raw
		// text in the chosen charset.
		if (encoding == defaultEncoding) {
			super.store(out, header);
			return;
		}
			
	    BufferedWriter awriter;
	    awriter = new BufferedWriter(new OutputStreamWriter(out, encoding));
	    if (header != null)
	    	writeLine(awriter, "#" + header);
	    // A timestamp comment line always follows the optional header line.
	    writeLine(awriter, "#" + new Date().toString());

	    for (Enumeration e = keys(); e.hasMoreElements();) {
			String key = (String)e.nextElement();
			String val = (String)get(key);
			key = escape(key, true);
			// No need to escape embedded and trailing spaces for value, hence
			// pass false to flag.
			val = escape(val, false);
			writeLine(awriter, key + "=" + val);
	    }
	    // The stream is flushed but not closed; closing it is left to the caller.
	    awriter.flush();
	}

	private static void writeLine(BufferedWriter writer, String refString)
		throws IOException {
	
		writer.write(refString);
		writer.newLine();
	}
	
	private boolean endsWithEscape(String input)
	{
	    boolean escape = false;
	    int index = input.length() - 1;
	    // Counts the trailing backslashes: an even number are escaped backslashes, an odd number
	    // mark a line continuation.
	    while (index >= 0 && input.charAt(index--) == '\\')
	    	escape = !escape;
	    return escape;
	}
	
	private static final String keyTerminators = "=: \t\r\n\f";
	private static final String keyValueSeparators = "=:";
	/**
	 * The same as keyValueSeparators: '=' and ':'.
	 */
	private static final String strictKeyValueSeparators = keyValueSeparators;
	private static final String specialSaveChars = keyTerminators + "#!";
	private static final String whitespaceChars = " \t\r\n\f";
	private static final String defaultEncoding = "ISO8859-1";
	private static final String fileEncodingKey = "file.encoding";
}
