/*
 * Fills a mutable stat record from a numeric code: the constructor passes the code to a switch
 * that sets level, hp, maxHp, attack, defence, experience and money together, with maxHp copied
 * from the hp just set. Codes 100 to 112 each have their own row of values. Any other code keeps
 * the field initialisers, which are level 1 and every other stat 0. The fields are public and stay
 * writable after construction.
 */
package elements;

public final class ElementConfig {

    public int level = 1;

    public int hp = 0;
    public int maxHp = 0;
    public int attack = 0;
    public int defence = 0;
    public int experience = 0;
    public int money = 0;

    /**
     * The code is applied only here, because configure is private and no other method reapplies
     * it.
     */
    public ElementConfig(int code) {
        configure(code);
    }

    // Unknown codes leave the defaults untouched
    private void configure(int code) {
        switch (code) {
            case 100:
                // Every row sets maxHp from the hp it has just assigned, so both start equal; code
                // 103, for example, gives hp and maxHp of 800.
                level = 10; hp = 200; maxHp = hp; attack = 41; defence = 26; experience = 0; money = 0; break;
            case 101:
                level = 10; hp = 400; maxHp = hp; attack = 151; defence = 81; experience = 0; money = 0; break;
            case 102:
                level = 10; hp = 600; maxHp = hp; attack = 171; defence = 111; experience = 0; money = 0; break;
            case 103:
                level = 10; hp = 800; maxHp = hp; attack = 191; defence = 116; experience = 0; money = 0; break;
            case 104:
                level = 10; hp = 1000; maxHp = hp; attack = 211; defence = 151; experience = 0; money = 0; break;
            case 105:
                level = 1; hp = 40; maxHp = hp; attack = 6; defence = 6; experience = 2; money = 6; break;
            case 106:
                level = 3; hp = 60; maxHp = hp; attack = 31; defence = 21; experience = 2; money = 9; break;
            case 107:
                level = 3; hp = 70; maxHp = hp; attack = 46; defence = 31; experience = 2; money = 11; break;
            case 108:
                level = 6; hp = 150; maxHp = hp; attack = 111; defence = 51; experience = 4; money = 16; break;
            case 109:
                level = 6; hp = 170; maxHp = hp; attack = 121; defence = 51; experience = 4; money = 21; break;
            case 110:
                level = 8; hp = 300; maxHp = hp; attack = 201; defence = 81; experience = 6; money = 26; break;
            case 111:
                level = 8; hp = 350; maxHp = hp; attack = 221; defence = 81; experience = 6; money = 32; break;
            case 112:
                level = 1; hp = 50; maxHp = hp; attack = 25; defence = 5; experience = 0; money = 0; break;

            default:
                break;
        }
    }
}
