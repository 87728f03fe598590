package com.torrador;

import com.torrador.core.Behaviors;
import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/**
 * Data-driven "instincts" engine for Cobblemon Pokémon.
 */
public final class TorraDor {
    public static final String MODID = "torrador";
    public static final Logger LOGGER = LogUtils.getLogger();

    private TorraDor() {
    }

    /** Common setup: registers the built-in behaviors and loads the config. */
    public static void commonSetup() {
        // Built-ins are registered before the config is read, so they are all present when the
        // entries load.
        Behaviors.registerBuiltins();
        CIConfig.load();
    }
}
