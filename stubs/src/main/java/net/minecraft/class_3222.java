// Stand-in for Minecraft: ServerPlayerEntity — a player on the server: its world, stats, spawn point, command source.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public final MinecraftServer field_13995;
    private final class_3442 stats = new class_3442();
    private int permissionLevel;

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, profile);
        this.field_13995 = server;
    }

    public class_3218 method_51469() { return (class_3218) method_37908(); }
    public class_3442 method_14248() { return stats; }

    // Rest time counts up while awake.
    @Override
    public void standinTick() {
        super.standinTick();
        class_3445<class_2960> rest = class_3468.field_15419.method_14956(class_3468.field_15429);
        stats.method_15023(this, rest, method_6113() ? 0 : stats.standinGet(rest) + 1);
    }

    // No spawn point is ever set here: none, in the overworld.
    public class_2338 method_26280() { return null; }
    public class_5321<class_1937> method_26281() { return class_1937.field_25179; }

    // Moves the player, to another world when it differs from the current one.
    public void method_14251(class_3218 world, double x, double y, double z, float yaw, float pitch) {
        method_5848();
        if (world != method_37908()) {
            method_37908().standinRemove(this);
            method_5808(x, y, z, yaw, pitch);
            world.method_8649(this);
        } else {
            method_5808(x, y, z, yaw, pitch);
        }
    }

    // Operator level 0..4 (the command source built for this player carries it).
    public int standinPermissionLevel() { return permissionLevel; }
    public void standinSetPermissionLevel(int level) { permissionLevel = level; }

    public class_2168 method_5671() { return class_2168.standinOf(this); }

    /**
     * The player breaks the block at pos, as mining does: the block hears it is being broken (onBreak), it is
     * broken, then Fabric's AFTER break event fires.
     */
    public boolean standinBreakBlock(class_2338 pos) {
        class_3218 world = method_51469();
        class_2680 state = world.method_8320(pos);
        class_2586 blockEntity = world.method_8321(pos);
        if (state.method_26215()) return false;
        state.method_26204().method_9576(world, pos, state, this);
        if (!world.method_22352(pos, true)) return false;
        net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(world, this, pos, state, blockEntity);
        return true;
    }

    /**
     * The player right-clicks the given face of the block at pos with the main hand, as the game does: the block
     * is used first; if it does nothing with it, the held item is used on the block.
     */
    public class_1269 standinUseBlock(class_2338 pos, class_2350 side) {
        class_3218 world = method_51469();
        class_3965 hit = new class_3965(class_243.method_24953(pos), side, pos, false);
        class_2680 state = world.method_8320(pos);
        class_1269 used = state.method_26204().method_55766(state, world, pos, this, hit);
        if (used != class_1269.field_5811) return used;
        class_1799 stack = method_6047();
        return stack.method_7960() ? class_1269.field_5811 : stack.method_7909().method_7884(new class_1838(this, class_1268.field_5808, hit));
    }
}
