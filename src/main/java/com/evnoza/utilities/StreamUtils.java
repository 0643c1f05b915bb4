/*
 * copyStream does the work and always closes both streams. asString copies into a memory buffer
 * and decodes it as UTF-8, turning a false result into an IOException.
 */
package com.evnoza.utilities;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers that read or copy whole streams.
 */
public class StreamUtils {

	/**
	 * Reads the stream to its end as UTF-8 text and closes it.
	 */
	public static String asString(InputStream inputStream) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		if (!copyStream(inputStream, outputStream)) throw new IOException("Could not read the stream");
		return outputStream.toString("UTF-8");
	}

	/**
	 * Copies all of the input to the output and closes both; false when the copy failed.
	 */
	public static boolean copyStream(InputStream inputStream, OutputStream outputStream) {
		try {
			// Copies in 8192-byte chunks; an empty input writes nothing and still returns true, so
			// asString gives an empty string.
			byte[] buffer = new byte[8192];
			int read;
			while ((read = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, read);
			}
			outputStream.flush();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			// Both streams are closed on success and on failure alike, so callers must not use
			// them afterwards.
			close(inputStream);
			close(outputStream);
		}
	}

	private static void close(Closeable closeable) {
		try {
			if (closeable != null) closeable.close();
		} catch (IOException e) {
			// nothing left to do with a stream that will not close
		}
	}
}
