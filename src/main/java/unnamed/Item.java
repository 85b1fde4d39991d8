package unnamed;

/**
 * One item: equipment (category 0), bag item (1) or weapon (2). The template of (category, type)
 * lives in GameData.itemNames / itemInfo / itemBonuses.
 */
public final class Item {
    // 0 category, 1 type id, 2 count, 3 saved extra, 4 key.
    public short[] props = new short[5];
    // Bonuses indexed like Actor.stats; [4] is attack.
    public short[] extra;

    public Item() {
    }

    // null when no template exists.
    public static final Item create(short cat, short id) {
        // Only itemNames is bounds-checked. refresh and getStat index itemInfo and itemBonuses
        // with the same cat and id, so those tables need an entry wherever itemNames has one.
        if (cat < 0 || cat >= GameData.itemNames.length || id < 0 || id >= GameData.itemNames[cat].length) {
            return null;
        }
        Item item = new Item();
        item.props[0] = cat;
        item.props[1] = id;
        // A bag key packs the category over the type id.
        item.props[4] = (short) (cat << 12 | id);
        item.refresh();
        return item;
    }

    public static final boolean isSameItem(Item a, Item b) {
        // Only category and type id are compared; count, key and bonuses are ignored.
        return a.props[0] == b.props[0] && a.props[1] == b.props[1];
    }

    // Reloads the bonuses from the template.
    public final void refresh() {
        // The template row is copied, so changing one item's bonuses leaves the shared template
        // and other items untouched.
        short[] b = GameData.itemBonuses[props[0]][props[1]];
        extra = new short[b.length];
        System.arraycopy(b, 0, extra, 0, b.length);
    }

    public final void setCount(short value) {
        props[4] = value;
    }

    public final void setId(int value) {
        props[4] = (short) value;
    }

    public final short key() {
        return props[4];
    }

    public final short getId() {
        return props[4];
    }

    public final String getName() {
        return GameData.itemNames[props[0]][props[1]];
    }

    // Template info: 0 kind, 1 slot (0-4), 2 required level.
    public final short getStat(int i) {
        return GameData.itemInfo[props[0]][props[1]][i];
    }

    public final short getKind() {
        return getStat(0);
    }

    public final short getSlot() {
        return getStat(1);
    }

    public final short[] getBonuses() {
        return extra;
    }
}
