/*
 * Runs the screens of a quiz game: the caller passes a screen id to processEvent for timing,
 * paintScreen for drawing, keyEvent for input and setScreen on each switch, and loads or frees
 * resources in numbered steps through the load and unload methods. On screen 36 the quiz is a
 * small state machine. A choice is handed to GameBoard, stage 6 polls the board until it leaves
 * state 6, and the outcome updates the stats and selects a feedback stage. Whenever a new screen
 * or stage asks for it, a shared static view position eases toward a preset target, and the camera
 * background is drawn offset by that position. Stats and reward flags persist in one record of
 * eight ints and two booleans. Music follows screen changes and is restarted only when the chosen
 * id differs from the one playing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most quiz state (gameBoard, labels, resultPanels, layout values) exists only after module 2 has
 * run all its load steps, and is dropped again by unloadModule(2), so screen 36 must not be shown
 * outside that window.
 */
public final class QuizCanvas
{
    /**
     * Name of the record that saveState writes and loadState reads; assigned once in the static
     * initializer.
     */
    private static final String RECORD_NAME;
    private Image logoImage;
    /**
     * Milliseconds left on screen 28: setScreen sets it to 3000, the fire key zeroes it, and the
     * first update that drives it below zero returns -2.
     */
    private int logoTime;
    private SpriteSheet storyView;
    /**
     * Same countdown for screen 29, starting at 5000 and also cut short by the fire key.
     */
    private int storyTime;
    private Panel currentPanel;
    /**
     * Screen last passed to setScreen, read by suspend to decide whether a pause should end the
     * quiz.
     */
    private int currentScreen;
    /**
     * Once set, the next update of screen 36 returns 5 before any quiz logic runs; setScreen
     * clears it when the previous screen was 10, 12, 24 or 26.
     */
    private boolean exitRequested;
    /**
     * Id of the music currently started, -1 for none; applySound compares against it so that an
     * unchanged id is not restarted.
     */
    private static int lastSoundId;
    /**
     * Music ids by slot: slot 0 serves the menu-like screens, slot 1 screen 36 and slot 9 screen
     * 29 (looped); slots holding -1 mean silence.
     */
    public static int[] soundIds;
    /**
     * Set when the options panel closes with result 1, so the following setScreen skips applySound
     * exactly once.
     */
    private boolean skipSoundOnce;
    /**
     * Sound switch shared by setSoundMode, applySound and the panel toggles; while false
     * applySound always chooses -1 and stops music.
     */
    private static boolean soundOn;
    /**
     * When true, saveState writes nothing.
     */
    public static boolean saveDisabled;
    /**
     * True when resource 6 exists; when false, item 6 of menu 0 is hidden.
     */
    private boolean hasImage6;
    /**
     * True when resource 5 exists; when false, item 5 of menu 0 is hidden.
     */
    private boolean hasImage5;
    /**
     * True when resource 10 exists; gates the portal, the DeviceFeedback pings and input
     * suppression, and portal stays null when it is false.
     */
    private boolean hasPortal;
    /**
     * True when the portal supplies a label; together with hasPortal it shows item 0 of menu
     * 0 and replaces that item's text with the label.
     */
    private boolean hasPortalLabel;
    private MenuView portal;
    /**
     * Set by notifyInteraction; the next processEvent consumes it and returns 0 before any screen
     * logic runs.
     */
    private boolean suppressInput;
    /**
     * Result of opening the portal with 2 on screen 41; enables command 41.
     */
    private boolean remoteEnabled;
    private TextInputField nameField;
    private static Image[] buttonImages;
    private GameBoard gameBoard;
    private Alert currentAlert;
    /**
     * Set by command 11 and cleared by the next processEvent whatever the screen, which returns -3
     * only if that screen is 11.
     */
    private static boolean deferredNav;
    // view position and target in 22.10 fixed point
    private static int viewX;
    /**
     * Integer part is pixels and the low 10 bits are fractions; getViewY shifts them away.
     */
    private static int viewY;
    private static int targetX;
    private static int targetY;
    /**
     * Runs from 0 to 1024: reset to 0 when a new target is set, raised a fraction of the remaining
     * gap each tick, and forced to 1024 when the view arrives.
     */
    private static int scrollEase;
    private Panel statsPanel;
    /**
     * Current quiz stage, -1 before the first quiz. Stage 0 shows a choice panel, stage 2 the
     * opening text, stages 3 and 7 feedback, and stage 6 waits on the board.
     */
    private int stage = -1;
    /**
     * Stage requested for the next advanceStage, -1 for none. 4 and 5 are requests rather than
     * stages: 4 makes advanceStage return 1 and 5 starts a new quiz.
     */
    private int requestedStage;
    /**
     * Three choice panels built at load time; refreshStage picks index 2, 0 or 1 for board states
     * 2, 3 or 4.
     */
    private Panel[] resultPanels;
    /**
     * Choice panel drawn under the title and given keys in stage 0; null in the feedback stages.
     */
    private Panel activePanel;
    /**
     * Panel that refreshStage wants on screen; it replaces activePanel whenever the two differ.
     */
    private Panel pendingPanel;
    /**
     * Rebuilt by buildStatusPanel on every stage change; it shows statusText and the stage's
     * softkeys.
     */
    private Panel titlePanel;
    private String statusText;
    /**
     * One dot is added per update while the board is busy and the buffer is cleared after the
     * seventh, so the status shows 1 to 6 dots, then none, in a loop.
     */
    private String dotBuffer = "";
    /**
     * Persisted flags: [0] is set when the opening text is confirmed in stage 2, [1] when feedback
     * is left with command 13 or 36; both switch buildFeedbackText to other texts.
     */
    private boolean[] rewardFlags = new boolean[2];
    /**
     * Set when an answer resolves; it makes updateQuiz return 2 so the caller saves, and parks the
     * real result in pendingResult for the next call.
     */
    private boolean saveRequested = false;
    /**
     * Result held back by saveRequested and returned, before anything else, on the next updateQuiz.
     */
    private int pendingResult = 0;
    /**
     * Set by onPanelEvent on the Back softkey (key 9 with type 3) and consumed on the next
     * updateQuiz, which turns it into deferredBack; while set, further quiz keys are ignored.
     */
    private boolean backPending = false;
    private int backKey;
    /**
     * Forces the next advanceStage to return 3, which processEvent turns into 5.
     */
    private boolean deferredBack = false;
    /**
     * When choicePending is set, updateQuiz uses {1, pendingChoice} as the choice action instead
     * of polling activePanel.
     */
    private int pendingChoice;
    private boolean choicePending = false;
    /**
     * Choice made on the board's first attempt, -1 after a reset; it picks which of stats[3..7] is
     * counted once the board resolves.
     */
    private int lastChoice;
    /**
     * Height divided by 32; it sets the title inset. For height 320 this gives 10.
     */
    private int margin;
    /**
     * Quarter height plus two margins, the top of the result panels; for height 320 it is 80 + 20
     * = 100.
     */
    private int contentY;
    /**
     * Fifteen strings filled by loadLabels parts 0 and 2, which must run in that order because
     * part 0 allocates the array.
     */
    private String[] labels;
    /**
     * Persisted stats: [0] resolved answers, [1] sum of extra attempts, [2] answers resolved in
     * board state 1, and [3..7] counts per first choice (choices 1 to 4 go to 3 to 6, choice 0 to
     * 7).
     */
    private int[] stats = new int[8];
    /**
     * Rows 3, 4 and 5 hold string ids for feedback texts and rows 0 to 2 are empty; startQuiz
     * assigns it, so buildFeedbackText requires a quiz to have started.
     */
    private static int[][] choiceTable;

    static {
        RECORD_NAME = "answerdata";
        lastSoundId = -1;
        soundIds = null;
        deferredNav = false;
        // Starts at 1024, the settled value, so no easing is pending before the first target.
        scrollEase = 1024;
        choiceTable = null;
    }

    /**
     * Probes optional resources before any screen shows, because isItemVisible and the command
     * checks read these flags. If the font load throws, nameField stays null. loadState runs last
     * so saved stats replace the zeroed defaults.
     */
    public QuizCanvas() {
        hasImage6 = GameDisplay.getResource(6) != null;
        hasImage5 = GameDisplay.getResource(5) != null;
        hasPortal = GameDisplay.getResource(10) != null;
        if (hasPortal) {
            portal = GameDisplay.getMenuView();
            hasPortalLabel = portal.getLabel() != null;
        }
        soundIds = new int[]{65546, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        try {
            nameField = new TextInputField(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (IOException ignore) {}
        loadState();
        // Cleared after setup so the first applySound that selects a real id always starts
        // playback.
        lastSoundId = -1;
    }

    /**
     * Sets exitRequested whenever the current screen is 35, 36, 38 or 39, so a pause during the
     * quiz makes its next update return 5. lastSoundId is cleared so music restarts after resume.
     */
    public final void suspend() {
        if (!exitRequested && currentScreen == 36 || currentScreen == 35 || currentScreen == 38 || currentScreen == 39) {
            exitRequested = true;
        }
        lastSoundId = -1;
    }

    /**
     * Returns -1 to stay on the screen, -2 when a timed or menu screen finishes, -3 when a dialog
     * closes or a deferred navigation fires, 0 while input is suppressed, and 5, 10 or -1 from the
     * quiz on screen 36.
     */
    public final int processEvent(int screen, int deltaMs) {
        if (hasPortal && screen != 36) {
            DeviceFeedback.ping();
        }
        // The view and camera advance before the early returns below, so the background keeps
        // moving even on updates that return at once.
        tickView(deltaMs);
        // Short-circuit evaluation touches gameBoard only on screen 36; while the board reports
        // state 6 the camera is frozen.
        if (screen != 36 || gameBoard.getState() != 6) {
            Camera.update(deltaMs);
        }
        if (deferredNav) {
            deferredNav = false;
            if (screen == 11) {
                return -3;
            }
        }
        // Suppression applies only with the portal and swallows exactly one update.
        if (hasPortal && suppressInput) {
            suppressInput = false;
            return 0;
        }
        switch (screen) {
        case 28:
            logoTime -= deltaMs;
            if (logoTime < 0) {
                return -2;
            }
            break;
        case 29:
            storyView.update(deltaMs);
            storyTime -= deltaMs;
            if (storyTime < 0) {
                return -2;
            }
            break;
        case 30:
            if (HintBox.update(deltaMs) != 0) {
                return -3;
            }
            break;
        case 31: {
            // Any nonzero options result closes the screen; result 1 also stops the next screen
            // switch from changing the music.
            int result = OptionsPanel.update(deltaMs);
            if (result != 0) {
                if (result == 1) {
                    skipSoundOnce = true;
                }
                return -3;
            }
            break;
        }
        case 32:
        case 33:
            if (hasPortal) {
                int result = portal.update(deltaMs);
                if (result != 0) {
                    return -2;
                }
            }
            break;
        case 34:
            // Screen 34 calls portal without checking hasPortal, so it relies on the menu
            // having been created.
            if (portal.update(deltaMs) == 4) {
                return -2;
            }
            break;
        // Quiz results map as follows: 3 ends with 5; 2 saves the stats and stays; 1 returns 10; 0
        // stays. A pause request ends the quiz before updateQuiz runs.
        case 36: {
            if (exitRequested) {
                return 5;
            }
            int result = updateQuiz(deltaMs);
            if (result == 3) {
                return 5;
            }
            if (result == 2) {
                saveState();
                break;
            }
            if (result == 1) {
                return 10;
            }
            break;
        }
        case 37:
            return checkStatsResult(deltaMs);
        default:
            break;
        }
        return -1;
    }

    /**
     * Reads the display size and discards both values.
     */
    public static void querySize() {
        GameDisplay.getWidth();
        GameDisplay.getHeight();
    }

    /**
     * Each screen is drawn over a full background fill and the camera layer. The view is
     * subtracted from the screen centre, so a larger viewX shifts the scene left; screens 7, 8 and
     * 28 then paint white over it.
     */
    public final void paintScreen(int screen, Graphics graphics) {
        int screenW = GameDisplay.getWidth();
        int screenH = GameDisplay.getHeight();
        int w = screenW >> 1;
        int h = screenH >> 1;
        graphics.setColor(0x14ABCB);
        graphics.fillRect(0, 0, screenW, screenH);
        Camera.paint(graphics, w - getViewX(), h - getViewY());
        switch (screen) {
        case 7:
        case 8:
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenW, screenH);
            return;
        case 28:
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenW, screenH);
            graphics.drawImage(logoImage, w, h, Graphics.HCENTER | Graphics.VCENTER);
            return;
        case 29:
            storyView.paint(graphics, w, h);
            return;
        case 30:
            HintBox.paint(graphics);
            return;
        case 31:
            OptionsPanel.paint(graphics);
            return;
        // Screens 32 and 33 clear to white and then fall through to the menu paint shared with
        // screen 34.
        case 32:
        case 33:
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenW, screenH);
            // falls through
        case 34:
            portal.paint(graphics);
            break;
        case 35:
        case 38:
            return;
        case 36:
            paintStage(graphics);
            return;
        case 37:
            paintStats(graphics);
            return;
        default:
            break;
        }
    }

    /**
     * Screen 42 is ignored completely, with no change of state, view or music. Every other switch
     * records the panel and screen, runs the entry work for the new screen and then picks its
     * music.
     */
    public final void setScreen(int prevScreen, int screen, Panel panel) {
        if (screen == 42) {
            return;
        }
        switch (prevScreen) {
        case 10:
        case 12:
        case 24:
        case 26:
            exitRequested = false;
            break;
        default:
            break;
        }
        currentPanel = panel;
        currentScreen = screen;
        switch (screen) {
        case 0:
            Camera.reset(true);
            setViewPreset(0);
            break;
        case 37:
            buildStatsPanel();
            // falls through
        case 1:
        case 5:
            setViewPreset(4);
            break;
        case 2:
            setViewPreset(0);
            break;
        case 10:
        case 12:
        case 24:
        case 38:
            setViewPreset(0);
            break;
        case 11:
            setViewPreset(2);
            break;
        case 15:
            Camera.reset(true);
            setViewPreset(0);
            break;
        case 28:
            logoTime = 3000;
            break;
        case 29:
            storyTime = 5000;
            break;
        case 30:
            HintBox.show(GameDisplay.getString(59));
            break;
        case 34:
            portal.open(4);
            break;
        // Screen 36 resumes or restarts the quiz depending on where it came from.
        case 36:
            enterQuiz(prevScreen);
            break;
        case 41:
            if (hasPortal) {
                remoteEnabled = portal.open(2);
            }
            break;
        default:
            break;
        }
        // The skip is consumed here, so it affects only this one switch.
        if (skipSoundOnce) {
            skipSoundOnce = false;
            return;
        }
        applySound(screen);
    }

    /**
     * Clearing lastSoundId after the stop means the next applySound starts music again even if the
     * id is the same.
     */
    public static void shutdownSound() {
        GameDisplay.stopSound();
        GameDisplay.freeSound();
        lastSoundId = -1;
    }

    /**
     * fire is true for a type-0 event whose mapped action is KEY_NUM5, or a type-3 event whose key
     * zone is 0. On the timed screens it zeroes the countdown, so the next update returns -2.
     */
    public final void keyEvent(int screen, int key, int type) {
        int action = GameDisplay.mapKey(key);
        boolean fire = type == 0 && action == Canvas.KEY_NUM5 || type == 3 && GameDisplay.getKeyZone(key) == 0;
        switch (screen) {
        case 8:
            return;
        case 28:
            if (fire) {
                logoTime = 0;
                return;
            }
            break;
        case 29:
            if (fire) {
                storyTime = 0;
            }
            break;
        case 30:
            HintBox.handleKey(key, type);
            return;
        case 31:
            OptionsPanel.handleKey(key, type);
            return;
        case 32:
        case 33:
            portal.handleKey(key, type);
            return;
        case 34:
            portal.handleKey(key, type);
            return;
        case 35:
        case 38:
            return;
        // Quiz keys go through onPanelEvent, which routes them by stage.
        case 36:
            onPanelEvent(key, type);
            return;
        case 37:
            statsPanel.handleKey(key, type);
            return;
        default:
            break;
        }
    }

    /**
     * Only commands 41 and 42 can be enabled, and both need hasPortal; 41 also needs
     * remoteEnabled.
     */
    public final boolean isCommandEnabled(int cmd) {
        switch (cmd) {
        case 40:
            return false;
        case 41:
            return hasPortal && remoteEnabled;
        case 42:
            return hasPortal;
        default:
            return false;
        }
    }

    public static void paintPanel(Graphics graphics, Panel panel) {
        panel.paint(graphics);
    }

    /**
     * Commands 1 and 2 switch sound and release nameField. Commands 27, 7, 20 and 15 read toggle
     * 0, 1, 1 and 2 of the current panel, matching the toggle indices that applyToPanel writes.
     */
    public final void onCommand(int cmd) {
        switch (cmd) {
        case 1:
            setSoundMode(true);
            nameField = null;
            return;
        case 2:
            setSoundMode(false);
            nameField = null;
            return;
        case 4:
            DeviceFeedback.getInstance().requested = true;
            return;
        case 7:
        case 15:
        case 20:
        case 27: {
            int item = -1;
            if (cmd == 27) {
                item = 0;
            } else if (cmd == 7) {
                item = 1;
            } else if (cmd == 15) {
                item = 2;
            } else if (cmd == 20) {
                item = 1;
            }
            setSoundMode(currentPanel.getToggle(item) != 0);
            if (soundOn) {
                // A short sound is played with id -1 when sound has just been turned on.
                GameDisplay.playSound(-1, 1);
                return;
            }
            break;
        }
        case 8:
        case 16:
        case 21:
        case 28:
            return;
        // Command 10 resets the board and saves only when the current alert reports a change,
        // clearing that mark first.
        case 10:
            stopBoard();
            if (currentAlert != null && currentAlert.changed) {
                currentAlert.changed = false;
                saveState();
            }
            return;
        case 11:
            deferredNav = true;
            break;
        case 12:
            startQuiz();
            return;
        case 22:
        case 29:
            return;
        case 24:
            return;
        case 30:
            return;
        // Command 31 replaces both persisted arrays with zeroed ones and saves them, so the stored
        // record is zeroed as well.
        case 31:
            resetStats();
            resetRewards();
            saveState();
            return;
        case 32:
            return;
        default:
            break;
        }
    }

    /**
     * Returns string 46 in place of the text only for label 45 in context 3 while the portal
     * reports state 4; otherwise the text passes through unchanged.
     */
    public final String mapLabel(int context, int id, String text) {
        if (context == 3 && id == 45 && hasPortal && portal.getState() == 4) {
            text = GameDisplay.getString(46);
        }
        return text;
    }

    /**
     * Phase 1 attaches the name field to context 7. Phase 2 writes the sound switch into the
     * toggle each context uses: index 0 for 4, 1 for 10 and 24, and 2 for 12.
     */
    public final void applyToPanel(int context, Panel panel, int phase) {
        if (phase == 1) {
            switch (context) {
            case 7:
                panel.attachTextFields(null, nameField, nameField);
                break;
            default:
                break;
            }
        }
        if (phase == 2) {
            switch (context) {
            case 4:
                panel.setToggle(0, soundOn ? 1 : 0);
                break;
            case 10:
                panel.setToggle(1, soundOn ? 1 : 0);
                return;
            case 12:
                panel.setToggle(2, soundOn ? 1 : 0);
                return;
            case 24:
                panel.setToggle(1, soundOn ? 1 : 0);
                return;
            default:
                break;
            }
        }
    }

    /**
     * True only for group 0 and key 1.
     */
    public static boolean isConfirmStep(int group, int key) {
        return group == 0 && key == 1;
    }

    /**
     * Step counts must match the step cases in loadModuleStep: 3 for module 0, 10 for module 2,
     * none otherwise.
     */
    public static int getModuleLoadSteps(int module) {
        switch (module) {
        case 0:
            return 3;
        case 2:
            return 10;
        default:
            return 0;
        }
    }

    /**
     * Module 2 steps depend on order. Step 0 creates the board that steps 1 to 5 load, step 6
     * computes layout and allocates labels, step 8 fills more labels, and step 9 builds the panels
     * that read both.
     */
    public final void loadModuleStep(int module, int step) {
        if (hasPortal) {
            DeviceFeedback.ping();
        }
        switch (module) {
        case 0:
            switch (step) {
            case 0:
                return;
            case 1:
                Camera.init();
                return;
            case 2:
                Panel.setSkin(RandomSource.loadAsset(327778), RandomSource.loadAsset(327780), RandomSource.loadAsset(327784),
                        RandomSource.loadAsset(327788), RandomSource.loadAsset(327782), RandomSource.loadAsset(327786));
                break;
            default:
                break;
            }
            return;
        case 2:
            switch (step) {
            case 0:
                gameBoard = new GameBoard(GameDisplay.loadData(131072), GameDisplay.loadData(196608));
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                gameBoard.loadStep(step - 1);
                return;
            case 6:
                loadLabels(0);
                return;
            case 7:
                loadLabels(1);
                return;
            case 8:
                loadLabels(2);
                return;
            case 9:
                loadLabels(3);
                return;
            default:
                return;
            }
        default:
            break;
        }
    }

    /**
     * Module 0 always drops the statistics panel. Module 2 drops the board and all quiz panels and
     * labels, so screen 36 cannot run again until module 2 reloads.
     */
    public final void unloadModule(int module, int phase) {
        switch (module) {
        case 0:
            clearStatsPanel();
            if (phase != 1) {
                return;
            }
            break;
        case 2:
            gameBoard = null;
            clearPanels();
            break;
        case 3:
            logoImage = null;
            storyView = null;
            return;
        default:
            break;
        }
    }

    /**
     * Screen 28 needs two load steps and screen 31 one, matching loadScreenStep.
     */
    public static int getScreenLoadSteps(int screen) {
        switch (screen) {
        case 28:
            return 2;
        case 31:
            return 1;
        default:
            return 0;
        }
    }

    /**
     * Screen 28 loads the logo once, keeping an existing image, and then builds the sprite view
     * used by screen 29. Both are released by unloadScreen(29) or unloadModule(3).
     */
    public final void loadScreenStep(int screen, int step) {
        if (hasPortal) {
            DeviceFeedback.ping();
        }
        switch (screen) {
        case 28:
            switch (step) {
            case 0:
                if (logoImage == null) {
                    logoImage = SpriteSheet.createImage(327820, 0, 1);
                    return;
                }
                break;
            case 1:
                storyView = new SpriteSheet(SpriteSheet.loadFrames(new int[]{262154}), false);
                break;
            default:
                break;
            }
            return;
        case 31:
            setupOptions();
            break;
        default:
            break;
        }
    }

    public final void unloadScreen(int screen) {
        switch (screen) {
        case 29:
            logoImage = null;
            storyView = null;
            break;
        default:
            break;
        }
    }

    /**
     * Sound on sets music and effects volume to 3; sound off sets both to 0.
     */
    private static void setSoundMode(boolean on) {
        soundOn = on;
        if (on) {
            GameDisplay.setMusicVolume(3);
            GameDisplay.setEffectsVolume(3);
            return;
        }
        GameDisplay.setMusicVolume(0);
        GameDisplay.setEffectsVolume(0);
    }

    /**
     * Chooses the music for a screen, or -1 when sound is off or the screen has none. It acts only
     * on a change, so moving from screen 0 to 1 keeps soundIds[0] playing without a restart.
     */
    private static void applySound(int screen) {
        int sid = -1;
        int loop = 0;
        if (soundOn) {
            switch (screen) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 15:
            case 19:
            case 37:
                sid = soundIds[0];
                break;
            case 29:
                sid = soundIds[9];
                loop = 1;
                break;
            case 36:
                sid = soundIds[1];
                break;
            default:
                break;
            }
        }
        if (sid != lastSoundId) {
            if (sid == -1) {
                GameDisplay.stopSound();
            } else {
                GameDisplay.playSound(sid, loop);
            }
            lastSoundId = sid;
        }
    }

    /**
     * Serialises the stats into memory and stores them as one record; an IOException abandons the
     * save silently.
     */
    private void saveState() {
        if (!saveDisabled) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                writeState(dos);
                dos.close();
                GameDisplay.saveRecord(RECORD_NAME, baos.toByteArray(), 0);
            } catch (IOException ignore) {}
        }
    }

    /**
     * A missing record leaves the defaults. A short record throws EOFException partway, which
     * leaves the fields read so far updated and the rest unchanged.
     */
    private void loadState() {
        byte[] data = GameDisplay.loadRecord(RECORD_NAME);
        if (data != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                readState(dis);
                dis.close();
            } catch (IOException ignore) {}
        }
    }

    public final void notifyInteraction() {
        if (hasPortal) {
            suppressInput = true;
        }
    }

    /**
     * Styles 4, 5, 9, 13 and 14 are sized to their content by layoutPanel; every other style fills
     * the area.
     */
    private static boolean isPopupStyle(Panel panel) {
        int style = panel.style;
        return style == 4 || style == 5 || style == 9 || style == 13 || style == 14;
    }

    /**
     * Returns false for a fixed set of menu and item pairs, which includes all of items 0 to 7 of
     * menu 15. Items 5 and 6 of menu 0 depend on the resource probes, and item 0 of menu 0 on
     * hasPortal and hasPortalLabel.
     */
    private boolean isItemVisible(int menu, int item) {
        return !(menu == 4 && item == 2 || menu == 10 && item == 3 || menu == 4 && item == 3 || !hasImage6 && menu == 0 && item == 6
                || !hasImage5 && menu == 0 && item == 5 || menu == 4 && item == 1 || menu == 24 && item == 2 || menu == 12 && item == 3
                || menu == 10 && item == 2 || menu == 0 && item == 2 || menu == 15 && item == 0 || menu == 15 && item == 1
                || (!hasPortal || !hasPortalLabel) && menu == 0 && item == 0
                || menu == 15 && (item == 2 || item == 4 || item == 6 || item == 3 || item == 5 || item == 7));
    }

    public static void setPanelLayout(Panel panel, int a, int b, int c) {
        panel.setLayout(a, b, c);
    }

    /**
     * Text is passed only when no sprite is given, so a sprite title replaces the text.
     */
    public static void setPanelTitle(Panel panel, String text, SpriteSheet sprite, int slot) {
        panel.setTitle(sprite == null ? text : null, sprite, slot);
    }

    public static void setPanelTitleImage(Panel panel, String text, Image image, int slot) {
        panel.setTitleImage(image == null ? text : null, image, slot);
    }

    public static void setPanelSoftkey(Panel panel, int cmd, int side) {
        panel.setSoftkey(cmd, side);
    }

    /**
     * Items hidden by isItemVisible are never added, so the panel's item count can be smaller than
     * the menu definition.
     */
    public final void addPanelItem(int menu, Panel panel, int item, int flags, String text, SpriteSheet sprite, int cmd) {
        if (isItemVisible(menu, item)) {
            if (menu == 0 && item == 0 && hasPortal && hasPortalLabel) {
                text = portal.getLabel();
            }
            panel.addItem(item, flags, text, sprite, cmd);
        }
    }

    public final void addPanelImageItem(int menu, Panel panel, int item, int flags, String text, Image[] images, int cmd) {
        if (isItemVisible(menu, item)) {
            panel.addImageItem(item, flags, text, images, cmd);
        }
    }

    public final void addPanelChoice(int menu, Panel panel, int item, String text, SpriteSheet sprite, String[] options, SpriteSheet optionSprite, int cmd) {
        if (isItemVisible(menu, item)) {
            panel.addChoice(item, text, sprite, options, optionSprite, cmd);
        }
    }

    public final void addPanelImageChoice(int menu, Panel panel, int item, String text, Image[] images, String[] options, Image[] optionImages, int cmd) {
        if (isItemVisible(menu, item)) {
            panel.addImageChoice(item, text, images, options, optionImages, cmd);
        }
    }

    public static void setPanelStyle(Panel panel, int style) {
        panel.setStyle(style);
    }

    /**
     * Lays out inside the screen minus the softkey bar. Styles 13 and 14 are centred horizontally
     * and take the full height. Styles 4 and 9 are anchored to the top with height capped at 5/8,
     * so 300 available pixels give at most 187. Style 5 is centred both ways.
     */
    public static void layoutPanel(Panel panel) {
        int width = GameDisplay.getWidth();
        int height = GameDisplay.getHeight() - GameDisplay.getSoftkeyHeight();
        int w;
        int h;
        int x;
        int y;
        if (isPopupStyle(panel)) {
            w = panel.getPreferredWidth(width);
            h = panel.getPreferredHeight(w, height);
            int style = panel.style;
            if (style != 13 && style != 14) {
                if (style != 9 && style != 4) {
                    x = width - w >> 1;
                    y = height - h >> 1;
                } else {
                    x = width - w >> 1;
                    y = 0;
                    if (h >= height * 5 >> 3) {
                        h = height * 5 >> 3;
                    }
                }
            } else {
                x = width - w >> 1;
                y = 0;
                h = height;
            }
        } else {
            w = width;
            h = height;
            x = 0;
            y = 0;
        }
        panel.setBounds(x, y, w, h);
    }

    /**
     * Returns true for every key except 7, 28 and 29.
     */
    public static boolean isNavigationKey(int key) {
        return key != 7 && key != 28 && key != 29;
    }

    /**
     * Four titles and descriptions go to the options panel. The three button images are loaded
     * once into a static cache, and the fourth slot stays null.
     */
    private static void setupOptions() {
        String[] titles = {GameDisplay.getString(60), GameDisplay.getString(61), GameDisplay.getString(62), GameDisplay.getString(2)};
        String[] descriptions = {GameDisplay.getString(63), GameDisplay.getString(64), GameDisplay.getString(65), GameDisplay.getString(66)};
        if (buttonImages == null) {
            buttonImages = new Image[]{GameDisplay.loadImage(65543), GameDisplay.loadImage(65544), GameDisplay.loadImage(65545), null};
        }
        OptionsPanel.setup(titles, null, descriptions, buttonImages);
    }

    /**
     * Compares against the current position, not the old target, so a target equal to where the
     * view already is starts no easing.
     */
    private static void setViewTarget(int x, int y) {
        if (viewX != x << 10 || viewY != y << 10) {
            scrollEase = 0;
            targetX = x << 10;
            targetY = y << 10;
        }
    }

    /**
     * Preset offsets scale with the screen. On 240 by 320, mode 0 targets (-60, -40), mode 1 (60,
     * -40), mode 2 (0, -80), mode 3 (0, 80) and mode 4 the origin.
     */
    private static void setViewPreset(int mode) {
        int w = GameDisplay.getWidth();
        int h = GameDisplay.getHeight();
        switch (mode) {
        case 0:
            setViewTarget(-(w >> 2), -(h >> 3));
            return;
        case 1:
            setViewTarget(w >> 2, -(h >> 3));
            return;
        case 2:
            setViewTarget(0, -(h >> 2));
            return;
        case 3:
            setViewTarget(0, h >> 2);
            return;
        case 4:
            setViewTarget(0, 0);
            break;
        default:
            break;
        }
    }

    // eases the view toward its target, snapping once within one pixel
    private static void tickView(int deltaMs) {
        // deltaMs is capped at 200 so a long pause moves at most 1600/4096, about 39 percent, of
        // the gap in one tick. The product dx * step stays within int for gaps below about 1300
        // pixels.
        if (deltaMs > 200) {
            deltaMs = 200;
        }
        int step = deltaMs * 8;
        scrollEase += (1024 - scrollEase) * step >> 12;
        int dx = targetX - viewX;
        int dy = targetY - viewY;
        // The arithmetic shift treats only gaps from 0 to 1023 units as arrived. A small negative
        // gap floors to a move of at least one unit toward the target, so it still reaches zero
        // and snaps.
        if (dx >> 10 == 0 && dy >> 10 == 0) {
            scrollEase = 1024;
            viewX = targetX;
            viewY = targetY;
            return;
        }
        // Each tick covers step/4096 of the remaining gap; at 50 ms that is 400/4096, roughly 10
        // percent.
        viewX += dx * step >> 12;
        viewY += dy * step >> 12;
    }

    /**
     * The shift floors, so a position of -1 unit reads as pixel -1.
     */
    public static int getViewX() {
        return viewX >> 10;
    }

    public static int getViewY() {
        return viewY >> 10;
    }

    /**
     * Builds a full-height statistics panel from the persisted stats and activates it; it reads stats,
     * so it must run after loadState.
     */
    private void buildStatsPanel() {
        statsPanel = new Panel();
        statsPanel.setLayout(1, 1, 0);
        statsPanel.setStyle(13);
        statsPanel.setTitleImage(GameDisplay.getString(53), null, 1);
        // pick the rating text for the most frequent answer category
        int best = 3;
        int ratingId = 74;
        if (stats[4] > stats[3]) {
            best = 4;
            ratingId = 75;
        }
        if (stats[5] > stats[best]) {
            best = 5;
            ratingId = 76;
        }
        if (stats[6] > stats[best]) {
            best = 6;
            ratingId = 77;
        }
        if (stats[7] > stats[best]) {
            best = 7;
            ratingId = 78;
        }
        // When every category is zero, the rating falls back to string 78.
        if (stats[best] == 0) {
            ratingId = 78;
        }
        String rating = GameDisplay.getString(ratingId);
        // The values are correct answers, total answers and average extra attempts in integer
        // division, so 6 extra attempts over 4 answers shows 1; max avoids dividing by zero with
        // no answers.
        String[] values = {Integer.toString(stats[2]), Integer.toString(stats[0]),
                Integer.toString(stats[1] / Math.max(stats[0], 1)), rating};
        String text = GameDisplay.formatText(GameDisplay.getString(54), values);
        statsPanel.addImageItem(0, 1, text, null, 0);
        statsPanel.setSoftkey(5, 1);
        layoutPanel(statsPanel);
        statsPanel.activate();
    }

    private void clearStatsPanel() {
        statsPanel = null;
    }

    private void resetStats() {
        stats = new int[8];
    }

    /**
     * Closes the statistics screen only when the panel reports action type 0 with command 5, the softkey
     * added in buildStatsPanel.
     */
    private int checkStatsResult(int deltaMs) {
        int[] action = statsPanel.pollAction(deltaMs);
        if (action != null && action[0] == 0 && action[1] == 5) {
            return -3;
        }
        return -1;
    }

    private void paintStats(Graphics graphics) {
        statsPanel.paint(graphics);
    }

    private void resetRewards() {
        rewardFlags = new boolean[2];
    }

    /**
     * Part 0 computes layout and breaks to the code below to allocate labels and fill entries 0,
     * 1, 2 and 14. Part 2 fills entries 3 to 13. Part 3 preloads assets and builds the panels,
     * then falls into default.
     */
    private void loadLabels(int part) {
        switch (part) {
        case 0:
            computeLayout();
            break;
        case 1:
            break;
        case 2:
            labels[3] = GameDisplay.getString(71);
            labels[4] = GameDisplay.getString(72);
            labels[5] = GameDisplay.getString(73);
            labels[6] = GameDisplay.getString(74);
            labels[7] = GameDisplay.getString(75);
            labels[8] = GameDisplay.getString(76);
            labels[9] = GameDisplay.getString(77);
            labels[10] = GameDisplay.getString(78);
            labels[11] = GameDisplay.getString(79);
            labels[12] = GameDisplay.getString(80);
            labels[13] = GameDisplay.getString(81);
            return;
        case 3:
            RandomSource.preload(10);
            RandomSource.preload(20);
            buildPanels();
        default:
            return;
        }
        labels = new String[15];
        labels[0] = GameDisplay.getString(67);
        labels[1] = GameDisplay.getString(68);
        labels[2] = GameDisplay.getString(70);
        labels[14] = GameDisplay.getString(69);
    }

    /**
     * The array must exist before buildResultPanel stores into it.
     */
    private void buildPanels() {
        resultPanels = new Panel[3];
        buildResultPanel(0);
        buildResultPanel(1);
        buildResultPanel(2);
    }

    /**
     * Each panel holds fixed label items, each with a command value, and sits below contentY at
     * full width with softkeys 0 and 9.
     */
    private void buildResultPanel(int index) {
        Panel panel = new Panel();
        switch (index) {
        case 0:
            panel.setLayout(0, 5, 4);
            panel.addImageItem(0, 0, labels[6], null, 1);
            panel.addImageItem(1, 0, labels[7], null, 2);
            panel.addImageItem(2, 0, labels[8], null, 3);
            panel.addImageItem(3, 0, labels[9], null, 4);
            panel.addImageItem(4, 0, labels[10], null, 0);
            break;
        case 1:
            panel.setLayout(0, 6, 4);
            panel.addImageItem(0, 0, labels[3], null, 2);
            panel.addImageItem(1, 0, labels[4], null, 1);
            panel.addImageItem(2, 0, labels[11], null, 4);
            panel.addImageItem(3, 0, labels[12], null, 3);
            panel.addImageItem(4, 0, labels[13], null, 5);
            panel.addImageItem(5, 0, labels[10], null, 0);
            break;
        case 2:
            panel.setLayout(0, 5, 4);
            panel.addImageItem(0, 0, labels[3], null, 2);
            panel.addImageItem(1, 0, labels[4], null, 1);
            panel.addImageItem(2, 0, labels[5], null, 3);
            break;
        default:
            break;
        }
        int height = GameDisplay.getHeight() - contentY;
        panel.setStyle(11);
        panel.setBounds(0, contentY, GameDisplay.getWidth(), height);
        panel.setSoftkey(0, 0);
        panel.setSoftkey(9, 1);
        resultPanels[index] = panel;
    }

    /**
     * Clearing activePanel and titlePanel means paintStage cannot run until a quiz is started
     * again.
     */
    private void clearPanels() {
        labels = null;
        resultPanels = null;
        activePanel = null;
        titlePanel = null;
        pendingPanel = null;
    }

    /**
     * Returning from screen 24 reactivates the existing panels and recomputes the text, so the
     * quiz continues where it was. Any other source screen starts a fresh quiz. The stage view
     * preset is applied in both cases.
     */
    private void enterQuiz(int prevScreen) {
        if (prevScreen == 24) {
            if (activePanel != null) {
                activePanel.activate();
            }
            if (stage != 0) {
                titlePanel.activate();
            }
            refreshStage();
        } else {
            startQuiz();
        }
        applyStageView();
    }

    /**
     * Both values depend only on screen height and must be set before buildResultPanel and
     * buildStatusPanel read them.
     */
    private void computeLayout() {
        margin = computeMargin();
        contentY = computeContentY();
    }

    private static int computeMargin() {
        return GameDisplay.getHeight() >> 5;
    }

    private static int computeContentY() {
        return (GameDisplay.getHeight() >> 2) + (computeMargin() << 1);
    }

    /**
     * Resets to stage 2 with no request pending and a reset board. The old choice panel is
     * reselected first when the opening was already confirmed. refreshStage runs before
     * buildStatusPanel because the new title is built from the statusText it computes.
     */
    private void startQuiz() {
        lastChoice = -1;
        if (rewardFlags[0] && activePanel != null) {
            activePanel.select(0);
        }
        stage = 2;
        requestedStage = -1;
        choiceTable = new int[][]{new int[0], new int[0], new int[0], {-2}, {86}, {83}};
        gameBoard.reset();
        activePanel = null;
        refreshStage();
        buildStatusPanel();
    }

    /**
     * The order and counts must match readState: 8 ints then 2 booleans, 34 bytes in all.
     */
    private void writeState(DataOutputStream dos) throws IOException {
        for (int i = 0; i < stats.length; i++) {
            dos.writeInt(stats[i]);
        }
        for (int i = 0; i < rewardFlags.length; i++) {
            dos.writeBoolean(rewardFlags[i]);
        }
    }

    /**
     * The counts are fixed at 8 and 2, matching the array sizes that writeState iterates.
     */
    private void readState(DataInputStream dis) throws IOException {
        for (int i = 0; i < 8; i++) {
            stats[i] = dis.readInt();
        }
        for (int i = 0; i < 2; i++) {
            rewardFlags[i] = dis.readBoolean();
        }
    }

    /**
     * A deferred back wins and returns 3. Request 4 returns 1 and leaves the stage unchanged.
     * Otherwise the requested stage is entered, or a new quiz for request 5, and text and title
     * panel are rebuilt. Every path clears the dot buffer and applies the view preset.
     */
    private int advanceStage() {
        int result = 0;
        if (deferredBack) {
            deferredBack = false;
            result = 3;
        } else if (requestedStage == 4) {
            result = 1;
        } else {
            if (requestedStage == 5) {
                startQuiz();
            } else {
                stage = requestedStage;
            }
            requestedStage = -1;
            refreshStage();
            buildStatusPanel();
            if (stage == 6) {
                GameDisplay.refreshDisplay();
            }
        }
        dotBuffer = "";
        applyStageView();
        return result;
    }

    /**
     * Sets only the view: preset 1 for stage 0, preset 2 for stages 2, 3 and 7; other stages keep
     * the current target.
     */
    private void applyStageView() {
        switch (stage) {
        case 0:
            setViewPreset(1);
            break;
        case 1:
            return;
        case 2:
        case 3:
        case 7:
            setViewPreset(2);
            return;
        default:
            break;
        }
    }

    /**
     * Returns 0 to continue, 1 to leave (processEvent gives 10), 2 to save now, or 3 to exit
     * (processEvent gives 5). Both panels are polled on every call, including stage 6, before any
     * branch reads their actions.
     */
    private int updateQuiz(int deltaMs) {
        int result = 0;
        if (pendingResult != 0) {
            int pending = pendingResult;
            pendingResult = 0;
            return pending;
        }
        int[] titleAction = null;
        int[] choiceAction = null;
        if (titlePanel != null) {
            titleAction = titlePanel.pollAction(deltaMs);
        }
        if (choicePending) {
            choiceAction = new int[]{1, pendingChoice};
            choicePending = false;
        } else if (activePanel != null) {
            choiceAction = activePanel.pollAction(deltaMs);
        }
        if (backPending) {
            backPending = false;
            if (backKey == 9) {
                deferredBack = true;
            }
        }
        // While the board reports state 6 the title shows the waiting text with dots and the board
        // is polled. Otherwise a resolved state of 0 or 1 is counted and moves to stage 3, state 5
        // moves to stage 7, and any other state returns to stage 0.
        if (stage == 6 && requestedStage == -1) {
            int state = gameBoard.getState();
            if (state == 6) {
                if (hasPortal) {
                    DeviceFeedback.ping();
                }
                // animated dots while the answer is pending
                dotBuffer = dotBuffer + ".";
                if (dotBuffer.length() > 6) {
                    dotBuffer = "";
                }
                titlePanel.setText(0, statusText + dotBuffer);
                gameBoard.poll();
            } else {
                DeviceFeedback.getInstance().cancel();
                if (state != 1 && state != 0) {
                    if (state == 5) {
                        requestedStage = 7;
                    } else {
                        requestedStage = 0;
                    }
                } else {
                    switch (lastChoice) {
                    case 0:
                        stats[7]++;
                        break;
                    case 1:
                        stats[3]++;
                        break;
                    case 2:
                        stats[4]++;
                        break;
                    case 3:
                        stats[5]++;
                        break;
                    case 4:
                        stats[6]++;
                        break;
                    default:
                        break;
                    }
                    stats[0]++;
                    // The first attempt adds nothing, so stats[1] counts only the retries.
                    stats[1] += gameBoard.attempt - 1;
                    if (state == 1) {
                        stats[2]++;
                    }
                    requestedStage = 3;
                    saveRequested = true;
                }
            }
        } else {
            // Title commands match the softkeys of buildStatusPanel. Command 1 or 15 in stage 2
            // confirms the opening and moves to stage 0; 13 requests leaving and 36 a restart,
            // both marking rewardFlags[1].
            if (titleAction != null && titleAction[0] == 0) {
                if (titleAction[1] != 1 && titleAction[1] != 15) {
                    if (titleAction[1] == 13) {
                        rewardFlags[1] = true;
                        requestedStage = 4;
                    } else if (titleAction[1] == 36) {
                        rewardFlags[1] = true;
                        requestedStage = 5;
                    }
                } else if (stage == 2) {
                    rewardFlags[0] = true;
                    requestedStage = 0;
                }
            }
            // Only the first attempt's choice is kept for the stats; every answer is sent to the
            // board and the quiz waits in stage 6.
            if (choiceAction != null && choiceAction[0] == 1) {
                if (gameBoard.attempt == 1) {
                    lastChoice = choiceAction[1];
                }
                gameBoard.answer(choiceAction[1]);
                requestedStage = 6;
            }
        }
        // A request for the stage already current is ignored unless a deferred back is pending.
        if (requestedStage != -1 && requestedStage != stage || deferredBack) {
            result = advanceStage();
        }
        // After a resolved answer the caller first gets 2 to save, and the stage result follows on
        // the next call.
        if (saveRequested) {
            saveRequested = false;
            pendingResult = result;
            return 2;
        }
        return result;
    }

    /**
     * Stage 2 shows the opening text. Resolved states 1 and 0 use a random entry of row 4 or row 3
     * once rewardFlags[1] is set, and fixed strings 84 or 85 before. State 5 uses labels[14], and
     * the message is formatted with string 82 as its argument.
     */
    private String buildFeedbackText() {
        int state = gameBoard.getState();
        String msg = null;
        if (stage == 2) {
            if (rewardFlags[0]) {
                msg = GameDisplay.getString(choiceTable[5][0]);
            } else {
                msg = GameDisplay.getString(83);
            }
        } else if (state == 1) {
            if (rewardFlags[1]) {
                msg = GameDisplay.getString(choiceTable[4][RandomSource.nextInt(choiceTable[4].length)]);
            } else {
                msg = GameDisplay.getString(84);
            }
        } else if (state == 0) {
            if (rewardFlags[1]) {
                msg = GameDisplay.getString(choiceTable[3][RandomSource.nextInt(choiceTable[3].length)]);
            } else {
                msg = GameDisplay.getString(85);
            }
        } else if (state == 5) {
            msg = labels[14];
        }
        String arg = GameDisplay.getString(82);
        return GameDisplay.formatText(msg, new String[]{arg});
    }

    /**
     * The title is drawn first, so the choice panel paints over it where they overlap.
     */
    private void paintStage(Graphics graphics) {
        titlePanel.paint(graphics);
        if (activePanel != null) {
            activePanel.paint(graphics);
        }
    }

    /**
     * Stage 0 formats a prompt with the attempt number, plus clue or extra text, and selects the
     * matching choice panel. Feedback stages drop the choice panel, and stage 6 shows string 56
     * unless the board has already resolved. The current panel is then reselected at item 0
     * outside stage 6 and swapped for pendingPanel when they differ.
     */
    private void refreshStage() {
        switch (stage) {
        case 0:
            switch (gameBoard.getState()) {
            case 2:
                statusText = GameDisplay.formatText(labels[0], new String[]{Integer.toString(gameBoard.attempt), gameBoard.getClueText()});
                pendingPanel = resultPanels[2];
                break;
            case 3:
                statusText = GameDisplay.formatText(labels[1], new String[]{Integer.toString(gameBoard.attempt)});
                pendingPanel = resultPanels[0];
                break;
            case 4:
                statusText = GameDisplay.formatText(labels[2], new String[]{Integer.toString(gameBoard.attempt), gameBoard.getExtraText()});
                pendingPanel = resultPanels[1];
                break;
            default:
                break;
            }
            break;
        case 2:
        case 3:
        case 7:
            statusText = buildFeedbackText();
            pendingPanel = null;
            break;
        case 6:
            if (gameBoard.getState() != 1 && gameBoard.getState() != 0) {
                statusText = GameDisplay.getString(56);
            }
            break;
        default:
            break;
        }
        if (activePanel != null && stage != 6) {
            activePanel.select(0);
            activePanel.activate();
        }
        if (pendingPanel != activePanel) {
            if (pendingPanel != null) {
                activePanel = pendingPanel;
                activePanel.activate();
                return;
            }
            activePanel = null;
        }
    }

    /**
     * Stages 2, 3 and 7 get a top-aligned title that may take half the screen and is activated to
     * receive keys. Other stages get alignment 3, with height limited to contentY and no
     * activation. On 240 by 320 the width is 220 at inset 10.
     */
    private void buildStatusPanel() {
        boolean topAlign = stage == 3 || stage == 2 || stage == 7;
        int align = topAlign ? 1 : 3;
        titlePanel = new Panel();
        titlePanel.setLayout(align, 1, 0);
        titlePanel.setStyle(9);
        titlePanel.addImageItem(0, 1, statusText, null, -1);
        int h = GameDisplay.getHeight();
        int w = GameDisplay.getWidth() - (margin << 1);
        int ph;
        if (!topAlign) {
            ph = titlePanel.getPreferredHeight(w, contentY);
        } else {
            ph = titlePanel.getPreferredHeight(w, h >> 1);
        }
        titlePanel.setBounds(margin, margin, w, ph);
        // In stage 6 the text is set again so the dot animation in updateQuiz starts from the
        // plain status.
        if (stage == 6) {
            titlePanel.setText(0, statusText);
        }
        if (stage == 2) {
            titlePanel.setSoftkey(1, 0);
            titlePanel.setSoftkey(9, 1);
        } else if (stage == 3 || stage == 7) {
            titlePanel.setSoftkey(36, 0);
            titlePanel.setSoftkey(13, 1);
        }
        if (topAlign) {
            titlePanel.activate();
        }
    }

    /**
     * Keys are ignored while the board is busy or a key-9 event is waiting. Key 9 with type 3 is
     * only recorded here and acted on in the next update; stage 0 keys go to the choice panel, and
     * stages 2, 3 and 7 to the title.
     */
    private void onPanelEvent(int key, int type) {
        if (!backPending && stage != 6) {
            if (type == 3 && key == 9) {
                backPending = true;
                backKey = key;
                return;
            }
            if (stage != 2 && stage != 3 && stage != 7) {
                if (stage == 0 && activePanel != null) {
                    activePanel.handleKey(key, type);
                }
                return;
            }
            titlePanel.handleKey(key, type);
            return;
        }
    }

    /**
     * Resets the board only; stage and panels keep their values.
     */
    private void stopBoard() {
        gameBoard.reset();
    }
}
