import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet JAR in MicroEmulator the way a phone starts it, presses the phone's keys and
 * reads the game's state. The game's classes live in the emulator's MIDlet class loader, so they
 * are reached by reflection.
 */
final class Phone {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    /**
     * About one game frame (1000 / 9 ms).
     */
    static final int FRAME = 112;

    static MIDlet midlet;
    static ClassLoader loader;

    /**
     * Starts the MIDlet with the given record store ("memory" or "file") and waits for the sound
     * prompt.
     */
    static void start(String rms) {
        midlet = null;
        String jar = System.getProperty("game.jar", "target/game.jar");
        Headless.main(new String[] {"--device", "phone/device.xml", "--rms", rms, jar});
        waitFor("the MIDlet", 20000, () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != null && m.getClass().getName().equals("cMIDlet");
        });
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        waitFor("the sound prompt", 30000, () -> num("screenState") == 6 && num("subState") == 7);
        settle();
    }

    /**
     * Starts and answers the prompt (sound off), then leaves the title for the main menu.
     */
    static void startToMenu() {
        start("memory");
        press(DOWN);
        press(SOFT_RIGHT);
        waitFor("the title", 5000, () -> num("screenState") == 5);
        press('5');
        waitFor("the main menu", 5000, () -> num("screenState") == 6 && num("stageId") == 1);
        settle();
    }

    /**
     * Waits until the input delay that screens set on entry has run out.
     */
    static void settle() {
        pause(1);
        waitFor("input", 5000, () -> num("inputDelay") == 0);
    }

    static Class<?> type(String name) {
        try {
            return loader.loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String owner, String name) {
        try {
            Field f = type(owner).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A static field of MainCanvas, or of another class as "Task.name".
     */
    static Object get(String name) {
        int dot = name.indexOf('.');
        try {
            return dot < 0 ? field("MainCanvas", name).get(null) : field(name.substring(0, dot), name.substring(dot + 1)).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean flag(String name) {
        return (Boolean) get(name);
    }

    static void set(String name, Object value) {
        int dot = name.indexOf('.');
        try {
            Field f = dot < 0 ? field("MainCanvas", name) : field(name.substring(0, dot), name.substring(dot + 1));
            f.set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A field of a game object, such as the player.
     */
    static int of(Object task, String name) {
        try {
            Field f = task.getClass().getDeclaredField(name);
            f.setAccessible(true);
            Object v = f.get(task);
            return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void put(Object task, String name, int value) {
        try {
            Field f = task.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(task, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int[] stats(Object task) {
        try {
            Field f = task.getClass().getDeclaredField("stats");
            f.setAccessible(true);
            return (int[]) f.get(task);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Calls a static method of MainCanvas by name; int and boolean arguments as boxed values.
     */
    static Object call(String name, Object... args) {
        for (Method m : type("MainCanvas").getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static String text(int slot, int index) {
        return (String) call("getResourceString", slot, index);
    }

    static Object player() {
        return get("player");
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void down(int key) {
        display().keyPressed(key);
    }

    static void up(int key) {
        display().keyReleased(key);
    }

    /**
     * A tap, released before the next frame: the game sees it for one frame.
     */
    static void press(int key) {
        down(key);
        sleep(5);
        up(key);
        sleep(2 * FRAME);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /**
     * Holds a key for about the given number of frames.
     */
    static void hold(int key, int frames) {
        down(key);
        pause(frames);
        up(key);
        pause(1);
    }

    /**
     * Waits about the given number of frames.
     */
    static void pause(int frames) {
        sleep(frames * FRAME);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /**
     * Opens an entry of the main menu by moving the cursor there and pressing select.
     */
    static void openMainEntry(int entry) {
        while (num("cursorRow") + 3 * num("menuPage") != entry) {
            press(DOWN);
        }
        press(SELECT);
        pause(2);
    }

    /**
     * Goes to the loading screen of a level the way the score screen does, waits for the load,
     * starts the level with a key and skips an opening cutscene.
     */
    static void playLevel(int level) {
        set("selectedLevel", level);
        set("screenTicks", 0);
        set("screenState", 15);
        waitFor("the level to load", 10000, () -> num("screenState") == 15 && num("screenTicks") > 3);
        settle();
        press('5');
        waitFor("play", 5000, () -> num("screenState") == 16);
        if (flag("scriptRunning")) {
            settle();
            press('5');
            waitFor("the cutscene to end", 5000, () -> !flag("scriptRunning"));
        }
        settle();
    }

    /**
     * The player's position in world units.
     */
    static int px() {
        return of(player(), "x") >> 8;
    }

    static int py() {
        return of(player(), "y") >> 8;
    }

    /**
     * Holds left or right until the player's x passes the given world unit, or the condition
     * holds.
     */
    static void walkTo(int x, BooleanSupplier stop) {
        int key = x > px() ? RIGHT : LEFT;
        down(key);
        try {
            waitFor("the player to reach " + x, 60000,
                    () -> stop.getAsBoolean() || (key == RIGHT ? px() >= x : px() <= x));
        } finally {
            up(key);
            pause(1);
        }
    }

    /**
     * Places the player at a world position, standing, as a respawn does.
     */
    static void placePlayer(int x, int y) {
        try {
            Method m = player().getClass().getDeclaredMethod("moveTo", int.class, int.class, boolean.class);
            m.setAccessible(true);
            m.invoke(player(), x << 8, y << 8, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        pause(2);
    }

    /**
     * Runs (a double press) until the player's x passes the given world unit or the condition
     * holds.
     */
    static void runTo(int x, BooleanSupplier stop) {
        press(x > px() ? RIGHT : LEFT);
        walkTo(x, stop);
    }

    /**
     * Fights the engaged guard until it is gone: steps up to it and strikes whenever there is
     * energy.
     */
    static void fightGuard() {
        Object guard = get("Task.guideB");
        while (get("Task.guideB") != null) {
            if (Math.abs(of(guard, "x") - of(player(), "x")) >> 8 > 36) {
                hold(guard == null || of(guard, "x") > of(player(), "x") ? RIGHT : LEFT, 2);
            } else if (stats(player())[5] >= 20) {
                press('5');
            } else {
                pause(3);
            }
        }
    }
}
