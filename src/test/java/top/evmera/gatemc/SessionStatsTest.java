/*
 * Unit tests of SessionStats driven directly through its event methods, with a proxied Player.
 * They read the per-slice feature arrays by index to check timed sprint and sneak totals, block
 * counters, five-second peaks and ratios. They also check the 169-value feature built for a
 * window, including out-of-range windows.
 */
package top.evmera.gatemc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class SessionStatsTest {
    private static final UUID ID = UUID.randomUUID();

    private static SessionStats session(int windows) {
        // The proxy returns ID for getUniqueId and "Alice" for every other Player method, so only
        // methods whose return type accepts a String can be called on it.
        Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> method.getName().equals("getUniqueId") ? ID : "Alice");
        return SessionStats.newSession(player, windows);
    }

    @Test
    void countsSprintAndSneakTimeOnlyWhileOn() throws InterruptedException {
        SessionStats stats = session(1);
        stats.onSprintToggle(true);
        stats.onSneakToggle(true);
        Thread.sleep(120);
        // The last argument marks the move that ends sprinting, as the later comment states.
        stats.onMove(3, 1, 10, false, true);
        Thread.sleep(120);
        stats.onPark();
        Thread.sleep(100);
        double[] slice = stats.flushAndGetSlicesForWindow(0)[0];
        // Sprinting stopped at the move, sneaking at the park, 100 ms before the slice was taken.
        assertTrue(slice[14] >= 0.12, "sprint " + slice[14]);
        // Sneaking continued through the second 120 ms sleep, so the sneak total exceeds sprint by
        // about that much.
        assertTrue(slice[15] - slice[14] >= 0.11, "sneak " + slice[15]);
        assertTrue(slice[0] - slice[15] >= 0.1, "duration " + slice[0]);
    }

    @Test
    void bucketsBrokenBlocksAndKeepsFiveSecondPeaks() {
        SessionStats stats = session(1);
        // One ore, one wood, one stone and two dirt: five breaks of four kinds.
        for (Material material : new Material[] {Material.DEEPSLATE_IRON_ORE, Material.OAK_LOG, Material.SANDSTONE, Material.DIRT, Material.DIRT}) {
            stats.onBlockBreak(material);
        }
        stats.onBlockPlace(Material.TNT);
        stats.onBlockPlace(Material.TORCH);
        double[] slice = stats.flushAndGetSlicesForWindow(0)[0];
        // ore, stone, wood, dirt; break and place peaks; kinds broken and placed; TNT; place/break ratio
        assertEquals(List.of(1.0, 1.0, 1.0, 2.0, 5.0, 2.0, 4.0, 2.0, 1.0, 0.4),
                List.of(slice[20], slice[21], slice[22], slice[23], slice[24], slice[25], slice[26], slice[27], slice[16], slice[8]));
    }

    @Test
    void shapesEachWindowInto169FeaturesWithinItsBounds() {
        SessionStats stats = session(3);
        stats.onBlockBreak(Material.STONE);
        // Two slices are taken, so together with the current one the window sees two active
        // slices.
        stats.snapshotSlice(1, System.currentTimeMillis());
        stats.snapshotSlice(7, System.currentTimeMillis());
        stats.onInteract();
        SessionStats.RiskFeature feature = stats.getRiskFeatureForWindow(1, 8);
        assertEquals(169, feature.values().length);
        assertEquals(2, feature.activeSlices());
        // The last value is the active share, 2 active slices out of 8 = 0.25.
        assertEquals(2 / 8.0, feature.values()[168]);
        // With three windows the valid indexes are 0 to 2, so index 3 gives null, as does a
        // request for zero slices.
        assertNull(stats.getRiskFeatureForWindow(3, 8));
        assertNull(stats.getRiskFeatureForWindow(0, 0));
        // A negative window index yields an empty array rather than an exception.
        assertEquals(0, stats.flushAndGetSlicesForWindow(-1).length);
    }
}
