/*
 * The MIDlet that starts the crossword game. On its first start it loads the language strings,
 * creates the GameState screen, restores settings and high scores from record 1 of the "adb0"
 * record store (writing a fresh record if reading fails), and makes that state the current
 * display. It also serves the game as a resource helper: it reads string and byte tables from the
 * "/d" resources, caches images loaded on demand, and draws sprites, digit strips and bitmap-font
 * text by clipping one region of a larger image. Music goes through one shared Player that each
 * new track replaces. saveState writes fields in the same order startApp reads them, so the two
 * must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class CrossWordsDemo extends MIDlet {
	public Display display;
    public GameState state;
	public Random random;
    /**
     * Stream over the saved record, used only while startApp restores the state.
     */
    private DataInputStream dataIn = null;
    private RecordStore recordStore;
    public byte[] recordBytes;
    /**
     * Image cache indexed by image number and filled lazily by loadImage; it has 25 slots, so
     * image numbers run from 0 to 24.
     */
    public Image[] images;
    public boolean started = false;
    Player player;
    /**
     * Set while Image.createImage runs; loadImage returns null instead of starting a second load
     * while it is set.
     */
    boolean loadingImage = false;
    /**
     * Language table filled by loadLanguage in the order of the entries in "/t"; ids without an
     * entry stay null.
     */
    String strings[] = new String[100];
    
	protected final void pauseApp() {
	}
    protected final void startApp() throws MIDletStateChangeException {
        // The platform calls startApp again when the MIDlet resumes, so this flag keeps the
        // one-time setup from running twice.
        if (started) return;
        display = Display.getDisplay(this);
        this.images = new Image[25];
        this.random = new Random((System.currentTimeMillis()));
        for (int i = 0; i < 25; i++) {
            images[i] = null;
        }
        loadLanguage();
        state = new GameState();
        try {
            // Opening with createIfNecessary false throws when the store does not exist yet, which
            // sends control to the catch below.
            recordStore = RecordStore.openRecordStore("adb0", false);
            recordBytes = recordStore.getRecord(1);
            dataIn = new DataInputStream(new ByteArrayInputStream(recordBytes));
            state.message = "loading from RMS:";
            // The order here is the record layout: seed, ten names, ten scores, end action, level,
            // three offsets, vibration flag, sound flag, user name.
            state.seed = dataIn.readLong();
            for (int i = 0; i < 10; i++) {
                state.hsNames[i] = dataIn.readUTF();
            }
            state.message += "hs_names => " + state.hsNames;
            for (int i = 0; i < 10; i++) {
                state.hsPoints[i] = dataIn.readLong();
            }
            state.message += "hs_points => " + state.hsPoints;
            state.gameEndAction = dataIn.readByte();
            state.message += "gameend_action => " + state.gameEndAction;
            state.cwLevel = dataIn.readInt();
            state.message += "cw_level => " + state.cwLevel;
            state.gameOffsetEasy = dataIn.readByte();
            state.message += "game_offset_easy => " + state.gameOffsetEasy;
            state.gameOffsetMedium = dataIn.readByte();
            state.message += "game_offset_medium => " + state.gameOffsetMedium;
            state.gameOffsetHard = dataIn.readByte();
            state.message += "game_offset_hard => " + state.gameOffsetHard;
            state.wantVibra = dataIn.readBoolean();
            state.message += "want_vibra => " + state.wantVibra;
            state.wantSound = dataIn.readBoolean();
            state.message += "want_sound => " + state.wantSound;
            state.username = dataIn.readUTF();
            state.message += "username => " + state.username;
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // Any failure here, such as a missing store or record or a short record, writes the
            // current values as a new record; in a freshly created store the first added record
            // gets id 1, the id read above and overwritten by saveState(false).
            saveState(true);
        }
		// init runs after the restore so it sees the loaded settings.
		state.init(this);
        display.setCurrent(state);
        started = true;
	}
    /**
     * Always plays resource "0.mid" once at full volume, whatever the argument, and keeps it in
     * the shared player so stopMusic or playMusic can end it.
     */
    public final void playIntro(int i) {
        try {
            player = Manager.createPlayer(this.getClass().getResourceAsStream("0.mid"), "audio/midi");
            player.realize();
            // The volume control is optional on some devices, so the level is set only when one is
            // returned.
            VolumeControl volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(100);
            }
            player.prefetch();
            player.setLoopCount(1);
            player.start();
        } catch (Exception exception) {
            state.message = "--3:" + exception.toString();
        }
    }
    /**
     * Any exception, including one from a null player, is swallowed.
     */
    public final void stopMusic() {
        try {
            player.stop();
            player.close();
            player.deallocate();
            player = null;
        } catch (Exception _ex) {
        }
    }
    /**
     * With addNewRecord true the bytes are appended as a new record, which startApp relies on for
     * an empty store; with false they overwrite record 1.
     */
    public final void saveState(boolean addNewRecord) {
        ByteArrayOutputStream byArrOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byArrOut);
        try {
            recordStore = RecordStore.openRecordStore("adb0", true);
            dataOut.writeLong(state.seed);
            for (int i = 0; i < 10; i++) {
                dataOut.writeUTF(state.hsNames[i]);
            }
            for (int i = 0; i < 10; i++) {
                dataOut.writeLong(state.hsPoints[i]);
            }
            dataOut.writeByte(state.gameEndAction);
            dataOut.writeInt(state.cwLevel);
            dataOut.writeByte(state.gameOffsetEasy);
            dataOut.writeByte(state.gameOffsetMedium);
            dataOut.writeByte(state.gameOffsetHard);
            dataOut.writeBoolean(state.wantVibra);
            dataOut.writeBoolean(state.wantSound);
            dataOut.writeUTF(state.username);
            recordBytes = byArrOut.toByteArray();
            if (addNewRecord) {
                recordStore.addRecord(recordBytes, 0, recordBytes.length);
            } else {
                recordStore.setRecord(1, recordBytes, 0, recordBytes.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            this.state.message += exception.toString();
        }
    }
    /**
     * Resource layout: one byte with the row count, then a two-byte little-endian length per row,
     * then the rows' data in order. The loop reads the lengths of rows 0 to row, summing the
     * earlier ones into offset; for example, rows 3, row 1 and lengths 5 and 7 give offset 5 and
     * len 7.
     */
    public final String[] loadStrings(int tableNr, int colum1, int colum2, int rowcount, int row){
        String helpstring = "";
        String _strings[] = new String[50];
        try {
            InputStream input = this.getClass().getResourceAsStream("/d"+tableNr);

            int rows = input.read();
            int offset = 0;
			int len = 0;
			for (int i=0; i<=row;i++){
				offset+=len;
				len=input.read()|(input.read()<<8);
			}
			// The stream sits after row+1 length fields, so the remaining rows-row-1 two-byte
			// fields are skipped too, along with the earlier rows and colum1 bytes; in the example
			// that is 5 + colum1 + 2.
			offset+=colum1+2*(rows-row-1);
			input.skip(offset);
			int counter=0;
			// Each byte becomes one char, and each zero byte closes a string, so a block with n
			// zero bytes yields n+1 entries; any error leaves the remaining slots null.
			for (int i=0; i<len; i++){
				int read=input.read();
				if (read==0){
					_strings[counter]=helpstring;
					helpstring="";
					counter++;
				}else
				{
					helpstring+=(char)read;
				}
			}
			_strings[counter]=helpstring;
		}
		catch(Exception ex){
		}
		return _strings;

	}
    
    /**
     * Uses the same row layout as loadStrings and reads width*height bytes row by row into
     * table[x][y]; with width 3, bytes b0..b5 give table[2][0]=b2 and table[0][1]=b3. Bytes past
     * the end of the stream are read as -1.
     */
    public final int[][] loadByteTable(int width, int height, int tableNr, int row) {
        int table[][] = new int[width][height];
        try {
            InputStream input = this.getClass().getResourceAsStream("/d" + tableNr);
            int rows = input.read();
            int offset = 0;
            int len = 0;
            for (int i = 0; i <= row; i++) {
                offset += len;
                len = input.read() | (input.read() << 8);
            }
            offset += 2 * (rows - row - 1);
            input.skip(offset);
            for (int j = 0; j < height; j++) {
                for (int k = 0; k < width; k++) {
                    table[k][j] = input.read();
                }
            }
        } catch (Exception exception) {
            // A failed read is reported through the game state's error flag; the table keeps the
            // values read so far.
            state.message = exception.toString();
            state.hasError = true;
        }
        return table;
    }
    public final Image loadImage(int imgNr) {
        if (loadingImage) return null;

        // The resource name is the bare number, with no extension; a failed load leaves the slot
        // null, so the method returns null and a later call tries again.
        if (this.images[imgNr] == null) {
            try {
                loadingImage = true;
                System.out.println("loading IMAGE " + imgNr);
                this.images[imgNr] = Image.createImage("/" + imgNr);
            } catch (Exception exception) {
                System.out.println("!!!FATAL: Image Resource Problems when loading IMAGE " + imgNr + " \n" + exception);
                exception.printStackTrace();
            }
        }
        // Cleared even after a failure, so later calls are not blocked.
        loadingImage = false;
        return this.images[imgNr];
    }
    /**
     * Clips to the target rectangle and shifts the whole image so that source point (srcX, srcY)
     * lands on (x, y); the clip stays set after the call.
     */
    public final void drawSprite(Graphics g, int imageNo, int x, int y, int width, int height, int srcX, int srcY) {
        g.setClip(x, y, width, height);
        g.drawImage(loadImage(imageNo), x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Counts the decimal digits with a do-while, so 0 counts as one digit and 407 as three.
     */
    public final void drawNumber(long number, int x, int y, Graphics g, int imageNo, int digitWidth, int digitHeight, byte alignDivisor) {
    	byte nlen=0;
    	long n=number;
    	do{
    		nlen++;
    		n/=10;
    	}
    	while (n!=0);
    	drawNumber(number,nlen,x,y,g,imageNo,digitWidth,digitHeight,alignDivisor);
    }
    public final void drawNumber(long number, byte digits, int x, int y, Graphics g, int imageNo, int digitWidth, int digitHeight, byte alignDivisor) {
        /* draws the digits from right to left, cut out of a strip image holding 0-9 side by side;
         * an alignDivisor of 1 puts the left edge of the number at x, 2 centres it on x */
    	long lNr = number;
        for (byte stringIndex = 0; stringIndex < digits; stringIndex++) {
            // Example: 407 with digits 3, digitWidth 8, alignDivisor 1 and x 0 puts the first
            // digit 7 in the slot at 16 and draws the strip at 16-56, so cell 7 falls inside the
            // clip; if digits exceeds the real length, leading zeros are drawn.
            byte digit = (byte) (lNr % 10);
            lNr /= 10;
            g.setClip(x + digitWidth * digits / alignDivisor - (stringIndex + 1) * digitWidth, y, digitWidth, digitHeight);
            g.drawImage(loadImage(imageNo), x + digitWidth * digits / alignDivisor - digitWidth * (stringIndex + 1) - digit * digitWidth, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The glyph tables are indexed by char code. The first pass sums the widths, and the second
     * draws each glyph clipped from the font image; widths 5, 6 and 5 at xStart 60 start drawing
     * at 52. Any exception stops drawing with the earlier glyphs already drawn.
     */
    public final void drawCenteredString(String text, int xStart, int y, Graphics g, int fontNr) {
        try {
            int textSize = 0;
            for (int i1 = 0; i1 < text.length(); i1++) {
                textSize += this.state.charWidths[fontNr][text.charAt(i1)];
            }
            int x = xStart - textSize / 2;
            for (int i2 = 0; i2 < text.length(); i2++) {
                g.setClip(x, y, this.state.charWidths[fontNr][text.charAt(i2)], this.state.charHeights[fontNr]);
                g.drawImage(this.loadImage(this.state.fontImages[fontNr]), x - this.state.charOffsetX[fontNr][text.charAt(i2)], y - this.state.charOffsetY[fontNr][text.charAt(i2)], Graphics.TOP | Graphics.LEFT);
                x += this.state.charWidths[fontNr][text.charAt(i2)];
            }
        } catch (Exception exception) {
        	
        }
    }
    public final void drawText(String caption, int x, int y, Graphics g, int fontNr) {
        try {
            // Drawing starts left of x by a tenth of the font height; after a newline it restarts
            // at x itself and moves down a fixed 16 pixels.
            int zeichenposx = x - this.state.charHeights[fontNr] / 10;
            int zeichenposy = y;
            for (int i = 0; i < caption.length(); i++) {
                if (caption.charAt(i) == '\n') {
                    zeichenposx = x;
                    zeichenposy += 16;
                }
                g.setClip(zeichenposx, zeichenposy, state.charWidths[fontNr][caption.charAt(i)], state.charHeights[fontNr]);
                g.drawImage(this.loadImage(this.state.fontImages[fontNr]), zeichenposx - this.state.charOffsetX[fontNr][caption.charAt(i)], zeichenposy - this.state.charOffsetY[fontNr][caption.charAt(i)], Graphics.TOP | Graphics.LEFT);
                zeichenposx += this.state.charWidths[fontNr][caption.charAt(i)];
            }
            return;
        } catch (Exception _ex) {
            return;
        }
    }
    /**
     * Splits text into lines about maxWidth pixels wide: '\r' is ignored, '\n' forces a break, and
     * '~' records a soft-hyphen position without adding a character. The width test runs before
     * the current glyph is added, so a line can pass maxWidth by one glyph.
     */
    public final String[] wrapText(String caption, int maxWidth, int fontNr) {
        Vector<String> buffer = new Vector<String>();
        int minus = -1;
        int sLen = 0;
        String line = "";
        for (int ix = 0; ix < caption.length(); ix++) {
            if (caption.charAt(ix) != '\r') {
                if (caption.charAt(ix) == '\n') {
                    buffer.addElement(line);
                    sLen = 0;
                    line = "";
                } else if (sLen > maxWidth && caption.charAt(ix) != ' ') {
                    String dash = "";
                    int nIndex;
                    // Breaks at the later of the last space or hyphen, or at the soft hyphen if it
                    // is later still; a hyphen is kept by appending dash, since substring stops
                    // before nIndex.
                    if ((nIndex = line.lastIndexOf(' ')) < line.lastIndexOf('-')) {
                        nIndex = line.lastIndexOf('-');
                        dash = "-";
                    }
                    if (nIndex < minus) {
                        nIndex = minus;
                        dash = "-";
                    }
                    if (nIndex > 0) {
                        // Rewinds ix so the text after the break is read again for the next line;
                        // for "hello world" the break is at space index 5, and after the loop
                        // increment the next line starts at 'w'. At a soft hyphen, the -1 offsets
                        // the '~' that is in the caption but not in line.
                        ix = ix - line.length() + nIndex + (nIndex == minus ? -1 : 0);
                        buffer.addElement(line.substring(0, nIndex) + dash);
                        sLen = 0;
                        line = "";
                        minus = -1;
                    } else {
                        sLen -= 10;
                    }
                } else if (caption.charAt(ix) == '~') {
                    minus = line.length();
                } else {
                    sLen += this.state.charWidths[fontNr][caption.charAt(ix)];
                    line = line + caption.charAt(ix);
                }
            }
        }
        buffer.addElement(line);
        String[] result = new String[buffer.size()];
        for (int iy = 0; iy < result.length; iy++) {
            result[iy] = buffer.elementAt(iy);
        }
        return result;
    }
    public final String getString(int id){
    	return strings[id];
    }
    public final int stringLength(String name){
    	return name.length();
    }
    /**
     * Reads "/t" as characters in the platform's default encoding; each zero character ends one
     * entry, and text after the last zero is not stored.
     */
    public final void loadLanguage(){
        try {
        	int counter = 0;
        	String helpstring = "";
            InputStream inputStream = this.getClass().getResourceAsStream("/t");
            InputStreamReader reader = new InputStreamReader(inputStream);
            int readInt;
            while((readInt = reader.read()) != -1) {
                if (readInt == 0) {
                    strings[counter] = helpstring;
                    helpstring = "";
                    counter++;
                } else {
                    helpstring += (char)readInt;
                }
            }
        } catch (Exception exception) {
        	state.message = "Problems with language File";
        }
    }
	/**
	 * Overwrites record 1 before ending the MIDlet; destroyApp itself saves nothing.
	 */
	public final void exitGame(){
        saveState(false);
		notifyDestroyed();
	}
	protected final void destroyApp(boolean unconditional){
	}
    public final void playTrack(int trackNr) {
        playMusic(trackNr, 1);
    }

    /**
     * Each teardown step has its own try, so a null player or a failure in one step still lets the
     * rest run. Track n plays resource n+1: "trackNr + 1" is added as integers before
     * concatenation, so track 2 plays "3.mid", leaving "0.mid" to the intro.
     */
    public final void playMusic(int trackNr, int numLoops) {
        try { player.stop(); } catch (Exception _ex) { }
        try { player.close(); } catch (Exception _ex) { }
        try { player.deallocate(); } catch (Exception _ex) { }
        player = null;
        try {
            player = Manager.createPlayer(this.getClass().getResourceAsStream(trackNr + 1 + ".mid"), "audio/midi");
            player.realize();
            VolumeControl volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(100);
            }
            player.prefetch();
            player.setLoopCount(numLoops);
            player.start();
        } catch (MediaException e) {
            state.message = "--2:" + e.toString();
        } catch (Exception e) {
            state.message = "--3:" + e.toString();
        }
    }

}
