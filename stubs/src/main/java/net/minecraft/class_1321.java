// Stand-in for Minecraft: TameableEntity — an animal with an owner.
package net.minecraft;

import java.util.UUID;

public abstract class class_1321 extends class_1429 {
    private UUID ownerUuid;

    protected class_1321(class_1299<? extends class_1321> type, class_1937 world) {
        super(type, world);
    }

    public UUID method_6139() { return ownerUuid; }
    public boolean method_6181() { return method_6139() != null; }

    // Tames the entity to the given owner (null makes it wild again).
    public void standinSetOwner(UUID owner) { this.ownerUuid = owner; }

    // The owner when it is a player in the same world.
    public class_1309 method_35057() {
        UUID owner = method_6139();
        return owner == null || method_37908() == null ? null : method_37908().method_18470(owner);
    }
}
