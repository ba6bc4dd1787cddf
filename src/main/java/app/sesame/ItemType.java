/*
 * Maps item codes to named item types, each with a group number and a list of related codes that
 * the constructor copies into codes.
 */
package app.sesame;

import java.util.ArrayList;

public enum ItemType {
    ITEM_APP_VERSION(3, "APPLICATION_VERSION", 0, 2306),
    ITEM_USER(12, "USER", 36, 2305,
            2306, 2307, 2308),
    ITEM_LOCK(19, "LOCK", 0, 2309),
    ITEM_UNLOCK(20, "UNLOCK", 0, 2309),
    ITEM_CURRENT_POSITION(22, "CURRENT_POSITION", 0, 2311),
    ;


    public final int code;
    private final ArrayList<Integer> codes;
    public final int group;
    private String name;

    ItemType(int code, String name, int group, int... codes) {
        this.codes = new ArrayList();
        this.code = code;
        this.name = name;
        this.group = group;
        addCodes(codes);
    }

    /**
     * Linear scan over all constants that returns the last match, or null when no constant has the
     * code; e.g. 20 gives ITEM_UNLOCK.
     */
    public static ItemType fromCode(int code) {
        ItemType res = null;
        for (ItemType type : values()) {
            if (type.code == code) {
                res = type;
            }
        }
        return res;
    }

    private void addCodes(int[] codes) {
        for (int code : codes) {
            this.codes.add(code);
        }
    }
}
