/*
 * Static helpers that wrap text to a font width, split and percent-encode strings, read text from
 * bundled resources, block on a modal text box, and download bytes over HTTP through a three-entry
 * cache. Resource text is read either as a whole byte buffer walked line by line through the
 * shared textBytes and offset fields (loadResource, then repeated readLine), or as character
 * ranges through readTextChunk, which follows resources split into numbered parts. Network reads
 * go from fetchCached to fetchBytes to fetchWithRetry to downloadBytes, and fetchBytes may first
 * run a pending version check or profile refresh. The static fields are global state that clears
 * resets.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

// ContentLoader: text-source reading, networking and UI helpers.

public final class ContentLoader {
	/**
	 * Source buffer for readLine; null means no source is loaded, and readLine then returns null.
	 */
	public static byte[] textBytes;
	/**
	 * Index in textBytes where the next readLine starts; setSource resets it to 0.
	 */
	public static int offset;
	/**
	 * Result slot for askText: null while waiting, the typed text after OK, an empty string after
	 * Back.
	 */
	public static String input;
	/**
	 * Three-entry URL cache that fetchCached creates on first use; cacheValues runs parallel to
	 * it, slot 2 holds the newest entry and slot 0 the oldest.
	 */
	public static String[] cacheKeys;
	public static byte[][] cacheValues;
	static {
		Static.regClass(9);
		cinitclone();
	}

	/**
	 * For each piece of a line, end moves from break to break while the text from start to the
	 * next break still fits maxWidth. The first overflow ends the piece at the last fitting break,
	 * unless no break has been taken yet, in which case the word is cut by characters. Empty lines
	 * pass through as empty entries, and trailing trimChars are left out of both the measurement
	 * and the output.
	 */
	public static String[] wrapLines(String[] lines, int maxWidth, Font font, String breakBefore, String breakAfter, String trimChars) {
		Vector result = new Vector(lines.length);

		for(int lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
			String line = lines[lineIndex];
			if(line.length() == 0) {
				result.addElement(line);
			} else {
				int start = 0;

				while(start < line.length()) {
					int end = start;

					while(end < line.length()) {
						int next = findBreak(line, end, breakBefore, breakAfter);
						// Forces progress of at least one character so the inner loop cannot stall
						// on a zero-length step.
						if(next == end) {
							++next;
						}

						if(font.stringWidth(cutSegment(line, start, next, trimChars)) > maxWidth) {
							// A break already fits, so the piece ends at the previous break rather
							// than cutting this word.
							if(end != start) {
								break;
							}

							// A single word is wider than the line: cut it by characters, before the one
							// that no longer fits, keeping at least one.
							while(font.stringWidth(cutSegment(line, start, end++, trimChars)) < maxWidth) {
							}

							// Example: maxWidth 30 with 8-pixel characters gives widths 0, 8, 16
							// and 24 for the first four end values; 32 stops the loop with end at
							// start+5, so end-2 gives three characters.
							end = Math.max(start + 1, end - 2);
							continue;
						}

						end = next;
					}

					// start moves to end, so trailing characters dropped by cutSegment are skipped
					// and not repeated in the next piece.
					result.addElement(cutSegment(line, start, end, trimChars));
					start = end;
				}
			}
		}

		String[] wrapped = new String[result.size()];

		for(int index = 0; index < wrapped.length; ++index) {
			wrapped[index] = (String)result.elementAt(index);
		}

		return wrapped;
	}

	/**
	 * Drops one trailing character listed in trimChars, but only from pieces longer than one
	 * character, so a piece never becomes empty: "word " with " " gives "word", while " " alone
	 * stays " ".
	 */
	private static String cutSegment(String text, int start, int end, String trimChars) {
		if(end - start > 1 && trimChars.indexOf(text.charAt(end - 1)) >= 0) {
			--end;
		}

		return text.substring(start, end);
	}

	/**
	 * Returns the index just past the first breakAfter character, the index of the first
	 * breakBefore character after start (the character at start is not tested against
	 * breakBefore), or the text length if neither occurs; for "ab cd" from 0 with breakAfter " "
	 * it returns 3.
	 */
	private static int findBreak(String text, int start, String breakBefore, String breakAfter) {
		int position;
		for(position = start; position < text.length(); ++position) {
			char current = text.charAt(position);
			if(position > start && breakBefore.indexOf(current) >= 0) {
				break;
			}

			if(breakAfter.indexOf(current) >= 0) {
				++position;
				break;
			}
		}

		return position;
	}

	/**
	 * Splits on each occurrence of separator and keeps empty parts, so the result has at least one
	 * element: "a..b" on "." gives "a", "", "b", and text without the separator comes back as a
	 * single element.
	 */
	public static String[] splitAt(String text, String separator) {
		Vector parts = new Vector();

		int index;
		for(index = text.indexOf(separator); index >= 0; index = text.indexOf(separator)) {
			parts.addElement(text.substring(0, index));
			text = text.substring(index + separator.length());
		}

		parts.addElement(text);
		String[] result = new String[parts.size()];
		if(parts.size() > 0) {
			for(index = 0; index < parts.size(); ++index) {
				result[index] = (String)parts.elementAt(index);
			}
		}

		return result;
	}

	/**
	 * Percent-encodes the UTF-8 bytes of everything except ASCII letters and digits, in lowercase
	 * hex: a space becomes "%20" and "é" becomes "%c3%a9". A null input gives null.
	 */
	public static String urlEncode(String text) {
		if(text != null) {
			StringBuffer buffer = new StringBuffer();
			int index = 0;

			try {
				byte[] bytes = text.getBytes("UTF-8");
				while(index < bytes.length) {
					int current;
					if(!((current = bytes[index++] & 0xFF) >= '0' && current <= '9' || current >= 'A' && current <= 'Z' || current >= 'a' && current <= 'z')) {
						buffer.append("%");
						// Pads bytes below 16 to two hex digits, so a newline (10) becomes "%0a".
						if(current <= 15) {
							buffer.append("0");
						}

						buffer.append(Integer.toHexString(current));
					} else {
						buffer.append((char)current);
					}
				}
			} catch(Exception ignored) {
			}

			return buffer.toString();
		} else {
			return null;
		}
	}

	/**
	 * Reads a whole classpath resource into memory one byte at a time; returns null when it is
	 * absent, and after a read error prints it and returns the bytes read so far.
	 */
	private static byte[] readResourceBytes(String path) {
		InputStream resource = Wattpad.instance.getClass().getResourceAsStream(path);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		if(resource == null) {
			return null;
		} else {
			try {
				int value;
				for(value = resource.read(); value >= 0; value = resource.read()) {
					output.write(value);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}

			try {
				resource.close();
			} catch(Exception ignored) {
			}

			return output.toByteArray();
		}
	}

	/**
	 * Returns up to length characters of a UTF-8 resource from character position start, or null
	 * when neither the resource nor a matching part exists. The first part tried is "<path>-<start
	 * rounded down to 5000>"; if it exists, the read comes from that part at the remaining offset,
	 * so start 7200 reads "<path>-5000" from character 2200.
	 */
	public static String readTextChunk(String path, int start, int length) {
		char[] buffer = new char[length];

		InputStream stream;
		// Large texts may be stored as parts named "<path>-<offset>".
		for(int partStart = start - start % 5000; partStart >= 0; partStart -= length) {
			if((stream = Wattpad.instance.getClass().getResourceAsStream(path + "-" + partStart)) != null) {
				try {
					stream.close();
				} catch(Exception ignored) {
				}

				String chunk = readTextChunk(path + "-" + partStart, start - partStart, length);
				String rest = null;
				// A short read ending exactly on a 5000 boundary means the part ran out, so the
				// rest comes from the next part: start 7200 with length 5000 gets 2800 characters
				// ending at 10000, and the remaining 2200 are requested from 10000.
				if(chunk.length() < length && (start + chunk.length()) % 5000 == 0) {
					rest = readTextChunk(path, start + chunk.length(), length - chunk.length());
				}

				if(rest != null) {
					return chunk + rest;
				}

				return chunk;
			}
		}

		if((stream = Wattpad.instance.getClass().getResourceAsStream(path)) == null) {
			return null;
		} else {
			InputStreamReader reader;
			try {
				reader = new InputStreamReader(stream, "UTF-8");
			} catch(UnsupportedEncodingException e) {
				reader = new InputStreamReader(stream);
			}

			try {
				// skip counts decoded characters, so start is a character index, not a byte
				// offset.
				reader.skip(start);
				int count = 0;

				int read;
				// Reads until the buffer is full or the stream ends, because one read may return
				// fewer characters than asked.
				for(; (read = reader.read(buffer, count, length - count)) > 0; count += read) {
				}

				try {
					reader.close();
				} catch(Exception ignored) {
				}

				try {
					stream.close();
				} catch(Exception ignored) {
				}

				return count == 0 ? "" : new String(buffer, 0, count);
			} catch(Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Tests for presence by opening the resource and closing it at once.
	 */
	public static boolean resourceExists(String path) {
		InputStream resource;
		if((resource = Wattpad.instance.getClass().getResourceAsStream(path)) == null) {
			return false;
		} else {
			try {
				resource.close();
			} catch(Exception ignored) {
			}

			return true;
		}
	}

	/**
	 * A missing resource leaves textBytes null, so the following readLine calls return null.
	 */
	public static void loadResource(String path) {
		setSource(readResourceBytes(path));
	}

	private static void setSource(byte[] bytes) {
		textBytes = bytes;
		offset = 0;
	}

	public static void clearSource() {
		textBytes = null;
	}

	/**
	 * Returns the next line of textBytes decoded as UTF-8; a line ends at a CR byte (13), and the
	 * buffer's last byte ends the final line.
	 */
	public static String readLine() {
		if(textBytes == null) {
			return null;
		} else {
			byte[] lineBytes = null;
			int lineStart = offset;

			for(int position = offset; position < textBytes.length; ++position) {
				// Tested before the CR check, so the buffer's last byte is always kept in the
				// final line: "ab" with no line ending returns "ab".
				if(position == textBytes.length - 1) {
					lineBytes = new byte[position - lineStart + 1];
					System.arraycopy(textBytes, lineStart, lineBytes, 0, lineBytes.length);
					offset = position + 1;
					break;
				}

				// Lines end with CR LF; skip both bytes.
				if(textBytes[position] == 13) {
					lineBytes = new byte[position - lineStart];
					System.arraycopy(textBytes, lineStart, lineBytes, 0, lineBytes.length);
					offset = position + 2;
					break;
				}
			}

			try {
				return new String(lineBytes, "UTF-8");
			} catch(UnsupportedEncodingException e) {
				return new String(lineBytes);
			}
		}
	}

	/**
	 * Shows a modal text box and blocks the calling thread, polling every 100 ms, until OK or Back
	 * is chosen, then restores the previous screen. Back and an empty OK both return "", so
	 * callers cannot tell them apart. The loop only ends when the listener runs, so command events
	 * must be delivered on a thread other than the one waiting here.
	 */
	public static String askText(String title, String text, int maxSize, int constraints) {
		// Clearing input first makes the wait loop block until a command of this box sets it.
		input = null;
		final TextBox box = new TextBox(title, text, maxSize, constraints);
		final Command okCommand = new Command(Strings.ok, Command.OK, 1);
		final Command backCommand = new Command(Strings.back, Command.BACK, 1);
		box.addCommand(okCommand);
		box.addCommand(backCommand);
		box.setCommandListener(new CommandListener() {
			public final void commandAction(Command command, Displayable displayable) {
				if(command == okCommand) {
					ContentLoader.input = box.getString();
				} else if(command == backCommand) {
					ContentLoader.input = "";
				}

			}
		});
		Displayable previous = Display.getDisplay(Wattpad.instance).getCurrent();
		Display.getDisplay(Wattpad.instance).setCurrent(box);

		// Block until one of the commands sets the input.
		while(input == null) {
			try {
				Thread.sleep(100L);
				Wattpad.flashLights();
				System.gc();
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
		}

		Display.getDisplay(Wattpad.instance).setCurrent(previous);
		return input;
	}

	/**
	 * Serves url from the three-entry cache, or on a miss downloads it through fetchBytes, shifts
	 * every entry down one slot (dropping slot 0) and stores the new one in slot 2. A hit does not
	 * reorder entries, so eviction follows insertion order. A failing download propagates before
	 * the cache is touched.
	 */
	public static byte[] fetchCached(String url) throws IOException {
		if(cacheKeys == null) {
			cacheKeys = new String[3];
			cacheValues = new byte[3][];

			for(int index = 0; index < 3; ++index) {
				cacheKeys[index] = null;
				cacheValues[index] = null;
			}
		}

		byte[] cached = null;

		for(int index = 0; index < 3; ++index) {
			if(url.equals(cacheKeys[index])) {
				cached = cacheValues[index];
			}
		}

		if(cached != null) {
			if(GameCanvas.debugEnabled) {
				System.out.println("hit:" + url);
			}

			return cached;
		} else {
			if(GameCanvas.debugEnabled) {
				System.out.println("miss:" + url);
			}

			byte[] fetched = fetchBytes(url);

			for(int index = 0; index < 2; ++index) {
				cacheKeys[index] = cacheKeys[index + 1];
				cacheValues[index] = cacheValues[index + 1];
			}

			cacheKeys[2] = url;
			cacheValues[2] = fetched;
			return fetched;
		}
	}

	/**
	 * Before downloading url with one retry, runs at most one extra request: the version check
	 * while it is pending, otherwise a profile refresh once profileCounter reaches 5. Errors in
	 * that extra request are swallowed and do not stop the main download.
	 */
	public static byte[] fetchBytes(String url) throws IOException {
		if(Wattpad.versionCheckPending) {
			try {
				String[] latest;
				String[] current;
				latest = splitAt(new String(fetchWithRetry(Wattpad.baseUrl + Wattpad.sessionSeed)), ".");
				current = splitAt(Wattpad.appVersion, ".");
				// Only a three-part reply is compared, major then minor then patch: latest 1.4.0
				// against current 1.3.9 sets the flag through the minor check. Any exception skips
				// clearing versionCheckPending, so the check is repeated on the next fetch.
				if(latest.length == 3) {
					if(Integer.parseInt(latest[0]) > Integer.parseInt(current[0])) {
						Wattpad.newVersionAvailable = true;
					} else if(Integer.parseInt(latest[0]) == Integer.parseInt(current[0]) && Integer.parseInt(latest[1]) > Integer.parseInt(current[1])) {
						Wattpad.newVersionAvailable = true;
					} else if(Integer.parseInt(latest[0]) == Integer.parseInt(current[0]) && Integer.parseInt(latest[1]) == Integer.parseInt(current[1]) && Integer.parseInt(latest[2]) > Integer.parseInt(current[2])) {
						Wattpad.newVersionAvailable = true;
					}
				}

				Wattpad.versionCheckPending = false;
			} catch(Exception ignored) {
			}
		} else if(Wattpad.profileCounter >= 5) {
			try {
				byte[] profileBytes = fetchWithRetry("http://config-host.example");
				String profileText;
				try {
					profileText = new String(profileBytes, "UTF-8");
				} catch(Exception e) {
					profileText = new String(profileBytes);
				}

				String[] parts;
				// Expects exactly two lines, name then URL; any other reply leaves profileCounter
				// at 5 or more, so the refresh is tried again on the next fetch.
				if((parts = splitAt(profileText, "\n")).length == 2) {
					Wattpad.profileCounter = 0;
					Wattpad.profileName = parts[0];
					Wattpad.profileUrl = parts[1];
					Wattpad.saveProfile();
				}
			} catch(Exception ignored) {
			}
		}

		return fetchWithRetry(url);
	}

	/**
	 * Makes two attempts; an exception from the second one reaches the caller.
	 */
	private static byte[] fetchWithRetry(String url) throws IOException {
		try {
			return downloadBytes(url);
		} catch(Exception e) {
			return downloadBytes(url);
		}
	}

	/**
	 * Needs HTTP 200 and a positive Content-Length, so a reply whose length is unknown is rejected
	 * with code 604. Then reads at most that many bytes in 1 KB chunks, stopping early at end of
	 * stream. Security and I/O errors are rethrown with the localized message, plus the cause's
	 * class and text in debug mode.
	 */
	private static byte[] downloadBytes(String url) throws IOException {
		if(GameCanvas.debugEnabled) {
			System.out.println("get:" + url);
		}

		HttpConnection connection = null;
		InputStream stream = null;

		byte[] result;
		try {
			int responseValue;
			if((responseValue = (connection = (HttpConnection)Connector.open(url)).getResponseCode()) != HttpConnection.HTTP_OK) {
				throw new IOException(Strings.networkError + " (" + responseValue + ")");
			}

			stream = connection.openInputStream();
			if((responseValue = (int)connection.getLength()) <= 0) {
				throw new IOException(Strings.networkError + " (" + "604" + ")");
			}

			int total = 0;
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];

			for(int read = 0; total != responseValue && read != -1; total += read) {
				// Caps each read at the bytes still expected: a length of 2500 is read as 1024,
				// 1024 and 452.
				read = stream.read(chunk, 0, Math.min(chunk.length, responseValue - total));
				if(read > 0) {
					data.write(chunk, 0, read);
				}
			}

			result = data.toByteArray();
		} catch(SecurityException e) {
			e.printStackTrace();
			String message = Strings.securityError + (GameCanvas.debugEnabled ? " (" + e.getClass().getName() + ": " + e.getMessage() + ")" : "");
			throw new SecurityException(message);
		} catch(IOException e) {
			e.printStackTrace();
			String message = Strings.networkError + (GameCanvas.debugEnabled ? " (" + e.getClass().getName() + ": " + e.getMessage() + ")" : "");
			throw new IOException(message);
		} finally {
			if(stream != null) {
				stream.close();
			}

			if(connection != null) {
				connection.close();
			}

		}

		return result;
	}

	/**
	 * Maps a reply starting with "ERROR:110" or "ERROR:105" to its exception; shorter replies and
	 * any other start return normally.
	 */
	public static void checkServerError(String response) throws Exception {
		if(response.length() < 9) {
			return;
		} else if(response.substring(0, 9).equals("ERROR:110")) {
			throw new Error110Exception();
		} else if(response.substring(0, 9).equals("ERROR:105")) {
			throw new Error105Exception();
		}
	}

	/**
	 * Returns a new array one longer, with item added at the end.
	 */
	public static String[] appendString(String[] items, String item) {
		String[] result = new String[items.length + 1];
		System.arraycopy(items, 0, result, 0, items.length);
		result[result.length - 1] = item;
		return result;
	}

	/**
	 * Returns a new array one longer, with item placed first.
	 */
	public static String[] prependString(String item, String[] items) {
		String[] result = new String[items.length + 1];
		System.arraycopy(items, 0, result, 1, items.length);
		result[0] = item;
		return result;
	}

	public static void cinitclone() {
		input = null;
	}

	/**
	 * Dropping cacheKeys makes the next fetchCached build an empty cache.
	 */
	public static void clears() {
		textBytes = null;
		offset = 0;
		input = null;
		cacheKeys = null;
		cacheValues = null;
	}
}
