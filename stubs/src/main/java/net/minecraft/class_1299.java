// Stand-in for Minecraft: EntityType — id, size and a factory that creates fresh instances; registers itself.
package net.minecraft;

import java.util.function.BiFunction;

public class class_1299<T extends class_1297> {
    public static final class_1299<class_8113.class_8122> field_42456 =
            standin("item_display", 0.0F, 0.0F, class_8113.class_8122::new);
    public static final class_1299<class_8113.class_8123> field_42457 =
            standin("text_display", 0.0F, 0.0F, class_8113.class_8123::new);
    public static final class_1299<class_1540> field_6089 = standin("falling_block", 0.98F, 0.98F, class_1540::new);
    public static final class_1299<class_1538> field_6112 = standin("lightning_bolt", 0.0F, 0.0F, class_1538::new);
    public static final class_1299<class_1531> field_6131 = standin("armor_stand", 0.5F, 1.975F, class_1531::new);
    // Types no mod line names, used by the stand-ins' own constructors.
    public static final class_1299<class_1542> standinItem = standin("item", 0.25F, 0.25F, class_1542::new);
    public static final class_1299<class_1680> standinSnowball = standin("snowball", 0.25F, 0.25F, class_1680::new);
    public static final class_1299<class_1303> standinExperienceOrb = standin("experience_orb", 0.5F, 0.5F, class_1303::new);
    public static final class_1299<class_1295> standinAreaEffectCloud = standin("area_effect_cloud", 6.0F, 0.5F, class_1295::new);
    public static final class_1299<class_1657> standinPlayer = standin("player", 0.6F, 1.8F, null);
    // Mobs the mod reacts to (scenes put them in the world as the game's spawning would).
    public static final class_1299<class_1548> standinCreeper = standin("creeper", 0.6F, 1.7F, class_1548::new);
    public static final class_1299<class_1593> standinPhantom = standin("phantom", 0.9F, 0.5F, class_1593::new);
    public static final class_1299<class_7260> standinWarden = standin("warden", 0.9F, 2.9F, class_7260::new);
    public static final class_1299<class_1439> standinIronGolem = standin("iron_golem", 1.4F, 2.7F, class_1439::new);
    public static final class_1299<class_1690> standinBoat = standin("boat", 1.375F, 0.5625F, class_1690::new);

    private final class_2960 id;
    private final BiFunction<class_1299<T>, class_1937, T> factory;
    private final float width, height;

    public class_1299(class_2960 id, BiFunction<class_1299<T>, class_1937, T> factory, float width, float height) {
        this.id = id;
        this.factory = factory;
        this.width = width;
        this.height = height;
        // The stub registers each type into the entity type registry as it is constructed, whereas
        // the game's EntityType constructor does not register anything; registration happens
        // separately through Registry.register.
        class_2378.method_10230(class_7923.field_41177, id, this);
    }

    private static <T extends class_1297> class_1299<T> standin(String path, float width, float height,
            BiFunction<class_1299<T>, class_1937, T> factory) {
        return new class_1299<>(new class_2960("minecraft", path), factory, width, height);
    }

    public T method_5883(class_1937 world) { return factory == null ? null : factory.apply(this, world); }

    public boolean method_20210(class_6862<class_1299<?>> tag) { return tag.standinContains(this); }

    public class_2561 standinName() {
        return class_2561.method_43471("entity." + id.method_12836() + "." + id.method_12832());
    }

    public class_2960 standinId() { return id; }
    public float standinWidth() { return width; }
    public float standinHeight() { return height; }

    @Override
    public String toString() { return id.toString(); }
}
