import com.hellomoto.fullscreen.FullCn;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Single canvas that also serves as the game loop's Runnable and as a media PlayerListener. Nearly
 * all state is static, so the game assumes one live instance at a time.
 */
final class GameCanvas extends FullCn implements Runnable, PlayerListener {
    /**
     * Zero until init() sets it to frameTime plus 5000.
     */
    private static long deadline = 0L;
    private static String moreGamesLabel = "MORE GAMES";
    private static MIDlet midlet;
    private static GameCanvas instance;
    private static long frameTime;
    private static Painter currentScreen;
    private static boolean modeFlag;
    private static boolean paused2;
    /**
     * Fixed at 57 entries, so any index used with it must stay in 0..56.
     */
    static boolean[] flags = new boolean[57];
    private static boolean canSetText = true;
    static int frameCount;
    private static String[] strings;
    static Thread gameThread;
    /**
     * Starts at -1 so that it differs from every state that changeState can set.
     */
    static int stateId = -1;
    private static int[] amounts;
    /**
     * Selects the branch of handleScriptEvent. reset() puts it back to 0.
     */
    private static int chapter;
    private static String hint;
    private static String labelB;
    private static int inputDelay;
    private static int inputRepeat;
    private static int blinkTimer;
    static int[][] table;
    static GameUnit[] actorSlots;
    static GameUnit player;
    static int[][] cellTable;
    static int[][] cellMap;
    static int activity;
    /**
     * Cleared by reset() along with amounts. Both arrays must be allocated before reset() runs, or
     * the loops throw NullPointerException.
     */
    private static boolean[] eventDone;

    // Reacts to a script event of the current chapter by switching sprites and scheduling actions.
    private static void handleScriptEvent(int event) {
        // The outer switch picks the chapter and the inner switch picks the event number. A
        // chapter outside 0..11, or an event a chapter does not list, reaches a default branch and
        // changes nothing. The same event number means different things in different chapters. For
        // example, 42 enters combat in chapter 0 but only activates sprites in chapter 3.
        switch (chapter) {
            case 0:
                switch (event) {
                    case 36:
                        // In cases that open a new set, resetMenu and deactivateSprites come
                        // first. The setSpriteActive calls after them then apply to a cleared set.
                        // If the clearing were moved after the activations, the sprites just
                        // enabled would be turned off again.
                        resetMenu();
                        deactivateSprites();
                        // Cases without deactivateSprites add sprites to those already shown.
                        // Several events in a row can therefore build up one scene step by step.
                        setSpriteActive(2, true);
                        setSpriteActive(3, true);
                        setSpriteActive(13, true);
                        setSpriteActive(21, true);
                        setSpriteActive(30, true);
                        setSpriteActive(32, true);
                        setSpriteActive(29, true);
                        setSpriteActive(31, true);
                        setSpriteActive(37, true);
                        break;
                    case 37:
                        setSpriteActive(36, true);
                        setSpriteActive(12, true);
                        setSpriteActive(40, true);
                        break;
                    case 38:
                        resetMenu();
                        deactivateSprites();
                        setSpriteActive(22, true);
                        setSpriteActive(5, true);
                        setSpriteActive(4, true);
                        setSpriteActive(34, true);
                        setSpriteActive(33, true);
                        setSpriteActive(41, true);
                        setSpriteActive(9, true);
                        break;
                    case 39:
                        setSpriteActive(38, true);
                        setSpriteActive(39, true);
                        setSpriteActive(35, true);
                        break;
                    case 41:
                        setSpriteActive(43, true);
                        setSpriteActive(44, true);
                        break;
                    case 42:
                        // Only a few events per chapter enter combat this way. Some chapters call
                        // selectPage(2) first, and the page is then chosen before the mode
                        // changes.
                        setCombatMode(true);
                        break;
                    case 43:
                        openScreen(5);
                        break;
                    case 44:
                        openScreen(4);
                        break;
                    case 50:
                        // Every chapter that handles event 50 uses the same call, playCue(0,
                        // 1000).
                        playCue(0, 1000);
                        break;
                    case 55:
                        setSpriteActive(18, true);
                        setSpriteActive(10, true);
                        setSpriteActive(11, true);
                        setSpriteActive(19, true);
                        setSpriteActive(20, true);
                        setSpriteActive(26, true);
                        // setSpriteFlag always follows setSpriteActive for the same id here. The
                        // flag is set on a sprite that was just activated in this event.
                        setSpriteFlag(26, true);
                        setSpriteActive(8, true);
                        break;
                    case 100:
                        openScreen(0);
                        break;
                    case 101:
                        openScreen(1);
                        break;
                    case 102:
                        openScreen(2);
                        break;
                    case 103:
                        // Timer calls take a slot number and a duration. Slots 1 to 4 appear
                        // across the chapters, with 500 as the common duration.
                        startTimer(2, 500);
                        setSpriteActive(17, true);
                        setSpriteFlag(17, true);
                        break;
                    case 104:
                        openScreen(6);
                        setSpriteActive(27, true);
                        break;
                    case 111:
                        startTimer(1, 500);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (event) {
                    case 34:
                        // This case clears sprites without calling resetMenu, unlike event 39 of
                        // the same chapter.
                        deactivateSprites();
                        setSpriteActive(26, true);
                        setSpriteActive(27, true);
                        setSpriteActive(20, true);
                        setSpriteActive(21, true);
                        setSpriteActive(17, true);
                        setSpriteActive(19, true);
                        setSpriteActive(39, true);
                        setSpriteActive(38, true);
                        setSpriteActive(37, true);
                        setSpriteActive(3, true);
                        setSpriteActive(6, true);
                        setSpriteActive(7, true);
                        break;
                    case 35:
                        setSpriteActive(28, true);
                        setSpriteActive(25, true);
                        setSpriteActive(11, true);
                        setSpriteActive(9, true);
                        break;
                    case 37:
                        setSpriteActive(24, true);
                        setSpriteActive(23, true);
                        setSpriteActive(29, true);
                        break;
                    case 38:
                        openScreen(10);
                        setSpriteActive(31, true);
                        setSpriteActive(32, true);
                        setSpriteActive(33, true);
                        setSpriteActive(40, true);
                        setSpriteActive(4, true);
                        break;
                    case 39:
                        resetMenu();
                        deactivateSprites();
                        setSpriteActive(13, true);
                        setSpriteActive(15, true);
                        setSpriteActive(22, true);
                        setSpriteActive(2, true);
                        setSpriteActive(12, true);
                        setSpriteActive(41, true);
                        setSpriteActive(43, true);
                        setSpriteActive(44, true);
                        setSpriteActive(42, true);
                        setSpriteActive(30, true);
                        setSpriteActive(45, true);
                        setSpriteActive(8, true);
                        break;
                    case 41:
                        setSpriteActive(1, true);
                        setSpriteActive(5, true);
                        break;
                    case 42:
                        // selectPage(2) runs before setCombatMode(true). Keep this order wherever
                        // the pair appears.
                        selectPage(2);
                        setCombatMode(true);
                        break;
                    case 113:
                        startTimer(1, 500);
                        break;
                    case 114:
                        startTimer(2, 1000);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (event) {
                    case 34:
                        setSpriteActive(20, true);
                        setSpriteActive(19, true);
                        setSpriteFlag(19, true);
                        setSpriteActive(1, true);
                        setSpriteActive(2, true);
                        setSpriteActive(57, true);
                        break;
                    case 35:
                        setSpriteActive(23, true);
                        setSpriteActive(22, true);
                        // The flag is set explicitly to false here, not true. Some sprites need
                        // that value on activation.
                        setSpriteFlag(22, false);
                        setSpriteActive(4, true);
                        setSpriteActive(3, true);
                        setSpriteActive(24, true);
                        setSpriteActive(60, true);
                        setSpriteActive(61, true);
                        break;
                    case 36:
                        setSpriteActive(25, true);
                        setSpriteActive(26, true);
                        setSpriteActive(28, true);
                        setSpriteActive(29, true);
                        setSpriteActive(13, true);
                        setSpriteActive(14, true);
                        setSpriteActive(15, true);
                        setSpriteActive(5, true);
                        setSpriteActive(27, true);
                        setSpriteActive(56, true);
                        setSpriteActive(66, true);
                        setSpriteActive(67, true);
                        break;
                    case 37:
                        resetMenu();
                        deactivateSprites();
                        setSpriteActive(30, true);
                        setSpriteActive(32, true);
                        setSpriteActive(31, true);
                        setSpriteActive(55, true);
                        setSpriteActive(76, true);
                        break;
                    case 38:
                        // This is the only use of startCountdown rather than startTimer in the
                        // table.
                        startCountdown(1, 1500);
                        break;
                    case 39:
                        setSpriteActive(45, true);
                        setSpriteActive(46, true);
                        setSpriteFlag(46, true);
                        setSpriteActive(47, true);
                        setSpriteActive(6, true);
                        setSpriteActive(7, true);
                        setSpriteActive(9, true);
                        setSpriteActive(8, true);
                        setSpriteActive(54, true);
                        setSpriteActive(62, true);
                        setSpriteActive(68, true);
                        break;
                    case 40:
                        setSpriteActive(48, true);
                        setSpriteActive(49, true);
                        setSpriteActive(11, true);
                        setSpriteActive(12, true);
                        setSpriteActive(10, true);
                        setSpriteActive(50, true);
                        setSpriteActive(37, true);
                        setSpriteActive(64, true);
                        break;
                    case 41:
                        setSpriteActive(51, true);
                        setSpriteActive(52, true);
                        setSpriteActive(16, true);
                        setSpriteActive(17, true);
                        setSpriteActive(18, true);
                        setSpriteActive(53, true);
                        setSpriteActive(63, true);
                        setSpriteActive(69, true);
                        break;
                    case 50:
                        playCue(0, 1000);
                        break;
                    case 77:
                        startTimer(4, 500);
                        break;
                    case 95:
                        selectPage(2);
                        startTimer(3, 500);
                        break;
                    case 96:
                        // Only here is sprite 0 switched off directly. setActiveMode(false) is
                        // also called before combat mode is turned on.
                        setSpriteActive(0, false);
                        setActiveMode(false);
                        setCombatMode(true);
                        break;
                    case 100:
                        resetMenu();
                        deactivateSprites();
                        startTimer(1, 500);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (event) {
                    case 40:
                        setSpriteActive(1, true);
                        setSpriteActive(2, true);
                        setSpriteActive(3, true);
                        break;
                    case 41:
                        setSpriteActive(4, true);
                        setSpriteActive(5, true);
                        setSpriteActive(11, true);
                        setSpriteActive(12, true);
                        setSpriteActive(35, true);
                        break;
                    case 42:
                        setSpriteActive(6, true);
                        setSpriteActive(9, true);
                        setSpriteActive(40, true);
                        break;
                    case 43:
                        setSpriteActive(10, true);
                        setSpriteActive(7, true);
                        setSpriteActive(13, true);
                        setSpriteActive(8, true);
                        setSpriteFlag(8, true);
                        setSpriteActive(15, true);
                        setSpriteActive(14, true);
                        setSpriteActive(16, true);
                        setSpriteActive(27, true);
                        break;
                    case 45:
                        deactivateSprites();
                        setSpriteActive(33, true);
                        setSpriteActive(34, true);
                        setSpriteActive(31, true);
                        setSpriteActive(22, true);
                        break;
                    case 46:
                        setSpriteActive(30, true);
                        setSpriteActive(29, true);
                        setSpriteActive(28, true);
                        break;
                    case 80:
                        startTimer(1, 500);
                        break;
                    case 99:
                        startTimer(2, 500);
                        break;
                    case 100:
                        resetMenu();
                        deactivateSprites();
                        setSpriteActive(17, true);
                        setSpriteActive(23, true);
                        setSpriteFlag(23, true);
                        setSpriteActive(18, true);
                        setSpriteActive(24, true);
                        setSpriteActive(19, true);
                        setSpriteActive(25, true);
                        setSpriteActive(21, true);
                        setSpriteActive(20, true);
                        setSpriteActive(26, true);
                        setSpriteActive(32, true);
                        setSpriteActive(36, true);
                        break;
                    case 101:
                        selectPage(2);
                        setCombatMode(true);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (event) {
                    case 40:
                        setSpriteActive(30, true);
                        setSpriteActive(2, true);
                        setSpriteActive(1, true);
                        setSpriteActive(3, true);
                        break;
                    case 41:
                        setSpriteActive(5, true);
                        setSpriteActive(5, true);
                        setSpriteActive(4, true);
                        break;
                    case 42:
                        setSpriteActive(6, true);
                        setSpriteActive(24, true);
                        setSpriteActive(7, true);
                        setSpriteActive(18, true);
                        break;
                    case 43:
                        setSpriteActive(9, true);
                        setSpriteActive(8, true);
                        setSpriteActive(10, true);
                        setSpriteActive(25, true);
                        setSpriteActive(11, true);
                        setSpriteActive(14, true);
                        setSpriteActive(20, true);
                        setSpriteActive(47, true);
                        break;
                    case 44:
                        setSpriteActive(26, true);
                        setSpriteActive(12, true);
                        break;
                    case 45:
                        setSpriteActive(15, true);
                        setSpriteActive(13, true);
                        setSpriteActive(27, true);
                        setSpriteActive(28, true);
                        setSpriteActive(29, true);
                        setSpriteActive(16, true);
                        setSpriteActive(47, true);
                        break;
                    case 51:
                        // enterLevel appears only in chapters 4, 6, 8 and 10, each time with its
                        // own argument.
                        enterLevel(31);
                        break;
                    case 77:
                        startTimer(4, 500);
                        break;
                    case 98:
                        startTimer(2, 500);
                        break;
                    case 99:
                        startTimer(1, 500);
                        break;
                    case 100:
                        resetMenu();
                        deactivateSprites();
                        setSpriteActive(46, true);
                        setSpriteActive(17, true);
                        setSpriteActive(19, true);
                        setSpriteActive(23, true);
                        setSpriteActive(22, true);
                        setSpriteActive(42, true);
                        break;
                    case 101:
                        selectPage(2);
                        setCombatMode(true);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (event) {
                    case 40:
                        setSpriteActive(4, true);
                        setSpriteActive(21, true);
                        setSpriteActive(5, true);
                        break;
                    case 41:
                        setSpriteActive(8, true);
                        setSpriteActive(7, true);
                        setSpriteActive(6, true);
                        setSpriteFlag(6, false);
                        setSpriteActive(22, true);
                        break;
                    case 42:
                        deactivateSprites();
                        setSpriteActive(44, true);
                        setSpriteActive(9, true);
                        setSpriteActive(40, true);
                        setSpriteActive(53, true);
                        break;
                    case 43:
                        setSpriteActive(12, true);
                        setSpriteActive(11, true);
                        setSpriteActive(10, true);
                        setSpriteActive(23, true);
                        break;
                    case 45:
                        setSpriteActive(18, true);
                        setSpriteActive(17, true);
                        setSpriteActive(16, true);
                        setSpriteActive(54, true);
                        break;
                    case 47:
                        deactivateSprites();
                        setSpriteActive(33, true);
                        setSpriteActive(26, true);
                        setSpriteActive(28, true);
                        setSpriteActive(13, true);
                        setSpriteActive(27, true);
                        setSpriteActive(29, true);
                        setSpriteActive(48, true);
                        setSpriteActive(43, true);
                        break;
                    case 48:
                        setSpriteActive(37, true);
                        setSpriteActive(36, true);
                        setSpriteActive(35, true);
                        setSpriteActive(39, true);
                        setSpriteActive(38, true);
                        setSpriteActive(47, true);
                        break;
                    case 49:
                        setSpriteActive(32, true);
                        setSpriteActive(31, true);
                        setSpriteFlag(31, true);
                        setSpriteActive(24, true);
                        setSpriteActive(25, true);
                        break;
                    case 52:
                        resetMenu();
                        deactivateSprites();
                        break;
                    case 55:
                        setSpriteActive(34, true);
                        // This is the only sprite that is given a value. setSpriteValue is called
                        // right after activation, before the timer is started.
                        setSpriteValue(34, 205888);
                        startTimer(1, 500);
                        break;
                    case 56:
                        selectPage(2);
                        startTimer(3, 500);
                        break;
                    case 100:
                        resetMenu();
                        deactivateSprites();
                        setSpriteActive(30, true);
                        setSpriteActive(42, true);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (event) {
                    case 39:
                        startTimer(1, 500);
                        break;
                    case 40:
                        setSpriteActive(5, true);
                        setSpriteActive(6, true);
                        setSpriteActive(39, true);
                        break;
                    case 41:
                        setSpriteActive(12, true);
                        setSpriteActive(41, true);
                        setSpriteActive(8, true);
                        setSpriteActive(10, true);
                        setSpriteActive(11, true);
                        setSpriteActive(9, true);
                        setSpriteActive(40, true);
                        setSpriteActive(42, true);
                        break;
                    case 42:
                        setSpriteActive(13, true);
                        setSpriteActive(14, true);
                        setSpriteActive(20, true);
                        break;
                    case 43:
                        resetMenu();
                        deactivateSprites();
                        setSpriteActive(15, true);
                        setSpriteActive(21, true);
                        setSpriteActive(16, true);
                        setSpriteActive(22, true);
                        setSpriteActive(47, true);
                        break;
                    case 44:
                        enterLevel(38);
                        break;
                    case 45:
                        deactivateSprites();
                        setSpriteActive(18, true);
                        setSpriteFlag(18, true);
                        setSpriteActive(7, true);
                        setSpriteActive(23, true);
                        setSpriteActive(24, true);
                        setSpriteActive(25, true);
                        setSpriteActive(26, true);
                        setSpriteActive(27, true);
                        setSpriteActive(28, true);
                        setSpriteActive(45, true);
                        break;
                    case 46:
                        setCombatMode(true);
                        break;
                    case 50:
                        playCue(0, 1000);
                        break;
                    case 51:
                        setSpriteActive(17, true);
                        break;
                    case 60:
                        // Events 60 and 80 in chapters 6, 7 and 8 call stop() and do nothing else.
                        stop();
                        break;
                    case 77:
                        startTimer(4, 500);
                        break;
                    case 98:
                        startTimer(2, 500);
                        break;
                    case 99:
                        setSpriteActive(2, true);
                        setSpriteActive(3, true);
                        setSpriteActive(4, true);
                        setSpriteActive(19, true);
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (event) {
                    case 37:
                        setSpriteActive(5, true);
                        setSpriteActive(6, true);
                        setSpriteActive(7, true);
                        setSpriteActive(43, true);
                        setSpriteActive(31, true);
                        break;
                    case 39:
                        setSpriteActive(25, true);
                        break;
                    case 40:
                        setSpriteActive(44, true);
                        setSpriteActive(33, true);
                        break;
                    case 41:
                        selectPage(2);
                        setCombatMode(true);
                        break;
                    case 42:
                        startTimer(1, 500);
                        break;
                    case 50:
                        playCue(0, 1000);
                        break;
                    case 60:
                        setSpriteActive(4, true);
                        setSpriteActive(3, true);
                        setSpriteActive(18, true);
                        setSpriteActive(19, true);
                        break;
                    case 61:
                        setSpriteActive(9, true);
                        setSpriteActive(11, true);
                        setSpriteActive(12, true);
                        setSpriteActive(32, true);
                        setSpriteActive(8, true);
                        setSpriteActive(10, true);
                        setSpriteActive(13, true);
                        setSpriteActive(39, true);
                        setSpriteActive(26, true);
                        setSpriteActive(22, true);
                        setSpriteActive(23, true);
                        setSpriteActive(38, true);
                        setSpriteActive(41, true);
                        setSpriteActive(40, true);
                        break;
                    case 62:
                        resetMenu();
                        deactivateSprites();
                        setSpriteActive(14, true);
                        setSpriteActive(15, true);
                        setSpriteActive(27, true);
                        setSpriteFlag(27, false);
                        setSpriteActive(37, true);
                        setSpriteActive(42, true);
                        break;
                    case 63:
                        deactivateSprites();
                        setSpriteActive(28, true);
                        setSpriteActive(35, true);
                        setSpriteActive(37, true);
                        break;
                    case 64:
                        setSpriteActive(30, true);
                        setSpriteActive(36, true);
                        break;
                    case 80:
                        stop();
                        break;
                    case 98:
                        startTimer(2, 500);
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch (event) {
                    case 39:
                        setSpriteActive(1, true);
                        setSpriteActive(34, true);
                        setSpriteActive(39, true);
                        setSpriteActive(67, true);
                        break;
                    case 40:
                        enterLevel(10);
                        break;
                    case 41:
                        setSpriteActive(21, true);
                        setSpriteActive(14, true);
                        setSpriteFlag(14, true);
                        setSpriteActive(56, true);
                        setSpriteActive(57, true);
                        setSpriteActive(35, true);
                        setSpriteActive(36, true);
                        setSpriteActive(63, true);
                        break;
                    case 42:
                        setSpriteActive(20, true);
                        setSpriteActive(16, true);
                        setSpriteActive(59, true);
                        break;
                    case 43:
                        setSpriteActive(18, true);
                        setSpriteActive(19, true);
                        setSpriteActive(62, true);
                        break;
                    case 44:
                        setSpriteActive(17, true);
                        setSpriteActive(31, true);
                        setSpriteFlag(17, false);
                        setSpriteActive(37, true);
                        setSpriteActive(38, true);
                        setSpriteActive(40, true);
                        setSpriteActive(55, true);
                        setSpriteActive(54, true);
                        setSpriteActive(51, true);
                        setSpriteActive(53, true);
                        setSpriteActive(23, true);
                        setSpriteActive(58, true);
                        setSpriteActive(22, true);
                        setSpriteActive(50, true);
                        break;
                    case 45:
                        resetMenu();
                        deactivateSprites();
                        setSpriteActive(27, true);
                        setSpriteActive(24, true);
                        setSpriteActive(41, true);
                        setSpriteActive(49, true);
                        setSpriteActive(64, true);
                        break;
                    case 46:
                        setSpriteActive(25, true);
                        setSpriteActive(26, true);
                        setSpriteActive(30, true);
                        setSpriteActive(58, true);
                        break;
                    case 47:
                        setSpriteActive(29, true);
                        setSpriteActive(28, true);
                        setSpriteActive(42, true);
                        setSpriteActive(48, true);
                        setSpriteActive(47, true);
                        setSpriteActive(65, true);
                        break;
                    case 48:
                        setSpriteActive(33, true);
                        setSpriteActive(15, true);
                        setSpriteActive(44, true);
                        setSpriteActive(43, true);
                        setSpriteActive(46, true);
                        setSpriteActive(45, true);
                        break;
                    case 49:
                        setSpriteActive(32, true);
                        break;
                    case 50:
                        playCue(0, 1000);
                        break;
                    case 52:
                        // The order here is reversed from the other chapters: deactivateSprites
                        // comes before resetMenu.
                        deactivateSprites();
                        resetMenu();
                        startTimer(1, 500);
                        break;
                    case 60:
                        stop();
                        break;
                    case 77:
                        startTimer(4, 500);
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch (event) {
                    case 39:
                        startTimer(1, 500);
                        break;
                    case 40:
                        setSpriteActive(22, true);
                        setSpriteActive(2, true);
                        setSpriteActive(1, true);
                        setSpriteActive(3, true);
                        break;
                    case 41:
                        setSpriteActive(18, true);
                        setSpriteActive(34, true);
                        break;
                    case 42:
                        setSpriteActive(19, true);
                        setSpriteActive(20, true);
                        setSpriteActive(32, true);
                        setSpriteActive(23, true);
                        setSpriteActive(33, true);
                        break;
                    case 43:
                        deactivateSprites();
                        setSpriteActive(23, true);
                        setSpriteActive(24, true);
                        setSpriteActive(25, true);
                        setSpriteFlag(25, true);
                        break;
                    case 44:
                        setSpriteActive(26, true);
                        setSpriteFlag(26, false);
                        setSpriteActive(10, true);
                        setSpriteActive(8, true);
                        setSpriteActive(9, true);
                        setSpriteActive(7, true);
                        setSpriteActive(39, true);
                        break;
                    case 45:
                        setSpriteActive(30, true);
                        setSpriteActive(36, true);
                        setSpriteActive(38, true);
                        break;
                    case 46:
                        setSpriteActive(27, true);
                        setSpriteActive(6, true);
                        setSpriteActive(5, true);
                        setSpriteActive(17, true);
                        break;
                    case 47:
                        resetMenu();
                        deactivateSprites();
                        setSpriteActive(12, true);
                        setSpriteActive(11, true);
                        setSpriteActive(13, true);
                        setSpriteActive(29, true);
                        setSpriteActive(16, true);
                        break;
                    case 48:
                        setSpriteActive(37, true);
                        setSpriteActive(35, true);
                        break;
                    case 49:
                        setSpriteActive(31, true);
                        setSpriteActive(28, true);
                        setSpriteActive(43, true);
                        break;
                    case 50:
                        playCue(0, 1000);
                        break;
                    case 51:
                        selectPage(2);
                        setCombatMode(true);
                        break;
                    case 98:
                        deactivateSprites();
                        setSpriteActive(43, true);
                        startTimer(2, 500);
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                switch (event) {
                    case 37:
                        setSpriteActive(3, true);
                        setSpriteActive(4, true);
                        setSpriteActive(21, true);
                        setSpriteActive(55, true);
                        setSpriteFlag(55, true);
                        setSpriteActive(58, true);
                        break;
                    case 38:
                        deactivateSprites();
                        setSpriteActive(5, true);
                        setSpriteActive(6, true);
                        setSpriteActive(23, true);
                        setSpriteActive(24, true);
                        setSpriteActive(25, true);
                        setSpriteActive(52, true);
                        break;
                    case 39:
                        setSpriteActive(7, true);
                        setSpriteActive(10, true);
                        setSpriteActive(8, true);
                        setSpriteActive(9, true);
                        setSpriteActive(11, true);
                        setSpriteActive(26, true);
                        setSpriteActive(49, true);
                        setSpriteActive(48, true);
                        setSpriteActive(18, true);
                        setSpriteActive(56, true);
                        setSpriteActive(59, true);
                        break;
                    case 40:
                        resetMenu();
                        deactivateSprites();
                        setSpriteActive(30, true);
                        setSpriteActive(27, true);
                        setSpriteActive(53, true);
                        setSpriteActive(29, true);
                        break;
                    case 41:
                        setSpriteActive(13, true);
                        setSpriteActive(15, true);
                        setSpriteActive(33, true);
                        setSpriteActive(14, true);
                        setSpriteActive(51, true);
                        setSpriteActive(31, true);
                        setSpriteActive(28, true);
                        setSpriteActive(32, true);
                        setSpriteFlag(32, true);
                        setSpriteActive(54, true);
                        break;
                    case 42:
                        deactivateSprites();
                        setSpriteActive(16, true);
                        setSpriteActive(12, true);
                        setSpriteActive(34, true);
                        setSpriteActive(35, true);
                        setSpriteActive(57, true);
                        setSpriteActive(66, true);
                        break;
                    case 43:
                        enterLevel(45);
                        break;
                    case 44:
                        setSpriteActive(17, true);
                        setSpriteActive(36, true);
                        break;
                    case 45:
                        selectPage(2);
                        setCombatMode(true);
                        break;
                    case 50:
                        playCue(0, 1000);
                        break;
                    case 77:
                        startTimer(4, 500);
                        break;
                    case 80:
                        startTimer(1, 500);
                        break;
                    case 98:
                        startTimer(2, 500);
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (event) {
                    // This chapter leaves with return instead of break. Nothing follows the
                    // switch, so the effect is the same. Event 50 still uses break.
                    case 36:
                        openScreen(29);
                        return;
                    case 37:
                        setSpriteActive(4, true);
                        setSpriteActive(27, true);
                        return;
                    case 38:
                        setSpriteActive(23, true);
                        setSpriteActive(28, true);
                        return;
                    case 39:
                        setSpriteActive(6, true);
                        setSpriteActive(7, true);
                        setSpriteActive(34, true);
                        setSpriteActive(24, true);
                        setSpriteActive(46, true);
                        return;
                    case 40:
                        setSpriteActive(8, true);
                        setSpriteActive(11, true);
                        setSpriteActive(9, true);
                        setSpriteActive(10, true);
                        setSpriteActive(38, true);
                        setSpriteActive(42, true);
                        return;
                    case 41:
                        setSpriteActive(13, true);
                        setSpriteActive(15, true);
                        setSpriteActive(12, true);
                        setSpriteActive(14, true);
                        setSpriteActive(16, true);
                        setSpriteActive(40, true);
                        return;
                    case 42:
                        resetMenu();
                        deactivateSprites();
                        setSpriteActive(17, true);
                        setSpriteActive(26, true);
                        setSpriteActive(22, true);
                        setSpriteFlag(22, true);
                        setSpriteActive(29, true);
                        setSpriteActive(25, true);
                        return;
                    case 43:
                        setSpriteActive(18, true);
                        setSpriteActive(47, true);
                        setSpriteActive(41, true);
                        setSpriteActive(45, true);
                        setSpriteActive(50, true);
                        setSpriteActive(49, true);
                        return;
                    case 44:
                        setSpriteActive(19, true);
                        setSpriteActive(20, true);
                        setSpriteActive(21, true);
                        setSpriteActive(43, true);
                        setSpriteActive(44, true);
                        return;
                    case 50:
                        playCue(0, 1000);
                        break;
                    case 70:
                        resetMenu();
                        deactivateSprites();
                        // The timer is started before the sprites are activated. All of these
                        // happen in the same call, so none is left out.
                        startTimer(1, 500);
                        setSpriteActive(32, true);
                        setSpriteActive(36, true);
                        setSpriteActive(33, true);
                        setSpriteActive(39, true);
                        setSpriteActive(30, true);
                        return;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears per-game progress. Every amount goes to zero, the chapter goes back to 0, and every
     * event is marked not done. The flags array, the strings and the screen state are not touched.
     */
    private static void reset() {
        for (int i2 = 0; i2 < amounts.length; i2++) {
            amounts[i2] = 0;
        }
        chapter = 0;
        for (int i3 = 0; i3 < eventDone.length; i3++) {
            eventDone[i3] = false;
        }
    }

    /**
     * Sets up the opening screen. strings must hold at least 59 entries, because index 58 is read.
     */
    private static void init() {
        hint = strings[24];
        labelB = strings[58];
        // inputDelay always matches the index of the string used for labelB, 58 here or 57 in the
        // other branch. If that string changes, this value must change with it.
        inputDelay = 58;
        // The short-circuit OR means hasExitPrompt(false) is only evaluated when readUrl() returns
        // null. If readUrl() gives a non-null value, or hasExitPrompt(false) is false, this branch
        // runs. The else branch needs both a null URL and a true prompt.
        if ((readUrl()) != null || !hasExitPrompt(false)) {
            inputRepeat = 12;
        } else {
            // -1 marks the alternate branch. Here inputRepeat is not given the value 12.
            inputRepeat = -1;
            labelB = strings[57];
            inputDelay = 57;
        }
        blinkTimer = 22;
        // changeState runs before the deadline is set. The deadline is therefore measured from the
        // frameTime already stored.
        changeState(8, true, false);
        // frameTime is a long and the constant is 5000L, so the sum is done in long arithmetic.
        // For example, a frameTime of 1000 gives a deadline of 6000.
        deadline = frameTime + 5000L;
    }
}
