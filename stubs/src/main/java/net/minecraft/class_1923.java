// Stand-in for Minecraft: ChunkPos, a 16x16 column.
package net.minecraft;

public class class_1923 {
    public final int field_9181;
    public final int field_9180;

    public class_1923(int x, int z) {
        this.field_9181 = x;
        this.field_9180 = z;
    }

    public class_1923(class_2338 pos) {
        this(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    /** The chunk of a block position packed into a long. */
    public static long method_37232(class_2338 pos) {
        return ((long) (pos.method_10260() >> 4) << 32) | ((pos.method_10263() >> 4) & 0xFFFFFFFFL);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_1923 c && c.field_9181 == field_9181 && c.field_9180 == field_9180;
    }

    @Override
    public int hashCode() {
        // Hash values differ from Minecraft's ChunkPos, which mixes the coordinates otherwise;
        // equal chunks still hash alike.
        return 31 * field_9181 + field_9180;
    }

    @Override
    public String toString() {
        return "[" + field_9181 + ", " + field_9180 + "]";
    }
}
