/*
 * Checks that the game's resources load into the expected shapes, reading the loaded fields
 * through Phone once the menu is up. One test checks the sprite sheets, font palette, music
 * streams, text indexes, angle table and a packed story block. The other loads each of the nine
 * levels in turn and walks the raw script and object bytes with u16 to count sections and collect
 * object types. resetGame runs before each level load and once more after the loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The generated resource files, loaded through the game's own loaders.
 */
public class ResourcesTest {
    @BeforeClass
    public static void start() {
        Phone.startToMenu();
    }

    /**
     * Reads a little-endian unsigned 16-bit value from i and i+1: bytes 0x34 and 0x12 give 0x1234,
     * which is 4660.
     */
    static int u16(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
    }

    @Test
    public void sheetsTextsMusicAndTablesAreLoaded() {
        for (String name : new String[] {"titleLayer", "dialogLayer", "fontLayer"}) {
            assertNotNull(name, Phone.member(Phone.get(name), "groupPieceCounts"));
        }
        assertNotNull("font palette 13", ((int[][]) Phone.member(Phone.get("fontLayer"), "palettes"))[13]);
        Object[] tiles = (Object[]) Phone.get("menuLayers");
        for (int i = 0; i < 3; i++) {
            assertNotNull("menu sheet " + i, Phone.member(tiles[i], "groupPieceCounts"));
        }
        Object[] stage = (Object[]) Phone.get("stageLayers");
        assertEquals(15, stage.length);
        for (Object sheet : stage) {
            assertNotNull(((Object[]) Phone.member(sheet, "imageCache"))[0]);
        }
        assertEquals("hero animations 0..50", 51, Array.getLength(Phone.member(stage[0], "animFrameCounts")));
        assertEquals("arrow icons", 9, Array.getLength(Phone.member(stage[6], "groupPieceCounts")));

        for (Object midi : (Object[]) Phone.get("midiStreams")) {
            assertNotNull(midi);
        }
        short[][] indexes = (short[][]) Phone.get("resourceIndexes");
        assertEquals(37, indexes[0].length);
        assertEquals(94, indexes[1].length);
        assertEquals("Play", Phone.text(0, 1));
        // The three checked entries fit a sine table indexed in degrees with 4096 as one: sin 90
        // is 4096, sin 30 is 2048 and sin 180 is 0.
        short[] angles = (short[]) Phone.get("Task.angleTable");
        assertEquals(4096, angles[90]);
        assertEquals(2048, angles[30]);
        assertEquals(0, angles[180]);

        // The packed resource must be loaded before getBlock, and releaseResources drops it again.
        // Block 3 is kept in a local so it can still be checked after the release.
        Phone.call("loadPackedResource", "/s0");
        byte[] story = (byte[]) Phone.call("getBlock", 3);
        Phone.call("releaseResources");
        assertNotNull("story pictures", story);
    }

    @Test
    public void everyLevelLoadsWithMapScriptsObjectsAndTexts() {
        // Expected script section count for each level, 0 to 8.
        int[] sections = {1, 1, 1, 1, 3, 1, 1, 2, 13};
        TreeSet<Integer> types = new TreeSet<>();

        for (int level = 0; level <= 8; level++) {
            Phone.call("resetGame");
            Phone.call("loadLevel", level);
            assertTrue(Phone.num("mapWidth") >= 14 && Phone.num("mapHeight") >= 15);
            short[] cells = (short[]) Phone.get("cellImage");
            Object[] images = (Object[]) Phone.get("tileImages");
            for (short cell : cells) {
                assertNotNull("level " + level, images[cell]);
            }
            assertNotNull(((byte[][]) Phone.get("resourceBlocks"))[3]);
            assertTrue(Phone.text(3, 0).length() > 0);

            byte[] script = (byte[]) Phone.get("levelScriptData");
            int count = 0;
            // The script's first byte is skipped. Each section then holds a 2-byte length and that
            // many bytes, so a length of 10 at p 1 puts the next section at 13. Each section must
            // be non-empty.
            for (int p = 1; p < script.length; p += 2 + u16(script, p)) {
                assertTrue(u16(script, p) > 0);
                count++;
            }
            assertEquals("level " + level + " sections", sections[level], count);

            byte[] objects = (byte[]) Phone.get("levelScript");
            // Each object record is a count byte n followed by n 16-bit values, the first being
            // the type, so a record with n of 3 takes 7 bytes.
            for (int p = 0; p < objects.length; p += 1 + 2 * (objects[p] & 0xff)) {
                types.add(u16(objects, p + 1));
            }
        }
        Phone.call("resetGame");
        assertEquals("every object type", "[0, 1, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16]", types.toString());
    }
}
