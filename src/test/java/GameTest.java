/*
 * Tests drive the real MIDlet through Host: each one starts the game afresh with Host.start or
 * Host.toMainMenu, sends key presses, then waits with await for a screen id or with active for the
 * active panel's item count before it reads panel texts, toggles, titles or the saved record.
 * Screens change only after a tick, so every press is followed by such a wait; reading panel state
 * right away would see the old panel. The record store survives from test to test, so the
 * statistics tests either compare before and after or reset first.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job, each from a new start of the real MIDlet; the record store lives on between them. */
public class GameTest {
    /**
     * Host's key codes under short names, so the presses read as the buttons pressed.
     */
    private static final int FIRE = Host.FIRE, LEFT_SOFT = Host.LEFT_SOFT, RIGHT_SOFT = Host.RIGHT_SOFT;

    /**
     * Copies only the first count texts, so assertArrayEquals compares exactly the items the menu
     * holds and ignores any spare array slots.
     */
    private static String[] menuTexts() {
        Panel menu = Host.engine.panel;
        return java.util.Arrays.copyOf(menu.texts, menu.count);
    }

    @Test
    public void startShowsLogoStorySoundQuestionAndMainMenu() throws Exception {
        // Each press and await pair below walks one step of the start sequence that the test name
        // lists.
        Host.start();
        Host.press(FIRE);
        Host.await(29);
        Host.press(FIRE);
        Host.await(7);
        assertEquals("Play with sound?", Host.engine.panel.texts[0]);
        Host.press(LEFT_SOFT);
        Host.await(0);
        assertArrayEquals(new String[] {"Game portal", "Play", "Statistics", "Settings", "Help", "About", "Exit"}, menuTexts());
    }

    @Test
    public void soundAnswerAndTogglesSwitchSound() throws Exception {
        // The right softkey answers the sound question, and the first Settings toggle then reads
        // 0; the left softkey at the end of the test makes it read 1.
        Host.toMainMenu(RIGHT_SOFT);
        Host.choose("Settings");
        Host.await(4);
        assertEquals(0, Host.engine.panel.getToggle(0));
        // Fire flips the first Settings toggle, which is why the round-over panel's toggle 1 reads
        // 1 afterwards.
        Host.press(FIRE);
        Host.press(RIGHT_SOFT);
        Host.await(0);
        Host.playToRoundOver();
        assertEquals(1, Host.engine.panel.getToggle(1));
        // Choosing Sound here turns the toggle back, and the pause menu below shows 0, so these
        // toggles share one sound setting.
        Host.choose("Sound");
        Host.choose("New round");
        Host.active(1);
        Host.press(RIGHT_SOFT);
        Host.await(5);
        Host.press(LEFT_SOFT);
        Host.await(24);
        assertEquals(0, Host.engine.panel.getToggle(1));
        Host.choose("Sound");
        Host.choose("Main menu");
        Host.await(0);
        Host.choose("Settings");
        assertEquals(1, Host.engine.panel.getToggle(0));
        // A fresh start answered with the left softkey sets the setting again, whatever it was
        // before.
        Host.toMainMenu(LEFT_SOFT);
        Host.choose("Settings");
        assertEquals(1, Host.engine.panel.getToggle(0));
    }

    @Test
    public void roundRunsToRightGuessThenAgainAndMenu() throws Exception {
        Host.toMainMenu(RIGHT_SOFT);
        Host.choose("Play");
        assertEquals("Think of something and The guesser will guess it. Ready?", Host.active(1));
        Host.press(LEFT_SOFT);
        // The item counts trace the round: 5 categories, 6 answers to a question, 3 to the guess,
        // then 1 item once the guess is right.
        assertEquals("Animal", Host.active(5));
        assertEquals("Question 1: what kind of thing is it?", Host.title());
        Host.press(FIRE);
        assertEquals("Yes", Host.active(6));
        assertEquals("Question 2: Can it fly?", Host.title());
        Host.press(FIRE);
        Host.active(3);
        assertEquals("Question 3: is it Eagle?", Host.title());
        Host.press(FIRE);
        assertTrue(Host.active(1).startsWith("The guesser guessed it"));
        Host.press(LEFT_SOFT);
        Host.playRightGuess();
        assertEquals("The guesser guessed it again!", Panel.active.texts[0]);
        Host.press(RIGHT_SOFT);
        Host.await(10);
    }

    @Test
    public void statsSavedAfterARoundAreReadAtTheNextStart() throws Exception {
        Host.toMainMenu(RIGHT_SOFT);
        // With no store yet the baseline is all zeros, so the deltas below hold whatever earlier
        // tests saved.
        int[] before = Host.record() == null ? new int[8] : Host.record();
        Host.choose("Play");
        Host.playRightGuess();
        int[] after = Host.record();
        assertEquals(before[0] + 1, after[0]);
        assertEquals(before[1] + 2, after[1]);
        assertEquals(before[2] + 1, after[2]);
        assertEquals(before[3] + 1, after[3]);
        Host.toMainMenu(RIGHT_SOFT);
        Host.choose("Statistics");
        Host.await(37);
        // The trailing newline keeps "Rounds: 1" from matching a count such as 12.
        assertTrue(Panel.active.texts[0].contains("Rounds: " + after[0] + "\n"));
    }

    @Test
    public void statisticsShowTheRoundsAndBackCloses() throws Exception {
        Host.toMainMenu(RIGHT_SOFT);
        Host.choose("Settings");
        // Resetting first lets the whole statistics text be compared exactly after one round.
        Host.choose("Reset statistics");
        Host.press(RIGHT_SOFT);
        Host.await(0);
        Host.playToRoundOver();
        Host.choose("Statistics");
        Host.await(37);
        assertEquals("Right guesses: 1\nRounds: 1\nAverage extra questions: 2\nFavourite category: Animal", Panel.active.texts[0]);
        Host.press(RIGHT_SOFT);
        Host.await(10);
    }

    @Test
    public void resetStatisticsZeroesStatsAndRecord() throws Exception {
        Host.toMainMenu(RIGHT_SOFT);
        Host.playToRoundOver();
        Host.choose("Main menu");
        Host.await(0);
        Host.choose("Settings");
        Host.choose("Reset statistics");
        assertArrayEquals(new int[8], Host.record());
        Host.press(RIGHT_SOFT);
        Host.await(0);
        Host.choose("Statistics");
        Host.await(37);
        assertTrue(Panel.active.texts[0].startsWith("Right guesses: 0\nRounds: 0\n"));
    }

    @Test
    public void helpPagesPageThroughAndClose() throws Exception {
        Host.toMainMenu(RIGHT_SOFT);
        Host.choose("Help");
        Host.await(31);
        assertEquals("How to play", OptionsPanel.view.title);
        Host.press(Host.RIGHT);
        assertEquals("Answers", OptionsPanel.view.title);
        Host.press(Host.LEFT);
        assertEquals("How to play", OptionsPanel.view.title);
        // Three more pages from the first one lead to the last page; fire there closes help, as
        // the left softkey does below.
        Host.press(Host.RIGHT, Host.RIGHT, Host.RIGHT);
        assertEquals("Guess Quiz", OptionsPanel.view.title);
        Host.press(FIRE);
        Host.await(0);
        Host.choose("Help");
        Host.await(31);
        Host.press(LEFT_SOFT);
        Host.await(0);
    }

    @Test
    public void pauseLeadsToPauseMenuWhoseItemsWork() throws Exception {
        Host.toMainMenu(RIGHT_SOFT);
        Host.choose("Play");
        Host.active(1);
        Host.press(LEFT_SOFT);
        Host.active(5);
        Host.press(FIRE);
        Host.active(6);
        // The right softkey during a round and the left softkey on the following screen open the
        // pause menu.
        Host.press(RIGHT_SOFT);
        Host.await(5);
        Host.press(LEFT_SOFT);
        Host.await(24);
        Host.choose("Resume");
        Host.await(36);
        Host.active(6);
        assertEquals("Question 2: Can it fly?", Host.title());
        // A pause from the host ends on the same screens as the softkey pause.
        MIDletBridge.getMIDletAccess(Host.midlet).pauseApp();
        Host.await(5);
        Host.press(LEFT_SOFT);
        Host.await(24);
        Host.choose("Restart");
        Host.await(36);
        assertEquals("Think of something and The guesser will guess it. Ready?", Host.active(1));
        Host.press(RIGHT_SOFT);
        Host.await(5);
        Host.press(LEFT_SOFT);
        Host.await(24);
        Host.choose("Hint");
        Host.await(30);
        Host.press(FIRE);
        Host.await(24);
        Host.choose("Main menu");
        Host.await(0);
    }

    @Test
    public void aboutClosesOnBack() throws Exception {
        Host.toMainMenu(RIGHT_SOFT);
        Host.choose("About");
        Host.await(11);
        Host.press(RIGHT_SOFT);
        Host.await(0);
    }

    @Test
    public void exitAsksFirstAndNoReturns() throws Exception {
        Host.toMainMenu(RIGHT_SOFT);
        Host.choose("Exit");
        Host.await(3);
        Host.press(RIGHT_SOFT);
        Host.await(0);
    }

    @Test
    public void portalOpensAndClosesBack() throws Exception {
        Host.toMainMenu(RIGHT_SOFT);
        Host.choose("Game portal");
        Host.await(34);
        Host.press(FIRE);
        Host.await(0);
        Host.choose("Exit");
        Host.await(3);
        // After a portal visit, the exit question changes its text.
        assertEquals("You have visited the portal. Exit the game?", Host.engine.panel.texts[0]);
    }
}
