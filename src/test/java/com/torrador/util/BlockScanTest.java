/*
 * Checks the per-tick scan budget, where reserveScan grants 16 scans within one tick and grants
 * again after the next tick, and checks that findNearest picks the match closest to the origin
 * rather than the first match on the nearest ring.
 */
package com.torrador.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrador.TestGame;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Block scans: the scans share a per-tick budget; the nearest match wins (extinguish_fire runs in InstinctsTest). */
class BlockScanTest {
    static Host host;

    @BeforeAll
    static void boot() {
        host = TestGame.boot();
    }

    static void fire(class_2338 pos) {
        host.world.method_8501(pos, class_2246.field_10036.method_9564());
    }

    static boolean isFire(class_1937 level, class_2338 pos) {
        return level.method_8320(pos).method_27852(class_2246.field_10036);
    }

    @Test
    void budgetIsSpentWithinATickAndRefilledByTheNextTick() {
        // Ticks first so the budget is full, whatever boot or an earlier test has already spent.
        host.tick(1);
        int granted = 0;
        while (BlockScan.reserveScan()) granted++;
        assertEquals(16, granted);
        assertFalse(BlockScan.reserveScan());
        host.tick(1);
        assertTrue(BlockScan.reserveScan());
    }

    @Test
    void findNearestIsByDistanceNotByRing() {
        class_2338 origin = new class_2338(-40, 70, -40);
        class_2338 high = origin.method_10069(2, 3, 0);   // ring 2, 13 blocks² away
        class_2338 level = origin.method_10069(0, 0, -3); // ring 3, 9 blocks² away (a ring's end cell)
        fire(high);
        fire(level);
        // With radius 4 both fires are within reach, and the one 9 blocks² away wins over the one
        // 13 blocks² away, although it lies on the outer ring.
        assertEquals(level, BlockScan.findNearest(host.world, origin, 4, 4, BlockScanTest::isFire));
        // Radius 2 leaves out the ring-3 fire, so only the ring-2 one is found.
        assertEquals(high, BlockScan.findNearest(host.world, origin, 2, 4, BlockScanTest::isFire), "radius bounds the walk");
    }
}
