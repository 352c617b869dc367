/*
 * Builds, once at class load, a prefix tree of emoji codepoint sequences from a tab-separated
 * resource. Each line lists hex codepoints separated by spaces, then a tab and a decimal emoji
 * index. If any line fails, the whole index becomes an empty map and partial results are dropped.
 */
package render.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class EmojiSequenceIndex {
	public static final Map sequences;

	static {
		Map root = new HashMap();
		try (InputStream input = Font.class.getResourceAsStream("/assets/emoji/sequences.tsv")) {
			if (input == null) throw new IOException("Missing /assets/emoji/sequences.tsv");
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(input, StandardCharsets.US_ASCII))) {
				String record;
				while ((record = reader.readLine()) != null) {
					int tab = record.indexOf('\t');
					HashMap children = (HashMap) root;
					EmojiTrieNode node = null;
					int words = 0;
					for (String word : record.substring(0, tab).split(" ")) {
						int codepoint = Integer.parseInt(word, 16);
						// This counts UTF-16 chars, not codepoints, so "1F44D 1F3FD\t42" gives a
						// sequenceLength of 4 and an emojiIndex of 42.
						words += Character.charCount(codepoint);
						// A node gets a children map only when a longer sequence extends it.
						if (children == null) node.children = children = new HashMap();
						node = (EmojiTrieNode) children.computeIfAbsent(codepoint, (key) -> new EmojiTrieNode());
						children = node.children;
					}
					node.sequenceLength = words;
					node.emojiIndex = Integer.parseInt(record.substring(tab + 1));
				}
			}
		} catch (IOException | RuntimeException error) {
			System.err.println("Cannot load the chat emoji index: " + error);
			root = Collections.emptyMap();
		}
		sequences = root;
	}
}
