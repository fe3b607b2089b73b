import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameCanvas implements Runnable, CommandListener {
    static final byte STATE_PAUSE = 9;

    // 当前屏幕状态
    static byte screenState = 0;

    // 资源加载器
    static ResourceLoader dataLoader;
    static ResourceLoader imageLoader;
    Image bgImage;

    // 装备格子图片
    public Image[] frameImages;

    // 玩家单位
    static Unit player;
    // 特效列表
    static Vector effects = new Vector();
    int tileWidth;
    int messageTimer;
    int selectedSlot;

    // 提示
    String message = "";

    // 人物属性
    static final String[] attributeNames = {"\u529b\u91cf", "\u654f\u6377", "\u6d3b\u529b", "\u80fd\u91cf"};

    // 各物品分组的大小
    static final int[] groupSizes = {7, 3, 3, 3, 6, 4, 6, 3};

    static final int[] baseValues = {32, 48, 67, 32, 47, 65, 48};

    // 格子栅格 x 坐标集
    static final int[] frameXs = {50, 50, 99, 86, 86, 112, 112, 112};

    // 格子栅格 y 坐标集
    static final int[] frameYs = {67, 93, 37, 66, 93, 66, 93, 120};

    // 低级装备 ID 池
    byte[] lowItemIds = {7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32};

    // 中级装备 ID 池
    byte[] blockedTiles = {11, 14, 18, 19, 24, 29, 33};

    // 高级装备 ID 池
    byte[] doorTiles = {9, 12, 15, 20, 25, 30, 34};

    // 顶级装备 ID 池
    byte[] stairTiles = {21, 31};

    // 装备数值表
    static byte[] armData;

    // 等级数据表每行字段数
    static byte fontSize = 10;

    // 等级数据表字段宽度(字节)
    static byte levelStride = 2;

    // 装备数值表每行字段数
    static byte statRows = 10;

    // 装备数值表字段宽度(字节)
    static byte statStride = 2;

    // 物品名称
    String[] armKeys;

    // 等级数据表
    static byte[] flagBuffer;

    // 为真时跳过背景图和装备菜单的加载
    boolean bottomOpen;

    // 物品品级
    static byte[] cacheB;

    // 物品菜单
    Menu bagList;

    // 装备菜单
    Menu equipList;

    // 装备格子菜单
    Menu gridSprite;

    // =========================================================================
    // 装备相关逻辑
    // =========================================================================

    /**
     * 击败单位后发放奖励和经验, 并检查升级
     */
    public void giveReward(Unit unit, int index) {
        int flag = 0;
        int extra = 0;
        // Units with playerIndex 13 or more draw only from the top pool. Those from 10 to 12 draw
        // only from the high pool.
        if (unit.playerIndex >= 13) {
            if (GameCanvas.random.nextInt() % 100 > 30) {
                byte itemId = stairTiles[Math.abs(GameCanvas.random.nextInt() % stairTiles.length)];
                if (GameCanvas.random.nextInt() % 100 < 40) {
                    flag = 4;
                }
                int slot = addItem(itemId, false);
                if (slot >= 0) cacheB[slot] = (byte) flag;
                // The message stays up for 20 ticks of messageTimer. Every pickup resets it to the
                // same length.
                messageTimer = 20;
                message = new StringBuffer().append("\u5f97\u5230:").append(armKeys[itemId]).toString();
            }
        } else if (unit.playerIndex >= 10) {
            if (GameCanvas.random.nextInt() % 100 > 50) {
                byte itemId = doorTiles[Math.abs(GameCanvas.random.nextInt() % doorTiles.length)];
                if (GameCanvas.random.nextInt() % 100 < 50) {
                    flag = 3;
                }
                int slot = addItem(itemId, false);
                if (slot >= 0) cacheB[slot] = (byte) flag;
                messageTimer = 20;
                message = new StringBuffer().append("\u5f97\u5230:").append(armKeys[itemId]).toString();
            }
        } else {
            // Rolls of 60 to 99 give an item, rolls under 40 give gold, and 40 to 59 give nothing.
            int roll = Math.abs(GameCanvas.random.nextInt() % 100);
            if (roll >= 60) {
                int kindRoll = Math.abs(GameCanvas.random.nextInt() % 100);
                if (kindRoll < 60) {
                    messageTimer = 20;
                    int gold = Math.abs(GameCanvas.random.nextInt() % 6);
                    // Group 0 starts at offset 0, so the id equals gold, which is 0..5. This picks
                    // one of the first six of the seven group 0 items.
                    addItem((byte) itemGroupOffset(0, gold), false);
                    message = new StringBuffer().append("\u5f97\u5230:").append(armKeys[itemGroupOffset(0, gold)]).toString();
                } else if (kindRoll > 60) {
                    int tierRoll = Math.abs(GameCanvas.random.nextInt() % 100);
                    byte itemId;
                    int flagValue;
                    // player.velocityX is the value shown as the new level at levelUp. Higher
                    // values move the odds toward the better pools. Up to 10: 80/12/5/3. Up to 25:
                    // 65/20/10/5. Up to 45: 40/30/20/10. Above that: 30/30/25/15.
                    if (player.velocityX <= 10) {
                        if (tierRoll < 80) {
                            itemId = lowItemIds[Math.abs(GameCanvas.random.nextInt() % lowItemIds.length)];
                            // Each pool gives a 40 percent chance that the item carries the tier
                            // flag matching its pool (1 low, 2 middle, 3 high, 4 top). Otherwise
                            // the flag is 0.
                            if (GameCanvas.random.nextInt() % 100 < 40) {
                                flagValue = 1;
                            } else {
                                flagValue = 0;
                            }
                        } else if (tierRoll < 92) {
                            itemId = blockedTiles[Math.abs(GameCanvas.random.nextInt() % blockedTiles.length)];
                            if (GameCanvas.random.nextInt() % 100 < 40) {
                                flagValue = 2;
                            } else {
                                flagValue = 0;
                            }
                        } else if (tierRoll < 97) {
                            itemId = doorTiles[Math.abs(GameCanvas.random.nextInt() % doorTiles.length)];
                            if (GameCanvas.random.nextInt() % 100 < 40) {
                                flagValue = 3;
                            } else {
                                flagValue = 0;
                            }
                        } else {
                            itemId = stairTiles[Math.abs(GameCanvas.random.nextInt() % stairTiles.length)];
                            if (GameCanvas.random.nextInt() % 100 < 40) {
                                flagValue = 4;
                            } else {
                                flagValue = 0;
                            }
                        }
                    } else if (player.velocityX <= 25) {
                        if (tierRoll < 65) {
                            itemId = lowItemIds[Math.abs(GameCanvas.random.nextInt() % lowItemIds.length)];
                            if (GameCanvas.random.nextInt() % 100 < 40) {
                                flagValue = 1;
                            } else {
                                flagValue = 0;
                            }
                        } else if (tierRoll < 85) {
                            itemId = blockedTiles[Math.abs(GameCanvas.random.nextInt() % blockedTiles.length)];
                            if (GameCanvas.random.nextInt() % 100 < 40) {
                                flagValue = 2;
                            } else {
                                flagValue = 0;
                            }
                        } else if (tierRoll < 95) {
                            itemId = doorTiles[Math.abs(GameCanvas.random.nextInt() % doorTiles.length)];
                            if (GameCanvas.random.nextInt() % 100 < 40) {
                                flagValue = 3;
                            } else {
                                flagValue = 0;
                            }
                        } else {
                            itemId = stairTiles[Math.abs(GameCanvas.random.nextInt() % stairTiles.length)];
                            if (GameCanvas.random.nextInt() % 100 < 40) {
                                flagValue = 4;
                            } else {
                                flagValue = 0;
                            }
                        }
                    } else if (player.velocityX <= 45) {
                        if (tierRoll < 40) {
                            itemId = lowItemIds[Math.abs(GameCanvas.random.nextInt() % lowItemIds.length)];
                            if (GameCanvas.random.nextInt() % 100 < 40) {
                                flagValue = 1;
                            } else {
                                flagValue = 0;
                            }
                        } else if (tierRoll < 70) {
                            itemId = blockedTiles[Math.abs(GameCanvas.random.nextInt() % blockedTiles.length)];
                            if (GameCanvas.random.nextInt() % 100 < 40) {
                                flagValue = 2;
                            } else {
                                flagValue = 0;
                            }
                        } else if (tierRoll < 90) {
                            itemId = doorTiles[Math.abs(GameCanvas.random.nextInt() % doorTiles.length)];
                            if (GameCanvas.random.nextInt() % 100 < 40) {
                                flagValue = 3;
                            } else {
                                flagValue = 0;
                            }
                        } else {
                            itemId = stairTiles[Math.abs(GameCanvas.random.nextInt() % stairTiles.length)];
                            if (GameCanvas.random.nextInt() % 100 < 40) {
                                flagValue = 4;
                            } else {
                                flagValue = 0;
                            }
                        }
                    } else if (tierRoll < 30) {
                        itemId = lowItemIds[Math.abs(GameCanvas.random.nextInt() % lowItemIds.length)];
                        if (GameCanvas.random.nextInt() % 100 < 40) {
                            flagValue = 1;
                        } else {
                            flagValue = 0;
                        }
                    } else if (tierRoll < 60) {
                        itemId = blockedTiles[Math.abs(GameCanvas.random.nextInt() % blockedTiles.length)];
                        if (GameCanvas.random.nextInt() % 100 < 40) {
                            flagValue = 2;
                        } else {
                            flagValue = 0;
                        }
                    } else if (tierRoll < 85) {
                        itemId = doorTiles[Math.abs(GameCanvas.random.nextInt() % doorTiles.length)];
                        if (GameCanvas.random.nextInt() % 100 < 40) {
                            flagValue = 3;
                        } else {
                            flagValue = 0;
                        }
                    } else {
                        itemId = stairTiles[Math.abs(GameCanvas.random.nextInt() % stairTiles.length)];
                        if (GameCanvas.random.nextInt() % 100 < 40) {
                            flagValue = 4;
                        } else {
                            flagValue = 0;
                        }
                    }
                    // The tier byte is stored only when addItem returns a slot of 0 or more. The
                    // pickup message is shown either way.
                    int slot = addItem(itemId, false);
                    if (slot >= 0) cacheB[slot] = (byte) flagValue;
                    messageTimer = 20;
                    message = new StringBuffer().append("\u5f97\u5230:").append(armKeys[itemId]).toString();
                }
            } else if (roll < 40) {
                // The gold amount is added to player.maxMagic and also shown in the message.
                int gold = randomValue(unit.attackMin, 60, 30);
                player.maxMagic += gold;
                messageTimer = 20;
                message = new StringBuffer().append("\u5f97\u5230:").append(gold).append("\u91d1\u5e01").toString();
            }
        }
        // Experience is half the unit's maxHp, truncated, so 35 gives 17. It is added before the
        // level check below.
        player.velocityY += unit.maxHp / 2;
        if (unit != null) {
            loadUnitData(dataLoader, unit.nameRes);
        }
        unit.actionChoice = -1;
        // The effect is centred on the unit's bounds and queued before the piece is removed.
        Effect effect = new Effect((byte) 0, unit, this, unit.posX + unit.width / 2, unit.posY + unit.height / 2);
        effects.addElement(effect);
        player.actionActive = 0;
        removePiece(index);
        // The check runs once per kill, so this call makes at most one levelUp.
        if (player.velocityY >= calcLevelExp()) {
            levelUp();
            showMessage(new StringBuffer().append("\u5347\u7ea7\u81f3:").append(player.velocityX).toString(), 500, false);
        }
    }

    /**
     * Adds up the sizes of all groups before the given one, then adds the column. Group 2 column 1
     * gives 7 + 3 + 1 = 11. The group must not exceed groupSizes.length.
     */
    private int itemGroupOffset(int group, int column) {
        int offset = 0;
        for (int i = 0; i < group; i++) offset += groupSizes[i];
        return offset + column;
    }

    /**
     * 读取装备数值表中的某个字段, 并按品级加成
     */
    public int getScaledStat(int level, int stat, int tier) {
        // Each row holds statRows fields of statStride bytes, and the extra statStride skips the
        // row's first field. For example, level 1 and stat 2 give 1*10*2 + 2*2 + 2 = 26, so bytes
        // 26 and 27 are read.
        int index = level * statRows * statStride + stat * statStride + 1 * statStride;
        // The high byte keeps its sign and the low byte is masked to 0..255, forming one
        // big-endian 16-bit value.
        int value = armData[index] << 8 | armData[index + 1] & 0xFF;
        // Tiers 1 to 4 scale the value by 110, 118, 130 and 150 percent, truncated by integer
        // division. A base of 25 at tier 1 gives 27, and a base of 40 at tier 4 gives 60. Any
        // other tier returns the base value.
        switch (tier) {
            case 1:
                return value * 110 / 100;
            case 2:
                return value * 118 / 100;
            case 3:
                return value * 130 / 100;
            case 4:
                return value * 150 / 100;
            default:
                return value;
        }
    }

    public int readLevelEntry(int level, int field) {
        // This uses the same layout as getScaledStat, with fontSize fields of levelStride bytes
        // per row. Level 0 field 1 reads bytes 4 and 5.
        int index = level * fontSize * levelStride + field * levelStride + 1 * levelStride;
        return flagBuffer[index] << 8 | flagBuffer[index + 1] & 0xFF;
    }

    /**
     * 构建装备格子菜单
     */
    private void initGridSprite() {
        Image[] images = frameImages;
        int[] sizes = new int[8];
        // All eight cells are 15 by 15, one for each entry of frameXs and frameYs.
        for (int i = 0; i < 8; i++) sizes[i] = 15;
        gridSprite = new Menu(images, 0, 0, 8, 1);
        gridSprite.setCellBounds(frameXs, frameYs, sizes, sizes);
        gridSprite.layoutCells();
        gridSprite.scrollable = false;
        gridSprite.gridMode = true;
        gridSprite.setActive(true);
        gridSprite.resetCursor();
    }

    // =========================================================================
    // 状态与属性文字
    // =========================================================================

    private String[] buildStatusLines() {
        // The array follows characterStatNames.length, but ten entries are filled, so that table
        // needs at least ten names.
        String[] ss = new String[characterStatNames.length];
        ss[0] = new StringBuffer().append(characterStatNames[0]).append(":").append(player.velocityX).toString();
        ss[1] = new StringBuffer().append(characterStatNames[1]).append(":").append(player.velocityY).toString();
        ss[2] = new StringBuffer().append(characterStatNames[2]).append(":").append(calcLevelExp()).toString();
        ss[3] = new StringBuffer().append(characterStatNames[3]).append(":").append(player.hp).append("/").append(player.maxHp).toString();
        ss[4] = new StringBuffer().append(characterStatNames[4]).append(":").append(player.magic).append("/").append(player.boundWidth).toString();
        ss[5] = new StringBuffer().append(characterStatNames[5]).append(":").append(player.maxSpeed).append("/").append(player.boundHeight).toString();
        int bonus = 0;
        // The bonus applies only when field 1 of the level entry for player.actionChoice equals 2.
        if (readLevelEntry(player.actionChoice, 1) == 2) {
            bonus = computeSkillCost(player.actionChoice);
        }
        // Attack is shown as 80 to 120 percent of attackMin plus the bonus. For example, attackMin
        // 50 with no bonus shows 40-60.
        ss[6] = new StringBuffer().append(characterStatNames[6]).append(":").append(player.attackMin * 80 / 100 + bonus).append("-").append(player.attackMin * 120 / 100 + bonus).toString();
        ss[7] = new StringBuffer().append(characterStatNames[7]).append(":").append(player.attackMax).toString();
        ss[8] = new StringBuffer().append(characterStatNames[8]).append(":").append(player.maxRange).append("%").toString();
        ss[9] = new StringBuffer().append(characterStatNames[9]).append(":").append(player.cooldown).toString();
        return ss;
    }

    private String[] buildMenuLabels() {
        // One line per attribute name. The four names match the four player fields appended below.
        String[] ss = new String[attributeNames.length];
        ss[0] = new StringBuffer().append(attributeNames[0]).append(" - ").append(player.rewardGold).toString();
        ss[1] = new StringBuffer().append(attributeNames[1]).append(" - ").append(player.elapsed).toString();
        ss[2] = new StringBuffer().append(attributeNames[2]).append(" - ").append(player.idleTimer).toString();
        ss[3] = new StringBuffer().append(attributeNames[3]).append(" - ").append(player.hitFlashTimer).toString();
        return ss;
    }

    private void loadResources() {
        // The item menu is always rebuilt. The background image and equip menu are loaded only
        // when bottomOpen is false.
        if (!bottomOpen) {
            bgImage = imageLoader.loadImage("/p.png");
        }

        bagList = buildItemMenu(0);

        if (!bottomOpen) {
            equipList = buildEquipMenu();
        }

        // The state changes only after the menus exist.
        screenState = 24;

    }
}
