/*
 * Plays one shared CrossWordsDemo through MicroEmulator's headless host. start launches it once
 * and keeps the record store's first record before any test writes. press and action send key
 * events and then wait on the event thread, and restart runs startApp again so saved values can be
 * read back. Every test uses the same MIDlet and record store, so scores, offsets, name and
 * settings carry from one test to the next. Most assertions therefore compare with values read at
 * the test's start, and the settings test toggles twice to undo its changes.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/* Starts the real MIDlet in MicroEmulator's Headless host and plays it with the keys the emulator sends. */
public class CrossWordsTest {
    static CrossWordsDemo midlet;
    static byte[] firstRecord;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] { "--usesystemclassloader", "CrossWordsDemo" });
        midlet = (CrossWordsDemo) MIDletBridge.getCurrentMIDlet();
        // With false the store is not created, so it must already have been written by the first
        // start.
        RecordStore store = RecordStore.openRecordStore("adb0", false);
        firstRecord = store.getRecord(1);
        store.closeRecordStore();
    }

    /* runs on the emulator's event thread, after the events before it, as the MIDlet's own code does */
    static void run(Runnable task) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Serial calls run one after another on the event thread, so the countdown runs only after
        // task and any events queued before it; 10 seconds without it fails the test.
        midlet.display.callSerially(task);
        midlet.display.callSerially(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    static void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            // Keys go in through the emulator's display access, as real keys would, so keyPressed
            // runs on the event thread.
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        }
        // The empty task waits until the keys have been handled before the caller asserts.
        run(() -> { });
    }

    static void action(int gameAction) throws Exception {
        // getKeyCode gives a key that the canvas maps to that game action.
        press(midlet.state.getKeyCode(gameAction));
    }

    /* the MIDlet starts again on the record store as it was left */
    static GameState restart() throws Exception {
        run(() -> {
            try {
                // The checked exception from startApp is wrapped because a Runnable cannot throw
                // it; callers use the returned midlet.state rather than a state they held before.
                midlet.started = false;
                midlet.startApp();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return midlet.state;
    }

    /* takes that line of the menu: 0-2 start a crossword of that difficulty */
    static GameState choose(int item) throws Exception {
        GameState state = midlet.state;
        // showMenu puts selected on cwLevel, so the loop counts DOWN presses from there modulo 6:
        // from level 2 to item 0 takes four.
        run(state::showMenu);
        for (int i = state.cwLevel; i != item; i = (i + 1) % 6) {
            action(Canvas.DOWN);
        }
        action(Canvas.FIRE);
        return state;
    }

    static int[][] solution(GameState state) {
        int level = state.cwLevel;
        byte offset = level == 0 ? state.gameOffsetEasy : level == 1 ? state.gameOffsetMedium : state.gameOffsetHard;
        // Rebuilds the grid that startGame loads from the same seed and offset; % 2 matches its &
        // 1 when the sum is not negative. It must run before a solve raises the offset.
        return midlet.loadByteTable(5 + level, 5 + level, 1 + level, (int) ((state.seed + offset) % 2));
    }

    /* types the solution letter by letter, lower case as the keyboard sends it */
    static void solve(GameState state) throws Exception {
        int[][] solution = solution(state);
        for (int y = 0; y < solution.length; y++) {
            for (int x = 0; x < solution.length; x++) {
                if (solution[x][y] != 0) {
                    // The cursor is set directly for each cell, so the advance after each letter
                    // does not matter.
                    state.cursorX = x;
                    state.cursorY = y;
                    // Sending lower case checks that keyPressed turns letters into upper case.
                    press(Character.toLowerCase((char) solution[x][y]));
                }
            }
        }
        press(Canvas.KEY_POUND);
    }

    /* the index of the clue shown for the word under the cursor */
    static int clue(GameState state) throws Exception {
        // A one-element array carries the result out of the lambda.
        int[] index = new int[1];
        run(() -> {
            // findWord must run first, since clueIndex matches against wordX, wordY and wordDown.
            state.findWord();
            index[0] = state.clueIndex();
        });
        return index[0];
    }

    @Test
    public void firstStartSavesTheDefaultsAndTheNextReadsThemBack() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(firstRecord));
        assertEquals(0, in.readLong());
        assertEquals("---", in.readUTF());
        GameState state = restart();
        assertEquals(GameState.SCREEN_TITLE, state.screen);
        assertFalse(state.message, state.hasError);
        // init draws a seed when the stored one is zero, so after a restart it is above zero.
        assertTrue(state.seed > 0);
        RecordStore store = RecordStore.openRecordStore("adb0", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        press('x');
        assertEquals(GameState.SCREEN_MENU, state.screen);
        assertEquals(state.cwLevel, state.selected);
        action(Canvas.UP);
        // UP from cwLevel wraps around: from 0 it lands on 5.
        assertEquals((state.cwLevel + 5) % 6, state.selected);
    }

    @Test
    public void solvingScoresSavesAndTurnsToTheOtherCrossword() throws Exception {
        GameState state = choose(1);
        assertEquals(GameState.SCREEN_GAME, state.screen);
        int[][] first = state.solution;
        byte offset = state.gameOffsetMedium;
        solve(state);
        // The 6 by 6 grid has 36 cells less 9 black ones, which leaves 27 letters at 20 points:
        // 540.
        assertEquals(20 * (36 - 9), state.points);
        assertEquals(GameState.SCREEN_NAME, state.screen);
        // FIRE confirms the name already held in username, so the score is added.
        action(Canvas.FIRE);
        assertEquals(GameState.SCREEN_MENU, state.screen);
        state = restart();
        // The raised offset was saved and read back, so choose(1) loads the other grid of the
        // pair.
        assertEquals(offset + 1, state.gameOffsetMedium);
        choose(1);
        assertFalse(Arrays.deepEquals(first, state.solution));
    }

    @Test
    public void aWrongCheckCountsAMistakeAndGivingUpScoresNothing() throws Exception {
        GameState state = choose(0);
        byte offset = state.gameOffsetEasy;
        // One letter leaves the other cells empty, so the check must fail.
        press('a', Canvas.KEY_POUND);
        assertEquals(midlet.getString(GameState.S_NOT_SOLVED), state.message);
        assertEquals(1, state.mistakes);
        assertEquals(GameState.SCREEN_GAME, state.screen);
        // 22 more failed checks make 23 mistakes: the 21 easy letters are worth 210, and 210 minus
        // 230 is clamped to 0.
        for (int i = 0; i < 22; i++) {
            press(Canvas.KEY_POUND);
        }
        assertEquals(0, state.points());
        press(Canvas.KEY_STAR);
        assertEquals(GameState.SCREEN_MENU, state.screen);
        // Leaving with * does not raise the offset.
        assertEquals(offset, state.gameOffsetEasy);
    }

    @Test
    public void lettersMoveAlongTheWordAndTheClueFollowsTheCursor() throws Exception {
        GameState state = choose(2);
        press('q');
        assertEquals('Q', state.letters[0][0]);
        // The top-left cell starts an across word, so the letter moved the cursor right.
        assertEquals(1, state.cursorX);
        action(Canvas.LEFT);
        press(Canvas.KEY_NUM0);
        assertEquals(0, state.letters[0][0]);
        assertEquals(0, clue(state));
        // FIRE turns to down, and (0,0) also starts a down word, which is the next clue.
        action(Canvas.FIRE);
        assertEquals(1, clue(state));
        action(Canvas.RIGHT);
        action(Canvas.RIGHT);
        // In down mode (2,0) starts a down word, the third word start in row 0.
        assertEquals(2, clue(state));
        action(Canvas.LEFT);
        action(Canvas.DOWN);
        // DOWN from (1,0) skips the black cell (1,1) and lands on row 2.
        assertEquals(2, state.cursorY);
        assertEquals(5, clue(state));
        press(Canvas.KEY_STAR);
    }

    @Test
    public void theNameEntryPutsTheScoreAtItsRankAndBothAreKept() throws Exception {
        GameState state = choose(0);
        solve(state);
        assertEquals(GameState.SCREEN_NAME, state.screen);
        // One 0 press per character empties the name, after which FIRE does nothing.
        for (int i = state.username.length(); i > 0; i--) {
            press(Canvas.KEY_NUM0);
        }
        action(Canvas.FIRE);
        assertEquals(GameState.SCREEN_NAME, state.screen);
        // Eleven letters are typed; the 11th is refused at the 10-character limit.
        press('e', 'l', 'i', 'z', 'a', 'b', 'e', 't', 'h', 'a', 'n');
        action(Canvas.FIRE);
        state = restart();
        assertEquals("ELIZABETHA", state.username);
        // 21 letters at 10 points each with no mistakes give 210.
        assertEquals(210, state.hsPoints[Arrays.asList(state.hsNames).indexOf("ELIZABETHA")]);
        choose(3);
        assertEquals(GameState.SCREEN_SCORES, state.screen);
        press('x');
        assertEquals(GameState.SCREEN_MENU, state.screen);
    }

    static void toggleSettings() throws Exception {
        // Item 4 opens the settings with selected 0; the three FIREs flip vibration, sound and the
        // game-end action, and * saves them.
        choose(4);
        action(Canvas.FIRE);
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        press(Canvas.KEY_STAR);
    }

    @Test
    public void settingsAreKeptAndNextCrosswordFollowsASolvedOne() throws Exception {
        toggleSettings();
        GameState state = restart();
        assertFalse(state.wantVibra);
        assertFalse(state.wantSound);
        // After one toggle from the defaults, both flags are off and the game-end action is 1.
        assertEquals(1, state.gameEndAction);
        choose(0);
        byte offset = state.gameOffsetEasy;
        solve(state);
        // The name screen appears only if 210 beats the tenth score; confirming the name then also
        // goes on according to gameEndAction.
        if (state.screen == GameState.SCREEN_NAME) {
            action(Canvas.FIRE);
        }
        // With gameEndAction 1, the solve leads straight into the next easy grid.
        assertEquals(GameState.SCREEN_GAME, state.screen);
        assertEquals(offset + 1, state.gameOffsetEasy);
        // The second toggle flips all three settings back.
        toggleSettings();
    }

    @Test
    public void aScoreGoesInAtItsRankAndTheLastDropsOff() {
        GameState table = new GameState();
        for (int i = 0; i < 10; i++) {
            table.hsNames[i] = "N" + i;
            table.hsPoints[i] = 100 - 10 * i;
        }
        // 75 is below 80 and above 70, so it takes rank 3 and the last entry, 10, drops off.
        table.addHighScore("NEW", 75);
        assertArrayEquals(new long[] { 100, 90, 80, 75, 70, 60, 50, 40, 30, 20 }, table.hsPoints);
        assertEquals("NEW", table.hsNames[3]);
        assertEquals("N3", table.hsNames[4]);
        assertEquals("N8", table.hsNames[9]);
    }
}
