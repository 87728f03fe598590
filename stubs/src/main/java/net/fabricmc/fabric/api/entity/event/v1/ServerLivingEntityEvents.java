// Stand-in for Fabric API: ServerLivingEntityEvents — damage and death of living entities on the server.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1282;
import net.minecraft.class_1309;

public final class ServerLivingEntityEvents {
    private ServerLivingEntityEvents() {}

    /** Any listener answering false cancels the damage; later listeners are not asked. */
    public static final Event<AllowDamage> ALLOW_DAMAGE = EventFactory.createArrayBacked(AllowDamage.class,
            listeners -> (entity, source, amount) -> {
                for (AllowDamage l : listeners) {
                    if (!l.allowDamage(entity, source, amount)) return false;
                }
                return true;
            });

    /** Any listener answering false cancels the death; later listeners are not asked. */
    public static final Event<AllowDeath> ALLOW_DEATH = EventFactory.createArrayBacked(AllowDeath.class,
            listeners -> (entity, source, amount) -> {
                for (AllowDeath l : listeners) {
                    if (!l.allowDeath(entity, source, amount)) return false;
                }
                return true;
            });

    public static final Event<AfterDeath> AFTER_DEATH = EventFactory.createArrayBacked(AfterDeath.class,
            listeners -> (entity, source) -> { for (AfterDeath l : listeners) l.afterDeath(entity, source); });

    @FunctionalInterface
    public interface AllowDamage {
        boolean allowDamage(class_1309 entity, class_1282 source, float amount);
    }

    @FunctionalInterface
    public interface AllowDeath {
        boolean allowDeath(class_1309 entity, class_1282 damageSource, float damageAmount);
    }

    @FunctionalInterface
    public interface AfterDeath {
        void afterDeath(class_1309 entity, class_1282 damageSource);
    }
}
