// Stand-in for Minecraft: SnowballEntity — a thrown item that flies until it hits an entity or a block.
package net.minecraft;

public class class_1680 extends class_1676 {
    public class_1680(class_1299<? extends class_1680> type, class_1937 world) {
        super(type, world);
    }

    // Thrown by owner, starting just below its eyes.
    public class_1680(class_1937 world, class_1309 owner) {
        this(class_1299.standinSnowball, world);
        standinSetOwner(owner);
        method_5814(owner.method_23317(), owner.method_23320() - 0.1, owner.method_23321());
    }

    public void method_16940(class_1799 stack) { }   // the item only sets how it looks

    // Gravity 0.03, drag 0.99; a hit on a non-owner living entity (0 damage) or a solid cell ends it.
    @Override
    public void standinTick() {
        class_243 from = method_19538();
        method_18799(method_18798().method_1031(0, -0.03, 0));
        standinBaseTick();
        class_243 to = from.method_1019(method_18798());
        class_238 swept = method_5829().method_18804(method_18798()).method_1014(1.0);
        class_3966 hit = class_1675.method_18077(method_37908(), this, from, to, swept,
                e -> e != method_24921() && e.method_5863());
        if (hit != null) {
            method_33574(hit.method_17784());
            class_1297 victim = hit.method_17782();
            victim.method_5643(method_48923().standinOf(class_8111.standinKey("thrown"), this, method_24921()), 0.0F);
            method_31472();
            return;
        }
        method_33574(to);
        method_18799(method_18798().method_1021(0.99));
        if (standinSolid(method_24515())) method_31472();
    }
}
