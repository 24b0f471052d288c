/*
 * Static text and resource helpers for the game: clipping to the 128x160 screen, logging, resource
 * and image loading, bitmap fonts, blinking text, a wrapped text bubble whose text moves upward,
 * and the per-language string table. All state is static and shared, so a font must be loaded with
 * loadFont before any drawing call, and loadTexts must run before getText returns anything but an
 * empty string. The bubble is driven in order: startBubble (or drawhint) sets it up, updateBubble
 * moves it each tick, and drawBubbleSprites or drawBubbleFont paint it inside its clip rectangle.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextHelper {

    public static int seed = DataReader.readSeed();

    /**
     * Sets the clip and then intersects it with the screen, so the result never reaches beyond
     * 128x160 even when the rectangle does.
     */
    public final static void clipTo(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.clipRect(0, 0, 128, 160);
    }

    public final static boolean isPortrait(Canvas canvas) {
        // A square canvas counts as portrait.
        return canvas.getWidth() <= canvas.getHeight();
    }

    /**
     * Prints a framed block to standard output; the stack trace is printed only when an exception
     * is given.
     */
    public final static void logError(String function, String message, Throwable ex) {
        System.out.println("-------------------------------------------------");
        System.out.println("-> Function " + function);
        System.out.println("-> Message: " + message);
        if (ex != null) {
            System.out.println("--> Exception: ");
            ex.printStackTrace();
        }
        System.out.println("-------------------------------------------------");
    }

    public final static void runGc() {
        System.gc();
    }
    /**
     * Shared scratch buffer reused by replaceFirst; toString hands back a separate String, so
     * later calls do not change earlier results.
     */
    public static StringBuffer textBuffer = new StringBuffer(200);

    /**
     * Replaces only the first occurrence of from; e.g. ("a{0}b", "{0}", "xy") gives "axyb", and a
     * value without from comes back unchanged.
     */
    public final static String replaceFirst(String value, String from, String to) {

        if (textBuffer.length() == 0) {
            textBuffer.append('a');
        }
        // Empties the shared buffer before reuse; StringBuffer.delete limits the end to the
        // current length.
        textBuffer.delete(0, textBuffer.capacity() - 1);
        textBuffer.append(value);
        int index = value.indexOf(from);
        if (index != -1) {
            textBuffer.delete(index, index + from.length());
            textBuffer.insert(index, to);
        }
        return textBuffer.toString();
    }

    public final static String replaceVersion(String value) {
        // Reads the MIDlet-Version property from the application descriptor; a missing or empty
        // value is shown as the placeholder text.
        String version = GameCanvas.midlet.getAppProperty("MIDlet-Version");
        if (version == null || version.equals("")) {
            version = "Vx.x.x";
        }
        return replaceFirst(value, "{0}", version);
    }

    public final static InputStream loadResource(String resourceName) {
        // The leading slash makes the name absolute, so it is looked up from the root of the
        // application's resources.
        return ("").getClass().getResourceAsStream("/" + resourceName);
    }

    public final static Image createImage(String resourceName, int index) {

        // The resource is opened, entry index read as raw bytes and closed before the bytes are
        // decoded into an image.
        DataReader.openResource(resourceName);
        byte[] data = DataReader.readBytes(index);
        DataReader.closeResource();
        return Image.createImage(data, 0, data.length);
    }
    /**
     * Loaded fonts by index, created lazily by loadFont; fontIndex selects the one the drawing
     * methods use.
     */
    private static Drawable[] fonts;
    private static int fontIndex = 0;

    public final static void setFontIndex(int index) {
        fontIndex = index;
    }

    /**
     * Requires the font at index to be loaded.
     */
    public final static int fontHeight(int index) {
        return fonts[index].lineHeight();
    }

    public final static int currentFontHeight() {
        return TextHelper.fontHeight(fontIndex);
    }
    public static int blinkCount = 0;

    /**
     * False both before any font is loaded and for an index not yet filled.
     */
    public final static boolean hasFont(int index) {
        return fonts != null && fonts[index] != null;
    }

    /**
     * Loads a font once: entry fontFile of the resource holds the glyph sheet and entry fontFile +
     * 1 its character table; a font already present returns early without opening the resource.
     */
    public final static void loadFont(int fontFile) {

        if (fonts == null) {
            fonts = new Drawable[1];
        }

        if (hasFont(fontFile)) {
            return;
        }

        DataReader.openResource("/4");
        Drawable data = new Drawable();

        data.load(DataReader.readBytes(fontFile), 0);
        byte[] charTable = DataReader.readBytes(fontFile + 1);

        DataReader.closeResource();

        data.loadTable(charTable);

        fonts[fontFile] = data;
    }
    public static int cursorX = 0;
    public static int cursorY = 0;
    public static int blinkLimit = 0;

    /**
     * Despite the parameter names, the first value sets both the blink counter and the blink
     * limit, the second cursorX and the third cursorY.
     */
    public final static void setCursor(int lineIndex, int times, int interval) {
        blinkCount = lineIndex;
        blinkLimit = lineIndex;
        cursorX = times;
        cursorY = interval;
    }
    public static boolean blinkVisible = true;

    /**
     * Toggles visibility whenever the call count reaches blinkLimit, so each state lasts
     * blinkLimit calls; after setCursor(3, ...) the first call hides the text, the next two stay
     * hidden and the fourth shows it again. A limit of 0 toggles on every call.
     */
    public final static void drawBlinkText(Graphics g, String text, int x, int y, int anchor) {

        if (blinkLimit <= blinkCount) {
            blinkCount = 0;
            blinkVisible = !blinkVisible;
        }

        if (blinkVisible) {
            drawFontText(text, g, 128, x, y, anchor);
        }
        blinkCount++;
    }
    private static boolean bubbleActive = false;
    private static String bubbleText = null;
    private static int bubbleMaxWidth = 0;
    private static int bubbleY = 0;
    private static int bubbleState = 0;
    private static int bubbleX = 0;
    private static int bubbleTargetY = 0;
    private static int bubbleWidth = 0;
    private static int bubbleHeight = 0;
    private static long bubbleStartMs;
    private static long lastTickMs = 0;

    /**
     * Places the bubble 8 pixels from the left and 112 wide, with its top one and a half line
     * heights of font 0 down; a 12-pixel line height gives y = 18.
     */
    public final static void drawhint(String text, int height) {

        int lineHeight = fontHeight(0);

        int top = lineHeight + lineHeight / 2;

        startBubble(text, 112, height, 8, top);
    }

    /**
     * Selects font 0 and wraps the text to width before storing it; bubbleStartMs -1 tells the
     * next updateBubble call to record the start time.
     */
    public final static void startBubble(String text, int width, int height, int x, int y) {

        bubbleActive = true;

        setFontIndex(0);
        bubbleText = fonts[fontIndex].wrapText(text, width);
        fonts[fontIndex].setText(bubbleText, null);
        // bubbleMaxWidth holds the default line height, used by updateBubble as its movement
        // threshold.
        bubbleMaxWidth = Drawable.defaultLineHeight();

        bubbleState = 2;
        bubbleY = bubbleTargetY + bubbleHeight;
        bubbleX = x;
        bubbleTargetY = y;

        bubbleWidth = width;
        bubbleHeight = height;
        // The text starts at the top of the bubble rectangle.
        bubbleY = bubbleTargetY;
        bubbleStartMs = -1;
    }

    /**
     * Returns false only while no bubble is active, true otherwise.
     */
    public final static boolean updateBubble() {

        if (!bubbleActive) {
            return false;
        }
        boolean requiresUpdate = true;
        bubbleState++;
        long currentTimeMillis = System.currentTimeMillis();

        // The first call after startBubble only records the time; movement begins once more than
        // 2000 ms have passed.
        if (bubbleStartMs < 0) {
            bubbleStartMs = currentTimeMillis;
        } else {

            if (currentTimeMillis - bubbleStartMs > 2000) {
                // After the delay, when the state counter is at least 2 and the line height is not
                // below the bubble height, the counter restarts and the text moves up one pixel.
                if (2 <= bubbleState && bubbleMaxWidth >= bubbleHeight) {
                    bubbleState = 0;
                    bubbleY--;
                    requiresUpdate = true;
                }

                // Once the text is a full line height or more away from the bubble top, it jumps
                // to the top plus the bubble height.
                if (Math.abs(bubbleTargetY - bubbleY) >= bubbleMaxWidth) {
                    bubbleY = bubbleTargetY + bubbleHeight;
                }
            }
        }
        return requiresUpdate;
    }
    private static long timerA = 0;
    private static long timerB = 0;
    private static long timerC = 0;
    private static boolean flagUnused = false;

    /**
     * A positive width uses the drawText overload that takes a width; zero or negative uses the
     * one without.
     */
    public final static void drawFontText(String text, Graphics g, int width, int x, int y, int anchor) {

        Drawable font = fonts[fontIndex];

        if (width > 0) {
            font.drawText(g, text, x, y, width, anchor);
        } else {
            font.drawText(g, text, x, y, anchor);
        }
    }

    /**
     * Paints nothing unless a bubble is active. The speaker is painted before the clip is set, so
     * it can lie outside the bubble; the text and bubble elements are clipped to the bubble
     * rectangle, and the full-screen clip is restored at the end.
     */
    public final static void drawBubbleSprites(String bubbleText, Graphics g, Sprite speakerElement, Sprite[] bubbleElements) {

        if (!bubbleActive) {
            return;
        }

        if (speakerElement != null) {
            speakerElement.setFlag(256);
            speakerElement.paint(g, 0, 0);
        }

        clipTo(g, bubbleX, bubbleTargetY, bubbleWidth, bubbleHeight);

        setFontIndex(0);

        // Text is centred horizontally in the bubble at the current position bubbleY.
        fonts[fontIndex].drawText(g, TextHelper.bubbleText, bubbleX + bubbleWidth / 2, bubbleY, 128, Graphics.HCENTER | Graphics.TOP);

        if (bubbleElements != null) {
            for (int i = 0; i < bubbleElements.length; i++) {
                if (bubbleElements[i] != null) {
                    bubbleElements[i].setFlag(256);
                    bubbleElements[i].paint(g, 0, 0);
                }
            }
        }
        clipTo(g, 0, 0, 128, 160);
    }

    /**
     * Frame bubbleId is drawn at the origin under the bubble clip, so only its part inside the
     * bubble rectangle shows, with the text on top.
     */
    public final static void drawBubbleFont(String bubbleText, Graphics g, Drawable bubble, int bubbleId) {

        if (!bubbleActive) {
            return;
        }
        clipTo(g, bubbleX, bubbleTargetY, bubbleWidth, bubbleHeight);
        if (bubble != null) {
            bubble.drawFrame(g, bubbleId, 0, 0, 0);
        }
        setFontIndex(0);
        fonts[fontIndex].drawText(g, TextHelper.bubbleText, bubbleX + bubbleWidth / 2, bubbleY, 128, Graphics.HCENTER | Graphics.TOP);
        clipTo(g, 0, 0, 128, 160);

    }
    // --- TEXT FUNCTIONS ---
    public static String[] texts;

    private static short[] textOffsets;

    /**
     * Gives an empty string before loadTexts or for a negative index; entries whose length was
     * zero stay null.
     */
    public final static String getText(int index) {
        if (texts != null && index >= 0) {
            return texts[index];
        } else {
            return "";
        }
    }

    /**
     * Reads an unsigned little-endian 16-bit value and advances readPos by two; bytes 0x34 then
     * 0x12 give 0x1234.
     */
    private static int readShort(byte[] data) {
        return ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
    }
    private static int readPos = 0;

    public final static boolean hasTexts() {
        // Needs more than one entry.
        return texts != null && textOffsets != null && texts.length > 1;
    }

    /**
     * File layout as read here: per language a 16-bit length followed by that many bytes; within
     * the chosen block a skipped value, the text-data length, the UTF-8 text data, another skipped
     * value, the text count and count - 1 end offsets.
     */
    public final static void loadTexts(int languageId) {

        readPos = 0;
        InputStream inputStream = loadResource("Package_Text");

        byte[] fileData = null;
        try {
            fileData = new byte[inputStream.available()];
            new DataInputStream(inputStream).readFully(fileData);
            inputStream.close();
        } catch (Exception e) {
            logError("loadTexts", "reading file", e);
        }

        // skip the blocks of the preceding languages
        for (int i = 0; i < languageId; i++) {
            int languageLength = readShort(fileData);
            readPos += languageLength;
        }

        // The chosen language's own block length is read past.
        readShort(fileData);

        int textDataLength = readShort(fileData);
        byte[] textData = new byte[textDataLength];
        System.arraycopy(fileData, readPos, textData, 0, textDataLength);
        readPos += textDataLength;

        readShort(fileData);

        // Same little-endian read as readShort, written inline.
        int textCount = ((fileData[readPos++] & 0xFF) + ((fileData[readPos++] & 0xFF) << 8));

        texts = new String[textCount];
        textOffsets = new short[textCount];

        // Only count - 1 offsets are stored; each is the end of one text and the start of the
        // next.
        for (int i = 0; i < textCount - 1; i++) {
            textOffsets[i] = (short) ((fileData[readPos++] & 0xFF) + ((fileData[readPos++] & 0xFF) << 8));
        }

        // the last text ends at the end of the text data
        textOffsets[textCount - 1] = (short) textDataLength;

        // Text i spans from the previous end offset (0 for the first) to its own; masking with
        // 0xFFFF reads the stored shorts as unsigned. E.g. offsets 5 and 9 with 12 bytes of data
        // give texts at 0..5, 5..9 and 9..12.
        for (int i = 0; i < textCount; i++) {
            int startOffset = 0;
            if (i != 0) {
                startOffset = textOffsets[i - 1] & 0xFFFF;
            }
            int endOffset = (textOffsets[i] & 0xFFFF);
            int length = (endOffset - startOffset);

            // Zero-length entries stay null, and a decoding failure only logs and leaves that
            // entry null.
            if (length != 0) {
                try {
                    texts[i] = new String(textData, startOffset, length, "UTF-8");
                } catch (Exception e) {
                    logError("loadTexts", "parsing byte array", e);
                }
            }
        }
    }
    public static boolean soundOn = true;

    private static StringBuffer tempBuffer = new StringBuffer(5);
    private static Random random = new Random();
    private static long timerD = 0;

}
