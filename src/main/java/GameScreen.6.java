import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameCanvas implements Runnable, CommandListener {
    static final String[] STAT_NAMES = {"\u7ecf\u9a8c", "\u7b49\u7ea7", "\u91d1\u94b1"};
    /**
     * Icon positions for the skill screen, indexed by skill; X and Y must keep the same length.
     */
    static final int[] SKILL_ICON_X = {50, 50, 99, 86, 86, 112, 112, 112};
    static final int[] SKILL_ICON_Y = {67, 93, 37, 66, 93, 66, 93, 120};
    /**
     * Values shown beside STAT_NAMES, one per entry.
     */
    public static int[] statValues = new int[3];
    public static int rankCategory;
    String[] playerRanks = new String[3];
    String[][] rankNames = new String[3][10];
    String[][] rankScores = new String[3][10];
    static byte state;
    byte previousState;
    static final int NONE = 0;
    static ResourceLoader resources;
    Image equipImage;
    Image skillTreeImage;
    Image lockedSkillImage;
    public Image[] loadingFrames;
    public Image[] scoreButtons;
    Image goldIcon;
    Image tabImage;
    Image scoreTitleImage;
    Image scoreLineImage;
    Image scoreHeaderImage;
    Image digitsImage;
    Image arrowImage;
    int bottomBarHeight;
    /**
     * Three tint slots, each starting with a one-element placeholder that must be replaced before
     * drawTintedImage uses the slot.
     */
    static int[][] maskPixels = new int[3][1];
    static int[][] pixelBuffers = new int[3][1];
    static int[] blockWidths = new int[3];
    static int[] blockHeights = new int[3];
    int introStep;
    int blinkCounter;
    static Unit player;
    static Vector units = new Vector();
    static Vector effects = new Vector();
    int cameraX;
    int cameraY;
    int[] values;
    int mapColumns;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int waitTicks;
    boolean roaming;
    boolean chasing;
    int splashTicks;
    int messageTicks;
    int walkableCell;
    String[] actionLabels;
    String rankingLabel;
    boolean showMenuBar = true;
    boolean showMinimap = false;
    String noticeText = "";
    static byte[] skillLevels;
    public static String playerName = "player";
    Menu menuBar;
    Menu systemMenu;
    Menu systemSubMenu;
    Menu popupMenu;
    Menu screenMenu;
    Menu itemActionMenu;
    Menu skillActionMenu;
    Menu itemMenu;
    Menu itemInfoMenu;
    Menu itemCountMenu;
    Menu skillMenu;
    Menu choiceMenu;
    Menu dialogBox;
    Menu statusBox;
    Menu introMenu;
    Menu extraMenu;
    Menu statMenu;
    Menu hintBox;
    Menu confirmMenu;
    int menuCursor;
    String mapName;
    private static int loadProgress;
    public int loadTotal;
    public static int inputDelay;
    Image splashImage1;
    Image splashImage2;
    Image splashImage3;

    public boolean moveEnemy(Unit the_unit) {
        the_unit.tick();
        if (!the_unit.playing)
            return false;
        // Distances are measured in whole tiles; the enemy only reacts to a player between one and
        // four tiles away along one axis.
        int columnDistance = Math.abs(the_unit.posX - player.posX) / tileWidth;
        int rowDistance = Math.abs(the_unit.posY - player.posY) / tileHeight;
        byte lastState = the_unit.stateCode;
        // Horizontal range takes priority; the vertical branch runs only when the column distance
        // is out of range.
        if (columnDistance > 4 || columnDistance <= 0) {
            if (rowDistance <= 4 && rowDistance > 0) {
                if (the_unit.posY > player.posY) {
                    // Face the player: 3 when below, 1 when above. Equal rows leave the facing
                    // unchanged.
                    the_unit.setFacing(3);
                } else if (the_unit.posY < player.posY)
                    the_unit.setFacing(1);
                if (PAD_RIGHT.nextInt() % 2 == 1)
                    if (the_unit.attackMin > 0 && the_unit.hp >= 5000)
                        the_unit.startAction((byte) 3, 2000 - the_unit.attackMin * 2);
            }
        } else {
            if (the_unit.posX > player.posX) {
                // Face the player: 2 when to the right, 4 when to the left.
                the_unit.setFacing(2);
            } else if (the_unit.posX < player.posX)
                the_unit.setFacing(4);
            if (PAD_RIGHT.nextInt() % 3 == 1)
                if (the_unit.attackMin > 0 && the_unit.hp >= 1000)
                    the_unit.startAction((byte) 3, 2000 - the_unit.attackMin * 2);
        }
        // A blocked path is handled differently for wandering and chasing units.
        if (!canPlace(the_unit)) {
            if (roaming || !chasing) {
                randomlyTurn(the_unit, 1);
                if (canPlace(the_unit))
                    stepAnimation(the_unit);
            } else {
                // While waitTicks is positive a chasing enemy stays put, may start action 1, and
                // this is the only path that returns true.
                if (waitTicks > 0) {
                    if (PAD_RIGHT.nextInt() % 3 == 1 && the_unit.attackMin > 0)
                        the_unit.startAction((byte) 1, 200);
                    return true;
                }
                // Undo any state change made by the attack decision above before turning away.
                the_unit.stateCode = lastState;
                randomlyTurn(the_unit, 1);
                return false;
            }
        } else {
            stepAnimation(the_unit);
        }
        if (the_unit.playing)
            randomlyTurn(the_unit, 30);
        return false;
    }

    private void returnToPreviousState() {
        menuCursor = 0;
        screenMenu = null;
        // Blocks input for a few ticks so the key that closed the menu is not also handled by the
        // screen returned to.
        inputDelay = 3;
        // Returning to the same state would leave the screen stuck, so state 11 is used instead.
        if (state == previousState) {
            state = 11;
        } else {
            state = previousState;
        }
        repaintNow();
    }

    /**
     * Paint dispatches on state; several states change fields or state here, so drawing order and
     * frequency matter.
     */
    public void paint(Graphics g) {
        g.setFont(GameCanvas.FONT);
        switch (state) {
            case 13: {
                if (loadingFrames == null) {
                    loadingFrames = splitFrames(resources.loadImage("/m5.png"), 21, 22);
                }
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
                g.setColor(0x00ffffff);
                String label = "\u52a0\u8f7d\u4e2d";
                int textX = (GameCanvas.WIDTH - GameCanvas.FONT.stringWidth(label)) / 2;
                g.drawString(label, textX - 10, GameCanvas.HEIGHT / 2 - 20, 20);
                // Return before dividing; with no total known only the label is shown.
                if (loadTotal <= 0) {
                    return;
                }
                // Percent is clamped because progress may run past the total; 7 of 20 gives 35.
                int percent = 100 * loadProgress / loadTotal;
                if (percent >= 100)
                    percent = 100;
                g.drawString(new StringBuffer().append(percent).append("%").toString(), textX + 39,
                        GameCanvas.HEIGHT / 2 - 20, 20);
                g.drawRect(18, 150, 140, 13);
                g.setColor(0x00ff0000);
                // The bar spans 138 pixels inside the 140 wide frame; 10 of 20 gives 69.
                int barWidth = loadProgress * 138 / loadTotal;
                if (barWidth > 138)
                    barWidth = 138;
                if (loadTotal > 5) {
                    g.fillRect(19, 151, barWidth, 12);
                    // The four-frame cycle needs at least four loading frames from the sheet.
                    g.drawImage(loadingFrames[loadProgress % 4], barWidth - 4, 144, 0);
                }
                break;
            }
            case 11:
            case 16:
            case 18:
            case 42:
            case 43:
            case 49:
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
                // A zero tile size means no map is loaded yet; the world is skipped but menus and
                // status are still drawn.
                if (tileWidth != 0 && tileHeight != 0 && state != 13) {
                    updateCamera();
                    drawBackdrop(g);
                    int effectCount = effects.size();
                    int index = 0;
                    Object firstEffect = null;
                    // Overlays of effects are drawn beneath the units only when this flag is set.
                    if (GameCanvas.SHOW_TIME_PREVIOUSLY)
                        for (; index < effectCount; index++) {
                            Effect effect =
                                    (Effect) effects.elementAt(index);
                            if (!effect.playing) {
                                effect.renderOverlay(g, cameraX, cameraY);
                            }
                        }
                    int unitCount = units.size();
                    Object firstUnit = null;
                    int[] depths = new int[unitCount];
                    int[] order = new int[unitCount];
                    boolean firstPass = true;
                    // Reads element 0 unguarded, so this branch needs at least one unit in the
                    // list.
                    Unit the_unit = (Unit) units.elementAt(0);
                    depths[0] = the_unit.posY + the_unit.height;
                    order[0] = 0;
                    int swaps = 0;
                    // selection sort by bottom edge so lower units are drawn on top
                    for (int current = 0; current < unitCount; current++) {
                        if (current < unitCount - 1) {
                            int minDepth = depths[current];
                            int minOrder = order[current];
                            int minIndex = current;
                            for (int next = current + 1; next < unitCount; next++) {
                                // Depths and order are filled in lazily while the first row is
                                // scanned, so each unit's bottom edge is read only once per frame.
                                if (firstPass) {
                                    Unit nextUnit = (Unit) units.elementAt(next);
                                    depths[next] = nextUnit.posY + nextUnit.height;
                                    order[next] = next;
                                }
                                if (depths[next] < minDepth) {
                                    minDepth = depths[next];
                                    minOrder = order[next];
                                    minIndex = next;
                                }
                            }
                            firstPass = false;
                            // The swap moves depth and original index together so the two arrays
                            // stay paired.
                            depths[minIndex] = depths[current];
                            depths[current] = minDepth;
                            order[minIndex] = order[current];
                            order[current] = minOrder;
                        }
                        Unit sortedUnit = (Unit) units.elementAt(order[current]);
                        if (sortedUnit.active && isOnScreen(sortedUnit)) {
                            sortedUnit.paint(g, cameraX, cameraY);
                            if (sortedUnit.isShowingMessage()) {
                                sortedUnit.paintMessage(g);
                            }
                        }
                    }
                    for (int effectIndex = 0; effectIndex < effectCount; effectIndex++) {
                        Effect effect =
                                (Effect) effects.elementAt(effectIndex);
                        if (!effect.playing)
                            effect.render(g, cameraX, cameraY);
                    }
                }
                if (menuBar != null) {
                    if (showMenuBar) {
                        menuBar.paint(g);
                    }
                }
                if (popupMenu != null) {
                    popupMenu.paint(g);
                }
                if (statusBox != null)
                    statusBox.paint(g);
                if (hintBox != null) {
                    hintBox.paint(g);
                }
                drawOutlinedText(g, mapName, 2, 2, 0, 255 << 16);
                paintStatus(g);
                // Below 20 ticks the current action label is shown, from 20 to 39 the notice, and
                // from 40 the notice is cleared.
                if (messageTicks < 20) {
                    g.setColor(255 << 16 | 255 << 8 | 255);
                    g.drawString(actionLabels[player.actionChoice],
                            (GameCanvas.WIDTH - GameCanvas.FONT.stringWidth(actionLabels[player.actionChoice])) / 2,
                            GameCanvas.HEIGHT - bottomBarHeight - 4, 20);
                } else if (messageTicks >= 20 && messageTicks < 40) {
                    drawOutlinedText(g, noticeText, GameCanvas.WIDTH - GameCanvas.FONT.stringWidth(noticeText) - 10,
                            GameCanvas.HEIGHT - bottomBarHeight - 10, 0, 255 << 8 | 255 | 255 << 16);
                } else
                    noticeText = "";
                if (showMinimap) {
                    // minimap: two pixels per cell, player marked in red
                    int mapX = GameCanvas.WIDTH / 2 - mapColumns + 45;
                    int mapY = GameCanvas.HEIGHT / 2 - mapRows - 60;
                    g.setColor(255 << 16 | 255 << 8 | 255);
                    for (int row = 0; row < mapRows; row++)
                        for (int column = 0; column < mapColumns; column++) {
                            if (getCellByte(column, row, 0) == walkableCell) {
                                g.fillRect(column * 2 + mapX, row * 2 + mapY, 1, 1);
                            }
                        }
                    g.setColor(255 << 16);
                    // Player position is divided by 16, so the marker lines up with the cells only
                    // for 16 pixel tiles; posX 160 lands 20 pixels in.
                    g.fillRect(player.posX / 16 * 2 + mapX,
                            player.posY / 16 * 2 + mapY, 3, 3);
                }
                break;
            case 100:
                g.setColor(255 << 16 | 255 << 8 | 255);
                g.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
                // Tick 0 shows only the white background; ticks 1 to 17, 18 to 35 and 36 onwards
                // show the three splash images centred.
                if (splashTicks >= 1 && splashTicks < 18)
                    g.drawImage(splashImage1, GameCanvas.WIDTH / 2, GameCanvas.HEIGHT / 2,
                            1 | 2);
                else if (splashTicks >= 18 && splashTicks < 36)
                    g.drawImage(splashImage2, GameCanvas.WIDTH / 2, GameCanvas.HEIGHT / 2,
                            1 | 2);
                else if (splashTicks >= 36)
                    g.drawImage(splashImage3, GameCanvas.WIDTH / 2, GameCanvas.HEIGHT / 2,
                            1 | 2);
                break;
            case 40: {
                // The button sheet is split into 27 by 18 frames; frames 0 and 1 are drawn at the
                // lower corners.
                scoreButtons = splitFrames(resources.loadImage("/uc.png"), 27, 18);
                drawBackdrop(g);
                if (menuBar != null) {
                    menuBar.paint(g);
                }
                drawPanel(g, 25, 18, 128, 148, false);
                g.setColor(0x00ff0000);
                String string = "\u7684\u5f97\u5206\u60c5\u51b5";
                g.drawString(formatLabel(playerName, 1, " "),
                        (GameCanvas.WIDTH - GameCanvas.FONT.stringWidth(formatLabel(playerName, 1, " "))) / 2, 25, 20);
                g.drawString(string,
                        (GameCanvas.WIDTH - GameCanvas.FONT.stringWidth(string)) / 2, 43, 20);
                g.drawLine(27, 62, 150, 62);
                g.setColor(255 << 16 | 255 << 8 | 255);
                // statValues is parallel to STAT_NAMES; both hold three entries.
                for (int i = 0; i < 3; i++) {
                    g.drawString(STAT_NAMES[i], 33, 70 + i * 20, 20);
                    g.drawString(Integer.toString(statValues[i]), 100,
                            70 + i * 20, 20);
                }
                g.drawImage(scoreButtons[0], 33, 142, 20);
                g.drawImage(scoreButtons[1], 120, 142, 20);
                paintStatus(g);
                break;
            }
            case 38:
            case 41:
            case 48:
            case 50:
            case 104:
                paintFrame(g);
                if (state == 104) {
                    extraMenu.paint(g);
                }
                if (dialogBox != null) {
                    dialogBox.paint(g);
                }
                if (hintBox != null) {
                    hintBox.paint(g);
                }
                if (choiceMenu != null) {
                    choiceMenu.paint(g);
                }
                if (confirmMenu != null) {
                    confirmMenu.paint(g);
                }
                break;
            case 44:
                drawBackdrop(g);
                if (menuBar != null) {
                    menuBar.paint(g);
                }
                if (statMenu != null) {
                    statMenu.paint(g);
                }
                paintStatus(g);
                break;
            case 101: {
                paintFrame(g);
                // blinkCounter cycles 0 to 3: the arrow bobs by that many pixels and the text is
                // hidden when it is 0, one frame in four.
                if (blinkCounter++ >= 3) {
                    blinkCounter = 0;
                }
                if (arrowImage != null)
                    g.drawImage(arrowImage, GameCanvas.WIDTH - 10,
                            GameCanvas.HEIGHT + blinkCounter - 18, 20);
                g.setColor(255 << 16 | 255 << 8 | 255);
                g.setFont(GameCanvas.FONT);
                String string = "\u6309\u4efb\u610f\u952e\u5f00\u59cb\uff01";
                if (blinkCounter >= 1)
                    g.drawString(string,
                            (GameCanvas.WIDTH - GameCanvas.FONT.stringWidth(string)) / 2, 120, 20);
                break;
            }
            case 45: {
                String string_2_ = "\u7f51\u7edc\u8fde\u63a5\u4e2d...";
                drawPanel(g, 0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT, false);
                g.setColor(255 << 16 | 255 << 8 | 255);
                g.drawString(string_2_,
                        (GameCanvas.WIDTH - GameCanvas.FONT.stringWidth(string_2_)) / 2, GameCanvas.HEIGHT / 2, 20);
                // Requests another paint so this screen keeps redrawing while it is shown.
                repaint();
                break;
            }
            case 17:
                drawBackdrop(g);
                if (menuBar != null) {
                    menuBar.paint(g);
                }
                if (blinkCounter++ >= 3)
                    blinkCounter = 0;
                drawPanel(g, 25, 28, 128, 138, false);
                systemMenu.paint(g);
                // The submenu is drawn only while entry 7 of the system menu is selected.
                if (systemMenu.selection == 7) {
                    systemSubMenu.paint(g);
                }
                if (arrowImage != null) {
                    g.drawImage(arrowImage, 28, 149 + blinkCounter, 20);
                }
                paintStatus(g);
                break;
            case 102:
                // Steps 0 and 2 clear to black and draw the intro menu; other steps leave the
                // previous frame.
                if (introStep == 0 || introStep == 2) {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
                    introMenu.paint(g);
                }
                // Repaints continuously while the intro runs.
                repaint();
                break;
            case 47: {
                drawPanel(g, 0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT, false);
                int count = STAT_NAMES.length;
                String[] strings = new String[count];
                for (int i = 0; i < count; i++) {
                    strings[i] = STAT_NAMES[i];
                }
                // Builds the stat menu and switches to state 44, so this frame shows only the
                // panel and the menu appears on the next paint.
                statMenu = new Menu("\u8bf7\u9009\u62e9", strings,
                        22, 25, count, 1, 42);
                statMenu.init();
                statMenu.reset();
                statMenu.setVisible(true);
                state = 44;
                break;
            }
            case 24:
                goldIcon = resources.loadImage("/mn.png");
                tabImage = resources
                        .loadImage("/tt.png");
                drawBackdrop(g);
                if (menuBar != null && showMenuBar) {
                    menuBar.paint(g);
                }
                drawPanel(g, 25, 28, 64, 139, false);
                drawPanel(g, GameCanvas.WIDTH / 2, 28, 64, 139, false);
                drawImageIfPresent(g, equipImage, 32, 38);
                g.setColor(255 << 16 | 255 << 8);
                g.drawImage(tabImage, GameCanvas.WIDTH / 2 + 6, 130, 20);
                g.drawImage(goldIcon, 32, 146, 20);
                g.drawString(String.valueOf(player.maxMagic), 48, 150, 20);
                itemMenu.paint(g);
                if (itemInfoMenu != null) {
                    itemInfoMenu.paint(g);
                }
                if (itemCountMenu != null) {
                    itemCountMenu.paint(g);
                }
                if (itemActionMenu != null) {
                    itemActionMenu.paint(g);
                }
                paintStatus(g);
                break;
            case 28:
                drawBackdrop(g);
                if (menuBar != null) {
                    menuBar.paint(g);
                }
                drawPanel(g, 25, 28, 128, 138, false);
                drawImageIfPresent(g, skillTreeImage, GameCanvas.WIDTH / 2 - 39, 37);
                g.setColor(255 << 16 | 255 << 8 | 255);
                g.drawString("\u6280\u80fd\u70b9:" + player.level, 35, 135, 20);
                skillMenu.paint(g);
                // skillLevels must have no more entries than SKILL_ICON_X and SKILL_ICON_Y; a
                // level of zero or below gets the locked overlay.
                for (int i_17_ = 0; i_17_ < skillLevels.length; i_17_++) {
                    if (skillLevels[i_17_] <= 0) {
                        drawImageIfPresent(g, lockedSkillImage, SKILL_ICON_X[i_17_], SKILL_ICON_Y[i_17_]);
                    }
                }
                if (skillActionMenu != null) {
                    skillActionMenu.paint(g);
                }
                paintStatus(g);
                break;
            case 14:
                if (screenMenu != null) {
                    screenMenu.paint(g);
                }
                break;
            case 39:
                if (menuBar == null && popupMenu == null) {
                    if (dialogBox != null) {
                        paintFrame(g);
                        paintOverlay(g, true);
                        break;
                    }
                    drawBackdrop(g);
                    paintOverlay(g, true);
                    break;
                }
                drawBackdrop(g);
                if (menuBar != null) {
                    menuBar.paint(g);
                }
                if (popupMenu != null) {
                    popupMenu.paint(g);
                }
                paintOverlay(g, true);
                break;
            case 46: {
                drawPanel(g, 0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT, false);
                String string = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff01";
                g.setColor(255 << 16 | 255 << 8 | 255);
                g.drawString(string,
                        (GameCanvas.WIDTH - GameCanvas.FONT.stringWidth(string)) / 2, GameCanvas.HEIGHT / 2, 20);
                repaint();
                break;
            }
            case 51: {
                scoreTitleImage = resources.loadImage("/scte.png");
                scoreLineImage = resources.loadImage("/scli.png");
                scoreHeaderImage = resources.loadImage("/scre.png");
                digitsImage = resources.loadImage("/num.png");
                drawPanel(g, 0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT, false);
                g.drawImage(scoreHeaderImage, (GameCanvas.WIDTH - scoreHeaderImage.getWidth()) / 2, 10, 20);
                int width = scoreLineImage.getWidth();
                // The separator image is repeated as many whole times as fit the screen width,
                // with two pixel gaps.
                int tiles = GameCanvas.WIDTH / width;
                for (int i = 0; i < tiles; i++) {
                    drawImageIfPresent(g, scoreLineImage, 2 + i * (width + 2), 24);
                }
                g.drawImage(scoreTitleImage, 18, 28, 20);
                // Ten ranking rows, 14 pixels apart; both tables need all ten entries filled for
                // rankCategory.
                for (int i = 0; i < 10; i++) {
                    drawDigits(g, digitsImage, new StringBuffer().append(i + 1).append("").toString(), 23, 42 + i * 14, 6, 0);
                    drawDigits(g, digitsImage, rankNames[rankCategory][i], 50, 42 + i * 14, 6, 0);
                    drawDigits(g, digitsImage, rankScores[rankCategory][i], 125, 42 + i * 14, 6, 0);
                }
                for (int i = 0; i < tiles; i++) {
                    drawImageIfPresent(g, scoreLineImage, 2 + i * (width + 2), 178);
                }
                g.setColor(255 << 16 | 255 << 8 | 255);
                g.drawString(new StringBuffer().append(rankingLabel).append("   \u7b2c").append(playerRanks[rankCategory])
                        .append("\u540d").toString(), 23, 186, 20);
                break;
            }
            case 52: {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
                // The text is wrapped to the screen width and each line centred 15 pixels apart.
                String[] lines = wrapText("\u6e38\u620f\u6682\u505c\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\n\n\n\u5982\u679c\u60a8\u5728\u6253\u7535\u8bdd\uff0c\u8bf7\u5728\n\u6302\u65ad\u7535\u8bdd\u540e\u8fd4\u56de\u6e38\u620f\uff01\n",
                        GameCanvas.WIDTH);
                g.setFont(GameCanvas.FONT);
                for (int i = 0; i < lines.length; i++) {
                    drawOutlinedText(g, lines[i], (GameCanvas.WIDTH - GameCanvas.FONT.stringWidth(lines[i])) / 2,
                            80 + i * 15, 255 << 16 | 255 << 8, 0);
                }
                break;
            }
            default:
                break;
        }
    }

    // Tints a screen-sized block of the source image through the mask of the given block slot;
    // returns it as a new image or draws it directly.
    public Image drawTintedImage(Graphics g, Image sourceImage, Image auxImage, int x, int y, int offtX, int offtY, int tintColor, int tintIdAnim, boolean paintColorMatch) {
        // The block must lie wholly on screen with a one pixel margin; otherwise nothing is read
        // or drawn and null is returned.
        if (x < 0 || y < 0 || x > GameCanvas.WIDTH - blockWidths[tintIdAnim] - 1 || y > GameCanvas.HEIGHT - blockHeights[tintIdAnim] - 1)
            return null;
        // Each slot's pixel and mask buffers must already hold at least blockWidths * blockHeights
        // entries; the one-element arrays they start with are too short.
        int[] imageRgb = pixelBuffers[tintIdAnim];
        sourceImage.getRGB(imageRgb, 0, blockWidths[tintIdAnim], x + offtX, y + offtY, blockWidths[tintIdAnim], blockHeights[tintIdAnim]);
        int[] rgbAnimCurr = maskPixels[tintIdAnim];
        // The loop below is unrolled ten pixels at a time, so the count is rounded down to a
        // multiple of ten. For a 33 by 7 block that is 230 of 231 pixels; the last width*height %
        // 10 pixels keep the source colour untinted.
        int rgbLen = blockWidths[tintIdAnim] * blockHeights[tintIdAnim] / 10 * 10;
        for (int i = 0; i < rgbLen; i += 10) {
            // A mask entry equal to timeCount makes the pixel fully transparent; any other entry
            // tints it, with the strength taken from the entry's upper 16 bits.
            if (rgbAnimCurr[i] != timeCount) {
                imageRgb[i] = tintPixel(imageRgb[i], tintColor, rgbAnimCurr[i] >> 16);
            } else {
                imageRgb[i] = 0;
            }
            if (rgbAnimCurr[i + 1] != timeCount) {
                imageRgb[i + 1] = tintPixel(imageRgb[i + 1], tintColor, rgbAnimCurr[i + 1] >> 16);
            } else {
                imageRgb[i + 1] = 0;
            }
            if (rgbAnimCurr[i + 2] != timeCount) {
                imageRgb[i + 2] = tintPixel(imageRgb[i + 2], tintColor, rgbAnimCurr[i + 2] >> 16);
            } else {
                imageRgb[i + 2] = 0;
            }
            if (rgbAnimCurr[i + 3] != timeCount) {
                imageRgb[i + 3] = tintPixel(imageRgb[i + 3], tintColor, rgbAnimCurr[i + 3] >> 16);
            } else {
                imageRgb[i + 3] = 0;
            }
            if (rgbAnimCurr[i + 4] != timeCount) {
                imageRgb[i + 4] = tintPixel(imageRgb[i + 4], tintColor, rgbAnimCurr[i + 4] >> 16);
            } else {
                imageRgb[i + 4] = 0;
            }
            if (rgbAnimCurr[i + 5] != timeCount) {
                imageRgb[i + 5] = tintPixel(imageRgb[i + 5], tintColor, rgbAnimCurr[i + 5] >> 16);
            } else {
                imageRgb[i + 5] = 0;
            }
            if (rgbAnimCurr[i + 6] != timeCount) {
                imageRgb[i + 6] = tintPixel(imageRgb[i + 6], tintColor, rgbAnimCurr[i + 6] >> 16);
            } else {
                imageRgb[i + 6] = 0;
            }
            if (rgbAnimCurr[i + 7] != timeCount) {
                imageRgb[i + 7] = tintPixel(imageRgb[i + 7], tintColor, rgbAnimCurr[i + 7] >> 16);
            } else {
                imageRgb[i + 7] = 0;
            }
            if (rgbAnimCurr[i + 8] != timeCount) {
                imageRgb[i + 8] = tintPixel(imageRgb[i + 8], tintColor, rgbAnimCurr[i + 8] >> 16);
            } else {
                imageRgb[i + 8] = 0;
            }
            if (rgbAnimCurr[i + 9] != timeCount) {
                imageRgb[i + 9] = tintPixel(imageRgb[i + 9], tintColor, rgbAnimCurr[i + 9] >> 16);
            } else {
                imageRgb[i + 9] = 0;
            }
        }
        // With paintColorMatch the tinted pixels become a new image with alpha and g is not
        // touched; otherwise they are drawn at x, y and null is returned.
        if (paintColorMatch) {
            return Image.createRGBImage(imageRgb, blockWidths[tintIdAnim], blockHeights[tintIdAnim], true);
        } else {
            g.drawRGB(imageRgb, 0, blockWidths[tintIdAnim], x, y, blockWidths[tintIdAnim], blockHeights[tintIdAnim], true);
            return null;
        }
    }

    public void drawImageAtCamera(Graphics g, Image sourceImage, Image auxImage, int x, int y, int tintColor, int tintIdAnim, boolean paintToAnim) {
        if (paintToAnim) {
            // Source offset is -(cameraX + |cameraX / tileWidth * tileWidth|). With cameraX 40 and
            // tileWidth 16 that is -(40 + 32) = -72; with cameraX -40 it is -(-40 + 32) = 8.
            // tileWidth and tileHeight must be nonzero here.
            drawTintedImage(g, sourceImage, auxImage, x, y, -1 * (GameHolder.instance.cameraX + Math.abs(GameHolder.instance.cameraX / GameHolder.instance.tileWidth * GameHolder.instance.tileWidth)), -1 * (GameHolder.instance.cameraY + Math.abs(GameHolder.instance.cameraY / GameHolder.instance.tileHeight * GameHolder.instance.tileHeight)), tintColor, tintIdAnim, false);
        }
    }

    public static void drawImageAtCameraAlways(Graphics g, Image sourceImage, Image auxImage, int x, int y, int tintColor, int tintIdAnim) {
        // Same camera offset as drawImageAtCamera, but there is no flag check, so the block is
        // always handed on.
        drawTintedBlock(g, sourceImage, auxImage, x, y, -1 * (GameHolder.instance.cameraX + Math.abs(GameHolder.instance.cameraX / GameHolder.instance.tileWidth * GameHolder.instance.tileWidth)), -1 * (GameHolder.instance.cameraY + Math.abs(GameHolder.instance.cameraY / GameHolder.instance.tileHeight * GameHolder.instance.tileHeight)), tintColor, tintIdAnim, false, false);
    }
}
