// Stand-in for Fabric API: ItemGroupEvents — mods add entries to a creative tab, one event per tab key.
package net.fabricmc.fabric.api.itemgroup.v1;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_5321;

public final class ItemGroupEvents {
    private static final Map<class_5321<class_1761>, Event<ModifyEntries>> EVENTS = new HashMap<>();

    private ItemGroupEvents() {}

    public static synchronized Event<ModifyEntries> modifyEntriesEvent(class_5321<class_1761> itemGroup) {
        return EVENTS.computeIfAbsent(itemGroup, k -> EventFactory.createArrayBacked(ModifyEntries.class,
                listeners -> entries -> { for (ModifyEntries l : listeners) l.modifyEntries(entries); }));
    }

    /** Builds the tab's contents the way the game does when the tab is shown: fires its event, returns the items. */
    public static List<class_1792> standinEntries(class_5321<class_1761> itemGroup) {
        FabricItemGroupEntries entries = new FabricItemGroupEntries();
        modifyEntriesEvent(itemGroup).invoker().modifyEntries(entries);
        return entries.standinItems();
    }

    @FunctionalInterface
    public interface ModifyEntries {
        void modifyEntries(FabricItemGroupEntries entries);
    }
}
