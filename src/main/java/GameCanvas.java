/*
 * Provides the shared base for a MIDP canvas: it turns raw key events into per-tick key states
 * with auto-repeat, loads resources packed into numbered /pakN.dat files, and wraps text into
 * display lines. keyPressed and keyReleased only record raw flags; updateKeys, called once per
 * tick, converts them into held, fired and latched states and then clears the raw flags. Resources
 * are located through resourceTable, and loadPak keeps one pak at a time in the shared
 * resourceData buffer, which readResource, readStrings and loadImage read from. Most state is
 * static, so every instance shares it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

abstract class GameCanvas extends Canvas {

    public static int screenWidth;
    public static int screenHeight;
    

    /**
     * Hold only the x and y passed to the latest setTranslate call, not the total translation of
     * any Graphics.
     */
    private static int translateX = 0;
    private static int translateY = 0;
    
    public static Random random = new Random();
    public static boolean paused = false;
    
    public static Vector lines;    
    public static int lineCount;    
    public static Font font;
    
    public static int scrollOffset;
    
    public static int STATE_NONE=0, STATE_ONE=1, STATE_TWO=2, STATE_THREE=3, STATE_FOUR=4, STATE_FIVE=5;
    
    /**
     * Slot layout for all per-key arrays: 0 to 3 are up, right, down and left, 4 is fire, 5 and 6
     * come from key codes -6 and -7, 7 to 15 are digits 1 to 9 and 16 is digit 0.
     */
    public static boolean[] keyDown = new boolean[17];
    /**
     * clearKeys sets this for all 17 slots on every press and release; updateKeyState turns it
     * into keyPressedLatch and stops the key's auto-repeat.
     */
    public static boolean[] keyHit = new boolean[17];
    public static boolean[] keyHeld = new boolean[17];
    public static boolean[] keyActive = new boolean[17];
    public static boolean[] keyPressedLatch = new boolean[17];
    /**
     * True on the tick a key goes down and again on each auto-repeat tick afterwards.
     */
    public static boolean[] keyFired = new boolean[17];
    public static boolean[] longPressed = new boolean[17];
    /**
     * Ticks since the key last fired; reset to 0 whenever it fires or goes inactive.
     */
    public static int[] holdTicks = new int[17];
    /**
     * Digit of the last pressed number key, or -1 after a release or a non-digit press.
     */
    public static int lastDigit;
    public static int lastKeyCode=0;
    public static String pendingText = null;
    public static String[] texts = null;
    public static boolean anyHeld = false;
    public static boolean anyActive = false;
    public static boolean anyFired = false;
    public static byte[] resourceData;
    public static int loadedPak;
    private static RecordStore recordStore = null;
    public static String errorLog = null;
    public static boolean softKeyHeld = false;
    
    private static int textGroup = 0;
    // Triples of (pak file, offset, length) for each resource
    public static final short[] resourceTable = new short[]{0, 0, 1812, 1, 0, 1599, 1, 1599, 1609, 1, 3208, 1582, 1, 4790, 1609, 1, 6399, 140, 2, 0, 1268, 2, 1268, 928, 2, 2196, 286, 2, 2482, 297, 2, 2779, 218, 2, 2997, 178, 2, 3175, 246, 2, 3421, 286, 2, 3707, 877, 2, 4584, 805, 3, 0, 1055, 3, 1055, 1055, 3, 2110, 1077, 3, 3187, 1055, 4, 0, 211, 4, 211, 240, 4, 451, 1918, 4, 2369, 663, 4, 3032, 1354, 5, 0, 3497, 5, 3497, 1729, 6, 0, 4780, 7, 0, 308, 7, 308, 130, 7, 438, 114, 7, 552, 182, 7, 734, 130, 7, 864, 130, 7, 994, 100, 8, 0, 510, 8, 510, 1947, 8, 2457, 2283, 8, 4740, 2093, 8, 6833, 2293, 8, 9126, 2129, 8, 11255, 2182, 8, 13437, 1008, 8, 14445, 1338, 8, 15783, 1160, 8, 16943, 1210, 8, 18153, 1202, 8, 19355, 1148, 8, 20503, 195, 8, 20698, 236, 8, 20934, 219, 8, 21153, 233, 8, 21386, 208, 8, 21594, 214};
    /**
     * Byte size of each pak, indexed by pak number; a resource whose length equals its pak's size
     * fills the whole file.
     */
    public static final short[] pakSizes = new short[]{1812, 6539, 5389, 4242, 4386, 5226, 4780, 1094, 21808};
    
    
    /**
     * Loads the string table at resource index 36 + nGroup into texts.
     */
    public void loadTextGroup(int nGroup){
        textGroup = nGroup;
        texts = null;
        texts = readStrings(36 + textGroup);
    }
    
    /**
     * Must run before any resource load, since it allocates resourceData and sets loadedPak to -1
     * so the first loadPak always reads.
     */
    public void initialize() {
        lastDigit = -1;
        // Sized for the largest pak (pak 8, 21808 bytes); loadPak reuses it for every pak.
        resourceData = new byte[21808];
        texts = readStrings(36 + (5*textGroup));
        loadedPak = -1;
        afterInit();
    }
 
    /**
     * Auto-repeat: when a key goes down it fires on that tick, then fires again after 6 more
     * ticks, then every 3 ticks until a keyHit stops it. Trace: press at tick 0 fires; ticks 1 to
     * 5 count holdTicks up; tick 6 fires and sets longPressed; ticks 9, 12 and so on fire.
     */
    private void updateKeyState(int key) {
        if (keyHit[key]) {
            keyPressedLatch[key] = true;
            keyActive[key] = false;
        } else {
            keyPressedLatch[key] = false;
        }

        if (keyDown[key]) {
            keyHeld[key] = true;
            keyActive[key] = true;
            anyHeld = true;
        } else {
            keyHeld[key] = false;
        }

        // keyActive stays true across ticks after the raw press is cleared, so this counting
        // carries on until a release sets keyHit.
        if (keyActive[key]) {
            holdTicks[key]++;
            anyActive = true;
            if (!longPressed[key]) {
                if (holdTicks[key] >= 6) {
                    keyFired[key] = true;
                    holdTicks[key] = 0;
                    longPressed[key] = true;
                } else {
                    keyFired[key] = false;
                }
            } else if (holdTicks[key] >= 3) {
                keyFired[key] = true;
                holdTicks[key] = 0;
            } else {
                keyFired[key] = false;
            }
        } else {
            keyFired[key] = false;
            holdTicks[key] = 0;
            longPressed[key] = false;
        }

        // A fresh press overrides the counting above: it fires at once and restarts the 6-tick
        // delay.
        if (keyHeld[key]) {
            keyFired[key] = true;
            holdTicks[key] = 0;
            longPressed[key] = false;
        }

        // Raw flags are consumed here, so one keyPressed event makes keyHeld true for a single
        // tick only.
        keyDown[key] = false;
        keyHit[key] = false;
        if (keyFired[key]) anyFired = true;
    }

    /**
     * Clears every flag and counter for one slot, so no latch or repeat carries into the next
     * scan.
     */
    public void resetKeyState(int key) {
        keyDown[key] = false;
        keyHit[key] = false;
        keyHeld[key] = false;
        keyActive[key] = false;
        keyPressedLatch[key] = false;
        keyFired[key] = false;
        longPressed[key] = false;
        holdTicks[key] = 0;
    }

    public void resetAllKeyStates() {
        int i = 0;
        while (i < 17) {
            resetKeyState(i++);
        }
    }

    /**
     * The any* summary flags are cleared first and rebuilt from all 17 slots during the scan.
     */
    protected void updateKeys() {
        anyHeld = false;
        anyActive = false;
        anyFired = false;
        // Locks on the same monitor as keyPressed and keyReleased, so an event cannot land halfway
        // through a scan of the 17 keys.
        synchronized (this) {
            int i = 0;
            while (i < 17) {
                updateKeyState(i++);
            }
        }
    }

    /**
     * Maps a device key code onto one or two slots; digits 2, 4, 6, 8 and 1 also drive up, left,
     * right, down and fire.
     */
    public void keyPressed(int nKey) {
        synchronized (this) {
            int code = 0;
            
            // Clearing first sets keyHit on every slot, so any key still auto-repeating stops when
            // another is pressed.
            clearKeys();
            lastKeyCode = nKey;
            lastDigit = -1;
            // For example KEY_NUM7 (code 55) gives lastDigit 7.
            if (nKey >= Canvas.KEY_NUM0 && nKey <= 58) {
                lastDigit = nKey - Canvas.KEY_NUM0;
            }
            switch (nKey) {
                case Canvas.KEY_NUM0:
                    keyDown[16] = true;
                    break;

                case Canvas.KEY_NUM1:
                    keyDown[7] = true;
                    keyDown[4] = true;
                    break;

                case Canvas.KEY_NUM2:
                    keyDown[8] = true;
                    keyDown[0] = true;
                    break;

                case Canvas.KEY_NUM3:
                    keyDown[9] = true;
                    break;

                case Canvas.KEY_NUM4:
                    keyDown[10] = true;
                    keyDown[3] = true;
                    break;

                case Canvas.KEY_NUM5:
                    keyDown[11] = true;
                    break;

                case Canvas.KEY_NUM6:
                    keyDown[12] = true;
                    keyDown[1] = true;
                    break;

                case Canvas.KEY_NUM7:
                    keyDown[13] = true;
                    break;

                case Canvas.KEY_NUM8:
                    keyDown[14] = true;
                    keyDown[2] = true;
                    break;

                case Canvas.KEY_NUM9:
                    keyDown[15] = true;
                    break;

                // Code -5 acts as fire; -6 and -7 also set keyHit so their slots latch
                // keyPressedLatch on the next scan.
                case -5:
                    keyDown[4] = true;
                    break;

                case -6:
                    keyDown[5] = true;
                    keyHit[5] = true;
                    break;

                case -7:
                    keyDown[6] = true;
                    keyHit[6] = true;
                    break;

                // Remaining codes go through game actions; if getGameAction throws, code stays 0
                // and no slot is set.
                default:
                    softKeyHeld = false;
                    
                    try {
                        code = getGameAction(nKey);
                    } catch (Exception e) {
                    }

                    switch (code) {
                        case Canvas.FIRE:
                            keyDown[4] = true;
                            break;
                        case Canvas.UP:
                            softKeyHeld = true;
                            keyDown[0] = true;
                            break;
                        case Canvas.RIGHT:
                            keyDown[1] = true;
                            break;

                        case Canvas.DOWN:
                            softKeyHeld = true;
                            keyDown[2] = true;
                            break;

                        case Canvas.LEFT:
                            keyDown[3] = true;
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Simulates a press for one slot; the next updateKeys treats it like a real key event.
     */
    public void pressKey(int key) {
        keyDown[key] = true;
        keyHit[key] = true;
    }

    /**
     * Setting keyHit on all slots makes the next updateKeyState clear keyActive everywhere, ending
     * all auto-repeat.
     */
    public static void clearKeys() {
        int i = 0;
        while (i < 17) {
            keyDown[i] = false;
            keyHit[i++] = true;
        }
    }

    /**
     * Releasing any key stops all keys, since clearKeys marks every slot hit.
     */
    public synchronized void keyReleased(int keyCode) {
        clearKeys();
        lastDigit = -1;
    }

    /**
     * Expects an int count followed by that many modified-UTF strings. On failure it returns null
     * if the count was not read, otherwise an array whose unread entries are null.
     */
    public String[] readStrings(int nIndex)
    {
        String aStrings[]= null;
        try
        {
            byte[] abData=readResource(nIndex );
            
            ByteArrayInputStream stringInputStream = new ByteArrayInputStream(abData);
            DataInputStream dataInputStream = new DataInputStream(stringInputStream);
            
            int count = dataInputStream.readInt();
            aStrings = new String[count];

            String temp = null;
            for (int i = 0; i < count && ( temp = dataInputStream.readUTF() )!=null; i++) {
                // Non-breaking spaces become plain spaces and e-with-caron becomes plain e.
                aStrings[i] = temp.replace('\u00a0', ' ').replace('\u011b', 'e');
            }
            dataInputStream.close();
            stringInputStream.close();
        } catch (IOException e) {
            System.out.println("IO during ReadUTFStrings: " + e.toString());
        } catch (Exception e) {
            System.out.println("Exception during ReadUTFStrings: " + e.toString());
        }
        return aStrings;
    }
    

    /**
     * Returns null if decoding fails; the error is appended to errorLog and printed.
     */
    public Image loadImage(int nIndex) {

        Image image = null;
        

        int nFile = nIndex * 3;
        short nPakFile = resourceTable[nFile];
        short offset = resourceTable[nFile + 1];
        short length = resourceTable[nFile + 2];
        
        try {
            // A resource filling its whole pak is decoded straight from the file, skipping the
            // shared buffer.
            if (pakSizes[nPakFile] == length) {
                image = Image.createImage("/pak" + nPakFile + ".dat");
            }
            else
            {
                loadPak(nIndex);
                // loadPak must come first so resourceData holds this resource's pak.
                image = Image.createImage(resourceData, offset, length);
            }
        }
        catch (IllegalArgumentException e) {
            errorLog = errorLog + "<E> nFile=" + nIndex + "imageData is malformatted or otherwise cannot be decoded." + e.toString();
            System.out.println("LoadImage : " + e.toString());
        } catch (ArrayIndexOutOfBoundsException e) {
            errorLog = errorLog + "<E> nFile=" + nIndex + "imageOffset and imageLength specify an invalid range." + e.toString();
            System.out.println("LoadImage : " + e.toString());
        } catch (Exception e) {
            System.out.println("<E1115>" + nIndex + ": " + e.toString());
            errorLog = errorLog + "<E1115>" + nIndex + ": " + e.toString();
            System.out.println("LoadImage : " + e.toString());
        }

        if (image == null) {
            System.out.println("Image not loaded : " + nIndex);
        }
        return image;
    }

    /**
     * The slice is copied out because a later loadPak for another pak overwrites resourceData.
     */
    public byte[] readResource(int nIndex) {
        int nFile = nIndex * 3;
        byte abResult[] = new byte[resourceTable[nFile + 2]];
        loadPak(nIndex);
        System.arraycopy(resourceData, resourceTable[nFile + 1], abResult, 0, resourceTable[nFile + 2]);
        return abResult;
    }

    /**
     * Draws cell (nIndexX, nIndexY) of a sprite sheet split into nPicturesX by nPicturesY cells,
     * clipped to the current clip, which is restored afterwards.
     */
    public static void drawClippedFrame(Graphics g, int x, int y, int nPicturesX, int nPicturesY, int nIndexX, int nIndexY, Image pic) {
        int cx1 = g.getClipX();
        int cy1 = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int w = pic.getWidth() / nPicturesX;
        int h = pic.getHeight() / nPicturesY;
        int tx = x;
        int tw = w;
        int ty = y;
        int th = h;
        // Intersects the cell with the clip; e.g. clip x 0 width 100 and a 16-wide cell at x -5
        // gives tx 0, tw 11.
        if (tx < cx1) {
            tw -= cx1 - tx;
            tx = cx1;
        }
        int rcx = tx + tw - (cx1 + cw);
        if (rcx > 0) {
            tw -= rcx;
        }
        if (ty < cy1) {
            th -= cy1 - ty;
            ty = cy1;
        }
        int by = ty + th - (cy1 + ch);
        if (by > 0) {
            th -= by;
        }
        // Returns early when the cell lies wholly outside the clip, leaving the clip untouched.
        if (tw <= 0 || th <= 0) {
            return;
        }
        g.setClip(tx, ty, tw, th);
        // Shifts the whole sheet so the chosen cell lands at x, y; a 64x32 sheet in 4x2 cells with
        // index (2,1) is drawn at x-32, y-16.
        g.drawImage(pic, x - nIndexX * w, y - nIndexY * h, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx1, cy1, cw, ch);
    }

    /**
     * Unlike drawClippedFrame, this ignores the current clip and leaves the clip set to the cell
     * afterwards.
     */
    public static void drawFrame(Graphics g, int x, int y, int nPicturesX, int nPicturesY, int nIndexX, int nIndexY, Image pic) {
        int w = pic.getWidth() / nPicturesX;
        int h = pic.getHeight() / nPicturesY;
        g.setClip(x, y, w, h);
        g.drawImage(pic, x - nIndexX * w, y - nIndexY * h, Graphics.TOP | Graphics.LEFT);
    }

    public static int stringWidth(Font font, String str) {
        return font.stringWidth(str);
    }
    
    public void afterInit() {
    }

    public static void setDisplay(Display display) {
    }

    /**
     * Reads the pak holding resource nIndex into resourceData unless it is already the loaded pak;
     * errors are appended to errorLog, not thrown.
     */
    public void loadPak(int nIndex) {

        short nPakFile = resourceTable[nIndex * 3];
        short nPakSize=pakSizes[nPakFile];
        String pakName = "/pak" + nPakFile + ".dat";
        try {

            if ( loadedPak != nPakFile ){
                loadedPak = nPakFile;
                InputStream inputStream = getClass().getResourceAsStream(pakName);
                DataInputStream dataInputStream = new DataInputStream(inputStream);

                try{
                    dataInputStream.readFully( resourceData, 0, nPakSize);
                } catch(Exception e) {
                    errorLog = errorLog + "<E>readFully(); " + e.toString();
                }

                dataInputStream.close();
            }
        } catch (Exception e) {
            errorLog = errorLog + "<E>" + e.toString();
        }
        // loadedPak ends up as this pak whatever happened, so the next call for it skips the read.
        loadedPak = nPakFile;

    }

    /**
     * Draws s1 modulo max+1 until it is nonzero and returns it minus one, so a result lies in 0 to
     * max-1; e.g. max 4 and s1 7 give 7 % 5 = 2, returning 1.
     */
    public static int randomIndex(int max) {
        int tries = 0;
        int s2 = 0;
        while (s2 == 0 && tries < 10) {
            int s1 = random.nextInt();
            if (s1 < 0) {
                s1 = -s1;
            }
            s2 = s1 % (max + 1);
            // On the tenth try the method returns 0 whatever s2 was.
            if (++tries == 10) {
                return 0;
            }
        }
        return (s2 - 1);
    }

    public void showStringResource(int nIndex, int nFontNumber) {
        showStringResourceLines(nIndex, nFontNumber, true);
    }

    /**
     * Joins the strings with newlines when vertical, otherwise end to end; nFontNumber is passed
     * on as the wrap width.
     */
    public void showStringResourceLines(int nIndex, int nFontNumber, boolean vertical) {
        String messages[] = readStrings(nIndex);
        StringBuffer strBuffer = new StringBuffer();
        for (int i = 0; i < messages.length; i++) {
            if (vertical) {
                strBuffer.append(messages[i] + "\n");
            } else {
                strBuffer.append(messages[i]);
            }
            // Called once per string while the text is assembled.
            HostGame.canvas.repaintIfBusy();
        }
        showWrappedText(strBuffer.toString(), nFontNumber);
    }

    /**
     * Replaces lines with a new Vector and resets lineCount; nfw is the wrap width, measured with
     * the static font.
     */
    public static void showWrappedText(String source, int nfw) {
        lines = new Vector();
        lineCount = 0;
        wrapTextInto(source, nfw, lines, font);
    }

    /**
     * Appends wrapped lines to pResult: \r is skipped, \n ends a line, leading spaces are dropped
     * and an empty line is stored as a single space. On an exception the lines added so far stay
     * and the error goes to errorLog.
     */
    public static void wrapTextInto(String pMessage, int nWidth, Vector pResult, Font pFont) {
        StringBuffer message = new StringBuffer();
        int length = pMessage.length();
        int pos = 0;
        char[] array = pMessage.toCharArray();
        int check = 0;
        try {
            for (int i = 0; i < length; i++) {
                char c = array[i];

                if (c == '\r') {
                    continue;
                } else if (c == '\n') {
                    if (message.length() > 0) {
                        pResult.addElement(message.toString());
                        message = new StringBuffer();
                    } else {
                        pResult.addElement(" ");
                    }
                } else {
                    pos = message.length();
                    if (pos == 0) {
                        if (c == ' ') {
                            continue;
                        }
                    }
                    message.append(c);
                    // Width is measured only once the buffer holds at least 7 characters, so
                    // shorter text is never split.
                    if (pos >= 6) {
                        String extra = message.toString();
                        if (stringWidth(pFont, extra) >= nWidth) {
                            // Breaks at the last space, keeping the words after it in the buffer
                            // for the next line.
                            pos = extra.lastIndexOf(' ');
                            if (pos > 0) {
                                pResult.addElement(extra.substring(0, pos));
                                // also drop the space the line was broken at
                                pos++;
                            } else {
                                // With no space to break at, the whole buffer is emitted as one
                                // line, even though it is at least nWidth wide.
                                pos = message.length();
                                pResult.addElement(extra);
                            }
                            message.delete(0, pos);
                        }
                    }
                }
                // Calls repaintIfBusy after characters 1, 21, 41 and so on.
                if (i > check * 20) {
                    check++;
                    HostGame.canvas.repaintIfBusy();
                }
            }
            if (message.length() > 0) {
                pResult.addElement(message.toString());
            }
        } catch (Exception e) {
            errorLog = errorLog + "<Exception: " + e.toString() + ">";
        }
    }

    /**
     * Undoes any translation on g, returning its origin to 0, 0.
     */
    public static void resetTranslate(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Graphics.translate is relative, so this shifts on top of any current translation.
     */
    public static void setTranslate(Graphics g, int x, int y) {
        translateX = x;
        translateY = y;
        g.translate(translateX, translateY);
    }
}
