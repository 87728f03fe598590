// Stand-in for Minecraft: PhantomEntity — a flying hostile mob.
package net.minecraft;

public class class_1593 extends class_1308 implements class_1569 {
    public class_1593(class_1299<? extends class_1593> type, class_1937 world) {
        super(type, world);
        method_5875(true);
    }
}
