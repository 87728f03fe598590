package com.torrador.util;

import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.Params;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1308;

/**
 * Parámetros de "familia" leídos de {@link Params}: el array {@code family} con las
 * especies en orden evolutivo y los umbrales para distinguir cría de guardián.
 */
public final class Family {

    private final List<String> stages;
    private final int cubMaxLevel;
    private final double cubMaxScale;
    private final int levelGap;
    private final double scaleRatio;

    private Family(List<String> stages, int cubMaxLevel, double cubMaxScale, int levelGap, double scaleRatio) {
        this.stages = stages;
        this.cubMaxLevel = cubMaxLevel;
        this.cubMaxScale = cubMaxScale;
        this.levelGap = levelGap;
        this.scaleRatio = scaleRatio;
    }

    public static Family of(Params params) {
        List<String> stages = new ArrayList<>();
        for (String raw : params.getStringList("family")) {
            final String id = CobblemonBridge.normalise(raw);
            // Ids the bridge returns as null are dropped, and the order of the rest is kept.
            if (id != null) stages.add(id);
        }
        // cubMaxLevel and levelGap are at least 1, and scaleRatio at least 1.0. cubMaxScale is
        // used as given.
        return new Family(
                List.copyOf(stages),
                Math.max(1, params.getInt("cubMaxLevel", 10)),
                params.getDouble("cubMaxScale", 0.7D),
                Math.max(1, params.getInt("levelGap", 8)),
                Math.max(1.0D, params.getDouble("scaleRatio", 1.4D)));
    }

    /** Ids de especie donde buscar a los miembros de la familia. Si {@code family}
     *  está vacío, cae a las ids de especie propias del individuo. */
    public Set<String> searchIds(class_1308 mob) {
        // This builds a new set from stages on every call.
        return stages.isEmpty() ? CobblemonBridge.speciesIds(mob) : new HashSet<>(stages);
    }

    public boolean sameGroup(class_1308 mob, class_1308 other) {
        final Set<String> mine = searchIds(mob);
        for (String otherId : CobblemonBridge.speciesIds(other)) {
            if (mine.contains(otherId)) return true;
        }
        return false;
    }

    /** Cría si no está en la última etapa de {@code family}; si no, por nivel o tamaño
     *  bajo los umbrales. */
    public boolean isCub(class_1308 mob) {
        final int stage = stageIndex(mob);
        // Any stage but the last is a cub whatever its level. With family [a, b, c], a and b are
        // cubs.
        if (stage >= 0 && stage < stages.size() - 1) return true; // no es la forma final
        // Fallbacks are level 100 and scale 1.0, which sit above the default thresholds of 10 and
        // 0.7.
        return CobblemonBridge.level(mob, 100) <= cubMaxLevel
                || CobblemonBridge.scale(mob, 1.0D) <= cubMaxScale;
    }

    /** Si {@code guardian} protege a {@code cub}: no es cría y está más evolucionado o,
     *  en su defecto, es claramente más grande o de más nivel. */
    public boolean guards(class_1308 guardian, class_1308 cub) {
        if (isCub(guardian)) return false;
        final int guardianStage = stageIndex(guardian);
        final int cubStage = stageIndex(cub);
        // Stage decides only when both are in family and differ. The same stage falls through to
        // size and level.
        if (guardianStage >= 0 && cubStage >= 0 && guardianStage != cubStage) {
            return guardianStage > cubStage;
        }
        // With ratio 1.4, scale 1.4 guards a cub of scale 1.0.
        if (CobblemonBridge.scale(guardian, 1.0D) >= CobblemonBridge.scale(cub, 1.0D) * scaleRatio) return true;
        // Here the level fallback is 1. With gap 8, level 18 guards level 10.
        return CobblemonBridge.level(guardian, 1) >= CobblemonBridge.level(cub, 1) + levelGap;
    }

    private int stageIndex(class_1308 mob) {
        if (stages.isEmpty()) return -1;
        for (String id : CobblemonBridge.speciesIds(mob)) {
            final int index = stages.indexOf(id);
            if (index >= 0) return index;
        }
        return -1;
    }
}
