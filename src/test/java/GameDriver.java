import java.lang.reflect.Field;

/**
 * Test helper: runs the game once per test JVM in MicroEmulator's headless host, with the
 * game's classes on the test's own class path, and drives it through the canvas's key methods.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, BACK = -8;

    /**
     * The game runs once per JVM, so later calls only return and tests in one JVM share the
     * running game.
     */
    private static boolean started;

    /**
     * Starts the MIDlet and waits for the sound prompt that ends loading. Options go to the
     * emulator first: "--propertiesjad", "game.jad" gives the app the properties of that JAD.
     */
    static synchronized void start(String... options) {
        if (started) {
            return;
        }
        started = true;
        final java.util.List<String> args = new java.util.ArrayList<String>(java.util.Arrays.asList(options));
        // --usesystemclassloader loads GameMIDlet from the test class path, so the statics read
        // here by reflection are the game's own.
        args.addAll(java.util.Arrays.asList("--usesystemclassloader", "--resizableDevice", "320", "240", "GameMIDlet"));
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(args.toArray(new String[0]));
            }
        });
        // As a daemon thread, the host does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        waitForState(8, 30000);
    }

    static GameCanvas canvas() {
        return (GameCanvas) get("instance");
    }


    /** Presses and releases a key, then lets the loop handle it. */
    static void press(int keyCode) {
        canvas().KEYPRESSED(keyCode);
        // Two frames between press and release make the loop see the key held down.
        frames(2);
        canvas().KEYRELEASED(keyCode);
        frames(2);
    }

    /** Holds a key down for the given time. */
    static void hold(int keyCode, long ms) {
        canvas().KEYPRESSED(keyCode);
        sleep(ms);
        canvas().KEYRELEASED(keyCode);
        frames(2);
    }

    /** Moves the highlight of the current menu onto the item with this text id and selects it. */
    static void choose(int item) {
        int[] items = items();
        int index = -1;
        // There is no break, so if an id appears twice, the last match wins.
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                index = i;
            }
        }
        if (index < 0) {
            throw new AssertionError("menu item " + item + " not shown");
        }
        // Steps toward the index one press at a time. After 2 * length tries it stops and selects
        // whatever is highlighted.
        for (int tries = 0; tries < 2 * items.length && value("cursor") != index; tries++) {
            press(value("cursor") < index ? DOWN : UP);
        }
        press(FIRE);
    }

    /** Starts the game, answers the sound prompt with "no sound" and waits for the main menu. */
    static void toMainMenu() {
        start();
        press(SOFT_RIGHT);
        waitForState(4, 15000);
    }

    /** Waits in state 9 or 12 for the level to load, then closes its briefing with fire. */
    static void closeBriefing() {
        long end = System.currentTimeMillis() + 20000;
        // loadProgress reaches 1000 when the level is loaded. After 20 s, fire is pressed anyway.
        while (value("loadProgress") < 1000 && System.currentTimeMillis() < end) {
            sleep(10);
        }
        press(FIRE);
        if (!((Boolean) get("briefingClosed")).booleanValue()) {
            throw new AssertionError("briefing still shown");
        }
        closeMessages();
    }

    /** Confirms the shown messages (tips and story text) until none is left. */
    static void closeMessages() {
        // At most 20 presses, so a message that never closes cannot hang the test.
        for (int i = 0; i < 20 && null != get("currentMessage"); i++) {
            press(FIRE);
        }
    }

    static void frames(int n) {
        long frame = ((Long) get("frameCount")).longValue();
        long end = System.currentTimeMillis() + 5000;
        // Gives up after 5 s without failing, for example when the loop has stopped.
        while (((Long) get("frameCount")).longValue() < frame + n && System.currentTimeMillis() < end) {
            sleep(5);
        }
    }

    static void waitForState(int state, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Both the current and the next state must match, so a change still under way does not
        // count.
        while (!(GameCanvas.currentState == state && value("nextState") == state)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state + " not reached; state is " + GameCanvas.currentState);
            }
            sleep(10);
        }
        // Two more frames let the new state run before the caller acts.
        frames(2);
    }

    static int value(String field) {
        return ((Integer) get(field)).intValue();
    }

    static int[] items() {
        return (int[]) get("menuItems");
    }

    static Object get(String name) {
        try {
            // With a null target, only static fields of GameCanvas can be read or set.
            return field(name).get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            // This lets the tests read and set private fields too.
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
