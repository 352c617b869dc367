/*
 * A node in the emoji sequence prefix tree.
 */
package render.text;

import java.util.HashMap;

public final class EmojiTrieNode {
	public HashMap children;
	public int emojiIndex;
	public int sequenceLength;
}
