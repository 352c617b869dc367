/*
 * Holds one of three kinds of data in the shared payload, view and listener fields, chosen by the
 * constructor. The first form keeps the launcher activity and hands a SessionStoreRoles to m_2.g
 * for its content view. The second keeps a cloned seed-id table that seedIndex indexes. The third
 * keeps immutable copies of the painter shards and of the layout and text maps that
 * fromRegistrations builds from a SkillcapeRuntime. The type of each field depends on the
 * constructor used, so each method casts the fields to the types of its own form.
 */
package app.overlay;

import android.view.View;

import androidx.fragment.app.M_2;

import app.passkey.ProfileInstallTask;
import app.passkey.SessionStoreRoles;
import app.sprite.WidgetSprite;

import com.alrevia.obmedex.client.android.AndroidLauncher;

import input.InputRouter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import x.m_2;

import obmedex.widget.LabelEntry;
import obmedex.widget.SkillcapeRuntime;
import obmedex.widget.SpriteLoader;
import obmedex.widget.WidgetLayout;

/**
 * Depending on the constructor, either watches the launcher's content view for window insets, holds a
 * seed-id table, or holds the painter shards and sprite/text lookups built from a runtime's registrations.
 */
public final class SeedRegistry implements OverlayHost {

    /**
     * Holds an AndroidLauncher, an int[] or an unmodifiable List, depending on the constructor.
     */
    public final Object payload;
    public Object view;
    public Object listener;

    public SeedRegistry(AndroidLauncher activity) {
        this.payload = activity;
    }

    @Override
    public void attach() {
        View content = ((AndroidLauncher) payload).findViewById(android.R.id.content);
        // The content view is kept so that close can pass the same view to m_2.g again, this time
        // with null.
        view = content;
        m_2.g(content, new SessionStoreRoles(this));
    }

    @Override
    public void setListener(InputRouter listener) {
        this.listener = listener;
    }

    @Override
    public void close() {
        View v = (View) view;
        // view is null when attach never ran, so close then only clears the listener.
        if (v != null) {
            m_2.g(v, null);
        }
        this.listener = null;
    }

    public SeedRegistry(int[] entries, int[] absenceState) {
        // Both arrays are cloned, so later writes to the caller's arrays do not change this table.
        this.payload = entries.clone();
        this.view = absenceState.clone();
        this.listener = "CacheWidget.java:3928,3935,4018,4020,7216-7222; GameClient.java:15653-15656; J/c.java:4328,4337,4432,4434,10093-10098; Q/o0.java:10834-10837";
    }

    public SeedRegistry(ArrayList shards, LinkedHashMap seeds, LinkedHashMap digest, LinkedHashMap contractReport) {
        // Each argument is copied before it is wrapped as unmodifiable, so the caller may keep
        // changing its list and maps afterwards.
        this.payload = Collections.unmodifiableList(new ArrayList<>(shards));
        LinkedHashMap byTarget = new LinkedHashMap<>();
        for (Map.Entry e : (Set<Map.Entry>) seeds.entrySet()) {
            byTarget.put((String) e.getKey(), Collections.unmodifiableList(new ArrayList<>((Collection) e.getValue())));
        }
        // The wrapped per-label map is built but not kept.
        Collections.unmodifiableMap(byTarget);
        this.view = Collections.unmodifiableMap(new LinkedHashMap<>(digest));
        this.listener = Collections.unmodifiableMap(new LinkedHashMap<>(contractReport));
    }

    public int seedIndex(int contractSpaceId) {
        // Needs the int[] constructor, since payload is cast to int[]. Ids start at 2100: with a
        // 10-entry table, 2103 gives 3, while 2099 and 2110 both throw IndexOutOfBoundsException.
        int normalized = contractSpaceId - 2100;
        if (normalized < 0 || normalized >= ((int[]) payload).length) {
            throw new IndexOutOfBoundsException("OBMEDEX private config seed id " + contractSpaceId);
        }
        return normalized;
    }

    /**
     * Builds the registry from the runtime's registrations, resolving each sprite against the given
     * painters; the background sprite resolves to no painter.
     */
    public static SeedRegistry fromRegistrations(SkillcapeRuntime runtime, LinkedHashMap painters, String backgroundSpriteName) throws IOException {
        ArrayList<ProfileInstallTask> painterShards = new ArrayList<>();
        LinkedHashMap<String, List<ProfileInstallTask>> byLabel = new LinkedHashMap<>();
        LinkedHashMap<String, WidgetLayout> identities = new LinkedHashMap<>();
        LinkedHashMap<String, String> readings = new LinkedHashMap<>();
        // Every entry adds exactly one new painter shard, both to the flat list and to its label's
        // list. Repeated keys therefore collect several shards in registration order.
        for (LabelEntry r : runtime.runtimeState.seedIds) {
            WidgetSprite source = null;
            // A missing sprite, a headicon sprite or one named like the background leaves source
            // null. Any other name absent from painters aborts the whole build with IOException.
            if (r.sprite != null && !r.sprite.isHeadicon()) {
                String name = SpriteLoader.normalizeSpriteName(r.sprite.name);
                if (!backgroundSpriteName.equals(name)) {
                    source = (WidgetSprite) painters.get(name);
                    if (source == null) {
                        throw new IOException("unowned OBMEDEX registration sprite " + name);
                    }
                }
            }
            ProfileInstallTask p = new ProfileInstallTask(11);
            painterShards.add(p);
            List<ProfileInstallTask> fields = byLabel.get(r.key);
            if (fields == null) {
                fields = new ArrayList<>();
                byLabel.put(r.key, fields);
            }
            fields.add(p);
            String label = r.key;
            // The switch branches on the value M_2.d returns for the kind, while the error message
            // below names the raw kind.
            switch (M_2.d(r.kind)) {
                case 0 -> {
                    // Only the first kind-0 entry with a sprite sets a label's layout, and
                    // Integer.MIN_VALUE offsets become 0. Later kind 1 or 3 entries for the same
                    // label still overwrite it through putEntries.
                    if (source != null && !identities.containsKey(label)) {
                        int x = r.offsetX == Integer.MIN_VALUE ? 0 : r.offsetX;
                        int y = r.offsetY == Integer.MIN_VALUE ? 0 : r.offsetY;
                        identities.put(label, new WidgetLayout(source, 0, 0, r.scale, x, y));
                    }
                }
                case 1 -> putEntries(identities, label, source, r.slot);
                case 2 -> {
                    // A later text for the same label replaces an earlier one; null text is
                    // skipped.
                    if (r.text != null) {
                        readings.put(label, r.text);
                    }
                }
                case 3 -> {
                    putEntries(identities, label, source, r.slot);
                    if (r.text != null) {
                        readings.put(label, r.text);
                    }
                }
                // The raw kinds 1 to 4 are named in the message; any other kind prints as null.
                default -> throw new IOException("unsupported OBMEDEX registration " + switch (r.kind) {
                    case 1 -> "COMBAT_ALIAS";
                    case 2 -> "DECODE_ICON";
                    case 3 -> "DECODE_LABEL";
                    case 4 -> "POST_LINK_ICON";
                    default -> "null";
                });
            }
        }
        return new SeedRegistry(painterShards, byLabel, identities, readings);
    }

    /**
     * Writes two layouts: name-large with 2 and 24, and name with 1 and the given slot, both at
     * scale 1 and offset 0. put replaces earlier values, so for a label hp the last call sets both
     * hp and hp-large. A null source writes nothing.
     */
    public static void putEntries(LinkedHashMap identities, String name, WidgetSprite source, int slot) {
        if (source == null) {
            return;
        }
        identities.put(name + "-large", new WidgetLayout(source, 2, 24, 1f, 0, 0));
        identities.put(name, new WidgetLayout(source, 1, slot, 1f, 0, 0));
    }
}
