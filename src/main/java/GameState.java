/*
 * Runs a crossword game on a MIDP canvas as a small screen state machine: keyPressed handles each
 * key according to the current screen and then asks for a repaint, and paint draws whatever that
 * screen and the fields now hold. startGame loads one of two grids and its clues for the chosen
 * level. findWord and clueIndex work out the highlighted word and its clue from the cursor and the
 * across/down choice, and check scores a finished grid. A solved grid raises that level's offset,
 * and endGame saves and then either starts the next grid or returns to the menu. Fonts, strings,
 * sprites, sound and saving all go through the midlet given to init, so init must run before any
 * game or paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameState extends Canvas {
    /* ids of the language strings in t */
    public static final int S_TITLE = 0, S_PRESS_KEY = 1, S_EASY = 2, S_NOT_SOLVED = 8, S_NAME = 9,
            S_VIBRA = 10, S_OFF = 13, S_MENU = 15;
    public static final int SCREEN_TITLE = 0, SCREEN_MENU = 1, SCREEN_GAME = 2, SCREEN_NAME = 3,
            SCREEN_SCORES = 4, SCREEN_SETTINGS = 5;
    /* font 0: one glyph cell of image 0; the grid is drawn in cells of CELL pixels */
    public static final int CHAR_WIDTH = 7, CHAR_HEIGHT = 13, LINE = 16, CELL = 15;

    public String message = "";
    public boolean hasError = false;
    public long seed = 0;
    public String[] hsNames = new String[10];
    public long[] hsPoints = new long[10];
    public byte gameEndAction = 0;
    public int cwLevel = 0;
    public byte gameOffsetEasy = 0, gameOffsetMedium = 0, gameOffsetHard = 0;
    public boolean wantVibra = true, wantSound = true;
    public String username = "PLAYER";
    public int[][] charWidths, charOffsetX, charOffsetY;
    public int[] charHeights, fontImages;

    CrossWordsDemo midlet;
    /**
     * selected is the highlighted line of the menu (0 to 5) or of the settings (0 to 2).
     */
    int screen = SCREEN_TITLE, selected = 0;
    /* the crossword in play: solution and entered letters as [x][y], 0 for a black or empty cell */
    int size, cursorX, cursorY, mistakes;
    int[][] solution, letters;
    String[] clues;
    /**
     * down is only the player's chosen direction; findWord may still take the other one for the
     * cell under the cursor.
     */
    boolean down = false;
    long points;
    /* the word under the cursor, set by findWord */
    int wordX, wordY, wordLength;
    boolean wordDown;

    public GameState() {
        for (int i = 0; i < 10; i++) {
            hsNames[i] = "---";
        }
    }

    public final void init(CrossWordsDemo midlet) {
        this.midlet = midlet;
        // Each font table is row 0 of a 1 by 256 table, so it can be indexed by character code.
        charWidths = new int[][] { midlet.loadByteTable(1, 256, 0, 0)[0] };
        charOffsetX = new int[][] { midlet.loadByteTable(1, 256, 0, 1)[0] };
        charOffsetY = new int[][] { midlet.loadByteTable(1, 256, 0, 2)[0] };
        charHeights = new int[] { CHAR_HEIGHT };
        fontImages = new int[] { 0 };
        if (seed == 0) {
            // The shift clears the sign bit, so a drawn seed is never negative; a seed that is
            // already nonzero is kept.
            seed = midlet.random.nextLong() >>> 1;
        }
        if (wantSound) {
            midlet.playIntro(0);
        }
    }

    final void showMenu() {
        screen = SCREEN_MENU;
        selected = cwLevel;
    }

    final void startGame() {
        // Grids are 5, 6 and 7 cells wide for levels 0, 1 and 2.
        size = 5 + cwLevel;
        // Only the parity of seed plus the level's offset is used, so each level has two grids, 0
        // and 1, and each solve flips between them: an odd seed with offset 0 gives grid 1, and
        // after one solve it gives grid 0.
        int n = (int) ((seed + (cwLevel == 0 ? gameOffsetEasy : cwLevel == 1 ? gameOffsetMedium : gameOffsetHard)) & 1);
        solution = midlet.loadByteTable(size, size, 1 + cwLevel, n);
        clues = midlet.loadStrings(4 + cwLevel, 0, 0, 2, n);
        letters = new int[size][size];
        // The score is recomputed from mistakes, so the count must start again at 0 for each grid.
        cursorX = cursorY = mistakes = 0;
        down = false;
        screen = SCREEN_GAME;
        if (wantSound) {
            midlet.playTrack(0);
        }
        message = "";
    }

    /**
     * check has already raised the offset before calling this, so with gameEndAction 1 the new
     * startGame loads the other grid of the pair.
     */
    final void endGame() {
        midlet.saveState(false);
        if (gameEndAction == 1) {
            startGame();
        } else {
            showMenu();
        }
    }

    final boolean isLetter(int x, int y) {
        // The bounds test lets callers probe neighbours off the grid; a cell holds a letter when
        // its solution value is nonzero.
        return x >= 0 && y >= 0 && x < size && y < size && solution[x][y] != 0;
    }

    /* the word under the cursor runs the chosen way, unless the cursor's cell has no word that way */
    final void findWord() {
        // If down was chosen, the word runs down only when the cell has a vertical neighbour and
        // otherwise across; if across was chosen, it runs down only when the cell has no
        // horizontal neighbour.
        boolean across = isLetter(cursorX - 1, cursorY) || isLetter(cursorX + 1, cursorY);
        wordDown = down ? isLetter(cursorX, cursorY - 1) || isLetter(cursorX, cursorY + 1) : !across;
        int dx = wordDown ? 0 : 1, dy = wordDown ? 1 : 0;
        wordX = cursorX;
        wordY = cursorY;
        // Walks back to the word's first cell and then counts forward: across from (2,0), in a row
        // with letters at x 0 to 4, this gives wordX 0 and wordLength 5.
        while (isLetter(wordX - dx, wordY - dy)) {
            wordX -= dx;
            wordY -= dy;
        }
        wordLength = 0;
        while (isLetter(wordX + dx * wordLength, wordY + dy * wordLength)) {
            wordLength++;
        }
    }

    /* the clues stand in the order of the words' first cells, row by row, across before down */
    final int clueIndex() {
        int n = 0;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                for (int d = 0; d < 2; d++) {
                    // A cell starts a word in direction d (0 across, 1 down) when it is a letter,
                    // the cell before it is not, and the cell after it is; with d as 1 the
                    // neighbours tested are (x,y-1) and (x,y+1). Single-cell runs are not counted.
                    if (isLetter(x, y) && !isLetter(x - 1 + d, y - d) && isLetter(x + 1 - d, y + d)) {
                        // When (0,0) starts both an across and a down word, these are clues 0 and
                        // 1.
                        if (x == wordX && y == wordY && (d == 1) == wordDown) {
                            return n;
                        }
                        n++;
                    }
                }
            }
        }
        return n;
    }

    final long points() {
        int cells = 0;
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                if (solution[x][y] != 0) cells++;
            }
        }
        // Each letter cell is worth 10 times the level plus one, less 10 per mistake, never below
        // 0: a 6 by 6 grid with 9 black cells has 27 letters, giving 540 at level 1, and 21
        // letters at level 0 with 23 mistakes gives 210 minus 230, which becomes 0.
        return Math.max(0, 10 * (cwLevel + 1) * cells - 10 * mistakes);
    }

    final void check() {
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                // Typed letters are stored upper case and empty cells as 0, so the first cell that
                // is empty or wrong ends the check with one mistake.
                if (letters[x][y] != solution[x][y]) {
                    message = midlet.getString(S_NOT_SOLVED);
                    mistakes++;
                    if (wantVibra) {
                        midlet.display.vibrate(300);
                    }
                    return;
                }
            }
        }
        points = points();
        // Raising the offset flips the parity that startGame uses, so the next game at this level
        // loads the other grid.
        if (cwLevel == 0) {
            gameOffsetEasy++;
        } else if (cwLevel == 1) {
            gameOffsetMedium++;
        } else {
            gameOffsetHard++;
        }
        midlet.stopMusic();
        // The test is strictly greater, so a score equal to the tenth entry gets no name entry.
        if (points > hsPoints[9]) {
            screen = SCREEN_NAME;
        } else {
            endGame();
        }
    }

    /* puts the score at its rank: the entries below move down one, the last drops off */
    final void addHighScore(String name, long score) {
        int rank = 9;
        // The new score passes only scores smaller than itself, so it goes below equal ones: 75
        // into 100, 90, …, 10 stops at rank 3, because 80 is not smaller; 70 to 20 move down one
        // place and 10 drops off.
        while (rank > 0 && hsPoints[rank - 1] < score) {
            rank--;
        }
        for (int i = 9; i > rank; i--) {
            hsNames[i] = hsNames[i - 1];
            hsPoints[i] = hsPoints[i - 1];
        }
        hsNames[rank] = name;
        hsPoints[rank] = score;
    }

    protected final void keyPressed(int keyCode) {
        if (keyCode >= 'a' && keyCode <= 'z') {
            // Lower-case codes are turned into upper case, so stored letters compare with the grid
            // whatever case the keyboard sends.
            keyCode -= 'a' - 'A';
        }
        boolean letter = keyCode >= 'A' && keyCode <= 'Z';
        // Letters and the 0, # and * keys get no game action, so only their own branches handle
        // them.
        int action = letter || keyCode == KEY_NUM0 || keyCode == KEY_POUND || keyCode == KEY_STAR ? 0 : getGameAction(keyCode);
        if (screen == SCREEN_TITLE || screen == SCREEN_SCORES) {
            showMenu();
        } else if (screen == SCREEN_MENU) {
            if (action == UP || action == DOWN) {
                // Adding 5 modulo 6 steps back one place with wraparound: from 0, UP gives 5.
                selected = (selected + (action == UP ? 5 : 1)) % 6;
            } else if (action == FIRE) {
                if (selected < 3) {
                    cwLevel = selected;
                    startGame();
                } else if (selected == 5) {
                    midlet.exitGame();
                } else {
                    screen = selected == 3 ? SCREEN_SCORES : SCREEN_SETTINGS;
                    selected = 0;
                }
            }
        } else if (screen == SCREEN_GAME) {
            message = "";
            // findWord supplies the direction in which a typed letter moves the cursor.
            findWord();
            if (letter) {
                letters[cursorX][cursorY] = keyCode;
                int dx = wordDown ? 0 : 1;
                // The cursor moves one cell along the word, right when across and down when
                // wordDown, and stays put on the word's last cell.
                if (isLetter(cursorX + dx, cursorY + 1 - dx)) {
                    cursorX += dx;
                    cursorY += 1 - dx;
                }
            } else if (keyCode == KEY_NUM0) {
                letters[cursorX][cursorY] = 0;
            } else if (keyCode == KEY_POUND) {
                check();
            } else if (keyCode == KEY_STAR) {
                // Leaving drops the grid without raising the offset, so the next startGame builds
                // the same grid again from scratch.
                midlet.stopMusic();
                showMenu();
            } else if (action == FIRE) {
                down = !down;
            } else if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
                int dx = action == LEFT ? -1 : action == RIGHT ? 1 : 0, dy = action == UP ? -1 : action == DOWN ? 1 : 0;
                // The cursor jumps to the nearest letter cell in that direction, skipping black
                // cells; if there is none before the edge, it stays put.
                for (int i = 1; i < size; i++) {
                    if (isLetter(cursorX + dx * i, cursorY + dy * i)) {
                        cursorX += dx * i;
                        cursorY += dy * i;
                        break;
                    }
                }
            }
        } else if (screen == SCREEN_NAME) {
            // Letters are appended only while the midlet-measured length is under 10, so an 11th
            // letter is ignored.
            if (letter && midlet.stringLength(username) < 10) {
                username += (char) keyCode;
            } else if (keyCode == KEY_NUM0 && username.length() > 0) {
                username = username.substring(0, username.length() - 1);
            } else if (action == FIRE && username.length() > 0) {
                addHighScore(username, points);
                endGame();
            }
        } else if (screen == SCREEN_SETTINGS) {
            if (keyCode == KEY_STAR) {
                midlet.saveState(false);
                showMenu();
            } else if (action == UP || action == DOWN) {
                // There are three lines, so UP is plus 2 modulo 3.
                selected = (selected + (action == UP ? 2 : 1)) % 3;
            } else if (action == FIRE) {
                if (selected == 0) {
                    wantVibra = !wantVibra;
                } else if (selected == 1) {
                    wantSound = !wantSound;
                    if (!wantSound) {
                        midlet.stopMusic();
                    }
                } else {
                    // Flips between 0 (menu after a solve) and 1 (straight to the next grid).
                    gameEndAction = (byte) (1 - gameEndAction);
                }
            }
        }
        // Every key repaints, even one that no branch used.
        repaint();
    }

    /* draws the text wrapped to the screen width and gives the y below it */
    final int drawLines(Graphics g, String text, int y) {
        // The wrap width leaves a 4-pixel left margin and two character cells spare.
        String[] lines = midlet.wrapText(text, getWidth() - 4 - 2 * CHAR_WIDTH, 0);
        for (int i = 0; i < lines.length; i++) {
            midlet.drawText(lines[i], 4, y + LINE * i, g, 0);
        }
        // The returned y lets calls be chained, as the game screen does to put the message under
        // the clue.
        return y + LINE * lines.length;
    }

    protected final void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setClip(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        // While hasError is set, only the message is drawn.
        if (hasError) {
            drawLines(g, message, 2);
        } else if (screen == SCREEN_TITLE) {
            midlet.drawCenteredString(midlet.getString(S_TITLE), w / 2, h / 3, g, 0);
            midlet.drawCenteredString(midlet.getString(S_PRESS_KEY), w / 2, h * 2 / 3, g, 0);
        } else if (screen == SCREEN_MENU) {
            for (int i = 0; i < 6; i++) {
                // The six lines use strings S_EASY to S_EASY + 5.
                midlet.drawText((i == selected ? ">" : " ") + midlet.getString(S_EASY + i), 40, 16 + 24 * i, g, 0);
            }
        } else if (screen == SCREEN_GAME) {
            // Recomputed on each paint because the cursor or direction may have changed since the
            // last key.
            findWord();
            int left = (w - size * CELL) / 2;
            g.setColor(0x808080);
            // The grey square is one pixel larger than the grid and each sprite is one pixel
            // smaller than a cell, so the grey shows through as grid lines.
            g.fillRect(left - 1, 1, size * CELL + 1, size * CELL + 1);
            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) {
                    int offset = wordDown ? y - wordY : x - wordX;
                    boolean inWord = (wordDown ? x == wordX : y == wordY) && offset >= 0 && offset < wordLength;
                    // The sprite's source x is frame times CELL: 0 plain, 1 black, 2 cursor, 3
                    // rest of the current word; the cursor wins over the word highlight.
                    int frame = solution[x][y] == 0 ? 1 : x == cursorX && y == cursorY ? 2 : inWord ? 3 : 0;
                    midlet.drawSprite(g, 1, left + x * CELL, 2 + y * CELL, CELL - 1, CELL - 1, frame * CELL, 0);
                    if (letters[x][y] != 0) {
                        midlet.drawText(String.valueOf((char) letters[x][y]), left + x * CELL + 4, 2 + y * CELL, g, 0);
                    }
                }
            }
            // The score shown during play is points(), so it drops with every mistake.
            midlet.drawNumber(points(), 2, 2, g, 0, CHAR_WIDTH, CHAR_HEIGHT, (byte) 1);
            // The clue goes just under the grid and the message under the clue.
            drawLines(g, message, drawLines(g, clues[clueIndex()], 4 + size * CELL));
        } else if (screen == SCREEN_NAME) {
            drawLines(g, midlet.getString(S_NAME), 20);
            midlet.drawNumber(points, w / 2, 50, g, 0, CHAR_WIDTH, CHAR_HEIGHT, (byte) 2);
            midlet.drawText(username + "_", 20, 80, g, 0);
        } else if (screen == SCREEN_SCORES) {
            for (int i = 0; i < 10; i++) {
                midlet.drawText((i + 1) + ". " + hsNames[i], 4, 8 + LINE * i, g, 0);
                midlet.drawNumber(hsPoints[i], 120, 8 + LINE * i, g, 0, CHAR_WIDTH, CHAR_HEIGHT, (byte) 1);
            }
        } else {
            // Any other screen is the settings: each option's name, with its value below it,
            // either S_OFF or S_OFF + 1 for off or on, or S_MENU or S_MENU + 1 for the game-end
            // action.
            for (int i = 0; i < 3; i++) {
                int value = i == 0 ? S_OFF + (wantVibra ? 1 : 0) : i == 1 ? S_OFF + (wantSound ? 1 : 0) : S_MENU + gameEndAction;
                midlet.drawText((i == selected ? ">" : " ") + midlet.getString(S_VIBRA + i), 10, 16 + 48 * i, g, 0);
                midlet.drawText(midlet.getString(value), 30, 32 + 48 * i, g, 0);
            }
        }
    }
}
