/*
 * Gathers what is built for one mob: it holds the mob, its view, its params and a priority, and
 * collects goals and passive behaviours, which callers read back afterwards.
 */
package com.torrador.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1308;
import net.minecraft.class_1314;
import net.minecraft.class_1352;

/** Mutable accumulator of the goals and passive behaviours built for one mob. */
public final class AttachContext {
    private final class_1308 mob;
    private final PokemonView view;
    private final Params params;
    private final int priority;
    private final List<class_1352> goals = new ArrayList<>(2);
    private final List<PassiveBehavior> passives = new ArrayList<>(1);

    public AttachContext(class_1308 mob, PokemonView view, Params params, int priority) {
        this.mob = mob;
        this.view = view;
        this.params = params;
        this.priority = priority;
    }

    public class_1308 mob() { return mob; }
    /**
     * Returns null when the mob is not a class_1314, so callers must check before using it.
     */
    public class_1314 pathfinder() {
        return mob instanceof class_1314 pathfinder ? pathfinder : null;
    }
    public PokemonView view() { return view; }
    public Params params() { return params; }
    public int priority() { return priority; }

    public void addGoal(class_1352 goal) { goals.add(goal); }
    public void addPassive(PassiveBehavior passive) { passives.add(passive); }

    /**
     * Hands out the live lists, not copies, so changes made by a caller land in this context.
     */
    public List<class_1352> goals() { return goals; }
    public List<PassiveBehavior> passives() { return passives; }
    /**
     * True only when neither a goal nor a passive behaviour has been added.
     */
    public boolean isEmpty() { return goals.isEmpty() && passives.isEmpty(); }
}
