import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable, CommandListener {
  static final String[] mainMenuItems = { "开始游戏", "帮助信息", "游戏设置", "退出游戏" };
  static final String[] charMenuItems = { "人物", "装备", "技能", "帮助" };
  static final String[] pauseMenuItems = { "返回游戏", "游戏帮助", "游戏设置", "保存退出" };
  static final String[] helpMenuItems = { "帮 助", "操 作", "关 于" };
  static final String[] optionLabels = { "音效:", "光影:", "提示:" };
  static final String[] useDropItems = { "使用", "丢弃" };
  static final String[] equipDropItems = { "卸下", "丢弃" };
  static final String[] buyCancelItems = { "买进", "取消" };
  static final String[] sellCancelItems = { "卖出", "取消" };
  static final String[] upgradeLabels = { "可以升级", "最高级别", "暂时不能升级" };
  static final int[] cellWidths = { 12, 14, 12, 13, 12, 16, 13, 13 };
  static final int[] skillOrder = { 2, 0, 3, 5, 1, 4, 6, 7 };
  static final int[] gridSlots = { 13, 15, 14, 14, 17, 16, 15 };
  public static Downloader musicPlayer = new Downloader();
  static byte screenState;
  public static boolean keyCancelHeld;
  public static boolean firePressed;
  public static boolean battleFlag;
  public static boolean keyOkHeld;
  public static boolean paused;
  public static boolean dialogOpen;
  public static boolean gameOver;
  public static final int FLAG_BIT = 16384;
  static ResourceLoader dataLoader;
  static ResourceLoader imageLoader;
  Image bottomIcon;
  Image bgImage;
  Image barImage;
  Image cursorImage2;
  public Image[] frameImages;
  public Image[] itemImages;
  Image heartImage;
  Image arrowImage;
  Image coinImage;
  Image magicImage;
  Image menuImage;
  Image cursorImage;
  Image borderImage;
  static Image mapBuffer;
  static Image overlayImage;
  int mapWidth;
  int mapHeight;
  public static byte[] flags = new byte[4];
  byte[] collisionMap;
  Image[] enemyImages;
  static Unit player;
  static Vector activeEntities = new Vector();
  static Vector effects = new Vector();
  /**
   * This must stay 2. getCellValue uses a fixed stride of 2 and the header parser skips columns *
   * mapRows * bytesPerCell bytes.
   */
  byte bytesPerCell = 2;
  int cameraX;
  int cameraY;
  String playerName;
  String[] cellNames;
  int[] cellIds;
  int columns;
  int mapRows;
  int tileWidth;
  int tileHeight;
  int experience;
  int level;
  int chaseTimer;
  int hoverCell;
  boolean blockedFlag;
  int readPos;
  int messageTimer;
  String currentMap;
  int pieceIndex2;
  int baseTurn;
  int emptyTile;
  boolean bottomOpen;
  public static boolean autoSave;
  boolean firstRun2 = true;
  boolean musicEnabled = false;
  static byte[] cacheA;
  static byte[] cacheB;
  static byte[] itemCooldowns;
  int attackPower;
  int defensePower;
  int magicPower;
  Menu mainMenu;
  Menu actionBar;
  Menu itemMenu;
  Menu dialogPanel;
  Menu confirmMenu;
  Menu itemInfoMenu;
  Menu bagList;
  Menu equipList;
  Menu pauseMenu;
  Menu gridSprite;
  Menu activeMenu;
  Menu battleMenu;
  Menu levelList;
  Menu introScreen;
  Menu battlePanel;
  Menu helpMenu;
  Menu confirmMenu2;
  Menu aboutMenu;
  public static int activeIndex;
  String defaultTitle;
  public boolean needsRedraw = true;

  public final int getViewCols() {
    // When the map edge lines up exactly with the screen edge, no partial column is visible.
    // Otherwise one extra column is drawn.
    if (columns * tileWidth + cameraX == GameCanvas.SCREEN_WIDTH)
      return experience;
    return experience + 1;
  }

  public final int getViewRows() {
    if (mapRows * tileHeight + cameraY == GameCanvas.SCREEN_HEIGHT)
      return level;
    return level + 1;
  }

  public final byte getCellByte(int x, int y, int layer) {
    // Row-major index: y whole rows of columns, then x.
    return getCellValue(columns * y + x, layer);
  }

  public final byte getCellValue(int index, int layer) {
    // Cells start after the 4-byte header, two bytes per cell, so layer must be 0 or 1. For
    // example, cell 10, layer 1 reads byte 25.
    return (byte)Math.abs(collisionMap[(index * 2 + layer + 4)]);
  }

  public byte readByte() {
    // There is no bounds check. Reading past the data throws ArrayIndexOutOfBoundsException.
    byte result = collisionMap[readPos];
    readPos++;
    return result;
  }

  public void readBytes(byte[] dest) {
    for (int i = 0; i < dest.length; i++) {
      dest[i] = collisionMap[readPos];
      readPos++;
    }
  }

  public boolean updateRecord(String cellFile, String mapFile) {
    // activeIndex stays 4 while loading and becomes 3 only after buffers exist.
    activeIndex = 4;

    cameraY = 0;
    cameraX = 0;
    needsRedraw = true;
    playerName = defaultTitle;

    if (levelList != null) {
      levelList = null;
    }

    cellNames = null;

    clearCache2();
    pieceIndex2 = 0;

    activeEntities.addElement(player);

    player.reset();
    baseTurn = player.velocityX;

    // Header: columns, rows, tile width, tile height; the cell data follows and is skipped here
    readPos = 0;
    collisionMap = dataLoader.loadBytes(cellFile);
    columns = readByte();
    mapRows = readByte();
    tileWidth = readByte();
    tileHeight = readByte();

    // Skips the cell grid, which getCellValue reads in place later. For a 20x15 map that is 600
    // bytes, so the name table starts at byte 604.
    readPos += columns * mapRows * bytesPerCell;

    // Named cells: 16-bit id, length byte, then the name bytes
    byte b = readByte();
    cellNames = new String[b];
    cellIds = new int[b];

    int i = 0;
    for (int k = 0; k < b; k++) {
      // The high byte keeps its sign and the low byte is masked. Bytes 0x01 0x2C give id 300,
      // while a high byte of 0x80 or more gives a negative id.
      int id = readByte() << 8;
      id |= readByte() & 0xFF;
      // Names are limited to 127 bytes and are decoded with the platform default encoding.
      byte len = readByte();
      cellIds[i] = id;
      String name = new String(collisionMap, readPos, len);
      readPos += len;
      cellNames[i] = name;
      i++;
    }

    emptyTile = readByte();

    // Tile frames are cut by tileWidth and tileHeight, so this must come after the header is read.
    loadTiles(mapFile);

    currentMap = mapFile;
    // The screen size in whole tiles, for example 176 / 16 = 11. The buffers get one extra tile
    // column and row so a partly scrolled tile still fits: 12 * 16 = 192 pixels wide.
    experience = GameCanvas.SCREEN_WIDTH / tileWidth;
    level = GameCanvas.SCREEN_HEIGHT / tileHeight;

    mapBuffer = Image.createImage((experience + 1) * tileWidth, (level + 1) * tileHeight);
    overlayImage = Image.createImage((experience + 1) * tileWidth, tileHeight);
    activeIndex = 3;
    return true;
  }

  public void clearCache() {
    effects.removeAllElements();
    enemyImages = null;
    System.gc();
  }

  public void loadTiles(String string) {
    // Old frames and effects are dropped before the new image loads, so both tile sets are never
    // held at once.
    clearCache();
    enemyImages = splitFrames(dataLoader.loadImage(string), tileWidth,
        tileHeight);
    System.gc();
  }

  public int findCellIndex(int id) {
    int n = cellIds.length;
    // Returns the first matching index, or -1 when no entry matches.
    for (int i = 0; i < n; i++)
      if ((id == cellIds[i]) && (cellNames[i] != null))
        return i;
    return -1;
  }

  public boolean isSelectKey(int keyCode) {
    // 53 is the '5' digit key.
    if ((keyCode != -21) && (keyCode != 53) && (keyCode != -20)) {
      return false;
    }
    return true;
  }

  private void processAction() {
    boolean takeAction = false;
    // Nothing happens while an action is already running.
    if (player.actionActive == 0) {
      if ((!canPlace(player)) && (!autoSave) && (!blockedFlag)) {
        Unit other = findPieceById(chaseTimer);
        if ((other != null)
            && (hoverCell >= 0)
            && (hoverCell < columns * mapRows)) {
          if (other.soundRes != null) {
            loadResource(dataLoader, other.soundRes);
          }
          activeIndex = 3;
          return;
        }
      }
      if ((!autoSave) && (getSkillStat(player.actionChoice, 1) != 0)) {
        player.showMessage("这边不行", 500);
        return;
      }

      if ((!takeAction) && (player.actionChoice >= 0)) {
        // The cost is paid only when the player has enough magic. The action starts either way.
        if ((getSkillStat(player.actionChoice, 8) == 1) && (player.magic >= getSkillStat(player.actionChoice, 5))) {
          addHealth(computeSkillCost(player.actionChoice));
        }

        player.startAction((byte)3, getSkillStat(player.actionChoice, 9));
      }
    }
  }

  public void removeSlot(int slot) {
    // The effect is reverted while the slot still holds the item id. -1 then marks the slot empty.
    applyItemEffect(cacheA[slot], 1, slot);
    cacheA[slot] = -1;
    if (bagList != null) {
      bagList.entries[slot] = null;
    }
    cacheB[slot] = 0;
  }

  public void openMainMenu() {
    int len = pauseMenuItems.length;
    // The menu gets a copy, so the static labels are not shared with it.
    String[] buf = new String[len];
    for (int k = 0; k < len; k++) {
      buf[k] = pauseMenuItems[k];
    }
    dialogPanel = new Menu(null, buf, 22, 12, len, 1, 66);
    dialogPanel.centerOnScreen();
    dialogPanel.refresh();
    dialogPanel.setActive(true);

    screenState = 18;
  }

  public void keyPressed(int keyCode) {
    // All input is ignored while paused.
    if (paused)
      return;
    switch (screenState)
    {
    case 11:
      switch (keyCode)
      {
      case -22:
      {
        firstRun2 = true;
        Image[] images = splitFrames(imageLoader.loadImage("/i.png"), 16, 16);
        mainMenu = new Menu(images, (GameCanvas.SCREEN_WIDTH - 90) / 2, GameCanvas.SCREEN_HEIGHT - 75, 1, 4);
        mainMenu.arrangeIcons();
        mainMenu.cellWidth = 18;
        mainMenu.cellHeight = 18;
        mainMenu.captions = charMenuItems;
        mainMenu.refresh();
        screenState = 16;
        break;
      }
      case -21:
        openMainMenu();
        break;
      case -20:
        processAction();
        break;
      case -6:
        firePressed = true;
        break;
      case -5:
        keyOkHeld = true;
        break;
      case -2:
        battleFlag = true;
        break;
      case -1:
        keyCancelHeld = true;
        break;
      case 35:
        if (findItemSlot(2, 3) > -1) {
          removeSlot(magicPower);
          refreshSlots();
        }
        break;
      case 42:
        if (findItemSlot(0, 1) > -1) {
          removeSlot(defensePower);
          refreshSlots();
        }
        break;
      case 48:
        musicEnabled = (!musicEnabled);
        break;
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      {
        // Keys 1..8 pick a skill slot
        int slot = keyCode - 49;
        if (itemCooldowns[slot] > 0) {
          player.actionChoice = slot;
          bottomIcon = frameImages[player.actionChoice];
          messageTimer = 0;
          processAction();
          break;
        }
        player.showMessage("魔法不足", 500);
        break;
      }
      default:
        break;
      }
      break;
    case 12:
      activeIndex = 3;
      screenState = 11;
      break;
    case 14:
      if ((keyCode != -20) && (keyCode != -21) && (keyCode != -22)) {
        break;
      }
      toggleScreenState();
      break;
    case 16:
      mainMenu.handleKey(keyCode);
      if (keyCode == -22) {
        mainMenu = null;
        screenState = 11;
      }
      break;
    case 17:
      if (actionBar.state == 3) {
        if ((keyCode == -1) || (keyCode == -6)) {
          itemMenu.handleKey(keyCode);
        }
        if ((keyCode == -5) || (keyCode == 53) || (keyCode == -20)) {
          handleMenuSelection(itemMenu, 0, itemMenu.getSelected());
        }
      }

      if (keyCode == -21) {
        if (actionBar.state == 7) {
          actionBar.state = 3;
          actionBar.previousState = 7;
          itemMenu.refresh();
          break;
        }
        actionBar.state = 7;
        actionBar.previousState = 0;
        actionBar.refresh();
        break;
      }
      if (keyCode == -22) {
        actionBar = null;
        itemMenu = null;
        screenState = 16;
        mainMenu.refresh();
      }
      break;
    case 18:
      dialogPanel.handleKey(keyCode);
      if (keyCode == -22) {
        dialogPanel = null;
        screenState = 11;
      }
      break;
    case 24:
      if (confirmMenu != null) {
        confirmMenu.handleKey(keyCode);
        if (keyCode == -22) {
          // Arrays compare by reference here. The menu must have been built with the static array
          // itself, not a copy, or no branch matches.
          if (confirmMenu.items.equals(useDropItems)) {
            bagList.refresh();
          } else if (confirmMenu.items.equals(equipDropItems)) {
            equipList.refresh();
          } else if (confirmMenu.items.equals(buyCancelItems)) {
            pauseMenu.refresh();
          } else if (confirmMenu.items.equals(sellCancelItems)) {
            bagList.refresh();
          }
          confirmMenu = null;
        }
        break;
      }

      if (!bottomOpen) {
        if (equipList.isActive()) {
          if (keyCode == -5) {
            bagList.refresh();
          }
          equipList.handleKey(keyCode);
        }
      } else if (pauseMenu.isActive()) {
        pauseMenu.handleKey(keyCode);
      }

      if (bagList.isActive()) {
        if (keyCode == 35) {
          // Sort the bag by item id, empty slots last
          for (int k = 0; k < cacheA.length; k++) {
            if (cacheA[k] == -1) {
              cacheA[k] = 127;
            }
          }
          // Selection sort on ids, carrying each amount in cacheB along with its id. Items with
          // equal ids may change their relative order.
          for (int k = 0; k < cacheA.length - 1; k++) {
            byte minId = cacheA[k];
            byte minAmt = cacheB[k];
            int minIdx = k;
            for (int m = k + 1; m < cacheA.length; m++) {
              if (cacheA[m] < minId) {
                minId = cacheA[m];
                minIdx = m;
                minAmt = cacheB[m];
              }
            }
            cacheB[minIdx] = cacheB[k];
            cacheB[k] = minAmt;
            cacheA[minIdx] = cacheA[k];
            cacheA[k] = minId;
          }
          for (int k = 0; k < cacheA.length; k++) {
            if (cacheA[k] == 127) {
              cacheA[k] = -1;
            }
          }
          bagList = buildItemMenu(0);
          refreshSlots();
        }
        bagList.handleKey(keyCode);
      }

      if (keyCode == -22) {
        bgImage = null;
        coinImage = null;
        arrowImage = null;
        bagList = null;
        equipList = null;
        pauseMenu = null;
        bottomOpen = false;
        System.gc();
        // firstRun2 decides where this screen returns: to play, or back to the character menu.
        if ((mainMenu != null) && (!firstRun2)) {
          screenState = 11;
          mainMenu = null;
          break;
        }
        if ((mainMenu != null) && (firstRun2)) {
          screenState = 16;
          mainMenu.refresh();
        }
      }
      break;
    case 28:
    {
      if (itemInfoMenu != null) {
        if ((isSelectKey(keyCode)) &&
          (player.level > 0) &&
          (itemInfoMenu.items[0].compareTo(upgradeLabels[0]) == 0))
        {
          player.level--;
          // A slot at -1 is first raised to 0, so one upgrade takes it from -1 straight to 1. Each
          // upgrade uses one player.level point.
          if (itemCooldowns[gridSprite.getSelected()] == -1) {
            itemCooldowns[gridSprite.getSelected()]++;
          }
          itemCooldowns[gridSprite.getSelected()]++;
          showItemInfo();
        }

        if (keyCode == -22) {
          itemInfoMenu = null;
          int saved = gridSprite.getSelected();
          initGridSprite();
          gridSprite.selectedIndex = saved;
          gridSprite.refresh();
        }
        break;
      }
      gridSprite.handleKey(keyCode);

      // Left and right move along skillOrder instead of grid order, overriding the grid's own
      // move. When 0 is selected (position 1), a step back selects 2 and a step forward selects 3.
      int cur = 0;
      for (int k = 0; k < skillOrder.length; k++) {
        if (skillOrder[k] == gridSprite.getSelected()) {
          cur = k;
        }
      }
      if (((keyCode == -2) || (keyCode == 4)) && (cur > 0)) {
        cur--;
      }
      if (((keyCode == -5) || (keyCode == 6)) && (cur < skillOrder.length - 1)) {
        cur++;
      }
      gridSprite.selectedIndex = skillOrder[cur];

      if (keyCode == -22) {
        gridSprite = null;
        barImage = null;
        cursorImage2 = null;
        System.gc();

        screenState = 16;
        mainMenu.refresh();
      }
      break;
    }
    case 38:
      activeMenu.handleKey(keyCode);
      if (keyCode == -22) {
        activeMenu = null;
        screenState = 104;
      }
      break;
    case 39:
      if (dialogPanel != null) {
        if (keyCode == -22) {
          heartImage = null;
          screenState = 18;
          dialogPanel.refresh();
        }
        break;
      }
      if (mainMenu != null) {
        if (keyCode == -22) {
          heartImage = null;
          screenState = 16;
          mainMenu.refresh();
        }
        break;
      }
      if (battleMenu != null) {
        if (keyCode == -22) {
          heartImage = null;
          screenState = 41;
          battleMenu.refresh();
        }
        break;
      }
      if (keyCode == -22) {
        flags[2] = 0;
        saveSettings();

        // Reached only when no dialog, main menu or battle menu is open. Those are checked in that
        // order, and the first one found receives focus.
        if (heartImage != null) {
          heartImage = null;
        }
        screenState = 11;
      }
      break;
    case 40:
      if ((keyCode == -21) || (keyCode == -20)) {
        musicPlayer.startDownload();
        screenState = 45;
      }
      if (keyCode == -22) {
        itemImages = null;
        screenState = 16;
        mainMenu.refresh();
      }
      repaint();
      break;
    case 41:
      battleMenu.handleKey(keyCode);
      if (keyCode == -22) {
        battleMenu = null;
        System.gc();
        screenState = 104;
      }
      break;
    case 42:
      if (keyCode == -22) {
        screenState = 11;
      }
      break;
    case 43:
      levelList.handleKey(keyCode);
      if (keyCode == -22) {
        levelList = null;
        System.gc();
        screenState = 11;
      }
      break;
    case 44:
      helpMenu.handleKey(keyCode);
      if (keyCode == -22) {
        helpMenu = null;
        screenState = 16;
        mainMenu.refresh();
      }
      break;
    case 46:
      if ((keyCode != -22) && (keyCode != -21)) {
        break;
      }
      screenState = 40;
      break;
    case 47:
      if (keyCode == -22) {
        screenState = 40;
      }
      break;
    case 48:
      confirmMenu2.handleKey(keyCode);
      if ((keyCode == -22) && (confirmMenu2 != null)) {
        confirmMenu2 = null;
        System.gc();
        screenState = 104;
        battlePanel.refresh();
      }
      break;
    case 49:
      confirmMenu2.handleKey(keyCode);
      if ((keyCode == -22) && (confirmMenu2 != null)) {
        confirmMenu2 = null;
        System.gc();
        screenState = 18;
        dialogPanel.refresh();
      }
      break;
    case 50:
      aboutMenu.handleKey(keyCode);
      if (keyCode == -22) {
        aboutMenu = null;
        screenState = 38;
        activeMenu.refresh();
      }
      break;
    case 51:
      if (keyCode == -22) {
        magicImage = null;
        menuImage = null;
        cursorImage = null;
        borderImage = null;
        screenState = 44;
        helpMenu.refresh();
      }
      break;
    case 52:
      if (keyCode == -22) {
        resumeGame();
      }
      break;
    case 101:
    {
      String[] items = new String[mainMenuItems.length];
      for (int j = 0; j < mainMenuItems.length; j++) {
        items[j] = mainMenuItems[j];
      }
      battlePanel = new Menu(null, items, 23, 95, mainMenuItems.length, 1, 60);
      battlePanel.style = 1;
      screenState = 104;
      break;
    }
    case 102:
      // Keys act only when mapHeight is 0 or 2, but the screen repaints regardless.
      if ((mapHeight == 2) || (mapHeight == 0)) {
        introScreen.handleKey(keyCode);
        if (keyCode == -22) {
          introScreen = null;
          screenState = 41;
        }
      }
      repaint();
      serviceRepaints();
      break;
    case 104:
      battlePanel.handleKey(keyCode);
      mapWidth = battlePanel.getSelected();
      switch (keyCode) {
      case -22:
        screenState = 101;
        break;
      case -21:
      case -20:
      case 53:
        switch (mapWidth) {
        case 0:
          loadCharacterList();
          screenState = 38;
          break;
        case 1:
        {
          int len = helpMenuItems.length;
          String[] items = new String[len];
          for (int j = 0; j < len; j++) {
            items[j] = helpMenuItems[j];
          }

          battleMenu = new Menu(null, items, 22, 100, len, 1, 38);
          battleMenu.centerHorizontally();
          battleMenu.refresh();
          battleMenu.setActive(true);
          screenState = 41;
          break;
        }
        case 2:
        {
          int len = optionLabels.length;
          String[] items = new String[len];
          for (int j = 0; j < len; j++) {
            items[j] = optionLabels[j];
          }

          confirmMenu2 = new Menu(null, items, 22, 100, len, 1, 60);
          updateOptionLabels();
          confirmMenu2.centerHorizontally();
          confirmMenu2.refresh();
          confirmMenu2.setActive(true);
          screenState = 48;
          break;
        }
        case 3:
          // Setting -1 stops the repaint below after quitting.
          screenState = -1;
          if (GameCanvas.soundPlayer != null) {
            GameCanvas.soundPlayer.stop();
          }
          GameMidlet.quit();
          return;
        default:
          break;
        }

        if (screenState != -1) {
          repaintNow();
        }
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }
  }

  private void loadCharacterList()
  {
    String[] names = new String[1];
    names[0] = "新建角色";

    try
    {
      // Records are read as ids 1..n, each starting with a UTF name. If the store cannot be
      // opened, only the new-character entry remains.
      RecordStore rs = RecordStore.openRecordStore("RLS", true);
      if (rs.getNumRecords() > 0) {
        names = new String[rs.getNumRecords() + 1];
        names[0] = "新建角色";

        for (int i = 0; i < rs.getNumRecords(); i++) {
          byte[] data = rs.getRecord(i + 1);
          ByteArrayInputStream bi = new ByteArrayInputStream(data);
          DataInputStream dis = new DataInputStream(bi);
          names[(i + 1)] = dis.readUTF();
          dis.close();
          bi.close();
        }
      }
      rs.closeRecordStore();
    } catch (Exception localException) {}
    // The entry count includes the new-character entry.
    attackPower = names.length;
    // Reverse the saved names so the newest comes first after "new"
    int n = names.length - 1;
    // Index 0 stays fixed. With 4 saved names, 1 swaps with 4 and 2 swaps with 3.
    for (int i = 1; i <= n / 2; i++) {
      String temp = "";
      temp = names[i];
      names[i] = names[(n - i + 1)];
      names[(n - i + 1)] = temp;
    }
    int len = names.length;
    // At most 5 rows are shown at once.
    if (len > 5) {
      len = 5;
    }
    activeMenu = new Menu("选择角色", names, 0, 0, len, 1, GameCanvas.SCREEN_WIDTH - 40);
    activeMenu.style = 1;
    activeMenu.centerOnScreen();
    activeMenu.refresh();
  }

  protected void keyReleased(int keyCode)
  {
    gameOver = false;
    keyOkHeld = false;
    battleFlag = false;
    firePressed = false;
    keyCancelHeld = false;
    dialogOpen = false;
  }

  private int randomValue(int base, int magnitude, int mod) {
    // nextInt() % mod ranges from -(mod-1) to mod-1. With base 50, magnitude 100 and mod 10, the
    // result is 45..54.
    return Math.abs(base * (magnitude + GameCanvas.random.nextInt() % mod) / 100);
  }

  public void enemyAttack(Unit enemy) {
    // A copy with double step size probes further ahead without moving the enemy.
    Unit look = new Unit(enemy);
    look.stepSize *= 2;
    if ((!canPlace(look)) && (chaseTimer > 0)) {
      Unit target = findPieceById(chaseTimer);
      if ((look.owner == 1) && (chaseTimer > 0)) {
        if (target.attackMin > 0) {
          target.resetCooldown();
        }

        // abs(r % 100) + 1 falls in 1..100, so maxRange acts as a hit chance in percent.
        if (Math.abs(GameCanvas.random.nextInt() % 100) + 1 <= player.maxRange) {
          target.hp -= player.attackMin;
        }

        if (target.hp <= 0) {
          giveReward(target, chaseTimer);
        }
      }
      else if ((player.hp >= 0) && (!blockedFlag)) {
        // A non-positive difference falls back to a third of the attacker's value. For example, 12
        // against 15 gives 4.
        int damage = target.attackMin - player.attackMax;
        if (damage <= 0) {
          damage = target.attackMin / 3;
        }
        // r % 2 is -1, 0 or 1, so this is true about three times in four.
        if (GameCanvas.random.nextInt() % 2 != 1) {
          if (player.actionChoice == 1) {
            player.hp -= damage + 10;
          }
          else {
            player.hp -= damage + 10;
          }
        }

        checkDefeat();
      }
    }
  }

  public void checkDefeat() {
    // Only a negative hp counts as defeat, so 0 hp survives.
    if (player.hp < 0) {
      loadResource(imageLoader, "/end.s");

      if (mainMenu != null) {
        mainMenu = null;
      }
      if (player.maxMagic > 0)
        player.maxMagic = (player.maxMagic * 2 / 3);
    }
  }
}
