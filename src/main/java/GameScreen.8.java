import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable, CommandListener {
    static final int[] mapYs = {48, 37, 46, 81, 61, 82, 115};
    static byte[] sceneFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    byte[] sceneRecord;
    int sceneIndex;
    String[] rankTitles = new String[3];
    String[][] rankNames = new String[3][10];
    String[][] rankScores = new String[3][10];
    public static NetLoader musicPlayer = new NetLoader();
    static final byte STATE_PAUSE = 9;
    static byte screenState;
    public static boolean useFullRedraw;
    static final int defaultState = 0;
    static ResourceLoader dataLoader;
    static ResourceLoader imageLoader;
    Image[] borderImages;
    public Image[] loadingFrames;
    public Image[] iconImages;
    Image heartImage;
    Image backgroundImage3;
    Image backgroundImage;
    static Image mapBuffer;
    static Image scrollBuffer;
    public static byte[] flags = new byte[4];
    public static int seedValue = -2063597568;
    Image[] enemyImages;
    static Actor player;
    int cameraX;
    int cameraY;
    String playerName;
    int[] tileData;
    int columns;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int level;
    int frameCounter2;
    String pendingScene = null;
    String inputText;
    boolean isScrolling;
    int savedHealth;
    int moveSteps;
    int cellOffsetX;
    int cellOffsetY;
    int flashTimer;
    int hitCounter;
    byte savedLevelFlag;
    String[] armKeys;
    Image[] numberImages;
    String frameIndex;
    public static boolean autoSave;
    String spaceText = " ";
    String spaceText2 = " ";
    int cameraX2;
    int cameraY2;
    int lastDirection = -1;
    static byte[] cacheA;
    int defensePower;
    int magicPower;
    Menu battleMenu;
    Menu sceneMenu;
    boolean musicLoaded = true;
    String hudText;
    private static int loadStep;
    public int firstMessageLine;
    private static Vector scriptLines;
    public static Vector variables;
    public static int activeIndex;
    String scriptName;
    public boolean needsRedraw = true;
    boolean runningScript;
    public int viewColumn;
    public int viewRow;

    public int addItem(byte itemId, boolean announce) {
        int index = -1;
        // -1 marks an empty slot. The first empty slot is used, and -1 is returned when none is
        // free.
        for (int i = 0; i < cacheA.length; i++) {
            if (cacheA[i] == -1) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            cacheA[index] = itemId;
            if (announce) {
                showMessage("得到:" + armKeys[itemId], 1000, false);
            }
        } else {
            showMessage("物品箱已满", 1000, false);
        }
        // Recomputed even when nothing was stored.
        updateEquipIndexes();
        return index;
    }

    public void updateEquipIndexes() {
        // Each is the first slot holding item 0 or 1, or item 2 or 3, and -1 when neither is held.
        defensePower = findCacheIndex(0, 1);
        magicPower = findCacheIndex(2, 3);
    }

    public void beginScene(String imgFile) {
        this.hudText = imgFile;
        frameCounter2 = 0;
        screenState = 13;
        useFullRedraw = true;
        autoSave = true;
        musicLoaded = false;
    }

    public void finishLoad() {
        // Puts back the camera and player values held in savedHealth, moveSteps, cellOffsetX,
        // cellOffsetY, flashTimer, hitCounter and savedLevelFlag.
        if (isScrolling) {
            isScrolling = false;
            cameraX = savedHealth;
            cameraY = moveSteps;
            player.posX = cellOffsetX;
            player.posY = cellOffsetY;
            player.offsetX = flashTimer;
            player.screenX = hitCounter;
            player.stateCode = savedLevelFlag;
        }
        // lastDirection is 0 after beginMove, 1 after 'g' ran "/start.s", and 3 after 'g' reloaded
        // spaceText and ran spaceText2. -1 means none of these is pending.
        if (lastDirection == 0 && playerName.compareTo(spaceText2) == 0) {
            beginMove();
        }
        // Falls through to the next check in the same call, so state 1 also runs the state 2 step.
        if (lastDirection == 1) {
            lastDirection = 2;
        }
        if (lastDirection == 2 && playerName.compareTo("/1.s") == 0) {
            addPiece(4, 1, player.posX / tileWidth - 1, player.posY / tileHeight).active = false;
        }
        if (lastDirection == 3) {
            addPiece(cameraX2, cameraY2);
            // Resetting the cell to -1 makes the next beginMove take the player's cell again.
            lastDirection = -1;
            cameraX2 = -1;
            cameraY2 = -1;
        }
        // hp is clamped before saveGame so a negative value is never saved.
        if (player.hp < 0) {
            player.hp = 0;
        }
        saveGame();
        screenState = 11;
        musicLoaded = true;
        useFullRedraw = false;
    }

    public void runVarScript() {
        runningScript = true;
        variables = new Vector();
        scriptLines = new Vector();
        loadScript(dataLoader, "/var.s");
        activeIndex = 3;
        // Runs synchronously and returns only when a ';' line or the end of the script sets
        // activeIndex to 5.
        while (activeIndex != 5) {
            stepScript();
        }
        runningScript = false;
    }

    private void addScriptLine(String line) {
        scriptLines.addElement(line);
    }

    private boolean loadScript(ResourceLoader loader, String scriptName) {
        firstMessageLine = 0;
        if (scriptName == null) {
            return false;
        }
        // Fall back to the other loader when the script is not found
        if (loader.indexOf(scriptName) < 0) {
            loader = imageLoader;
        }
        // activeIndex is 4 while loading and 3 once the lines are ready for stepScript.
        activeIndex = 4;
        this.scriptName = scriptName;
        // The appended '\r' ends the last line. Each cut starts with the previous '\r', which trim
        // removes along with any '\n'. Blank lines are dropped, so executeCommand never gets an
        // empty command.
        String text = loader.readText(scriptName) + '\r';
        int unusedCount = 0;
        int lineStart = 0;
        loadStep = 0;
        scriptLines.removeAllElements();
        int length = text.length();
        Object unused = null;
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == '\r') {
                String line = new String(text.substring(lineStart, i).trim());
                lineStart = i;
                if (line.trim().length() > 0) {
                    // 0 doubles as "not found", so a match on the very first line leaves it at 0,
                    // and it is then set to the line count.
                    if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && firstMessageLine == 0) {
                        firstMessageLine = scriptLines.size();
                    }
                    scriptLines.addElement(line);
                }
            }
        }
        if (firstMessageLine == 0) {
            firstMessageLine = scriptLines.size();
        }
        System.gc();
        activeIndex = 3;
        return true;
    }

    private void runScript(String name) {
        inputText = pendingScene;
        activeIndex = 5;
        loadScript(dataLoader, name);
        // loadStep is -1 so that the increment stepScript makes after this command returns lands
        // on 0, the first line of the new script.
        loadStep = -1;
    }

    public final boolean executeCommand(String command) {
        // Lines ending with ':' are labels
        if (command.charAt(command.length() - 1) == ':') {
            return true;
        }
        Variable variable = new Variable();
        // The first character is the opcode; the rest are arguments.
        switch (command.charAt(0)) {
            case '0':
                addPiece(getIntArgument(command, 1), getIntArgument(command, 2));
                break;
            case '2':
                saveGame();
                levelUp();
                break;
            case '3':
                {
                    displayMessageDialog(getArgument(command, 1), getArgument(command, 2));
                    break;
                }
            case '4':
                {
                    // A missing or non-numeric duration reads as 0 and becomes 1000.
                    int duration = getIntArgument(command, 2);
                    if (duration <= 0) {
                        duration = 1000;
                    }
                    showMessage(getArgument(command, 1), duration, getBooleanArgument(command, 3));
                    break;
                }
            case '6':
                runScript(getArgument(command, 1));
                break;
            case '7':
                {
                    String name = getArgument(command, 1);
                    int value = getIntArgument(command, 2);
                    variable.name = name;
                    variable.value = value;
                    variables.addElement(variable);
                    break;
                }
            case '8':
                {
                    Variable target = (Variable) variables.elementAt(findVariable(getArgument(command, 1)));
                    target.value = getIntArgument(command, 2);
                    sceneIndex = target.value;
                    if (sceneIndex > 0) {
                        // Storage exceptions are dropped so the script keeps running.
                        try {
                            RecordStore store = RecordStore.openRecordStore("SCENE" + frameIndex, true);
                            if (store.getNumRecords() <= 0) {
                                // A new store starts with all 15 flags cleared, so sceneIndex must
                                // be from 1 to 15.
                                for (int i = 0; i < 15; i++) {
                                    sceneFlags[i] = 0;
                                }
                                sceneFlags[sceneIndex - 1] = 1;
                                store.addRecord(sceneFlags, 0, sceneFlags.length);
                            } else {
                                byte[] record = store.getRecord(1);
                                record[sceneIndex - 1] = 1;
                                int reached = 0;
                                for (int i = 0; i < record.length; i++) {
                                    if (record[i] == 1) {
                                        reached++;
                                    }
                                }
                                // Record 1 holds one byte per scene, set to 1 when reached;
                                // sceneIndex counts from 1. The record is written back only when
                                // sceneIndex is at least the number of reached scenes. With scenes
                                // 1 and 2 reached, entering 3 counts 3 and is stored. Entering 1
                                // after 3, 4 and 5 counts 4 and is not stored.
                                if (sceneIndex >= reached) {
                                    store.setRecord(1, record, 0, record.length);
                                }
                            }
                            store.closeRecordStore();
                        } catch (Exception e) {}
                    }
                    break;
                }
            case '9':
                // Skip ahead to the next "a" line when the condition fails
                if (!evaluateCondition(getArgument(command, 1))) {
                    Object unused = null;
                    int size = scriptLines.size();
                    // Stops with loadStep on the "a" line itself, and stepScript's increment then
                    // resumes on the line after it. Without an "a" line, loadStep reaches the line
                    // count and the script ends. Lines are trimmed, so only a line that is exactly
                    // "a" matches.
                    for (int line = loadStep; line < size && ((String) scriptLines.elementAt(line)).compareTo("a") != 0; line++) {
                        loadStep++;
                    }
                }
                break;
            case ';':
                activeIndex = 5;
                loadStep = scriptLines.size();
                break;
            case '<':
                {
                    addPiece(getIntArgument(command, 1), parseDirection(getArgument(command, 2).toLowerCase()),
                            getIntArgument(command, 3), getIntArgument(command, 4));
                    break;
                }
            case '>':
                player.setDirection(parseDirection(getArgument(command, 1).toLowerCase()));
                break;
            case 'C':
                getActor(getIntArgument(command, 1)).active = getBooleanArgument(command, 2);
                break;
            case 'G':
                triggerEvent();
                break;
            case 'H':
                beginScene(getArgument(command, 1));
                break;
            case 'I':
                finishLoad();
                if (flags[2] == 1) {
                    prepareHelp();
                    if (heartImage == null) {
                        heartImage = imageLoader.loadImage("/help.png");
                    }
                    screenState = 39;
                }
                if (loadingFrames != null) {
                    // The loading frames are released once loading has finished.
                    loadingFrames = null;
                    System.gc();
                }
                break;
            case 'M':
                loadMap(getArgument(command, 1));
                break;
            case 'O':
                {
                    addItem((byte) getIntArgument(command, 1), getBooleanArgument(command, 2));
                    break;
                }
            case 'V':
                heal(player.maxHp);
                addStamina(player.boundWidth);
                addMana(player.boundHeight);
                break;
            case ']':
                handleReturn();
                break;
            case 'd':
                setCell(getIntArgument(command, 1), getIntArgument(command, 2));
                break;
            case 'f':
                autoSave = false;
                break;
            case 'g':
                if (lastDirection == 0) {
                    runScript("/start.s");
                    lastDirection = 1;
                    break;
                }
                loadMap(spaceText);
                runScript(spaceText2);
                lastDirection = 3;
                break;
            case 'i':
                showSceneMenu();
                break;
            default:
                break;
        }
        return true;
    }

    public void showSceneMenu() {
        try {
            RecordStore store = RecordStore.openRecordStore("SCENE" + frameIndex, true);
            // Without a stored record no menu opens and the state stays unchanged.
            if (store.getNumRecords() <= 0) {
                store.closeRecordStore();
                return;
            }
            sceneRecord = store.getRecord(1);
            for (int i = 0; i < sceneRecord.length; i++) {}
            store.closeRecordStore();
            String[] names = new String[sceneRecord.length];
            // Unreached scenes get a placeholder name instead of their own.
            for (int i = 0; i < sceneRecord.length; i++) {
                if (sceneRecord[i] == 1) {
                    names[i] = sceneNames[i];
                } else {
                    names[i] = "未到达";
                }
            }
            sceneMenu = new Menu("选择场景", names, 22, 12, 6, 1, 60);
            sceneMenu.build();
            sceneMenu.layout();
            sceneMenu.setEnabled(true);
            sceneMenu.open();
            screenState = 43;
        } catch (Exception e) {}
    }

    private void beginMove() {
        // 'g' later uses these two as the map to reload and the script to run.
        spaceText = inputText;
        spaceText2 = playerName;

        // A cell set by an earlier call is kept; only -1 takes the player's current cell.
        if (cameraX2 == -1) {
            cameraX2 = player.posX / tileWidth;
        }
        if (cameraY2 == -1) {
            cameraY2 = player.posY / tileHeight;
        }
        lastDirection = 0;
        addPiece(4, 1, cameraX2, cameraY2).active = false;
    }

    public int parseDirection(String s) {
        // Only the first character counts: l gives 2, r gives 4, u gives 3, and anything else
        // gives 1. An empty string throws.
        char first = s.charAt(0);
        if (first == 'l') {
            return 2;
        }
        if (first == 'r') {
            return 4;
        }
        if (first == 'u') {
            return 3;
        }
        return 1;
    }

    public int oppositeDirection(int direction) {
        switch (direction) {
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 1;
            case 4:
                return 2;
            // Unknown values map to 1.
            default:
                return 1;
        }
    }

    public final boolean evaluateCondition(String s) {
        String unusedText = "";
        int unusedCount = 0;
        String[] ops = {"<", "=", ">", "!"};
        int opType = 0;
        int opIndex = 0;
        int length = ops.length;
        // Operators are tried in list order, not by position, and each is one character. "hp<5"
        // compares hp with 5 and "k!0" tests k != 0, but "x>=3" finds "=" first and looks up a
        // variable named "x>".
        for (int i = 0; i < length; i++) {
            opIndex = s.indexOf(ops[i]);
            if (opIndex >= 0) {
                opType = i;
                break;
            }
        }
        if (opIndex < 0) {
            return false;
        }
        // An unknown variable name reads as 0, and so does a non-numeric right side.
        int left = getVariableValue(s.substring(0, opIndex));
        int right = parseInt(s.substring(opIndex + 1, s.length()));
        switch (opType) {
            case 0:
                return left < right;
            case 1:
                return left == right;
            case 2:
                return left > right;
            case 3:
                return left != right;
            default:
                return true;
        }
    }

    /**
     * Names match case-insensitively. With duplicates from repeated '7' lines, the first one wins.
     */
    public final int findVariable(String s) {
        int size = variables.size();
        for (int i = 0; i < size; i++) {
            if (((Variable) variables.elementAt(i)).name.toLowerCase().compareTo(s.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    public final int getVariableValue(String s) {
        int size = variables.size();
        Object unused1 = null;
        Object unused2 = null;
        for (int i = 0; i < size; i++) {
            Variable variable = (Variable) variables.elementAt(i);
            if (variable.name.toLowerCase().compareTo(s.toLowerCase()) == 0) {
                return variable.value;
            }
        }
        return 0;
    }

    public final String getArgument(String s, int index) {
        try {
            // Arguments are the comma-separated fields after the one-character opcode, numbered
            // from 1. The appended comma ends the last field. "4hi,2000,true" gives "hi", "2000"
            // and "true". Only the whole tail is trimmed, so in "4hi, 2000" field 2 is " 2000",
            // which reads as 0.
            String args = new String(s.substring(1, s.length()).trim());
            return splitField(args + ",", index, ",");
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean getBooleanArgument(String s, int index) {
        try {
            // Only "true", in any case, counts as true; a missing argument is false.
            if (getArgument(s, index).toLowerCase().compareTo("true") != 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final int getIntArgument(String s, int index) {
        try {
            return parseInt(getArgument(s, index));
        } catch (Exception e) {
            return 0;
        }
    }

    public final void stepScript() {
        if (activeIndex == 3) {
            if (loadStep < scriptLines.size()) {
                executeCommand((String) scriptLines.elementAt(loadStep));
                loadStep++;
            } else {
                // At the end of a script the state becomes 5 and the lines are cleared.
                activeIndex = 5;
                scriptLines.removeAllElements();
                firstMessageLine = 0;
            }
        }
    }

    public void drawPanel(Graphics g, int x, int y, int w, int h, boolean translucent) {
        if (!translucent) {
            g.setColor(7929856);
            g.fillRect(x, y, w, h);
        }
        if (!translucent) {
            g.setColor(7929856);
            g.fillRect(x + 3, y + 3, w - 6, h - 6);
        }
        if (translucent) {
            // The minimum of 8 by 16 keeps the inner w - 6 by h - 6 area at least 2 by 10.
            if (w < 8) {
                w = 8;
            }
            if (h < 16) {
                h = 16;
            }
            seedValue = -2063597568;
            fillTranslucent(g, seedValue, x + 3, y + 3, w - 6, h - 6);
        }
        g.setClip(x - 3, y, w - 4, h);
        // The border images form a 3x3 grid, 0 top-left to 8 bottom-right. Edges are tiled under a
        // clip, then corners are drawn on top. The clip is reset to the full screen afterwards.
        for (int i = 0; i < w / borderImages[1].getWidth() + 1; i++) {
            drawImageIfPresent(g, borderImages[1], x + borderImages[1].getWidth() * i + 4, y);
            drawImageIfPresent(g, borderImages[7], x + borderImages[1].getWidth() * i + 4, y + h - borderImages[7].getHeight());
        }
        g.setClip(x, y + 3, w, h - 6);
        for (int i = 0; i < h / borderImages[3].getHeight() + 1; i++) {
            drawImageIfPresent(g, borderImages[3], x, y + borderImages[3].getHeight() * i);
            drawImageIfPresent(g, borderImages[5], x + w - borderImages[5].getWidth(), y + borderImages[5].getHeight() * i);
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawImageIfPresent(g, borderImages[0], x, y);
        drawImageIfPresent(g, borderImages[2], x + w - borderImages[2].getWidth(), y);
        drawImageIfPresent(g, borderImages[6], x, y + h - borderImages[6].getHeight());
        drawImageIfPresent(g, borderImages[8], x + w - borderImages[8].getWidth(), y + h - borderImages[8].getHeight());
    }

    public void fillTranslucent(Graphics g, int argb, int x, int y, int w, int h) {
        int count = w * h;
        int[] pixels = new int[count];
        for (int i = 0; i < count; i++) {
            pixels[i] = argb;
        }
        // processAlpha true makes the alpha byte of argb blend with what is underneath.
        g.drawRGB(pixels, 0, w, x, y, w, h, true);
    }

    /**
     * Fields are numbered from 1, so splitField("a,b,c", 2, ",") gives "b". The last field runs to
     * the end of the string. A missing field, or an index below 1, gives null.
     */
    public String splitField(String s, int index, String separator) {
        int start = fieldStart(s, index, separator);
        if (start == -1) {
            return null;
        }
        return new String(s.substring(start, fieldEnd(s, index, separator)));
    }

    public int fieldStart(String s, int index, String separator) {
        if (index == 1) {
            return 0;
        }
        int position = 0;
        int field = 1;
        do {
            int found = s.indexOf(separator, position);
            field++;
            if (found == -1) {
                return -1;
            }
            position = found + separator.length();
        } while (field != index);
        return position;
    }

    public int fieldEnd(String s, int index, String separator) {
        int field = 0;
        int position = 0;
        while (true) {
            int found = s.indexOf(separator, position);
            field++;
            if (found == -1) {
                return s.length();
            }
            if (field == index) {
                return found;
            }
            position = found + separator.length();
        }
    }

    public int parseInt(String s) {
        try {
            return Integer.valueOf(s).intValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void updateMapBuffer() {
        if (needsRedraw) {
            redrawMapBuffer();
            needsRedraw = false;
            return;
        }
        int left = firstVisibleColumn();
        int top = firstVisibleRow();
        int cols = visibleColumns();
        int rows = visibleRows();
        // Handles one axis per call; if both changed, the row catches up on the next call. Each
        // branch shifts by exactly one tile and then draws only the exposed column or row.
        if (viewColumn != left || viewRow != top) {
            Graphics g = mapBuffer.getGraphics();
            Graphics scrollGraphics = scrollBuffer.getGraphics();
            int width = scrollBuffer.getWidth();
            int height = scrollBuffer.getHeight();
            scrollGraphics.setColor(0);
            int bottom = top + rows;
            int right = left + cols;
            int lastRow = bottom - 1;
            int lastColumn = right - 1;
            if (viewColumn < left) {
                // Drawing the buffer onto itself at a negative offset moves its content left by
                // one tile. The new rightmost column is then drawn.
                drawImageIfPresent(g, mapBuffer, -tileWidth, 0);
                for (int row = bottom - 1; row >= top; row--) {
                    drawTile(g, lastColumn, row, left, top);
                }
                viewColumn = left;
            } else if (viewColumn > left) {
                // Shifting right cannot draw the buffer onto itself. Bands are copied through
                // scrollBuffer, level + 1 of them, bottom band first, so each band is read before
                // anything is drawn over it.
                for (int step = this.level; step >= 0; step--) {
                    scrollGraphics.fillRect(0, 0, width, height);
                    drawImageIfPresent(scrollGraphics, mapBuffer, 0, -step * tileHeight);
                    drawImageIfPresent(g, scrollBuffer, tileWidth, step * tileHeight);
                }
                for (int row = bottom - 1; row >= top; row--) {
                    drawTile(g, left, row, left, top);
                }
                viewColumn = left;
            } else if (viewRow < top) {
                drawImageIfPresent(g, mapBuffer, 0, -tileHeight);
                for (int column = right - 1; column >= left; column--) {
                    drawTile(g, column, lastRow, left, top);
                }
                viewRow = top;
            } else if (viewRow > top) {
                for (int step = this.level; step >= 0; step--) {
                    scrollGraphics.fillRect(0, 0, width, height);
                    drawImageIfPresent(scrollGraphics, mapBuffer, 0, -step * tileHeight);
                    drawImageIfPresent(g, scrollBuffer, 0, (step + 1) * tileHeight);
                }
                for (int column = right - 1; column >= left; column--) {
                    drawTile(g, column, top, left, top);
                }
                viewRow = top;
            }
        }
    }

    public void drawTile(Graphics g, int column, int row, int left, int top) {
        // Cells outside the map are skipped and keep whatever the buffer held.
        if (column < columns && row < mapRows && column >= 0 && row >= 0) {
            int x = (column - left) * tileWidth;
            int y = (row - top) * tileHeight;
            g.setColor(0);
            g.fillRect(x, y, tileWidth, tileHeight);
            // A tile value v draws enemyImages[v - 1], and 0 means empty. Layer 1 is drawn over
            // layer 0.
            if (tileAt(column, row, 0) != 0) {
                drawImageIfPresent(g, enemyImages[tileAt(column, row, 0) - 1], x, y);
            }
            if (tileAt(column, row, 1) > 0) {
                drawImageIfPresent(g, enemyImages[tileAt(column, row, 1) - 1], x, y);
            }
        }
    }

    public void redrawMapBuffer() {
        Graphics g = mapBuffer.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
        int left = firstVisibleColumn();
        int top = firstVisibleRow();
        int cols = visibleColumns();
        int bottom = top + visibleRows();
        int right = left + cols;
        for (int row = bottom - 1; row >= top; row--) {
            for (int column = right - 1; column >= left; column--) {
                drawTile(g, column, row, left, top);
            }
        }
        viewColumn = left;
        viewRow = top;
    }

    public void drawMap(Graphics g) {
        // With cameraX at or below zero this leaves the sub-tile remainder. For cameraX -37 and
        // tileWidth 16 it gives -37 + 32 = -5.
        int x = cameraX + Math.abs(cameraX) / tileWidth * tileWidth;
        int y = cameraY + Math.abs(cameraY) / tileHeight * tileHeight;
        drawImageIfPresent(g, mapBuffer, x, y);
    }

    public int findCacheIndex(int first, int second) {
        // Scans a fixed 30 slots, so cacheA must have at least 30 entries.
        for (int i = 0; i < 30; i++) {
            if (cacheA[i] == first || cacheA[i] == second) {
                return i;
            }
        }
        return -1;
    }

    public void drawImageText(Graphics g, Image img, String txt, int x, int y, int w, int h) {
        Object data = null;
        int display = 0;
        int i = 0;
        int temp = 0;
        int i_index = 0;
        int clip_back_x = g.getClipX();
        int clip_back_y = g.getClipY();
        int clip_back_w = g.getClipWidth();
        int clip_back_h = g.getClipHeight();

        for (int j = 0; j < txt.length(); j++) {
            // A one-character string's hashCode is its char code, so '0' selects the first glyph
            // of the strip. Each glyph is w wide and characters advance by w + h. '3' with w 7
            // shifts the strip left by 21.
            int value = txt.substring(j, j + 1).hashCode();
            // '*' is drawn as the glyph after '9'
            if (value == 42) {
                value = 58;
            }
            g.setClip(x + j * (w + h), y, w, img.getHeight());
            drawImageIfPresent(g, img, x + j * (w + h) - (value - 48) * w, y);
        }
        g.setClip(clip_back_x, clip_back_y, clip_back_w, clip_back_h);
    }

    public void drawBackground(Graphics g) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(backgroundImage, 0, 0, 20);
    }

    public void drawHud(Graphics g, boolean drawPanel) {
        int backImgHeight = backgroundImage3.getHeight();
        int iconH = iconImages[0].getHeight();

        drawPanel(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, drawPanel);
        g.drawImage(backgroundImage3, 0, SCREEN_HEIGHT - backImgHeight, 20);

        g.drawImage(iconImages[0], 13, SCREEN_HEIGHT - iconH, 20);
        g.drawImage(iconImages[1], SCREEN_WIDTH - iconImages[1].getWidth() - 13, SCREEN_HEIGHT - iconH, 20);

        g.drawImage(numberImages[1], 99, SCREEN_HEIGHT - backImgHeight / 2, 20);
        g.drawImage(numberImages[3], 118, SCREEN_HEIGHT - backImgHeight / 2, 20);

        // This clip is still in effect after drawHud returns.
        g.setClip(0, 0, 176, 204);
        g.drawImage(heartImage, 0, 0, 20);
    }

    public void handleEvent(int eventType, int code) {
        switch (eventType) {
            case 0:
                screenState = 45;
                repaint();
                break;
            case 1: {
                // The reply is ';'-separated. Fields 2 to 4 are ranking lists
                // "count,name,score,...", and field 5 holds the three titles. "2,amy,50,bob,40"
                // fills two entries. The count is capped at 10, unfilled entries stay "***" and
                // "0", and a name "null" shows as "***".
                String ss = new String(musicPlayer.data, 0, musicPlayer.data.length).trim();
                String[] mys = new String[3];
                for (int i = 0; i < 3; i++) {
                    mys[i] = splitField(ss, i + 2, ";");
                    for (int j = 0; j < 10; j++) {
                        rankNames[i][j] = "***";
                        rankScores[i][j] = "0";
                    }
                    int sx = Integer.valueOf(splitField(mys[i], 1, ",")).intValue();
                    System.out.println("sx=" + sx);
                    if (sx > 10) {
                        sx = 10;
                    }
                    for (int j2 = 0; j2 < sx; j2++) {
                        rankNames[i][j2] = splitField(mys[i], (j2 * 2) + 2, ",");
                        if (rankNames[i][j2] != null && rankNames[i][j2].compareTo("null") == 0) {
                            rankNames[i][j2] = "***";
                        }
                        rankScores[i][j2] = splitField(mys[i], (j2 * 2) + 3, ",");
                    }
                    String myStr = splitField(ss, 5, ";");
                    System.out.println("myStr=" + myStr);
                    rankTitles[0] = splitField(myStr, 1, ",");
                    rankTitles[1] = splitField(myStr, 2, ",");
                    rankTitles[2] = splitField(myStr, 3, ",");
                }
                screenState = 47;
                break;
            }
            case 3:
            case 101:
                // The flag is static, so only the first such event starts the download, and it
                // returns without changing state. Later events switch the state to 46.
                if (!NetLoader.started) {
                    NetLoader.started = true;
                    musicPlayer.startDownload();
                    return;
                }
                screenState = 46;
                break;
            default:
                break;
        }
    }
}
