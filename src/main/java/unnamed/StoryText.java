/*
 * Holds one story's text as pages of up to 5000 characters, stored in a Hashtable under their
 * start offsets, and loads each page from a bundled resource when present, otherwise from the
 * server. getText assembles any range across pages, fetches missing pages on demand and starts a
 * background fetch of the next page as reading moves on. length, set by loadInfo, bounds every
 * request; while it is 0, getText returns empty strings. trimPages, savePages and restorePage let
 * callers shrink, persist and reload the page table.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

// StoryText: fetches and caches story pages (5000-char pages), handles prefetch, trimming and vote.

public final class StoryText {
	private static final int CHARS_PER_PAGE = 5000;
	public String storyId;
	/**
	 * Page start offset (Integer) to page text; the prefetch thread writes to it too.
	 */
	private Hashtable pages = new Hashtable();
	/**
	 * Reading position that trimPages uses to choose which pages to keep.
	 */
	public int cursor = 0;
	/**
	 * Set while a background prefetch runs, so getText does not start another until it is cleared.
	 */
	private boolean prefetching = false;
	public String title;
	public String summary;
	public int length;
	public boolean needsVote = true;
	public boolean removable = true;

	public StoryText(String storyId) {
		this.storyId = storyId;
	}

	/**
	 * Clamps the range to [0, length), takes what the cached page holding start has, and recurses
	 * for the rest from that page's end; if nothing is cached, it fetches the page and retries.
	 * Example: with pages 0 and 5000 cached, getText(4800, 400) takes 200 characters from page 0
	 * and 200 from page 5000.
	 */
	public final String getText(int start, int count) throws Exception {
		if(count == 0) {
			return "";
		} else if(start >= length) {
			return "";
		} else {
			if(start < 0) {
				start = 0;
			}

			if(start + count > length) {
				count = length - start;
			}

			String text = "";
			int pageStart;
			if((pageStart = findPageStart(start)) != -1) {
				String cached = (String)pages.get(new Integer(pageStart));
				if(count > cached.length() - (start - pageStart) && start - pageStart != cached.length()) {
					text = text + cached.substring(start - pageStart, cached.length());
					text = text + getText(pageStart + cached.length(), count - (cached.length() - (start - pageStart)));
				} else {
					// start lies exactly at the end of a cached page shorter than 5000, so an
					// empty string is returned without fetching.
					if(start - pageStart == cached.length()) {
						return text;
					}

					text = text + cached.substring(start - pageStart, start - pageStart + count);
				}
			}

			// If a page covers start+5000, the missing page is placed 5000 before it to stay
			// aligned: with page 5000 cached, start 3000 fetches page 0. Otherwise the page is
			// fetched starting exactly at start.
			if(text.equals("") && (pageStart = findPageStart(start + CHARS_PER_PAGE)) != -1) {
				pageStart = Math.max(0, pageStart - CHARS_PER_PAGE);
				pages.put(new Integer(pageStart), fetchPage(pageStart));
				return getText(start, count);
			} else if(text.equals("")) {
				pages.put(new Integer(start), fetchPage(start));
				return getText(start, count);
			} else {
				// Load the following page in the background once the reader is halfway through.
				if(start + CHARS_PER_PAGE / 2 < length) {
					// Prefetch only when the position 2500 ahead is not cached and no prefetch is
					// running; the new page starts 5000 after the current page.
					if(findPageStart(start + CHARS_PER_PAGE / 2) == -1 && !prefetching) {
						final int currentPage = findPageStart(start);
						prefetching = true;
						(new Thread() {
							public final void run() {
								try {
									pages.put(new Integer(currentPage + CHARS_PER_PAGE), fetchPage(currentPage + CHARS_PER_PAGE));
								} catch(Exception e) {
									e.printStackTrace();
								} catch(OutOfMemoryError e) {
									// Out of memory: keep only the current page.
									trimPages(1);
								}

								// Cleared after success or a caught failure, so a later call can
								// prefetch again.
								prefetching = false;
							}
						}).start();
					}
				}

				return text;
			}
		}
	}

	/**
	 * Scans the keys for the page whose range [pageStart, pageStart+5000) contains position, or
	 * returns -1; the range counts a full 5000 even when the page text is shorter.
	 */
	private int findPageStart(int position) {
		Enumeration keys = pages.keys();

		int pageStart;
		do {
			if(!keys.hasMoreElements()) {
				return -1;
			}

			pageStart = ((Integer)keys.nextElement()).intValue();
		} while(position < pageStart || position >= pageStart + CHARS_PER_PAGE);

		return pageStart;
	}

	/**
	 * Prefers the bundled resource named by the story id; otherwise downloads the page, decodes it
	 * with ResponseDecoder and turns a server error reply into an exception. Download errors are
	 * rethrown with the story label and id added.
	 */
	private String fetchPage(int start) throws Exception {
		String text;
		if((text = ContentLoader.readTextChunk("/" + storyId, start, CHARS_PER_PAGE)) != null) {
			return text;
		} else {
			byte[] response;
			try {
				response = ContentLoader.fetchBytes("http://wattpad.com/api/text?id=" + storyId + "&s=" + start + "&l=" + CHARS_PER_PAGE);
			} catch(Exception e) {
				throw new Exception(e.getMessage() + Strings.storyLabel + storyId);
			}

			byte[] decoded = ResponseDecoder.decode(response);

			try {
				text = new String(decoded, "UTF-8");
			} catch(Exception e) {
				text = new String(decoded);
			}

			ContentLoader.checkServerError(text);
			return text;
		}
	}

	public final void loadInfo() throws Exception {
		byte[] response;
		try {
			response = ContentLoader.fetchBytes("http://wattpad.com/api/info?id=" + storyId);
		} catch(Exception e) {
			throw new Exception(e.getMessage() + Strings.storyLabel + storyId);
		}

		String text;
		try {
			text = new String(response, "UTF-8");
		} catch(Exception e) {
			text = new String(response);
		}

		ContentLoader.checkServerError(text);
		// Expects at least three lines: title, total length in characters, summary; fewer lines or
		// a non-numeric length throw.
		String[] lines = ContentLoader.splitAt(text, "\n");
		title = lines[0];
		length = Integer.parseInt(lines[1]);
		summary = lines[2];
	}

	/**
	 * Keeps the page holding cursor when keep is 1, plus the page 5000 after it when keep is 2,
	 * and clears everything for any other value; kept pages go back under their original offsets.
	 */
	public final void trimPages(int keep) {
		String currentPage = null;
		String nextPage = null;
		int currentStart = 0;
		int nextStart = 0;
		if((keep == 1 || keep == 2) && (currentStart = findPageStart(cursor)) != -1) {
			currentPage = (String)pages.get(new Integer(currentStart));
		}

		if(keep == 2 && (nextStart = findPageStart(cursor) + CHARS_PER_PAGE) != -1) {
			nextPage = (String)pages.get(new Integer(nextStart));
		}

		pages.clear();
		if(currentPage != null) {
			pages.put(new Integer(currentStart), currentPage);
		}

		if(nextPage != null) {
			pages.put(new Integer(nextStart), nextPage);
		}

	}

	/**
	 * Writes one record per cached page: story id, page start and page text; restorePage takes the
	 * last two back.
	 */
	public final void savePages(DataOutputStream output) throws IOException {
		Enumeration keys = pages.keys();

		while(keys.hasMoreElements()) {
			Integer key = (Integer)keys.nextElement();
			output.writeUTF(storyId);
			output.writeInt(key.intValue());
			output.writeUTF((String)pages.get(key));
			if(GameCanvas.debugEnabled) {
				System.out.println("save:" + storyId + "," + key);
			}
		}

	}

	public final void restorePage(int pageStart, String text) {
		if(GameCanvas.debugEnabled) {
			System.out.println("load:" + storyId + "," + pageStart);
		}

		pages.put(new Integer(pageStart), text);
	}

	/**
	 * needsVote is cleared only after the request succeeds, so a failed vote is sent again on the
	 * next call.
	 */
	public final void vote() throws Exception {
		if(!needsVote) {
			return;
		} else {
			ContentLoader.fetchBytes("http://wattpad.com/api/vote?id=" + storyId);
			needsVote = false;
		}
	}

	/**
	 * Returns the live table itself, so changes made through it affect this story.
	 */
	public static Hashtable getPages(StoryText story) {
		return story.pages;
	}
}
