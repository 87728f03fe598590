package com.torrador.fabric.client;

import com.torrador.client.CIConfigScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/**
 * Mod Menu integration — exposes the in-game config screen from Mod Menu's
 * mod list.
 */
public final class ModMenuIntegration implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Mod Menu passes the parent screen, so CIConfigScreen needs a constructor that takes it.
        return CIConfigScreen::new;
    }
}
