package com.torrador.behavior;

import com.torrador.CIConfig;
import com.torrador.TorraDor;
import com.torrador.core.BehaviorIcons;
import com.torrador.core.CISounds;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.core.TheftBudget;
import com.torrador.platform.Platform;
import com.torrador.util.CommonTags;
import com.torrador.util.DeathDrops;
import com.torrador.util.EndOfTick;
import com.torrador.util.Friendship;
import com.torrador.util.Players;
import com.torrador.util.Riding;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1738;
import net.minecraft.class_1747;
import net.minecraft.class_1766;
import net.minecraft.class_1787;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1811;
import net.minecraft.class_1819;
import net.minecraft.class_1820;
import net.minecraft.class_1829;
import net.minecraft.class_1835;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5532;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * {@code steal_item}: el Pokémon salvaje roba un item al jugador más cercano y huye con él; toma
 * lo primero que calce {@code targets} o, sin targets, su {@code preference} (comida, metal
 * precioso o cualquier cosa). Tras huir unos segundos, si el loot es comestible y {@code consume},
 * se lo COME; si no, lo deja caer al terminar. Si recibe daño con el loot encima y
 * {@code dropWhenHurt}, lo suelta ahí mismo. También recoge comida caída cerca y se la come.
 *
 * <p>{@code heldOnly: true}: solo toca lo que el jugador SOSTIENE (mano principal o secundaria);
 * nunca rebusca en el inventario. Sin coincidencias en mano, el goal no arranca.
 *
 * <p>{@code tease: true}: tras el robo se queda cerca manteniendo distancia del jugador hasta que
 * le tiren comida como rescate (entonces suelta el loot) o le peguen (entonces huye más lejos).
 *
 * <p>Los ALIADOS nunca son objetivo ({@link Friendship#isAllyOf}).
 */
public final class StealItemGoal extends class_1352 implements CleanupAware {
    /** Clave de persistentData donde viaja el loot robado. */
    private static final String LOOT_KEY = "ci_stolen_loot";

    /**
     * Used only when targets is empty. FOOD and METAL map to the "food" and "precious" tokens, and
     * ANY takes the first non-empty stack.
     */
    private enum Preference {
        FOOD, METAL, ANY
    }

    /**
     * CHARGE leads to FLEE or WAIT, FLEE to WAIT or EAT or the end, PICKUP_ITEM to EAT, WAIT to
     * INSPECT through a ransom, and INSPECT to the end.
     */
    private enum Phase {
        CHARGE, FLEE, EAT, PICKUP_ITEM, WAIT, INSPECT
    }

    private final class_1314 mob;
    private final PokemonView view;
    private final Preference preference;
    private final List<String> targets;
    private final double triggerRange;
    private final double speed;
    private final double fleeSpeed;
    private final double damage;
    private final int stealCount;
    private final int fleeTicks;
    private final int eatTicks;
    private final boolean consume;
    private final boolean stealFromCreative;
    private final boolean dropWhenHurt;
    private final int cooldownTicks;
    private final double foodPickupRadius;
    private final boolean heldOnly;
    private final boolean hotbarOnly;
    private final boolean useBudget;
    /**
     * TEASE: tras el robo se queda CERCA del jugador con el loot, manteniendo distancia, hasta que
     * este le compra el loot tirándole comida o le pega (entonces huye de verdad).
     */
    private final boolean tease;
    private final double teaseDistance;
    private final double teaseKeepAway;
    /** Distancia mínima tras recibir un golpe con loot robado: más lejos que el tease normal. */
    private final double scaredKeepAway;
    private final int holdMaxTicks;
    private final Friendship.FoodSpec ransomFood;
    private final double ransomChance;
    private final double ransomRange;
    private final int inspectTicks;

    private Phase phase = Phase.CHARGE;
    private boolean handBusy;
    private boolean restored;
    private class_1799 previousHand = class_1799.field_8037;
    private class_1657 victim;
    private class_1542 droppedTarget;
    private class_1799 loot = class_1799.field_8037;
    private int phaseTicks;
    private int cooldown;
    private boolean finished;
    /**
     * Set only in cleanup when the mob leaves alive. From then on dropLoot does nothing for this
     * instance.
     */
    private boolean parked;
    /** Recibió un golpe con el loot encima: mantiene {@code scaredKeepAway} y huye más rápido. */
    private boolean scared;
    /** Comida tirada que el Pokémon decidió tomar como rescate en esta pausa (null mientras no caza una). */
    private class_1542 ransomItem;
    /** Comida tirada que ya rechazó (el dado del rescate perdió): no se vuelve a evaluar. */
    private final Set<UUID> ignoredFood = new HashSet<>();

    public StealItemGoal(class_1314 mob, PokemonView view, Params params) {
        this(mob, view, params, false);
    }

    /**
     * {@code forceHeld}: fuerza el modo {@code heldOnly} aunque params diga lo contrario; el resto
     * se lee de params igual.
     */
    public StealItemGoal(class_1314 mob, PokemonView view, Params params, boolean forceHeld) {
        this.mob = mob;
        this.view = view;
        this.preference = parsePreference(params.getString("preference", "any"));
        this.targets = parseTargets(params.getStringList("targets"));
        this.triggerRange = params.getDouble("triggerRange", 12.0);
        this.speed = params.getDouble("speed", 1.45);
        this.fleeSpeed = params.getDouble("fleeSpeed", 1.6);
        this.damage = params.getDouble("damage", 2.0);
        // Floors: at least 1 item per theft, 20 flee ticks, 10 eat ticks, 200 hold ticks and 5
        // inspect ticks.
        this.stealCount = Math.max(1, params.getInt("stealCount", 1));
        this.fleeTicks = Math.max(20, params.getInt("fleeTicks", 140));
        this.eatTicks = Math.max(10, params.getInt("eatTicks", 40));
        this.consume = params.getBoolean("consume", true);
        this.stealFromCreative = params.getBoolean("stealFromCreative", true);
        this.dropWhenHurt = params.getBoolean("dropWhenHurt", true);
        this.cooldownTicks = Math.max(0, params.getInt("cooldownTicks", 600));
        this.foodPickupRadius = params.getDouble("foodPickupRadius", 10.0);
        this.heldOnly = forceHeld || params.getBoolean("heldOnly", false);
        this.hotbarOnly = params.getBoolean("hotbarOnly", CIConfig.theftHotbarOnly());
        // Presupuesto de robos: siempre OFF para el picoteo de mano.
        this.useBudget = !this.heldOnly && params.getBoolean("useTheftBudget", true);
        this.tease = params.getBoolean("tease", false);
        this.teaseDistance = Math.max(3.0, params.getDouble("teaseDistance", 8.0));
        this.teaseKeepAway = Math.max(1.5, params.getDouble("teaseKeepAway", 4.0));
        // scaredKeepAway is never below teaseKeepAway. For example, 4 and 2 give 4.
        this.scaredKeepAway = Math.max(this.teaseKeepAway, params.getDouble("scaredKeepAway", 14.0));
        this.holdMaxTicks = Math.max(200, params.getInt("holdMaxTicks", 6000));
        this.ransomFood = new Friendship.FoodSpec(params.getStringList("ransomFood"));
        // Not clamped. Values outside 0 to 1 are handled in wantsFood.
        this.ransomChance = params.rawDouble("ransomChance", 0.45);
        this.ransomRange = Math.max(3.0, params.getDouble("ransomRange", 8.0));
        this.inspectTicks = Math.max(5, params.getInt("inspectTicks", 30));
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        // Runs once per goal instance and before the cooldown check, so a leftover stack from a
        // previous unload drops even while on cooldown or owned.
        if (!restored) {
            restored = true;
            restoreLeftover();
        }
        // The cooldown counts calls to this check, not world ticks. It is set from cooldownTicks
        // on every stop, including food pickups and failed reservations.
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        if (view.owned()) {
            return false;
        }
        // Ocupado según Riding: ni roba ni recoge comida.
        if (Riding.isBusy(mob)) {
            return false;
        }

        // Dropped food beats any player. victim is cleared so that stop never touches a player's
        // theft budget for a food pickup.
        droppedTarget = findDroppedFood();
        if (droppedTarget != null) {
            victim = null;
            return true;
        }

        victim = Players.nearest(mob, triggerRange);
        if (victim == null) {
            return false;
        }
        if (!stealFromCreative && victim.method_7337()) {
            return false;
        }
        // Lazos sociales: a un aliado no se le roba.
        if (Friendship.isAllyOf(mob, victim)) {
            return false;
        }
        if (!hasAnythingToSteal(victim)) {
            return false;
        }
        // With the budget on, only server players can be robbed. Any other player makes this
        // false.
        return !useBudget || victim instanceof class_3222 player && TheftBudget.available(player, mob);
    }

    @Override
    public boolean method_6266() {
        // Aborta en cuanto tiene dueño (el loot cae al detenerse).
        return !finished && !view.owned();
    }

    @Override
    public void method_6269() {
        phase = Phase.CHARGE;
        phaseTicks = 0;
        finished = false;
        scared = false;
        ransomItem = null;
        ignoredFood.clear();
        phase = droppedTarget != null ? Phase.PICKUP_ITEM : Phase.CHARGE;
        // Presupuesto de robos: robar a un jugador reserva cupo; recoger comida caída no cuenta.
        if (phase == Phase.CHARGE && useBudget) {
            // The empty branch is intended: the slot is reserved here and confirmed in snatch. A
            // failed reservation sets finished, so the goal ends on the next continue check and
            // stop still releases.
            if (victim instanceof class_3222 player && TheftBudget.tryReserve(player, mob)) {
                // reservado; TheftBudget.commit lo confirma al consumar el agarre
            } else {
                finished = true;
                return;
            }
        }
        BehaviorIcons.show(mob);
    }

    @Override
    public void method_6268() {
        phaseTicks++;

        // Modo tease: un golpe con loot encima lo hace huir asustado.
        if (tease && !loot.method_7960() && mob.field_6235 > 0 && phase != Phase.FLEE) {
            scared = true;
            ransomItem = null;
            phase = Phase.FLEE;
            phaseTicks = 0;
            mob.method_5942().method_6340();
        }

        // Sin tease: un golpe le hace soltar el loot.
        if (!tease && dropWhenHurt && !loot.method_7960() && mob.field_6235 > 0) {
            dropLoot();
            releaseHand();
            finished = true;
            return;
        }

        switch (phase) {
            case CHARGE -> tickCharge();
            case FLEE -> tickFlee();
            case EAT -> tickEat();
            case PICKUP_ITEM -> tickPickupItem();
            case WAIT -> tickWait();
            case INSPECT -> tickInspect();
        }
    }

    @Override
    public void method_6270() {
        // Release runs on every stop, whether or not the theft was committed.
        if (useBudget && victim instanceof class_3222 player) {
            TheftBudget.release(player, mob);
        }
        // Drop before release. dropLoot spawns the stored stack, and releaseHand puts back the
        // original item over the displayed copy, so the loot never ends up both on the ground and
        // in the hand.
        dropLoot();
        releaseHand();
        victim = null;
        droppedTarget = null;
        ransomItem = null;
        scared = false;
        phase = Phase.CHARGE;
        phaseTicks = 0;
        finished = false;
        // Every stop applies the full cooldown; with the default of 600, the next start check
        // passes after 600 calls.
        cooldown = cooldownTicks;
        mob.method_5942().method_6340();
    }

    @Override
    public void cleanup() {
        class_1297.class_5529 reason = mob.method_35049();
        if (useBudget && victim instanceof class_3222 player) {
            TheftBudget.release(player, mob);
        }
        // Leaving the world alive (reason is null and EndOfTick reports leaving, or a reason that
        // does not count as death) keeps the persisted key and only clears the in-memory loot.
        // parked then turns every later dropLoot into a no-op, so the stack is neither dropped nor
        // erased before restoreLeftover brings it back.
        if (!mob.method_29504() && (reason == null ? EndOfTick.isLeaving() : !reason.method_31486())) {
            // Sale vivo del mundo (no muerte): el loot sigue guardado en persistentData y se
            // restaura al volver; el item NO se suelta.
            parked = true;
            loot = class_1799.field_8037;
            return;
        }
        dropLoot();
        releaseHand();
    }

    /** Suelta el loot al piso del mob (no-op después de consumirlo). */
    private void dropLoot() {
        if (parked) {
            return;
        }
        class_1799 stack = loot;
        loot = class_1799.field_8037;
        // The persisted key is removed on every drop, even when there was no loot, so a later
        // restoreLeftover finds nothing.
        Platform.persistentData(mob).method_10551(LOOT_KEY);
        if (!stack.method_7960() && mob.method_37908() instanceof class_3218 level) {
            class_1542 drop = new class_1542(level, mob.method_23317(), mob.method_23318(), mob.method_23321(), stack);
            drop.method_6988();
            // Se agrega al mundo al final del tick.
            EndOfTick.add(level, drop);
        }
    }

    private void eatLoot() {
        loot = class_1799.field_8037;
        Platform.persistentData(mob).method_10551(LOOT_KEY);
        releaseHand();
    }

    /** Pone el item en la entidad guardándolo en persistentData: sobrevive unload y recarga. */
    private void takeLoot(class_1799 stack) {
        loot = stack;
        // Saves a serialized copy under LOOT_KEY. It overwrites any earlier entry, so only the
        // latest loot survives an unload.
        Platform.persistentData(mob).method_10566(LOOT_KEY, stack.method_7953(new class_2487()));
        hold(stack);
    }

    /** Recupera el loot que el mob traía al salir del mundo y lo deja caer. */
    private void restoreLeftover() {
        class_2487 persisted = Platform.persistentData(mob);
        // 10 is the NBT compound tag type. A missing key or one of another type is ignored.
        if (!persisted.method_10573(LOOT_KEY, 10)) {
            return;
        }
        class_1799 stack = class_1799.method_7915(persisted.method_10562(LOOT_KEY));
        persisted.method_10551(LOOT_KEY);
        if (stack.method_7960()) {
            return;
        }
        // Si la mano aún muestra el loot, se vacía para no duplicarlo.
        if (class_1799.method_31577(mob.method_5998(class_1268.field_5808), stack)) {
            mob.method_6122(class_1268.field_5808, class_1799.field_8037);
        }
        // Resets the drop chance to the same value releaseHand uses, because hold set it to 0.
        mob.method_5946(class_1304.field_6173, 0.085F);
        mob.method_5775(stack);
    }

    /** Pone el stack en la mano principal, recordando lo que sostenía antes. */
    private void hold(class_1799 stack) {
        // previousHand is captured only on the first hold of a run. A second hold would otherwise
        // save the loot copy as the "original" item.
        if (!handBusy) {
            previousHand = mob.method_5998(class_1268.field_5808).method_7972();
            handBusy = true;
        }
        // The hand gets a copy. The loot field stays the stack that gets dropped or eaten.
        mob.method_6122(class_1268.field_5808, stack.method_7972());
        mob.method_5946(class_1304.field_6173, 0.0F); // la mano no suelta el loot al morir: lo maneja dropLoot
    }

    /** Devuelve el objeto original que sostenía antes del robo. */
    private void releaseHand() {
        if (!handBusy) {
            return;
        }
        handBusy = false;
        mob.method_6122(class_1268.field_5808, previousHand);
        mob.method_5946(class_1304.field_6173, 0.085F); // probabilidad normal de soltar la mano
        previousHand = class_1799.field_8037;
    }

    private void tickPickupItem() {
        if (droppedTarget == null || !droppedTarget.method_5805() || droppedTarget.method_6983().method_7960()
                || phaseTicks > 200) {
            finished = true;
            return;
        }
        mob.method_5988().method_20248(droppedTarget.method_23317(), droppedTarget.method_23318(),
                droppedTarget.method_23321());
        // 2.25 is 1.5 blocks squared. Beyond that it walks, re-pathing every 10 ticks.
        if (mob.method_5858(droppedTarget) > 2.25) {
            if (phaseTicks % 10 == 0) {
                mob.method_5942().method_6337(droppedTarget.method_23317(), droppedTarget.method_23318(),
                        droppedTarget.method_23321(), speed);
            }
            return;
        }

        // Takes the whole stack and discards the entity. The phase is EAT whatever consume says.
        class_1799 taken = droppedTarget.method_6983().method_7972();
        droppedTarget.method_31472();
        takeLoot(taken);
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                class_3417.field_15197, class_3419.field_15254, 0.6f, 1.4f);
        phase = Phase.EAT;
        phaseTicks = 0;
    }

    private void tickCharge() {
        // Víctima perdida o persecución demasiado larga: se rinde.
        if (victim == null || !victim.method_5805() || phaseTicks > 200) {
            finished = true;
            return;
        }

        // Modo heldOnly: si ya no sostiene nada codiciado, se rinde.
        if (heldOnly && !holdsTarget(victim)) {
            finished = true;
            return;
        }
        mob.method_5988().method_6226(victim, 30f, 30f);
        // Reach is both widths plus 0.4. For example, widths of 0.6 and 0.6 give 1.6, compared
        // squared as 2.56.
        double reach = mob.method_17681() + victim.method_17681() + 0.4;
        if (mob.method_5858(victim) > reach * reach) {
            if (phaseTicks % 10 == 0) {
                mob.method_5942().method_6335(victim, speed);
            }
            return;
        }

        snatch();
    }

    private void tickFlee() {
        // At the end of the flee: tease with loot goes to WAIT. Otherwise it goes to EAT when
        // consume is on and the loot is edible, or else it finishes and the loot drops in stop.
        if (phaseTicks >= fleeTicks) {
            if (tease && !loot.method_7960()) {
                // Con tease: se queda cerca con el loot, esperando un rescate.
                phase = Phase.WAIT;
                phaseTicks = 0;
                return;
            }
            phase = (consume && isEdible(loot)) ? Phase.EAT : Phase.CHARGE;
            phaseTicks = 0;
            if (phase == Phase.CHARGE) {
                finished = true;
            }
            return;
        }

        // A new point away from the victim is chosen only when navigation is idle. A null result
        // just waits for the next idle tick.
        if (mob.method_5942().method_6357() && victim != null) {
            class_243 pos = class_5532.method_31511(mob, 16, 7, victim.method_19538());
            if (pos != null) {
                mob.method_5942().method_6337(pos.field_1352, pos.field_1351, pos.field_1350, fleeSpeed);
            }
        }
    }

    private void tickEat() {
        mob.method_5942().method_6340();
        if (phaseTicks % 4 == 0 && mob.method_37908() instanceof class_3218) {
            ((class_3218) mob.method_37908()).method_14199(class_2398.field_11246,
                    mob.method_23317(), mob.method_23318() + mob.method_17682() * 0.7, mob.method_23321(),
                    3, 0.2, 0.1, 0.2, 0.02);
        }
        if (phaseTicks >= eatTicks) {
            mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                    class_3417.field_20614, class_3419.field_15254, 0.7f, 1.1f);
            eatLoot();
            finished = true;
        }
    }

    /**
     * Espera con el item robado cerca del jugador. Si se le acerca demasiado, se aleja (a
     * {@code teaseDistance}, o más lejos si está asustado); cada tanto busca comida tirada que
     * acepte como rescate y, si la hay, va a comerla. Sin loot o pasado {@code holdMaxTicks}, termina.
     */
    private void tickWait() {
        if (loot.method_7960() || phaseTicks > holdMaxTicks) {
            finished = true;
            return;
        }
        // If the victim is gone, the nearest player within 48 blocks takes its place for distance
        // keeping.
        class_1657 prey = victim != null && victim.method_5805() ? victim : Players.nearest(mob, 48.0);

        // Looks for ransom every 10 ticks, and only while none is chosen.
        if (phaseTicks % 10 == 0 && ransomItem == null) {
            ransomItem = findRansomFood(prey);
        }

        if (ransomItem != null) {
            tickRansom();
            return;
        }
        if (prey == null) {
            return;
        }

        mob.method_5988().method_6226(prey, 30f, 30f);
        double keep = scared ? scaredKeepAway : teaseKeepAway;
        if (mob.method_5858(prey) < keep * keep) {
            if (mob.method_5942().method_6357() || phaseTicks % 15 == 0) {
                // A scared mob runs 6 blocks past scaredKeepAway. With the default of 14 that is
                // 20.
                double away = scared ? scaredKeepAway + 6.0 : teaseDistance;
                class_243 pos = class_5532.method_31511(mob, (int) Math.ceil(away), 5, prey.method_19538());
                if (pos != null) {
                    mob.method_5942().method_6337(pos.field_1352, pos.field_1351, pos.field_1350,
                            scared ? fleeSpeed : speed);
                }
            }
        } else if (!mob.method_5942().method_6357() && mob.method_5858(prey) > (keep + 3.0) * (keep + 3.0)) {
            // Ya bastante lejos: deja de alejarse.
            mob.method_5942().method_6340();
        }
    }

    /**
     * Busca comida tirada por un jugador cerca que acepte como rescate; la que rechaza queda
     * ignorada para esta pausa.
     */
    private class_1542 findRansomFood(class_1657 prey) {
        if (prey == null) {
            return null;
        }
        List<class_1542> nearby = mob.method_37908().method_8390(class_1542.class,
                mob.method_5829().method_1014(ransomRange), item -> Friendship.isThrownByPlayer(item)
                        && isEdible(item.method_6983()) && !ignoredFood.contains(item.method_5667()));
        for (class_1542 item : nearby) {
            if (wantsFood(item.method_6983())) {
                return item;
            }
            // A failed roll is remembered so the same item is not re-rolled every 10 ticks. The
            // set is cleared only when a run starts.
            ignoredFood.add(item.method_5667()); // el dado ya perdió: no se vuelve a tirar
        }
        return null;
    }

    /** Acepta la comida si es una golosina del {@code ransomFood} o el dado del {@code ransomChance} sale bien. */
    private boolean wantsFood(class_1799 food) {
        // ransomFood always wins. Otherwise it rolls once per item: a chance of 0 or less accepts
        // only ransomFood, and 1 or more accepts any edible item.
        return ransomFood.accepts(food) || mob.method_6051().method_43058() < ransomChance;
    }

    private void tickRansom() {
        // A lost item drops back to WAIT logic. phaseTicks is not reset, so holdMaxTicks bounds
        // the whole wait, ransom chases included.
        if (!ransomItem.method_5805() || ransomItem.method_6983().method_7960() || phaseTicks > holdMaxTicks) {
            ransomItem = null;
            return;
        }
        mob.method_5988().method_20248(ransomItem.method_23317(), ransomItem.method_23318(), ransomItem.method_23321());
        // 1.6 blocks, compared squared.
        if (mob.method_5858(ransomItem) > 1.6 * 1.6) {
            if (phaseTicks % 8 == 0) {
                mob.method_5942().method_6337(ransomItem.method_23317(), ransomItem.method_23318(),
                        ransomItem.method_23321(), scared ? fleeSpeed : speed);
            }
            return;
        }
        // Come una unidad de la comida del suelo.
        class_1799 taken = ransomItem.method_6983().method_7972();
        taken.method_7934(1);
        if (taken.method_7960()) {
            ransomItem.method_31472();
        } else {
            ransomItem.method_6979(taken);
        }
        ransomItem = null;
        mob.method_5942().method_6340();
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                class_3417.field_20614, class_3419.field_15254, 0.7f, 1.2f);
        // INSPECT ends by dropping the loot: the ransom pays for it.
        phase = Phase.INSPECT;
        phaseTicks = 0;
    }

    /** Satisfecho con el pago: mira al suelo un momento, suelta el loot y termina. */
    private void tickInspect() {
        mob.method_5942().method_6340();
        mob.method_5988().method_20248(mob.method_23317(), mob.method_23318() - 0.5, mob.method_23321());
        if (phaseTicks >= inspectTicks) {
            dropLoot();
            releaseHand();
            BehaviorIcons.show(mob);
            finished = true;
        }
    }

    /** Consuma el robo: saca del inventario y pasa a WAIT (tease) o FLEE. */
    private void snatch() {
        if (victim == null) {
            return;
        }
        // Sin cupo reservado en el presupuesto de robos: no roba.
        if (useBudget && !(victim instanceof class_3222 ok && TheftBudget.holds(ok, mob))) {
            finished = true;
            return;
        }
        class_1799 taken = takeBestStack(victim);
        // An empty take (the item left the hand or inventory during the chase) ends the run
        // without commit or damage.
        if (taken.method_7960()) {
            finished = true;
            return;
        }
        // Robo consumado: se descuenta del presupuesto.
        if (useBudget && victim instanceof class_3222 ok) {
            // The budget is charged only for a theft that actually took something.
            TheftBudget.commit(ok);
        }
        if (damage > 0.0) {
            victim.method_5643(mob.method_48923().method_48812(mob), (float) damage);
        }
        mob.method_6104(class_1268.field_5808);
        takeLoot(taken);
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                CISounds.POKEMON_ATTACK.get(), class_3419.field_15254, 0.8f, 1.3f);
        BehaviorIcons.show(mob);
        // Tease skips FLEE and goes straight to waiting near the player.
        phase = tease ? Phase.WAIT : Phase.FLEE;
        phaseTicks = 0;
    }

    /**
     * Toma el primer stack que calce {@code targets}; sin targets, el primero que calce
     * {@code preference} o, si ninguno, el primer stack no vacío.
     */
    private class_1799 takeBestStack(class_1657 player) {
        class_1661 inventory = player.method_31548();
        // Modo heldOnly: solo la mano (principal, luego secundaria).
        if (heldOnly) {
            for (int slot : handSlots(inventory)) {
                class_1799 held = inventory.method_5438(slot);
                if (!held.method_7960() && (targets.isEmpty() || targetMatch(held))) {
                    // Takes stealCount from the first matching hand slot, main hand before off
                    // hand. Without targets, any non-empty held stack qualifies.
                    return inventory.method_5434(slot, stealCount);
                }
            }
            return class_1799.field_8037;
        }
        int bestIndex = -1;
        int firstIndex = -1;
        for (int i = 0; i < slotLimit(inventory); i++) {
            // The armor check only matters over the full inventory range. The hotbar limit ends
            // before the armor slots.
            if (isWornArmorSlot(inventory, i)) {
                continue; // armadura puesta: no se roba
            }
            class_1799 stack = inventory.method_5438(i);
            if (stack.method_7960()) {
                continue;
            }
            if (!targets.isEmpty()) {
                if (targetMatch(stack)) {
                    bestIndex = i;
                    break;
                }
                continue;
            }
            // firstIndex is the fallback for when no stack fits the preference. With targets it is
            // never set, so no match returns an empty stack.
            if (firstIndex < 0) {
                firstIndex = i;
            }
            if (matchesPreference(stack)) {
                bestIndex = i;
                break;
            }
        }

        int index = bestIndex >= 0 ? bestIndex : firstIndex;
        if (index < 0) {
            return class_1799.field_8037;
        }
        return inventory.method_5434(index, stealCount);
    }

    /** Comida en el suelo cercana que calce {@code targets} (si hay). */
    private class_1542 findDroppedFood() {
        class_238 box = mob.method_5829().method_1014(foodPickupRadius);
        // Returns the first entity the query lists, which need not be the nearest one.
        List<class_1542> found = mob.method_37908().method_8390(class_1542.class, box, itemEntity ->
                itemEntity.method_5805()
                        && itemEntity.method_24828()
                        && isEdible(itemEntity.method_6983())
                        // Lo que soltó alguien al morir no se toca.
                        && !DeathDrops.isDeathDrop(itemEntity)
                        && (targets.isEmpty() || targetMatch(itemEntity.method_6983())));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Rango de slots cazables: solo la barra (hotbarOnly) o el inventario completo. */
    private int slotLimit(class_1661 inventory) {
        return hotbarOnly ? class_1661.method_7368() : inventory.method_5439();
    }

    /** Slot de ARMADURA puesta: los que siguen a los slots principales del inventario. */
    private static boolean isWornArmorSlot(class_1661 inventory, int slot) {
        // Armor slots are taken to follow the main list directly. For example, 36 main and 4 armor
        // gives slots 36 to 39.
        int start = inventory.field_7547.size();
        return slot >= start && slot < start + inventory.field_7548.size();
    }

    /** Mano principal (prioritaria) + secundaria. */
    private static int[] handSlots(class_1661 inventory) {
        // The second index is the slot right after the armor range, with the same layout
        // assumption as isWornArmorSlot.
        return new int[]{inventory.field_7545, inventory.field_7547.size() + inventory.field_7548.size()};
    }

    /** Tiene AHORA el item de su codicia en una mano. */
    private boolean holdsTarget(class_1657 player) {
        class_1661 inventory = player.method_31548();
        for (int slot : handSlots(inventory)) {
            class_1799 stack = inventory.method_5438(slot);
            if (!stack.method_7960() && (targets.isEmpty() || targetMatch(stack))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hay algo que robarle (solo en la barra si hotbarOnly). Sin targets vale cualquier stack;
     * con targets solo coincidencias de los tokens configurados.
     */
    private boolean hasAnythingToSteal(class_1657 player) {
        // Modo heldOnly: si no hay codiciado en la mano, no arranca.
        if (heldOnly) {
            return holdsTarget(player);
        }
        class_1661 inventory = player.method_31548();
        for (int i = 0; i < slotLimit(inventory); i++) {
            if (isWornArmorSlot(inventory, i)) {
                continue;
            }
            class_1799 stack = inventory.method_5438(i);
            if (stack.method_7960()) {
                continue;
            }
            if (targets.isEmpty() || targetMatch(stack)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesPreference(class_1799 stack) {
        return switch (preference) {
            case FOOD -> matches(stack, "food");
            case METAL -> matches(stack, "precious");
            case ANY -> true;
        };
    }

    /** Algún token de {@code targets} calza el stack (categoría o id/tag puntual). */
    private boolean targetMatch(class_1799 stack) {
        for (String token : targets) {
            if (matches(stack, token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Un token coincide si es una CATEGORÍA, un TAG de items o el id de un item.
     *
     * <ul>
     *   <li>{@code any}/{@code *} — todo</li>
     *   <li>{@code food} — comestible, tag común de huevos o {@code class_1802.field_8803}</li>
     *   <li>{@code precious}/{@code metal[s]}/{@code materials} — tags comunes ingots/nuggets/gems/ores/
     *       raw_materials/storage_blocks</li>
     *   <li>{@code tools} — herramientas de minar, tijeras, cañas o el tag común tools</li>
     *   <li>{@code weapons} — espadas, armas a distancia o tridentes</li>
     *   <li>{@code armor}/{@code armour} — armaduras o escudos</li>
     *   <li>{@code blocks} — items de bloque</li>
     *   <li>{@code #namespace:name} — tag de item específico</li>
     *   <li>id completo {@code namespace:item} — un ítem exacto</li>
     *   <li>path exacto del id, sin namespace</li>
     * </ul>
     */
    static boolean matches(class_1799 stack, String raw) {
        return switch (raw) {
            case "any", "*" -> true;
            // "food" also accepts eggs and one extra item that are not edible themselves.
            // Dropped-food pickup and EAT still use isEdible only.
            case "food" -> isEdible(stack) || CommonTags.item(stack, "eggs") || stack.method_31574(class_1802.field_8803);
            case "precious", "metal", "metals", "materials" ->
                    CommonTags.item(stack, "ingots")
                            || CommonTags.item(stack, "nuggets")
                            || CommonTags.item(stack, "gems")
                            || CommonTags.item(stack, "ores")
                            || CommonTags.item(stack, "raw_materials")
                            || CommonTags.item(stack, "storage_blocks");
            case "tools" -> stack.method_7909() instanceof class_1766
                    || stack.method_7909() instanceof class_1820
                    || stack.method_7909() instanceof class_1787
                    || CommonTags.item(stack, "tools");
            case "weapons" -> stack.method_7909() instanceof class_1829
                    || stack.method_7909() instanceof class_1811
                    || stack.method_7909() instanceof class_1835;
            case "armor", "armour" -> stack.method_7909() instanceof class_1738
                    || stack.method_7909() instanceof class_1819;
            case "blocks" -> stack.method_7909() instanceof class_1747;
            default -> {
                if (raw.startsWith("#")) {
                    class_2960 tagId = class_2960.method_12829(raw.substring(1));
                    // A malformed tag id matches nothing.
                    yield tagId != null && stack.method_31573(class_6862.method_40092(class_7924.field_41197, tagId));
                }
                class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
                // A token with a colon must equal the full id ("minecraft:apple"). Without one it
                // is compared to the path only ("apple"), across every namespace.
                yield raw.indexOf(':') >= 0
                        ? id.toString().equals(raw)
                        : id.method_12832().equals(raw);
            }
        };
    }

    /**
     * Must list every case label of matches; any label left out would trigger a false warning in
     * parseTargets.
     */
    private static final Set<String> CATEGORIES = Set.of(
            "any", "*", "food", "precious", "metal", "metals", "materials", "tools",
            "weapons", "armor", "armour", "blocks");

    /** Tokens ya advertidos en este proceso (un config mal escrito avisa UNA vez, no por instancia). */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    /**
     * Lista de targets con validación suave: los tokens que no son categoría conocida, tag, ni
     * coinciden con ningún item del registro avisan UNA vez.
     */
    private static List<String> parseTargets(List<String> raw) {
        List<String> out = new ArrayList<>();
        for (String token : raw) {
            // Tokens are lowercased and trimmed here because matches compares them exactly. Blank
            // tokens are dropped.
            String t = token.trim().toLowerCase(Locale.ROOT);
            if (t.isEmpty()) continue;
            out.add(t);
            // An unknown token is still kept; it just never matches. Tags are not checked against
            // the registry.
            if (!CATEGORIES.contains(t) && !t.startsWith("#") && !knownItem(t) && WARNED.add(t)) {
                TorraDor.LOGGER.warn(
                        "[TorraDor] steal_item: '{}' en targets no es una categoria (food, precious, "
                                + "tools, weapons, armor, blocks, any) ni un item conocido; no robara nada por ella", t);
            }
        }
        return out;
    }

    /** ¿El token calza algún ítem registrado (por id completo o por path exacto)? */
    private static boolean knownItem(String token) {
        if (token.indexOf(':') >= 0) {
            class_2960 id = class_2960.method_12829(token);
            return id != null && class_7923.field_41178.method_10250(id);
        }
        // A token without a namespace scans the whole item registry, once per token per
        // construction.
        for (class_2960 id : class_7923.field_41178.method_10235()) {
            if (id.method_12832().equals(token)) return true;
        }
        return false;
    }

    private static boolean isEdible(class_1799 stack) {
        return !stack.method_7960() && stack.method_7909().method_19263();
    }

    private static Preference parsePreference(String raw) {
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "food" -> Preference.FOOD;
            case "metal", "metals" -> Preference.METAL;
            // Any unrecognised value, including "food" in another spelling, falls back to ANY.
            default -> Preference.ANY;
        };
    }
}
