/*
 * Registers one egg block, its item and its block entity type under a single shared id, hands
 * suppliers of the three registered objects to CIContent, and adds the item to a creative item
 * group's entries through the Fabric item group event.
 */
package com.torrador.fabric;

import com.torrador.content.CIContent;
import com.torrador.content.PokemonEggBlockEntity;

import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

final class FabricContent {
	private FabricContent() {}

	static void register() {
		class_2960 id = class_2960.method_60655("torrador", "pokemon_egg");

		class_2248 block = class_2378.method_10230(class_7923.field_41175, id, CIContent.newEggBlock());
		// The item and entity type are built from the block returned by registration, so the block
		// must be registered before either of them.
		class_1792 item = class_2378.method_10230(class_7923.field_41178, id, CIContent.newEggItem(block));
		class_2591<PokemonEggBlockEntity> entity =
			class_2378.method_10230(class_7923.field_41181, id, CIContent.newEggEntity(block));
		CIContent.bind(() -> block, () -> item, () -> entity);

		ItemGroupEvents.modifyEntriesEvent(class_7706.field_40205).register(entries -> entries.method_45421(item));
	}
}
