/*
 * Drives a timed walk through the config screen from the client tick, with the tick field doubling
 * as a state machine: -1 waits for the title screen, negative counts down, non-negative runs the
 * pages, and Integer.MAX_VALUE means finished.
 */
package com.torrador.neoforge.client;

import com.torrador.TorraDor;
import com.torrador.client.CIConfigScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;

/**
 * Dev-only: set {@code -Dtorrador.configselftest=true} to open the config screen from the
 * title screen and take a screenshot of every page.
 */
final class ConfigScreenSelfTest {

    private static final boolean ENABLED = Boolean.getBoolean("torrador.configselftest");
    private static final String[] PAGES = {"general", "instincts", "performance", "leaf_spawns"};
    /**
     * -1 means not started; the screen field is only set once this leaves -1.
     */
    private static int tick = -1;
    private static CIConfigScreen screen;

    private ConfigScreenSelfTest() {}

    static void onClientTick() {
        if (!ENABLED || tick == Integer.MAX_VALUE) return;
        Minecraft mc = Minecraft.getInstance();
        if (tick == -1) {
            if (mc.screen instanceof TitleScreen title) {
                screen = new CIConfigScreen(title);
                mc.setScreen(screen);
                tick = -100; // wait 100 ticks before the first page
            }
            return;
        }
        tick++;
        if (tick < 0) return;
        // Each page gets a 30-tick slot, e.g. tick 65 gives step 2 and offset 5, so "performance"
        // is shown, and its screenshot is taken at tick 85.
        int step = tick / 30;
        if (tick % 30 == 5 && step < PAGES.length) screen.showPage(PAGES[step]);
        if (tick % 30 == 25 && step < PAGES.length) {
            Screenshot.grab(mc.gameDirectory, mc.getMainRenderTarget(),
                    msg -> TorraDor.LOGGER.info("[TorraDor] config selftest {}: {}",
                            PAGES[step], msg.getString()));
        }
        // With four pages the run ends at tick 120, and MAX_VALUE stops every later call at the
        // first check.
        if (step >= PAGES.length) {
            TorraDor.LOGGER.info("[TorraDor] config selftest done");
            tick = Integer.MAX_VALUE;
        }
    }
}
