// Stand-in for Fabric API: FabricClientCommandSource — the source of client-side commands (the mod reads nothing from it).
package net.fabricmc.fabric.api.client.command.v2;

public interface FabricClientCommandSource {
}
