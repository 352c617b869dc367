/*
 * Supplies the model of an NPC for the journal's preview: the base model of the NPC, or of its
 * first variant when it has variants, or null while the definition or a model is not loaded, so
 * that JournalPanel keeps polling.
 */
package app.journal;

import com.alrevia.obmedex.client.model.definition.NpcDefinition;

import java.util.function.Supplier;

public final class DefinitionSupplier implements Supplier<Object> {
    public final int npcId;

    public DefinitionSupplier(int npcId) {
        this.npcId = npcId;
    }

    @Override
    public Object get() {
        NpcDefinition definition = NpcDefinition.forId(npcId);
        if (definition == null) {
            return null;
        }
        NpcDefinition base = definition.resolveBase();
        return (base != null ? base : definition).getBaseModel();
    }
}
