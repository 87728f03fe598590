// Stand-in for Minecraft: the client's sound manager; plays nothing, logs each sound to the world's effect log.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1144 {
    private final class_310 client;
    public final List<class_1109> standinPlayed = new ArrayList<>();

    class_1144(class_310 client) {
        this.client = client;
    }

    public void method_4873(class_1109 sound) {
        standinPlayed.add(sound);
        if (client.field_1687 != null) client.field_1687.standinLog("sound " + sound + " (client)");
    }
}
