// Stand-in for Minecraft: BlockStateParticleEffect — block particles (breaking, dust) of a block state.
package net.minecraft;

public class class_2388 implements class_2394 {
    private final class_2396<class_2388> type;
    private final class_2680 state;

    public class_2388(class_2396<class_2388> type, class_2680 state) {
        this.type = type;
        this.state = state;
    }

    @Override
    public String method_10293() {
        return type + " " + class_7923.field_41175.method_10221(state.method_26204());
    }
}
