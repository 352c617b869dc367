/*
 * A Function whose kind chooses what apply builds. The argument's expected type depends on kind:
 * Integer for 0 to 5, Thread for 6 and 7, and String otherwise. The cast still runs, so a wrong
 * argument type throws ClassCastException even where the value is unused. Most kinds return a
 * fresh empty container. Kind 2 returns a new trie node, and kind 5 builds a list of triples for
 * the given number.
 */
package app.game;

import app.responsive.SpriteLoader;
import app.responsive.WidgetSet;

import render.text.EmojiTrieNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.function.Function;

public final class CollectionFactory implements Function {
    public final int kind;

    public CollectionFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object object) {
        switch (this.kind) {
            case 0:
                Integer n = (Integer) object;
                return new ArrayList();
            case 1:
                n = (Integer) object;
                return new ArrayList();
            case 2:
                n = (Integer) object;
                EmojiTrieNode t = new EmojiTrieNode();
                // A new node gets emojiIndex -1 rather than the default 0.
                t.emojiIndex = -1;
                return t;
            case 3:
                n = (Integer) object;
                return new HashMap();
            case 4:
                n = (Integer) object;
                return new ArrayList();
            case 5:
                // Unboxing a null argument throws NullPointerException here; the other kinds
                // accept null.
                int value = (Integer) object;
                int[] additionalIds = WidgetSet.ALL_TYPE_IDS;
                ArrayList accumulator = new ArrayList();
                // Two fixed triples with first value 4 are added before the combat triples, and
                // the whole list then goes through SpriteLoader.dedupeTriples.
                WidgetSet.addTriple(accumulator, 4, 3214, value);
                WidgetSet.addTriple(accumulator, 4, 19283, value);
                SpriteLoader.appendCombatTriples(accumulator, value);
                return SpriteLoader.dedupeTriples(accumulator);
            case 6:
                Thread n2 = (Thread) object;
                return new HashSet();
            case 7:
                n2 = (Thread) object;
                // The set compares elements with == rather than equals.
                return Collections.newSetFromMap(new IdentityHashMap());
            default:
                String n3 = (String) object;
                return new ArrayDeque();
        }
    }
}
