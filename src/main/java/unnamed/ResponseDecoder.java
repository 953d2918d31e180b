/*
 * Inflates a gzip-compressed byte array into its raw bytes by streaming it through GZIPInputStream
 * into a growing buffer.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

// ResponseDecoder: inflates the gzip-compressed text pages the server sends.

public final class ResponseDecoder {
	public static byte[] decode(byte[] data) throws IOException {
		// Building the GZIPInputStream reads the gzip header, so input that is not gzip throws
		// IOException here.
		GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];

		for(int read = input.read(chunk); read > 0; read = input.read(chunk)) {
			output.write(chunk, 0, read);
		}

		input.close();
		return output.toByteArray();
	}
}
