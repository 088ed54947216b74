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
    /**
     * The screen states seen while starting, in order.
     */
    static java.util.List<Integer> seen = new java.util.ArrayList<>();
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
        seen.clear();
        waitFor("the sound prompt", 30000, () -> {
            int state = num("screenState");
            if (seen.isEmpty() || seen.get(seen.size() - 1) != state) {
                seen.add(state);
            }
            return state == 6 && num("subState") == 7;
        });
        settle();
    }

    static void startToMenu() {
        startToMenu("memory");
    }

    /**
     * Starts and answers the prompt (sound off), then leaves the title for the main menu.
     */
    static void startToMenu(String rms) {
        start(rms);
        press(DOWN);
        press(SOFT_RIGHT);
        waitFor("the title", 5000, () -> num("screenState") == 5);
        press('5');
        waitFor("the main menu", 5000, () -> num("screenState") == 6 && num("menuId") == 1);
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
        return ((Number) member(task, name)).intValue();
    }

    static int[] stats(Object task) {
        return (int[]) member(task, "stats");
    }

    /**
     * An instance field of a game object or sprite sheet.
     */
    static Object member(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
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
        if (!atMainMenu()) {
            throw new AssertionError("not at the main menu");
        }
        pressUntil(DOWN, () -> num("cursorRow") + 3 * num("menuPage") == entry);
        press(SELECT);
        pause(2);
    }

    /**
     * Presses the key until the condition holds, at most 12 times.
     */
    static void pressUntil(int key, BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 12) {
                throw new AssertionError("pressed " + key + " 12 times in vain");
            }
            press(key);
        }
    }

    /**
     * From any screen back to the main menu, then through Play and level select to a level
     * (unlocked first where needed); starts it and skips an opening cutscene.
     */
    static void playLevel(int level) {
        backToMainMenu();
        if (num("unlockedLevels") <= level) {
            set("unlockedLevels", level + 1);
        }
        openMainEntry(1);
        pressUntil(DOWN, () -> num("cursorRow") == 2);
        press(SELECT);
        settle();
        pressUntil(DOWN, () -> num("selectedLevel") + 4 * num("menuPage") == level);
        press(SELECT);
        waitFor("the level to load", 10000, () -> num("screenState") == 15 && num("screenTicks") > 3);
        settle();
        press('5');
        waitFor("play", 5000, () -> num("screenState") == 16);
        settle();
        if (flag("scriptRunning")) {
            skipCutscene();
        }
    }

    /**
     * Skips the running cutscene with 5 once its first actor is on.
     */
    static void skipCutscene() {
        waitFor("the cutscene's actor", 5000, () -> {
            Object[] actors = (Object[]) get("activeTasks");
            return actors != null && actors[0] != null;
        });
        settle();
        press('5');
        waitFor("the cutscene to end", 5000, () -> !flag("scriptRunning"));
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
        Object guard = get("Task.engagedGuard");
        long end = System.currentTimeMillis() + 60000;
        while (get("Task.engagedGuard") != null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the fight goes on");
            }
            if (Math.abs(of(guard, "x") - of(player(), "x")) >> 8 > 36) {
                hold(guard == null || of(guard, "x") > of(player(), "x") ? RIGHT : LEFT, 2);
            } else if (stats(player())[5] >= 20) {
                press('5');
            } else {
                pause(3);
            }
        }
    }

    static boolean atMainMenu() {
        return num("screenState") == 6 && num("menuId") == 1;
    }

    /**
     * Leaves whatever screen is up for the main menu: the end of a level through the next
     * level, play through the pause menu, others with the back key.
     */
    static void backToMainMenu() {
        for (int i = 0; i < 12 && !atMainMenu(); i++) {
            settle();
            int state = num("screenState");
            if (state == 18 || state == 19 || state == 20 || state == 21) {
                press(SELECT);
            } else if (state == 8 && num("rangeStart") == num("rangeEnd")) {
                press(SOFT_RIGHT);
            } else if (state == 15 || state == 22) {
                press('5');
            } else if (num("screenState") == 16 && flag("scriptRunning")) {
                press('5');
            } else if (num("screenState") == 16 && num("levelState") == 1) {
                press(SOFT_LEFT);
            } else if (num("screenState") == 16) {
                press(SOFT_RIGHT);
                waitFor("pause", 3000, () -> num("screenState") == 17);
                settle();
                pressUntil(DOWN, () -> num("cursorRow") == 5);
                press(SELECT, 2);
            } else {
                press(SOFT_LEFT);
            }
            pause(3);
        }
        waitFor("the main menu", 3000, Phone::atMainMenu);
        settle();
        pressUntil(DOWN, () -> num("cursorRow") == 1 && num("menuPage") == 0);
    }
}
