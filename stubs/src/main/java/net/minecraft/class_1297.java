// Stand-in for Minecraft: Entity — position, motion, rotation, riding, tags, name, fire and NBT held in fields.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public abstract class class_1297 {
    /**
     * Minecraft numbers an entity when it is built; here the id comes from this counter only once
     * the entity first enters a world, and reads 0 before that.
     */
    private static int nextId = 1;

    private final class_1299<?> type;
    private class_1937 world;
    private int id;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    public double field_6014, field_6036, field_5969;   // previous x, y, z
    private float yaw, pitch;
    public float field_6004;                             // previous pitch
    private class_243 velocity = class_243.field_1353;
    private boolean onGround;
    public boolean field_5960;                           // no clip
    public boolean field_6007;                           // velocity dirty
    public boolean field_6037;                           // velocity modified
    public boolean field_5976;                           // horizontal collision
    public int field_6012;                               // age in ticks
    public float field_6017;                             // fall distance
    private boolean noGravity, invisible, silent, invulnerable, sneaking, sprinting;
    private int fireTicks, frozenTicks;
    private class_1297 vehicle;
    private final List<class_1297> passengers = new ArrayList<>();
    private final Set<String> tags = new HashSet<>();
    private class_2561 customName;
    private class_5529 removalReason;
    private class_5819 random;
    private final class_4050 pose = class_4050.field_18076;

    protected class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
    }

    // Called by the world when the entity is spawned: sets the world and hands out the network id.
    public void standinSetWorld(class_1937 world) {
        this.world = world;
        if (id == 0) id = nextId++;
    }

    // One server tick: remember the previous position, then (unless riding, which keeps it on its vehicle)
    // fall unless weightless, move by the velocity and slow down by the drag (more on the ground).
    public void standinTick() {
        standinBaseTick();
        if (vehicle != null) {
            method_5814(vehicle.x, vehicle.y + vehicle.method_17682(), vehicle.z);
            return;
        }
        // Minecraft's base entity tick moves nothing; here every entity not overriding this falls
        // by 0.08 a tick.
        if (!noGravity) velocity = velocity.method_1031(0, -standinGravity(), 0);
        if (velocity.method_1027() > 0) method_5784(class_1313.field_6308, velocity);
        // Horizontal drag is 0.98 in air and 0.49 on ground, where Minecraft's mobs keep 0.91 and
        // slipperiness times 0.91, which is 0.546 on ordinary blocks.
        double drag = standinDrag(), ground = onGround ? 0.5 : 1.0;
        velocity = velocity.method_18805(drag * ground, drag, drag * ground);
    }

    protected void standinBaseTick() {
        field_6014 = x;
        field_6036 = y;
        field_5969 = z;
        field_6004 = pitch;
        field_6012++;
        // Fire only counts down here, without the burn damage Minecraft's base tick deals every 20
        // ticks.
        if (fireTicks > 0) fireTicks--;
    }

    protected double standinGravity() { return 0.08; }
    protected double standinDrag() { return 0.98; }

    // --- type, ids, world ---
    public class_1299<?> method_5864() { return type; }
    public int method_5628() { return id; }
    public UUID method_5667() { return uuid; }
    public class_1937 method_37908() { return world; }
    public MinecraftServer method_5682() { return world == null ? null : world.method_8503(); }
    public class_8109 method_48923() { return world.method_48963(); }
    public class_5819 method_59922() {
        if (random == null) random = class_5819.method_43047();
        return random;
    }

    // --- position ---
    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public class_243 method_19538() { return new class_243(x, y, z); }
    public class_2338 method_24515() { return class_2338.method_49637(x, y, z); }
    public class_1923 method_31476() { return new class_1923(method_24515()); }
    public float method_17681() { return type.standinWidth(); }
    public float method_17682() { return type.standinHeight(); }
    public class_4050 method_18376() { return pose; }
    public class_4048 method_18377(class_4050 pose) { return new class_4048(method_17681(), method_17682()); }
    private float standinEyeHeight() { return method_17682() * 0.85F; }
    public double method_23320() { return y + standinEyeHeight(); }
    public class_243 method_33571() { return new class_243(x, method_23320(), z); }

    public class_243 method_31166(float tickDelta) {
        double lx = field_6014 + (x - field_6014) * tickDelta;
        double ly = field_6036 + (y - field_6036) * tickDelta;
        double lz = field_5969 + (z - field_5969) * tickDelta;
        return new class_243(lx, ly + standinEyeHeight(), lz);
    }

    public class_238 method_5829() {
        double w = method_17681() / 2.0;
        return new class_238(x - w, y, z - w, x + w, y + method_17682(), z + w);
    }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        for (class_1297 p : passengers) p.method_5814(x, y + method_17682(), z);
    }

    public void method_33574(class_243 pos) { method_5814(pos.field_1352, pos.field_1351, pos.field_1350); }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        field_6014 = x;
        field_6036 = y;
        field_5969 = z;
        method_36456(yaw);
        method_36457(pitch);
    }

    public void method_5859(double x, double y, double z) { method_5808(x, y, z, yaw, pitch); }
    public void method_24203(double x, double y, double z) { method_5808(x, y, z, yaw, pitch); }
    public void method_29495(class_243 pos) { method_24203(pos.field_1352, pos.field_1351, pos.field_1350); }

    // Moves by the given offset: a solid cell ahead at the feet stops the horizontal part (horizontal
    // collision), a solid cell below stops a fall and puts the entity on the ground.
    public void method_5784(class_1313 kind, class_243 movement) {
        double nx = x + movement.field_1352, ny = y + movement.field_1351, nz = z + movement.field_1350;
        field_5976 = false;
        onGround = false;
        if (!field_5960 && world != null) {
            boolean horizontal = movement.field_1352 != 0 || movement.field_1350 != 0;
            // Only the cell at the feet is tested, not the whole box as in Minecraft, and a hit
            // stops both horizontal axes, not just the blocked one.
            if (horizontal && standinSolid(class_2338.method_49637(nx, y, nz))) {
                nx = x;
                nz = z;
                field_5976 = true;
                velocity = new class_243(0, velocity.field_1351, 0);
            }
            if (movement.field_1351 < 0) {
                class_2338 below = class_2338.method_49637(nx, ny, nz);
                if (standinSolid(below)) {
                    // Landing sets the feet on top of the whole cell: falling from y 64.2 by 0.5
                    // onto a solid cell at y 63 gives y 64, even for a slab.
                    ny = below.method_10264() + 1;
                    onGround = true;
                    velocity = new class_243(velocity.field_1352, 0, velocity.field_1350);
                    standinLanded(field_6017);
                    field_6017 = 0;
                } else {
                    field_6017 -= (float) movement.field_1351;
                }
            }
        }
        method_5814(nx, ny, nz);
    }

    // Called on touching ground with the distance fallen.
    protected void standinLanded(float fallDistance) { }

    // A cell with a collision shape.
    protected boolean standinSolid(class_2338 pos) {
        return !world.method_8320(pos).method_26220(world, pos).method_1110();
    }

    public double method_5649(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double method_5707(class_243 pos) { return method_5649(pos.field_1352, pos.field_1351, pos.field_1350); }
    public double method_5858(class_1297 other) { return method_5649(other.x, other.y, other.z); }
    public float method_5739(class_1297 other) { return (float) Math.sqrt(method_5858(other)); }

    // --- rotation ---
    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    public void method_36456(float yaw) { this.yaw = yaw; }
    public void method_36457(float pitch) { this.pitch = pitch; }
    public void method_5847(float headYaw) { }
    public void method_5636(float bodyYaw) { }

    public class_243 method_5720() { return standinRotation(pitch, yaw); }
    /**
     * tickDelta is ignored, unlike Minecraft, which blends in the previous pitch and yaw.
     */
    public class_243 method_5828(float tickDelta) { return method_5720(); }

    protected static class_243 standinRotation(float pitch, float yaw) {
        double p = Math.toRadians(pitch), w = Math.toRadians(-yaw);
        double c = Math.cos(p);
        return new class_243(Math.sin(w) * c, -Math.sin(p), Math.cos(w) * c);
    }

    // --- motion ---
    public class_243 method_18798() { return velocity; }
    public void method_18799(class_243 velocity) { this.velocity = velocity; }
    public void method_18800(double x, double y, double z) { this.velocity = new class_243(x, y, z); }
    public boolean method_24828() { return onGround; }
    public void standinSetOnGround(boolean onGround) { this.onGround = onGround; }
    public void method_24830(boolean onGround) { this.onGround = onGround; }
    public boolean method_5740() { return noGravity; }
    public void method_5875(boolean noGravity) { this.noGravity = noGravity; }

    // --- flags ---
    public boolean method_7325() { return false; }   // spectator: nothing here makes anyone one
    public boolean method_5767() { return invisible; }
    public void method_5648(boolean invisible) { this.invisible = invisible; }
    public boolean method_5701() { return silent; }
    public void method_5803(boolean silent) { this.silent = silent; }
    public void method_5684(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean method_5715() { return sneaking; }
    public void method_5660(boolean sneaking) { this.sneaking = sneaking; }
    public boolean method_18276() { return sneaking; }
    public boolean method_5624() { return sprinting; }
    public void method_5728(boolean sprinting) { this.sprinting = sprinting; }

    // --- fire and frost ---
    public boolean method_5753() { return false; }   // none of the stand-in's entity types is fire-immune
    public boolean method_5809() { return fireTicks > 0 && !method_5753(); }
    public void method_5639(int seconds) { fireTicks = Math.max(fireTicks, seconds * 20); }
    public void method_5646() { fireTicks = 0; }
    public int method_32315() { return frozenTicks; }
    public void method_32317(int ticks) { frozenTicks = ticks; }

    // --- water and rain ---
    public boolean method_5799() { return standinWaterAt(method_24515()); }
    public boolean method_5816() { return standinWaterAt(class_2338.method_49637(x, method_23320(), z)); }
    public boolean method_5771() {
        return world != null && world.method_8316(method_24515()).method_15767(class_3486.field_15518);
    }
    public boolean method_5721() { return method_5799() || standinRainedOn(); }
    public boolean method_5637() { return method_5721(); }

    private boolean standinWaterAt(class_2338 pos) {
        return world != null && world.method_8316(pos).method_15767(class_3486.field_15517);
    }

    private boolean standinRainedOn() {
        return world != null && world.method_8520(class_2338.method_49637(x, y + method_17682(), z));
    }

    // --- riding ---
    public class_1297 method_5854() { return vehicle; }
    public boolean method_5765() { return vehicle != null; }
    public List<class_1297> method_5685() { return List.copyOf(passengers); }
    public boolean method_5782() { return !passengers.isEmpty(); }

    /**
     * force is ignored and any number of passengers fit, unlike Minecraft's riding checks.
     */
    public boolean method_5873(class_1297 mount, boolean force) {
        if (mount == this || mount == vehicle || mount.method_31481()) return false;
        if (vehicle != null) method_5848();
        vehicle = mount;
        mount.passengers.add(this);
        method_5814(mount.x, mount.y + mount.method_17682(), mount.z);
        return true;
    }

    public void method_5848() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    private void standinDismountAll() {
        for (class_1297 p : new ArrayList<>(passengers)) p.method_5848();
    }

    // --- tags and names ---
    public Set<String> method_5752() { return tags; }
    public boolean method_5780(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean method_5738(String tag) { return tags.remove(tag); }

    public void standinSetCustomName(class_2561 name) { this.customName = name; }
    public boolean method_16914() { return customName != null; }
    public class_2561 method_5477() { return customName != null ? customName : type.standinName(); }
    public class_2561 method_5476() { return method_5477(); }

    // --- life and removal ---
    public boolean method_5805() { return removalReason == null; }
    public boolean method_31481() { return removalReason != null; }
    public class_5529 method_35049() { return removalReason; }

    public void standinRemove(class_5529 reason) {
        if (removalReason != null) return;
        removalReason = reason;
        standinDismountAll();
        method_5848();
        if (world != null) world.standinRemove(this);
    }

    public void method_31472() { standinRemove(class_5529.field_26999); }

    public boolean method_5863() { return false; }   // can be hit by a ray or projectile

    // Plain entities take no damage; living entities override this.
    public boolean method_5643(class_1282 source, float amount) { return false; }

    /**
     * Only the flag and the one damage tag count; Minecraft also counts removed entities, creative
     * attackers, fire immunity and fall-immune types.
     */
    public boolean standinInvulnerableTo(class_1282 source) {
        return invulnerable && !source.method_48789(class_8103.field_42242);
    }

    // Drops a stack as an item entity at the entity's feet.
    public class_1542 method_5775(class_1799 stack) {
        // Unlike Minecraft, which drops nothing on a client world, this spawns the item on any
        // world.
        if (stack.method_7960() || world == null) return null;
        class_1542 item = new class_1542(world, x, y, z, stack);
        world.method_8649(item);
        return item;
    }

    // --- NBT (the keys the callers round-trip; subclasses add theirs) ---
    public class_2487 method_5647(class_2487 nbt) {
        // Minecraft stores the UUID as an int array and rotation as a list, and also saves
        // position, motion, custom name, tags and passengers, which this does not.
        nbt.method_10582("id", type.standinId().toString());
        nbt.method_10582("UUID", uuid.toString());
        nbt.method_10548("Yaw", yaw);
        nbt.method_10548("Pitch", pitch);
        nbt.method_10556("OnGround", onGround);
        nbt.method_10556("NoGravity", noGravity);
        nbt.method_10556("Invisible", invisible);
        nbt.method_10556("Silent", silent);
        nbt.method_10556("Invulnerable", invulnerable);
        nbt.method_10569("Fire", fireTicks);
        nbt.method_10569("TicksFrozen", frozenTicks);
        standinWriteNbt(nbt);
        return nbt;
    }

    public void method_5651(class_2487 nbt) {
        if (nbt.method_10545("UUID")) uuid = UUID.fromString(nbt.method_10558("UUID"));
        if (nbt.method_10545("Yaw")) yaw = nbt.method_10583("Yaw");
        if (nbt.method_10545("Pitch")) pitch = nbt.method_10583("Pitch");
        if (nbt.method_10545("OnGround")) onGround = nbt.method_10577("OnGround");
        if (nbt.method_10545("NoGravity")) noGravity = nbt.method_10577("NoGravity");
        if (nbt.method_10545("Invisible")) invisible = nbt.method_10577("Invisible");
        if (nbt.method_10545("Silent")) silent = nbt.method_10577("Silent");
        if (nbt.method_10545("Invulnerable")) invulnerable = nbt.method_10577("Invulnerable");
        if (nbt.method_10545("Fire")) fireTicks = nbt.method_10550("Fire");
        if (nbt.method_10545("TicksFrozen")) frozenTicks = nbt.method_10550("TicksFrozen");
        standinReadNbt(nbt);
    }

    // Subclasses add their own keys here.
    protected void standinWriteNbt(class_2487 nbt) { }
    protected void standinReadNbt(class_2487 nbt) { }

    @Override
    public String toString() {
        return type.standinId() + "#" + id + "[" + (int) Math.floor(x) + "," + (int) Math.floor(y) + "," + (int) Math.floor(z) + "]";
    }

    /**
     * Minecraft also has unloading and dimension-change reasons, which keep the entity.
     */
    public enum class_5529 {
        field_26998(true),   // killed
        field_26999(true);   // discarded

        private final boolean destroy;

        class_5529(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean method_31486() { return destroy; }
    }
}
