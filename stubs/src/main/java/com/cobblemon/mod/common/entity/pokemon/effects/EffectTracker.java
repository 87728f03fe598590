// Stand-in for Cobblemon: the effects running on a Pokémon entity (the transform it is under, if any).
package com.cobblemon.mod.common.entity.pokemon.effects;

public class EffectTracker {
    private TransformEffect mockEffect;

    public TransformEffect getMockEffect() {
        return mockEffect;
    }

    public void setMockEffect(TransformEffect mockEffect) {
        this.mockEffect = mockEffect;
    }
}
