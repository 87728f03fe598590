// Stand-in for Minecraft: LivingEntity — health, attributes, status effects, equipment, damage and death.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

public abstract class class_1309 extends class_1297 {
    public float field_6241, field_6259;     // head yaw, previous head yaw
    public float field_6283, field_6220;     // body yaw, previous body yaw
    public float field_6212, field_6250;     // sideways, forward input
    public int field_6235;                   // hurt time
    private int deathTime;
    public final class_8080 field_42108 = new class_8080();

    private final Map<class_1320, class_1324> attributes = new LinkedHashMap<>();
    private final Map<class_1291, class_1293> effects = new LinkedHashMap<>();
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private final class_4095<?> brain = new class_4095<>();
    private float health;
    private class_2338 sleepingPos;
    private class_1309 attacker;
    private int lastAttackedTime;
    private class_1297 attacking;
    private int lastAttackTime;
    private class_1282 lastDamageSource;
    private int lastDamageTime;

    protected class_1309(class_1299<?> type, class_1937 world) {
        super(type, world);
        standinAttribute(class_5134.field_23716, 20.0);
        standinAttribute(class_5134.field_23719, 0.7);
        standinAttribute(class_5134.field_23724, 0.0);
        health = method_6063();
    }

    // Adds (or resets the base of) an attribute this entity has.
    public class_1324 standinAttribute(class_1320 attribute, double base) {
        class_1324 instance = attributes.computeIfAbsent(attribute, a -> new class_1324(base));
        instance.standinSetBase(base);
        return instance;
    }

    @Override
    public void standinTick() {
        field_6259 = field_6241;
        field_6220 = field_6283;
        super.standinTick();
        if (field_6235 > 0) field_6235--;
        brain.standinTick();
        for (class_1293 effect : new ArrayList<>(effects.values())) {
            if (!effect.standinTick()) effects.remove(effect.method_5579());
        }
        double moved = Math.hypot(method_23317() - field_6014, method_23321() - field_5969);
        field_42108.standinUpdate((float) moved);
        // The dead lie 20 ticks before they go; dead players stay until the host respawns them.
        if (method_29504() && ++deathTime >= 20 && !(this instanceof class_1657)) standinRemove(class_5529.field_26998);
    }

    public class_5819 method_6051() { return method_59922(); }

    // --- rotation ---
    @Override public void method_5847(float headYaw) { field_6241 = headYaw; }
    @Override public void method_5636(float bodyYaw) { field_6283 = bodyYaw; }

    // --- health ---
    public float method_6032() { return health; }
    public void method_6033(float health) { this.health = Math.max(0.0F, Math.min(health, method_6063())); }
    public float method_6063() { return (float) standinValue(class_5134.field_23716); }
    public void method_6025(float amount) { if (health > 0) method_6033(health + amount); }
    public float method_6067() { return 0.0F; }   // absorption hearts: nothing here grants any
    public boolean method_29504() { return health <= 0.0F; }
    @Override public boolean method_5805() { return super.method_5805() && !method_29504(); }
    @Override public boolean method_5863() { return method_5805(); }

    // --- attributes ---
    public class_1324 method_5996(class_1320 attribute) { return attributes.get(attribute); }

    private double standinValue(class_1320 attribute) {
        class_1324 instance = attributes.get(attribute);
        return instance == null ? attribute.standinDefault() : instance.method_6194();
    }

    // The navigation sets the pace each tick (speed × movement-speed attribute), as the game's move control does.
    public void method_6125(float speed) { }

    // --- status effects ---
    public boolean method_6092(class_1293 effect) {
        class_1293 old = effects.get(effect.method_5579());
        // A new effect with a lower amplifier is simply rejected here, whereas the game keeps a
        // weaker but longer effect hidden inside the stronger one and resumes it when the stronger
        // one expires.
        if (old != null && old.standinAmplifier() > effect.standinAmplifier()) return false;
        if (old != null && old.standinAmplifier() == effect.standinAmplifier() && old.standinDuration() >= effect.standinDuration()) return false;
        effects.put(effect.method_5579(), effect);
        return true;
    }

    public boolean method_6016(class_1291 type) { return effects.remove(type) != null; }
    public boolean method_6059(class_1291 type) { return effects.containsKey(type); }
    public Collection<class_1293> method_6026() { return effects.values(); }

    // --- equipment ---
    public class_1799 standinEquipped(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }
    public void standinEquip(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }
    public class_1799 method_6047() { return standinEquipped(class_1304.field_6173); }
    public class_1799 method_6079() { return standinEquipped(class_1304.field_6171); }

    public class_1799 method_5998(class_1268 hand) {
        return hand == class_1268.field_5808 ? method_6047() : method_6079();
    }

    public void method_6122(class_1268 hand, class_1799 stack) {
        standinEquip(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171, stack);
    }

    // The arm swing is only seen.
    public void method_6104(class_1268 hand) {
    }

    // Nothing here holds an item in use or glides with an elytra.
    public boolean method_6115() { return false; }
    public boolean method_6128() { return false; }

    // --- sleeping ---
    public boolean method_6113() { return sleepingPos != null; }
    public Optional<class_2338> method_18398() { return Optional.ofNullable(sleepingPos); }

    public void standinSleep(class_2338 bed) {
        sleepingPos = bed;
        method_5814(bed.method_10263() + 0.5, bed.method_10264() + 0.6875, bed.method_10260() + 0.5);
    }

    public void standinWakeUp() { sleepingPos = null; }

    // --- brain ---
    public class_4095<?> method_18868() { return brain; }

    // --- combat memory ---
    public class_1309 method_6065() { return attacker; }
    public int method_6117() { return lastAttackedTime; }

    public void method_6015(class_1309 attacker) {
        this.attacker = attacker;
        this.lastAttackedTime = field_6012;
    }

    public class_1297 method_6052() { return attacking; }
    public int method_6083() { return lastAttackTime; }

    public void standinSetAttacking(class_1297 target) {
        this.attacking = target;
        this.lastAttackTime = field_6012;
    }

    public class_1282 method_6081() {
        return lastDamageSource != null && field_6012 - lastDamageTime <= 40 ? lastDamageSource : null;
    }

    // Line of sight between the eyes: blocked by any cell with a collision shape.
    public boolean method_6057(class_1297 other) {
        if (other.method_37908() != method_37908() || method_37908() == null) return false;
        class_243 from = method_33571(), to = other.method_33571();
        double dist = from.method_1022(to);
        // The stub samples points a quarter block apart and treats any solid cell as a blocker,
        // with no distance cap; the game ray-casts against collision shapes and reports false
        // beyond 128 blocks.
        int steps = (int) Math.ceil(dist / 0.25);
        for (int i = 1; i < steps; i++) {
            class_243 p = from.method_35590(to, i / (double) steps);
            class_2338 pos = class_2338.method_49637(p.field_1352, p.field_1351, p.field_1350);
            if (standinSolid(pos)) return false;
        }
        return true;
    }

    // --- damage ---
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // The stub has no damage cooldown, so each hit applies in full, whereas the game ignores
        // or reduces damage taken during the invulnerability ticks after a hit.
        if (method_37908() == null || method_31481() || method_29504() || standinInvulnerableTo(source)) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        lastDamageSource = source;
        lastDamageTime = field_6012;
        field_6235 = 10;
        if (source.method_5529() instanceof class_1309 by) {
            method_6015(by);
            by.standinSetAttacking(this);
        }
        float dealt = amount;
        if (!source.method_48789(class_8103.field_42241)) {
            // The stub scales by armor alone, so 10 armor cuts 10 damage to 6; the game's formula
            // also weighs the damage amount and armor toughness.
            double armor = Math.min(20.0, standinValue(class_5134.field_23724));
            dealt = (float) (dealt * (1.0 - armor / 25.0));
        }
        float left = health - dealt;
        if (left <= 0.0F) {
            if (!ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) {
                health = Math.max(health, 1.0F);
                return true;
            }
            health = 0.0F;
            standinOnDeath(source);
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        } else {
            health = left;
        }
        return true;
    }

    protected void standinOnDeath(class_1282 source) { }

    // Falls of more than 3 blocks hurt (1 per block beyond), with the fall damage type.
    @Override
    protected void standinLanded(float fallDistance) {
        if (fallDistance > 3.0F) {
            method_5643(method_48923().standinOf(class_8111.field_42345, null, null), (float) Math.ceil(fallDistance - 3.0F));
        }
    }

    // Knockback away from (x, z), as a push on the velocity.
    public void method_6005(double strength, double x, double z) {
        // The full strength is applied here, whereas the game first scales it by the knockback
        // resistance attribute.
        if (strength <= 0.0) return;
        class_243 push = new class_243(x, 0.0, z).method_1029().method_1021(strength);
        class_243 v = method_18798();
        double up = method_24828() ? Math.min(0.4, v.field_1351 / 2.0 + strength) : v.field_1351;
        method_18800(v.field_1352 / 2.0 - push.field_1352, up, v.field_1350 / 2.0 - push.field_1350);
        standinSetOnGround(false);
    }
}
