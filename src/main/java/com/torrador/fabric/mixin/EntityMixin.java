/*
 * Adds a per-entity tag field, torrador$data, to class_1297 and links it to that class's save and
 * load methods. torrador$getPersistentData creates the tag on first request. torrador$save writes
 * it under "TorraDorShared" into the tag that method_5647 returns. torrador$load replaces it with
 * the value that method_5651 reads back under the same key.
 */
package com.torrador.fabric.mixin;

import com.torrador.fabric.CIEntityData;

import net.minecraft.class_1297;
import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds TorraDor data persistence to all entities.
 * Stores arbitrary NBT data on the entity.
 *
 * Uses the "TorraDorShared" key in the entity NBT so data survives
 * save/load cycles.
 */
@Mixin(class_1297.class)
public abstract class EntityMixin implements CIEntityData {

    @Unique
    private class_2487 torrador$data;

    @Override
    public class_2487 torrador$getPersistentData() {
        // Creating the tag on demand means callers never get null, while entities whose data is
        // never asked for keep the field null.
        if (torrador$data == null) {
            torrador$data = new class_2487();
        }
        return torrador$data;
    }

    @Inject(method = "method_5647", at = @At("RETURN"))
    private void torrador$save(class_2487 tag, CallbackInfoReturnable<class_2487> cir) {
        // Skipped when the field is null or method_33133 returns true, so such entities add no
        // "TorraDorShared" key.
        if (torrador$data != null && !torrador$data.method_33133()) {
            cir.getReturnValue().method_10566("TorraDorShared", torrador$data.method_10553());
        }
    }

    @Inject(method = "method_5651", at = @At("RETURN"))
    private void torrador$load(class_2487 tag, CallbackInfo ci) {
        // If the key is missing or not of type 10, torrador$data keeps whatever value it already
        // had.
        if (tag.method_10573("TorraDorShared", 10 /* COMPOUND */)) {
            torrador$data = tag.method_10562("TorraDorShared").method_10553();
        }
    }
}
