/*
 * Maps raw key codes to one scheme, with digit keys 2, 8, 4 and 6 turned into up, down, left and
 * right, and tracks held keys as bits in the static heldBits, which setKeyBit and clearKeyBit
 * update on press and release.
 */
package tools;

/**
 * 按键代码的统一：把数字键 2/4/6/8 换成方向键代码，并记录按住的键位。
 */
public final class KeyFlags {
    /** 当前按住的键位。 */
    public static int heldBits = 0;

    /** 返回 Nokia 键码：-1 上，-2 下，-3 左，-4 右，-5 确定，-6 左软键，-7 右软键；数字键 2/4/6/8 作方向键。 */
    public static int normalizeKey(int keyCode) {
        switch (keyCode) {
            case 50:
                return -1;
            case 56:
                return -2;
            case 52:
                return -3;
            case 54:
                return -4;
            default:
                return keyCode;
        }
    }

    private static int keyBit(int keyCode) {
        int key = normalizeKey(keyCode);
        if (key < 0 && key >= -7) {
            // Codes -1 to -7 take bits 0 to 6, e.g. right (-4) gives 1 << 3 = 8.
            return 1 << (-key - 1);
        }
        if (key >= 48 && key <= 57) {
            // Digits take bits 7 to 16, e.g. '5' (53) gives 1 << 12; digits 2, 4, 6 and 8 never
            // reach here, and other codes give 0, leaving heldBits unchanged.
            return 1 << (key - 48 + 7);
        }
        return 0;
    }

    public static void setKeyBit(int keyCode) {
        heldBits |= keyBit(keyCode);
    }

    public static void clearKeyBit(int keyCode) {
        heldBits &= ~keyBit(keyCode);
    }
}
