/*
 * Holds the player's progress and inventory as static mutable state shared by the whole program:
 * level, health, combat stats, money, gems, experience, and grids of item and skill cells. Item
 * type codes map to one cell of either a 4x4 item grid or a 4x5 skill grid, and the grant,
 * consume, query and lookup methods all use that same mapping. Leveling happens inside
 * addExperience. recalcCombatStats rebuilds attack and defense from level, base values, equipment
 * bonuses from GameModel.itemCatalog and stat bonuses.
 */
package elements;

public final class GameData {

    public static int level = 1;
    public static int currentHealth = 50;
    public static int attackPower = 10;
    public static int defense = 5;
    public static int money = 1000;
    public static int maxHealth = 50;
    public static int healthBarMax = 20;
    public static int experience = 0;
    /**
     * Threshold of total experience for the next level: 99 at level 1, 399 at level 2.
     */
    public static int nextLevelExp = level * level * 100 - 1;
    public static int gems = 0;
    /**
     * Equipped item ids, with -1 for empty; index 0 feeds attack, indexes 1 and 2 feed defense,
     * and index 3 lowers the health bar when it equals 15.
     */
    public static int[] equipSlots = {-1, -1, -1, -1};
    public static int levelBonus = 0;
    public static int baseAttack = 0;
    public static int baseDefense = 0;
    public static boolean levelUpFlag = false;
    /**
     * Each point adds 10 attack (index 0), 10 defense (index 1) or 10 max health (index 2).
     */
    public static int[] statBonuses = {0, 0, 0};
    /**
     * A filled cell holds its own flat index (row*4+col), and an empty cell holds -1.
     */
    public static int[][] itemSlots = {{-1, -1, -1, -1}, {-1, -1, -1, -1},
            {-1, -1, -1, -1}, {-1, -1, -1, -1}};
    /**
     * Same scheme as itemSlots with five columns, so a filled cell holds row*5+col.
     */
    public static int[][] skillSlots = {{-1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1}};
    public static int enemyMaxHp = 0;
    public static int enemyHp = 0;

    /**
     * Leaves health, attack, defense, levelBonus, base stats and nextLevelExp untouched, so call
     * recalcStats afterwards to resync them. The arrays are replaced rather than cleared.
     */
    public static void reset() {
        level = 1;
        gems = 0;
        experience = 0;
        money = 1000;
        equipSlots = (new int[]{-1, -1, -1, -1});
        itemSlots = (new int[][]{{-1, -1, -1, -1}, {-1, -1, -1, -1},
            {-1, -1, -1, -1}, {-1, -1, -1, -1}});
        skillSlots = (new int[][]{{-1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1}});
        statBonuses = (new int[]{0, 0, 0});
    }

    /**
     * Refills health to the new maximum, for example level 3 with levelBonus 0 and statBonuses[2]
     * of 2 gives 50+60+20 = 130.
     */
    public static void recalcStats() {
        maxHealth = 50 + (level - 1) * 30 + levelBonus;
        maxHealth += statBonuses[2] * 10;
        currentHealth = maxHealth;
        healthBarMax = maxHealth;
        nextLevelExp = level * level * 100 - 1;
        recalcCombatStats();
    }

    /**
     * The attack and defense added here last only until the next recalcCombatStats.
     */
    public static void applyStatGain(int attackPoints, int defensePoints, int healthPoints) {
        attackPower += attackPoints * 10;
        defense += defensePoints * 10;
        maxHealth += healthPoints * 20;
        healthBarMax = maxHealth;
    }

    /**
     * Type 0 adds value as experience and type 1 adds it as money; for slot types value only
     * matters for type 5, where it becomes gems.
     */
    public static void applyItemEffect(int type, int value) {
        if (type == 0) {
            addExperience(value);
            return;
        }
        if (type == 1) {
            addMoney(value);
            return;
        }
        assignSlot(type, value);
    }

    /**
     * Mapping: 20..31 go to item cells 0..11, 2..4 to item cells 12..14, 35 to item cell 15,
     * 50..65 to skill cells 0..15, 32..34 to skill cells 16..18, and 5 to skill cell 19 plus gems.
     * Any other type does nothing; for example, 27 becomes 7, which is itemSlots[1][3].
     */
    private static void assignSlot(int type, int value) {
        if (type != 2 && type != 3 && type != 4) {
            if (type == 35) {
                itemSlots[3][3] = 15;
            } else if (type >= 20 && type <= 31) {
                type -= 20;
                itemSlots[type / 4][type % 4] = type;
            } else if (type == 32 || type == 33 || type == 34) {
                type -= 16;
                skillSlots[type / 5][type % 5] = type;
            } else if (type == 5) {
                skillSlots[3][4] = 19;
                addGems(value);
            } else if (type >= 50 && type <= 65) {
                type -= 50;
                skillSlots[type / 5][type % 5] = type;
            }
        } else {
            // For example, 3 becomes 13, which is itemSlots[3][1].
            type += 10;
            itemSlots[type / 4][type % 4] = type;
        }
    }

    /**
     * Returns true only when the mapped cell was filled and is now cleared, or when type 5 paid
     * its gem cost.
     */
    public static boolean consumeItem(int itemType, int gemCost) {
        if (itemType != 2 && itemType != 3 && itemType != 4) {
            if (itemType == 35) {
                if (itemSlots[3][3] != -1) {
                    itemSlots[3][3] = -1;
                    return true;
                }
            } else if (itemType >= 20 && itemType <= 31) {
                itemType -= 20;
                // Indexes 3, 7 and 11 are the last column of rows 0..2, so the matching equipSlots
                // entry is emptied and stats rebuilt even if the cell was already empty.
                if (itemType == 3 || itemType == 7 || itemType == 11) {
                    equipSlots[itemType / 4] = -1;
                    recalcCombatStats();
                }
                if (itemSlots[itemType / 4][itemType % 4] != -1) {
                    itemSlots[itemType / 4][itemType % 4] = -1;
                    return true;
                }
            } else if (itemType == 32 || itemType == 33 || itemType == 34) {
                itemType -= 16;
                if (skillSlots[itemType / 5][itemType % 5] != -1) {
                    skillSlots[itemType / 5][itemType % 5] = -1;
                    return true;
                }
            } else if (itemType == 5) {
                // If gems would go negative, this fails. The cell is cleared only when gems land
                // exactly on zero: with 10 gems, cost 4 leaves 6 and keeps the cell, while cost 10
                // clears it.
                if (skillSlots[3][4] != -1) {
                    if (gems - gemCost < 0) {
                        return false;
                    }
                    if (gems - gemCost == 0) {
                        gems -= gemCost;
                        skillSlots[3][4] = -1;
                        return true;
                    }
                    gems -= gemCost;
                    return true;
                }
            } else if (itemType >= 50 && itemType <= 65) {
                itemType -= 50;
                if (skillSlots[itemType / 5][itemType % 5] != -1) {
                    skillSlots[itemType / 5][itemType % 5] = -1;
                    return true;
                }
            }
        } else {
            itemType += 10;
            if (itemSlots[itemType / 4][itemType % 4] != -1) {
                itemSlots[itemType / 4][itemType % 4] = -1;
                return true;
            }
        }
        return false;
    }

    /**
     * row is a flat cell index and width picks the grid, so 13 with width 5 reads
     * skillSlots[2][3]; any other width gives -1.
     */
    public static int getSlotValue(int row, int width) {
        if (width == 4) {
            return itemSlots[row / width][row % width];
        }
        if (width == 5) {
            return skillSlots[row / width][row % width];
        }
        return -1;
    }

    /**
     * Experience is cumulative and a call raises at most one level, even when it passes several
     * thresholds: at level 1, adding 500 gives level 2 with 500 against a threshold of 399. At the
     * level-10 cap, experience is pinned to 9999.
     */
    public static final void addExperience(int amount) {
        experience += amount;
        if (experience >= nextLevelExp) {
            level++;
            if (level > 10) {
                level = 10;
                nextLevelExp = level * level * 100 - 1;
                experience = nextLevelExp;
                return;
            }
            nextLevelExp = level * level * 100 - 1;
            maxHealth += 30;
            maxHealth += statBonuses[2] * 10;
            currentHealth = maxHealth;
            // When equipSlots[3] is 15, the health bar is drawn 100 short of maxHealth.
            healthBarMax = (equipSlots[3] != 15) ? maxHealth
                    : maxHealth - 100;
            attackPower += 15;
            defense += 10;
            recalcCombatStats();
            levelUpFlag = true;
        }
    }

    public static final void recalcCombatStats() {
        // Attack is baseAttack + 10 + 15 per level above 1 + the equipSlots[0] bonus + 10 per
        // statBonuses[0]. Defense is baseDefense + 5 + 10 per level above 1 + the bonuses of
        // equipSlots[1] and [2] + 10 per statBonuses[1] + a flat 20.
        attackPower = baseAttack + 10 + (level - 1) * 15
                + ui.game.GameModel.itemCatalog.getStatBonus(equipSlots[0]) + statBonuses[0] * 10;
        defense = baseDefense + 5 + (level - 1) * 10
                + ui.game.GameModel.itemCatalog.getStatBonus(equipSlots[1])
                + ui.game.GameModel.itemCatalog.getStatBonus(equipSlots[2]) + statBonuses[1] * 10 + 20;
    }

    public static final void addMoney(int amount) {
        money += amount;
        // Only the upper bound is clamped; a negative amount can push money below zero.
        if (money >= 99999999) {
            money = 99999999;
        }
    }

    private static void addGems(int amount) {
        gems += amount;
        if (gems >= 999) {
            gems = 999;
        }
    }

    /**
     * Clamped only at maxHealth; negative amounts can take health below zero.
     */
    public static final void addHealth(int amount) {
        currentHealth += amount;
        if (currentHealth >= maxHealth) {
            currentHealth = maxHealth;
        }
    }

    /**
     * Within the threshold, the result is triple. One or two beyond gives 1.5x rounded down, and
     * further gives a flat 3. With base 5 and threshold 4, distances 4, 6 and 7 give 15, 7 and 3.
     */
    public static int scaleByDistance(int base, int distance, int threshold) {
        if (distance <= threshold) {
            return base * 3;
        }
        if (distance - threshold > 2) {
            return 3;
        }
        return base * 3 / 2;
    }

    /**
     * Uses the same type-to-cell mapping as assignSlot and reports whether that cell is filled.
     */
    public static boolean hasItem(int itemType) {
        if (itemType != 2 && itemType != 3 && itemType != 4) {
            if (itemType == 35) {
                if (itemSlots[3][3] != -1) {
                    return true;
                }
            } else if (itemType >= 20 && itemType <= 31) {
                itemType -= 20;
                if (itemSlots[itemType / 4][itemType % 4] != -1) {
                    return true;
                }
            } else if (itemType == 32 || itemType == 33 || itemType == 34) {
                itemType -= 16;
                if (skillSlots[itemType / 5][itemType % 5] != -1) {
                    return true;
                }
            } else if (itemType == 5) {
                if (skillSlots[3][4] != -1) {
                    return true;
                }
            } else if (itemType >= 50 && itemType <= 65) {
                itemType -= 50;
                if (skillSlots[itemType / 5][itemType % 5] != -1) {
                    return true;
                }
            }
        } else {
            itemType += 10;
            if (itemSlots[itemType / 4][itemType % 4] != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the flat index of the type's cell, which alone does not say which grid it is in.
     * Pair it with width 4 or 5 in getSlotValue.
     */
    public static int getItemSlot(int itemType) {
        if (itemType == 2 || itemType == 3 || itemType == 4) {
            itemType += 10;
            return itemType;
        }
        if (itemType == 35) {
            return 15;
        }
        if (itemType >= 20 && itemType <= 31) {
            itemType -= 20;
            return itemType;
        }
        if (itemType == 32 || itemType == 33 || itemType == 34) {
            itemType -= 16;
            return itemType;
        }
        if (itemType == 5) {
            return 19;
        }
        if (itemType >= 50 && itemType <= 65) {
            itemType -= 50;
            return itemType;
        }
        return -1;
    }

    /**
     * Stores maxHp and returns the remaining hp, which can be negative; enemyHp is not updated
     * here.
     */
    public static int hitEnemy(int maxHp, int hp, int damage) {
        enemyMaxHp = maxHp;
        return hp - damage;
    }
}
