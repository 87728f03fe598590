// Stand-in for Minecraft: the entity render dispatcher (light at an entity, renderer per entity).
package net.minecraft;

public class class_898 {
    private final class_1007 playerRenderer = new class_1007();

    public int method_23839(class_1297 entity, float tickDelta) {
        class_2338 pos = class_2338.method_49638(entity.method_31166(tickDelta));
        class_1937 world = entity.method_37908();
        return class_765.method_23687(world.method_8314(class_1944.field_9282, pos),
                world.method_8314(class_1944.field_9284, pos));
    }

    /** The player renderer for players; other entities have no renderer here (nothing is drawn). */
    public class_897<?> method_3953(class_1297 entity) {
        return entity instanceof class_742 ? playerRenderer : null;
    }
}
