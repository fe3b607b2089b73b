import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    TextField nameField;

    Command backCommand = new Command("返回", Command.BACK, 0);

    Command okCommand = new Command("确定", Command.OK, 0);

    static final String pointsLabel = "剩余点数:";

    static final String pauseMenuItems[] = { "返回游戏", "游戏帮助", "游戏设置", "保存退出" };

    static final String optionLabels[] = { "音效:", "光影:", "提示:" };

    static final String characterMenuItems[] = { "进入游戏", "删除角色" };

    static final String useDropItems[] = { "使用", "丢弃" };

    static final String equipDropItems[] = { "卸下", "丢弃" };

    static final String buyCancelItems[] = { "买进", "取消" };

    static final String sellCancelItems[] = { "卖出", "取消" };

    static final String enterNameLabel = "输入玩家名字:";

    static final String upgradeLabels[] = { "可以升级", "最高级别", "暂时不能升级" };

    static final int levelRequirements[] = { 3, 4, 5, 6, 7, 8, 9 };

    static final int baseValues[] = { 32, 48, 67, 32, 47, 65, 48 };

    static final int costStep[] = { 13, 15, 14, 19, 19, 16, 15 };

    /**
     * The shop stock is indexed by the pauseMenu selection, and -1 entries are skipped when a row
     * is opened.
     */
    static final byte itemIcons[] = { 0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1 };

    static final byte bagMap[] = { 3, 1, 2, 4, 5, 6, 7 };

    byte levelFlags[];

    int currentIndex;

    public static int playerStats[] = new int[3];

    public static int rankIndex;

    static final byte STATE_BATTLE = 8;

    static byte screenState;

    static final byte menuCode = 101;

    static final byte lowCode = 40;

    static final byte fireCode = 43;

    public static boolean keyCancelHeld;

    public static boolean firePressed;

    public static boolean battleFlag;

    public static boolean keyOkHeld;

    public static boolean dialogOpen;

    static ResourceLoader dataLoader;

    static ResourceLoader imageLoader;

    Image barImage;

    Image cursorImage2;

    Image heartImage;

    Image backgroundImage;

    static Image backgroundImage2;

    public static byte flags[] = new byte[4];

    static Player player;

    String savedText2;

    int[] cellIds;

    int tileWidth;

    int tileHeight;

    int equipValue;

    String savedText;

    int pieceCounter;

    boolean isScrolling;

    String[] armKeys;

    String[] armValues;

    String[] levelNames;

    String[] shopItems;

    String playerName2;

    boolean bottomOpen;

    boolean musicEnabled = false;

    String spaceText = " ";

    String spaceText2 = " ";

    int cellX;

    int cellY;

    int sceneMode = -1;

    int animFrame;

    static byte cacheA[];

    static byte cacheB[];

    /**
     * In these slot arrays A holds an item id and B its quality. -1 in A marks an empty slot, and
     * B is reset to 0 with it.
     */
    static byte bufferA[] = new byte[GameScreen.slotCount];

    static byte bufferB[] = new byte[GameScreen.slotCount];

    static byte itemCooldowns[];

    public static String playerKey = "player";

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

    Menu helpMenu;

    Menu levelList;

    Menu introScreen;

    Menu battlePanel;

    Menu battleMenu;

    Menu confirmMenu2;

    Menu aboutMenu;

    public static Vector itemList;

    public static int activeIndex;

    public int frameCounter;

    public void onAction( Object obj, int index, int action2 )
    {
        if( ( Menu )obj == levelList ) {
            // The list is zero-based and scene numbers start at 1. For example, the third row
            // gives l = 3, which reads levelFlags[2] and "/3.s". Picking the current scene does
            // nothing.
            int l = levelList.getSelectedIndex() + 1;
            if( currentIndex == l )
                return;
            // clear the count of every "s" kind item before switching scene
            for( int i1 = 0; i1 < itemList.size(); i1++ ) {
                ItemSlot slot = ( ItemSlot )itemList.elementAt( i1 );
                if( slot.kind.toLowerCase().compareTo( "s" ) == 0 )
                    slot.count = 0;
            }

            // Only unlocked scenes (flag 1) load. Values of l above 12 skip the pak load but still
            // call startScene.
            if( levelFlags[l - 1] == 1 ) {
                if( l == 1 )
                    changeScene( "/1.pak" );
                else
                if( l == 2 )
                    changeScene( "/2.pak" );
                else
                if( l == 3 )
                    changeScene( "/3.pak" );
                else
                if( l == 4 )
                    changeScene( "/4.pak" );
                else
                if( l == 5 )
                    changeScene( "/5.pak" );
                else
                if( l == 6 )
                    changeScene( "/6.pak" );
                else
                if( l == 7 )
                    changeScene( "/7.pak" );
                else
                if( l == 8 )
                    changeScene( "/8.pak" );
                else
                if( l == 9 )
                    changeScene( "/9.pak" );
                else
                if( l == 10 )
                    changeScene( "/10.pak" );
                else
                if( l == 11 )
                    changeScene( "/11.pak" );
                else
                if( l == 12 ) {
                    changeScene( "/12.pak" );
                }
                startScene( dataLoader, "/" + l + ".s" );
            }
        } else
        if( ( Menu )obj == confirmMenu2 ) {
            switch( action2 ) {
            case 0:
                // Each option flips its flags entry, where 1 means on, and then relabels the menu.
                // The state it returns to depends on whether a battle panel exists.
                if( flags[0] == 1 )
                    setSoundOn( false );
                else
                    setSoundOn( true );
                updateOptionLabels();
                if( battlePanel != null ) {
                    screenState = 48;
                    break;
                }
                screenState = 49;
                break;

            case 1:
                if( flags[1] == 1 )
                    setMusicOn( false );
                else
                    setMusicOn( true );
                updateOptionLabels();
                if( battlePanel != null ) {
                    screenState = 48;
                    break;
                }
                screenState = 49;
                break;

            case 2:
                if( flags[2] == 1 )
                    setOptionTwo( false );
                else
                    setOptionTwo( true );
                updateOptionLabels();
                if( battlePanel != null ) {
                    screenState = 48;
                    break;
                }
                screenState = 49;
                break;
            }
        } else
        if( ( Menu )obj == mainMenu ) {
            switch( action2 ) {
            case 0:
                actionBar = new Menu( null, buildStatusLines(), 30, 35, 7, 1, 120 );
                actionBar.setVisible( true );
                actionBar.textColor = 0xffffff;
                actionBar.centered = false;
                actionBar.wrapAround = false;
                itemMenu = new Menu( null, buildMenuLabels(), 25, 90, 4, 1, 60 );
                itemMenu.setVisible( true );
                itemMenu.wrapAround = false;
                screenState = 17;
                break;

            case 1:
                loadResources();
                break;

            case 2:
                barImage = imageLoader.loadImage( "/sk.png" );
                cursorImage2 = imageLoader.loadImage( "/mk.png" );
                initGridSprite();
                screenState = 28;
                break;

            case 3:
                heartImage = imageLoader.loadImage( "/help.png" );
                screenState = 39;
                break;

            case 4:
                playerStats[0] = player.velocityY;
                playerStats[1] = player.velocityX;
                playerStats[2] = player.maxMagic;
                screenState = 40;
                break;
            }
        } else
        if( ( Menu )obj == battleMenu ) {
            rankIndex = action2;
            screenState = 51;
        } else
        if( ( Menu )obj == dialogPanel ) {
            switch( action2 ) {
            case 0:
                dialogPanel = null;
                screenState = 11;
                break;

            case 1:
                heartImage = imageLoader.loadImage( "/help.png" );
                screenState = 39;
                break;

            case 2:
                int length = optionLabels.length;
                String labels[] = new String[length];
                for( int l2 = 0; l2 < length; l2++ )
                    labels[l2] = optionLabels[l2];

                confirmMenu2 = new Menu( null, labels, 22, 12, length, 1, 60 );
                updateOptionLabels();
                confirmMenu2.layout();
                confirmMenu2.refresh();
                confirmMenu2.setVisible( true );
                screenState = 49;
                break;

            case 3:
                showMessage( "\u6B63\u5728\u4FDD\u5B58\u6570\u636E...", 5000, false );
                // repaintNow blocks until the message is painted, so it is visible before saveGame
                // runs.
                if( screenState != -1 )
                    repaintNow();
                saveGame();
                releaseResources();
                break;
            }
        } else
        if( ( Menu )obj == helpMenu ) {
            switch( action2 ) {
            case 0:
                String lines[] = wrapText( helpTexts[0], SCREEN_WIDTH - 18 );
                introScreen = new Menu( null, lines, -2, 5, 12, 1, SCREEN_WIDTH );
                introScreen.centered = false;
                introScreen.textColor = 0xffffff;
                introScreen.wrapAround = false;
                introScreen.scrollable = true;
                screenState = 102;
                break;

            case 1:
                heartImage = imageLoader.loadImage( "/help.png" );
                screenState = 39;
                break;

            case 2:
                String moreLines[] = wrapText( helpTexts[1], SCREEN_WIDTH - 18 );
                introScreen = new Menu( null, moreLines, -2, 5, 12, 1, SCREEN_WIDTH );
                introScreen.centered = false;
                introScreen.textColor = 0xffffff;
                introScreen.wrapAround = false;
                introScreen.scrollable = true;
                screenState = 102;
                break;
            }
        } else
        if( ( Menu )obj == itemMenu && player.cooldown > 0 ) {
            switch( itemMenu.getSelectedIndex() ) {
            case 0:
                // Integer percentage growth has no effect on small values. For example, 33 * 103 /
                // 100 = 33, while 50 * 103 / 100 = 51.
                player.attackMin = ( player.attackMin * 103 ) / 100;
                player.rewardGold++;
                break;

            case 1:
                player.attackMax = ( player.attackMax * 102 ) / 100;
                if( player.maxRange < 100 )
                    player.maxRange++;
                player.elapsed++;
                break;

            case 2:
                player.boundHeight = ( player.boundHeight * 104 ) / 100;
                // maxHp is taken from the boundHeight already raised on the line above. For
                // example, boundHeight 100 becomes 104 and maxHp becomes 108.
                player.maxHp = ( player.boundHeight * 104 ) / 100;
                player.idleTimer++;
                break;

            case 3:
                player.boundWidth = ( player.boundWidth * 103 ) / 100;
                player.hitFlashTimer++;
                break;
            }
            player.cooldown--;
            // The labels are rebuilt so both menus show the new values and the remaining points.
            actionBar.items = buildStatusLines();
            itemMenu.items = buildMenuLabels();
        } else
        if( ( Menu )obj == aboutMenu ) {
            switch( action2 ) {
            case 0:
                // The references are dropped before System.gc so those images can be reclaimed
                // before initGame loads new ones.
                activeMenu = null;
                backgroundImage = null;
                battlePanel = null;
                aboutMenu = null;
                backgroundImage2 = null;
                System.gc();
                initGame( isScrolling );
                screenState = 99;
                break;

            case 1:
                removeSaveSlot( playerName2 );
                aboutMenu = null;
                loadCharacterList();
                screenState = 38;
                break;
            }
        } else
        if( ( Menu )obj == activeMenu ) {
            if( activeMenu.getSelectedIndex() == 0 ) {
                Form form = new Form( "\u65B0\u5EFA\u89D2\u8272" );
                // The name is limited to six characters. okCommand and backCommand reach
                // commandAction through this listener.
                nameField = new TextField( "\u8F93\u5165\u73A9\u5BB6\u540D\u5B57:", "", 6, 0 );
                form.append( nameField );
                form.addCommand( okCommand );
                form.addCommand( backCommand );
                form.setCommandListener( this );
                GameHolder.display.setCurrent( form );
            } else {
                playerKey = activeMenu.items[activeMenu.getSelectedIndex()];
                playerName2 = formatKey( playerKey, 1, " " );
                // The record store name is "ROLE" followed by the formatted key.
                isScrolling = recordStoreHasRecords( "ROLE" + playerName2 );
                String roleItems[] = new String[characterMenuItems.length];
                for( int i3 = 0; i3 < characterMenuItems.length; i3++ )
                    roleItems[i3] = characterMenuItems[i3];

                aboutMenu = new Menu( null, roleItems, 22, 16, characterMenuItems.length, 1, 65 );
                aboutMenu.layout();
                aboutMenu.refresh();
                aboutMenu.setVisible( true );
                screenState = 50;
            }
        } else
        if( ( Menu )obj == pauseMenu ) {
            if( index == -2 )
                bagList.refresh();
            else
            if( index >= 0 && itemIcons[pauseMenu.getSelectedIndex()] >= 0 )
                showItemDetail( itemIcons[pauseMenu.getSelectedIndex()] );
        } else
        if( ( Menu )obj == bagList ) {
            if( index == -1 ) {
                if( !bottomOpen )
                    equipList.refresh();
                else
                    pauseMenu.refresh();
            } else
            if( index >= 0 && cacheA[bagList.getSelectedIndex()] >= 0 )
                showItemDetail( cacheA[bagList.getSelectedIndex()] );
        } else
        if( ( Menu )obj == equipList ) {
            if( bufferA[equipList.getSelectedIndex()] >= 0 )
                showItemDetail( bufferA[equipList.getSelectedIndex()] );
        } else
        if( ( Menu )obj == gridSprite ) {
            showItemInfo();
        } else
        if( ( Menu )obj == confirmMenu ) {
            switch( confirmMenu.getSelectedIndex() ) {
            case 0:
                // Array equals() here is reference identity, so this test only matches because
                // showItemDetail hands one of these static option arrays to the Menu itself;
                // giving the Menu a copy would make every branch below fall through.
                if( confirmMenu.items.equals( useDropItems ) ) {
                    int bagIndex = bagList.getSelectedIndex();
                    // A negative result means the item's segment has no entry in bagMap, so the
                    // item is used up and not equipped.
                    int equipSlot = findBagIndex( ( byte )segmentIndexAt( cacheA[bagIndex] ) );
                    byte usedItem = cacheA[bagIndex];
                    if( equipSlot < 0 ) {
                        removeSlot( bagIndex );
                        refreshPanel();
                    } else
                    if( player.velocityX < getScaledStat( cacheA[bagIndex], 3, 0 ) ) {
                        showMessage( "\u7B49\u7EA7\u672A\u8FBE\u5230", 1000, false );
                    } else {
                        byte oldItem = -1;
                        Image oldIcon = null;
                        byte oldQuality = 0;
                        if( bufferA[equipSlot] > 0 ) {
                            oldItem = bufferA[equipSlot];
                            oldIcon = equipList.icons[equipSlot];
                            oldQuality = bufferB[equipSlot];
                        }
                        bufferA[equipSlot] = cacheA[bagIndex];
                        equipList.icons[equipSlot] = bagList.icons[bagIndex];
                        bufferB[equipSlot] = cacheB[bagIndex];
                        // With a positive sign applyItemEffect reads the quality from
                        // cacheB[bagIndex], so this call has to run before that slot is
                        // overwritten with the previously equipped item below.
                        applyItemEffect( cacheA[bagIndex], 1, bagIndex );
                        if( oldItem >= 0 ) {
                            cacheA[bagIndex] = oldItem;
                            cacheB[bagIndex] = oldQuality;
                            bagList.icons[bagIndex] = oldIcon;
                            applyItemEffect( oldItem, -1, equipSlot );
                        } else {
                            cacheA[bagIndex] = -1;
                            bagList.icons[bagIndex] = null;
                            cacheB[bagIndex] = 0;
                        }
                    }
                    confirmMenu = null;
                    bagList.refresh();
                    // usedItem was captured before the swap because cacheA[bagIndex] may now hold
                    // the previously equipped item or -1.
                    if( getScaledStat( usedItem, 0, 0 ) == 5 ) {
                        sceneMode = -1;
                        cellY = -1;
                        cellX = -1;
                        spaceText = savedText;
                        spaceText2 = savedText2;
                        if( cellX == -1 )
                            cellX = player.posX / tileWidth;
                        if( cellY == -1 )
                            cellY = player.posY / tileHeight;
                        keyPressed( -22 );
                        keyPressed( -22 );
                        startScene( imageLoader, "/start.s" );
                        sceneMode = 1;
                    }
                    if( getScaledStat( usedItem, 0, 0 ) == 6 )
                        musicEnabled = true;
                    break;
                }
                if( confirmMenu.items.equals( equipDropItems ) ) {
                    int l = equipList.getSelectedIndex();
                    int freeSlot = findSlot( bufferA[l], false );
                    if( freeSlot >= 0 ) {
                        // A negative sign makes applyItemEffect read the quality from bufferB[l],
                        // so the stats are removed before that entry is cleared. If findSlot finds
                        // no free bag slot, nothing is unequipped but the dialog still closes.
                        applyItemEffect( bufferA[l], -1, l );
                        bufferA[l] = -1;
                        bagList.icons[freeSlot] = equipList.icons[l];
                        equipList.icons[l] = null;
                        cacheB[freeSlot] = bufferB[l];
                        bufferB[l] = 0;
                    }
                    confirmMenu = null;
                    equipList.refresh();
                    break;
                }
                if( confirmMenu.items.equals( buyCancelItems ) ) {
                    byte shopItem = itemIcons[pauseMenu.getSelectedIndex()];
                    // Money is held in player.maxMagic, and the buying price is stat 2 at quality
                    // 0. The money is taken only when findSlot returns a free slot.
                    if( player.maxMagic >= getScaledStat( shopItem, 2, 0 ) ) {
                        int freeSlot = findSlot( shopItem, false );
                        if( freeSlot >= 0 ) {
                            player.maxMagic -= getScaledStat( shopItem, 2, 0 );
                            cacheB[freeSlot] = 0;
                        }
                        bagList.icons = selectImages( cacheA );
                    } else {
                        showMessage( "\u91D1\u94B1\u4E0D\u8DB3\uFF01", 500, false );
                    }
                    refreshPanel();
                    confirmMenu = null;
                    pauseMenu.refresh();
                    break;
                }
                if( confirmMenu.items.equals( sellCancelItems ) ) {
                    int i1 = bagList.getSelectedIndex();
                    // Selling pays half the price with integer division. For example, a price of
                    // 75 pays 37.
                    player.maxMagic += getScaledStat( cacheA[i1], 2, cacheB[i1] ) / 2;
                    cacheA[i1] = -1;
                    cacheB[i1] = 0;
                    bagList.icons[i1] = null;
                    refreshPanel();
                    confirmMenu = null;
                    bagList.refresh();
                }
                break;

            case 1:
                // Dropping discards the item without a refund.
                if( confirmMenu.items.equals( useDropItems ) ) {
                    cacheA[bagList.getSelectedIndex()] = -1;
                    cacheB[bagList.getSelectedIndex()] = 0;
                    bagList.icons[bagList.getSelectedIndex()] = null;
                    bagList.refresh();
                    refreshPanel();
                } else
                if( confirmMenu.items.equals( equipDropItems ) ) {
                    bufferB[equipList.getSelectedIndex()] = 0;
                    bufferA[equipList.getSelectedIndex()] = -1;
                    equipList.icons[equipList.getSelectedIndex()] = null;
                    equipList.refresh();
                } else
                if( confirmMenu.items.equals( buyCancelItems ) ) {
                    pauseMenu.refresh();
                } else
                if( confirmMenu.items.equals( sellCancelItems ) )
                    bagList.refresh();
                confirmMenu = null;
                break;
            }
        }
    }

    /**
     * This returns the equipment slot for a segment. For example, segment 3 gives 0 and segment 1
     * gives 1.
     */
    private int findBagIndex( int i )
    {
        for( int j = 0; j < bagMap.length; j++ )
            if( i == bagMap[j] )
                return j;

        return -1;
    }

    /**
     * j is the sign, +1 to apply and -1 to remove. k is the bag slot for +1 and the equipment slot
     * for -1, and that choice decides which quality array is read.
     */
    private void applyItemEffect( int i, int j, int k )
    {
        byte quality = cacheB[k];
        if( j < 0 )
            quality = bufferB[k];
        // When stat 1 is 0, the item changes the current health, stamina and mana through the
        // clamped adders. Otherwise it changes the maxima.
        if( getScaledStat( i, 1, 0 ) == 0 ) {
            addHealth( j * getScaledStat( i, 4, quality ) );
            addStamina( j * getScaledStat( i, 5, quality ) );
            addMana( j * getScaledStat( i, 9, quality ) );
        } else {
            player.maxHp += j * getScaledStat( i, 4, quality );
            player.boundWidth += j * getScaledStat( i, 5, quality );
            player.boundHeight += j * getScaledStat( i, 9, quality );
        }
        player.attackMin += j * getScaledStat( i, 6, quality );
        player.attackMax += j * getScaledStat( i, 7, quality );
        player.maxRange += j * getScaledStat( i, 8, quality );
        // maxRange is capped at 100 from above only, so removing an item can drive it below zero.
        if( player.maxRange > 100 )
            player.maxRange = 100;
    }

    /**
     * The checks run in this order: level too low, already at the maximum level, prerequisite not
     * learned, and only then upgradeable. A prerequisite entry of 999 skips the third check.
     */
    private String describeSkillState( int i )
    {
        if( player.velocityX < readLevelEntry( i, 3 ) )
            return upgradeLabels[2];
        if( itemCooldowns[i] >= readLevelEntry( i, 4 ) )
            return upgradeLabels[1];
        int j = readLevelEntry( i, 2 );
        if( j != 999 && itemCooldowns[j] <= 0 )
            return upgradeLabels[2];
        else
            return upgradeLabels[0];
    }

    /**
     * Entry 6 is the base cost, compounded by entry 7 percent for each level above 1. For example,
     * base 100 with 10% at level 3 gives 100 to 110 to 121. Levels 0 and 1 return the base cost.
     */
    public int computeSkillCost( int i )
    {
        int j = readLevelEntry( i, 6 );
        for( int k = 1; k < itemCooldowns[i]; k++ )
            j = ( j * ( 100 + readLevelEntry( i, 7 ) ) ) / 100;

        return j;
    }

    private void showItemInfo()
    {
        int idx = gridSprite.getSelectedIndex();
        String info = "";
        String opts[] = new String[1];
        // An entry longer than one character is shown as fixed text in place of the computed
        // details.
        if( shopItems[idx].length() > 1 ) {
            info = info + shopItems[idx];
            opts[0] = describeSkillState( idx );
        } else {
            if( itemCooldowns[idx] > 0 ) {
                opts[0] = describeSkillState( idx );
                info = info + skillInfoItems[1] + ":" + itemCooldowns[idx] + "\n";
            } else {
                // An unlearned skill gets a second line showing its required level from entry 3.
                opts = new String[2];
                opts[0] = describeSkillState( idx );
                opts[1] = skillInfoItems[0] + ":" + readLevelEntry( idx, 3 );
            }
            if( readLevelEntry( idx, 5 ) > 0 )
                info = info + skillInfoItems[3] + ":" + readLevelEntry( idx, 5 );
            // Types 0 to 4 pick labels 4 to 8, and negative types count as type 0. Other types, or
            // a zero base cost, add no cost line.
            int effectType = readLevelEntry( idx, 8 );
            if( effectType <= 0 && readLevelEntry( idx, 6 ) > 0 )
                info = info + "\n" + skillInfoItems[4] + ":" + computeSkillCost( idx );
            else
            if( effectType == 1 && readLevelEntry( idx, 6 ) > 0 )
                info = info + "\n" + skillInfoItems[5] + ":" + computeSkillCost( idx );
            else
            if( effectType == 2 && readLevelEntry( idx, 6 ) > 0 )
                info = info + "\n" + skillInfoItems[6] + ":" + computeSkillCost( idx );
            else
            if( effectType == 3 && readLevelEntry( idx, 6 ) > 0 )
                info = info + "\n" + skillInfoItems[7] + ":" + computeSkillCost( idx );
            else
            if( effectType == 4 && readLevelEntry( idx, 6 ) > 0 )
                info = info + "\n" + skillInfoItems[8] + ":" + computeSkillCost( idx );
        }
        itemInfoMenu = new Menu( levelNames[idx] + "\n" + info, opts, 0, 0, opts.length, 1, 100 );
        itemInfoMenu.textColor = 0xffffff;
        itemInfoMenu.setVisible( true );
        itemInfoMenu.layout();
        itemInfoMenu.selectedIndex = -1;
        itemInfoMenu.refresh();
    }

    /**
     * Quality must be between 0 and 4, because values from 1 to 4 index qualityNames[quality - 1].
     */
    private void showItemDetail( int i )
    {
        String options[];
        byte quality = 0;
        int priceDivisor = 1;
        if( bagList.hasSelection() ) {
            if( !bottomOpen ) {
                options = useDropItems;
            } else {
                options = sellCancelItems;
                priceDivisor = 2;
            }
            quality = cacheB[bagList.getSelectedIndex()];
        } else
        if( !bottomOpen ) {
            options = equipDropItems;
            quality = bufferB[equipList.getSelectedIndex()];
        } else {
            options = buyCancelItems;
        }
        String s = "";
        // levelRequirements holds the stat ids 3 to 9, and each label index is the id minus 3.
        // Only the first id, 3, is read at quality 0, so it is never scaled by quality.
        for( int l = 0; l < levelRequirements.length; l++ ) {
            int value;
            if( l == 0 )
                value = getScaledStat( i, levelRequirements[l], 0 );
            else
                value = getScaledStat( i, levelRequirements[l], quality );
            if( value > 0 ) {
                s = s + upgradeBonusItems[levelRequirements[l] - 3] + ":" + value + "\n";
            }
        }

        String s1;
        // When no stat produced text, the item's description is used. Otherwise the trailing
        // newline is cut off.
        if( s.length() <= 1 )
            s1 = armValues[i];
        else
            s1 = s.substring( 0, s.length() - 1 );
        String qualityNames[] = {
            "\u9752\u94DC\u88C5\u5907", "\u6C34\u6676\u88C5\u5907", "\u9EC4\u91D1\u88C5\u5907", "\u6697\u91D1\u88C5\u5907"
        };
        String text;
        if( !bottomOpen ) {
            if( quality == 0 )
                text = armKeys[i] + '\n' + s1;
            else
                text = armKeys[i] + '\n' + qualityNames[quality - 1] + '\n' + s1;
        } else
        if( quality == 0 ) {
            // In selling mode the price shown is halved by integer division, which matches what
            // the sell branch pays out.
            text = armKeys[i] + "\n" + "\u4EF7\u683C:" + getScaledStat( i, 2, quality ) / priceDivisor + "\u91D1\u5E01" + '\n' + s1;
        } else {
            text = armKeys[i] + "\n" + qualityNames[quality - 1] + '\n' + "\u4EF7\u683C:" + getScaledStat( i, 2, quality ) / priceDivisor + "\u91D1\u5E01" + '\n' + s1;
        }

        confirmMenu = new Menu( text, options, 0, 3, 2, 1, 100 );
        confirmMenu.layout();
        confirmMenu.prepare();
        confirmMenu.columns = 1;
        confirmMenu.textColor = confirmMenu.colorFor( quality );
        confirmMenu.refresh();
    }

    public void addHealth( int i )
    {
        // Only the upper bound is enforced, so a negative amount can take hp below zero. The same
        // holds for the other two adders.
        player.hp += i;
        if( player.hp > player.maxHp )
            player.hp = player.maxHp;
    }

    public void addMana( int i )
    {
        player.maxSpeed += i;
        if( player.maxSpeed > player.boundHeight )
            player.maxSpeed = player.boundHeight;
    }

    public void addStamina( int i )
    {
        player.magic += i;
        if( player.magic > player.boundWidth )
            player.magic = player.boundWidth;
    }

    public void repaintNow()
    {
        repaint();
        // serviceRepaints waits for the pending paint to finish, unlike repaint alone.
        serviceRepaints();
    }

    public void repaintRegion( int i, int j, int k, int l )
    {
        repaint( i, j, k, l );
        serviceRepaints();
    }

    public void tickGame()
    {
        // Input is only processed while activeIndex is 5.
        if( activeIndex != 5 ) {
            return;
        }

        // Only one move is processed per tick, in this priority order. dialogOpen only advances
        // the counters.
        if( firePressed ) {
            processMove( 3 );
        } else if( keyCancelHeld ) {
            processMove( 1 );
        } else if( keyOkHeld ) {
            processMove( 2 );
        } else if( battleFlag ) {
            processMove( 4 );
        } else if( dialogOpen ) {
            equipValue++;
            animFrame++;
        }
        // player.tick() runs on every active tick, whether or not a key is held.
        player.tick();
    }
}
