/*
 * Saves and loads game state in RMS record stores, with one branch per store name. saveRecord
 * turns the live state into bytes with serializeState, and writeRecordStore puts them at a given
 * record index, padding the store with one-byte records first. loadRecord reads those bytes back,
 * and deserializeState reads fields in the order they were written. Inventory, stats and weapons
 * from CL_GAME_RL go into gameState, not the hero, so restoreHero must run afterwards to hand them
 * over; the other records write straight into static fields. Failures are printed and reported as
 * false.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class SaveManager
{
    public static byte version = 1;
    /**
     * Two 16-byte copies of the first bytes of a saved record, one for index 1 and one for index
     * 2.
     */
    public  static byte[][] recordBuffers = new byte[2][16];
    /**
     * Holds what CL_GAME_RL loads until restoreHero copies it onto the hero.
     */
    public static BattleScene2 gameState = new BattleScene2();
    public static Item[] slots = new Item[2];
    public static short slotCount;

    /**
     * Writes into out, which wraps bytes, and returns the finished bytes. The field order of each
     * branch must match deserializeState exactly. Names with no branch return null, so saveRecord
     * fails and reports false.
     */
    private static byte[] serializeState(String name, int index, ByteArrayOutputStream bytes, DataOutputStream out) throws Exception
    {
        if (name.equals("CL_GAME_RL")) {
            out.writeInt(BattleScene2.itemSerial);
            Enumeration keys = GameCanvas.hero.equipItems.keys();
            out.writeInt(GameCanvas.hero.equipItems.size());
            // Equipped items keep five props in the order 0, 1, 4, 2, 3; the loader rebuilds an
            // item from props 0 and 1, sets its count from prop 4, then restores 2 and 3.
            for (Item item; keys.hasMoreElements(); item = null) {
                item = (Item)GameCanvas.hero.equipItems.get(keys.nextElement());
                out.writeShort(item.props[0]);
                out.writeShort(item.props[1]);
                out.writeShort(item.props[4]);
                out.writeShort(item.props[2]);
                out.writeShort(item.props[3]);
            }
            keys = GameCanvas.hero.bagItems.keys();
            out.writeInt(GameCanvas.hero.bagItems.size());
            for (Item item; keys.hasMoreElements(); item = null) {
                item = (Item)GameCanvas.hero.bagItems.get(keys.nextElement());
                ImageUtil.writeShortArray(item.props, out);
            }
            ImageUtil.writeShortArray(GameCanvas.hero.stats, out);
            out.writeInt(GameCanvas.hero.weapons.length);
            for (int i = 0; i < GameCanvas.hero.weapons.length; i++) {
                ImageUtil.writeShortArray(GameCanvas.hero.weapons[i].props, out);
                ImageUtil.writeShortArray(GameCanvas.hero.weapons[i].extra, out);
            }

            out.writeByte(GameMenu.enemyType);
            out.writeInt(GameMenu.chapterIndex);
            out.writeBoolean(GameMenu.isSubGame);
            byte[] data = bytes.toByteArray();
            // Copies 16 bytes, the buffer length, into the slot for this index; index must be 1 or
            // 2, and the record must hold at least 16 bytes.
            System.arraycopy(data, 0, recordBuffers[index - 1], 0, recordBuffers[index - 1].length);
            return data;
        }
        else if(name.equals("CONN"))
        {
            // CONN holds two booleans, with no count or header.
            out.writeBoolean(GameMenu.extraMode);
            out.writeBoolean(GameMenu.connected);
            return bytes.toByteArray();
        }
        else if(name.equals("CL_GAME_TL"))
        {

            System.out.println("-------write DB_NAME_GAME--------");
            out.writeInt(GameCanvas.currentLevel);

            Enumeration packKeys = GameCanvas.cachedPacks.keys();
            String packName = null;
            short[] packData = null;
            out.writeShort(GameCanvas.cachedPacks.size());
            while (packKeys.hasMoreElements()) {
                packName = (String)packKeys.nextElement();
                packData = (short[]) GameCanvas.cachedPacks.get(packName);
                out.writeUTF(packName);
                ImageUtil.writeShortArray(packData, out);
            }

            ImageUtil.writeShortArray(SceneManager.vars, out);


            // store runs before the values are written, so the saved values are current.
            Slot.store();
            out.writeInt(Slot.entries.length);
            for (int i = 0; i < Slot.entries.length; i++) {
                // Null entries write nothing, yet the count written above includes them.
                if(Slot.entries[i]!=null){ out.writeShort(Slot.entries[i].value);}
            }


            // stats[37] is written here, but the loader reads and discards it.
            out.writeShort(GameCanvas.hero.stats[37]);
            out.writeInt(GameCanvas.hero.posX);
            out.writeInt(GameCanvas.hero.posY);
            System.out.println("-------write rms end--------");

            byte[] data = bytes.toByteArray();
            System.arraycopy(data, 0, recordBuffers[index - 1], 0, recordBuffers[index - 1].length);
            return data;
        }

        else if(name.equals("CL_GAME_CF"))
        {
            // These record names produce an empty byte array, so saving them leaves an empty
            // record.
            return bytes.toByteArray();
        }
        else if(name.equals("CL_GAME_CLEAR"))
        {
            return bytes.toByteArray();
        }
        else if(name.equals("CL_GAME_JS"))
        {
            return bytes.toByteArray();
        }
        else if(name.equals("RMS_YWGD_500_PUB"))
        {
            return bytes.toByteArray();
        }

        return null;
    }

    /**
     * Reads each field in the order serializeState wrote it; names with no branch read nothing.
     * Exceptions reach loadRecord, which reports false.
     */
    private static boolean deserializeState(String name, int index, DataInputStream in) throws Exception {
        Item item;
        int i;
        int count;
        if (name.equals("CL_GAME_RL")) {
            BattleScene2.itemSerial = in.readInt();
            count = in.readInt();
            // A new table replaces the old one, so no items from an earlier load remain. Items are
            // keyed by their key() as a string, so items with the same key overwrite each other.
            gameState.equipItems = new Hashtable();

            for(i = 0; i < count; ++i){
                item = Item.create(in.readShort(), in.readShort());
                item.setCount(in.readShort());
                item.refresh();
                item.props[2] = in.readShort();
                item.props[3] = in.readShort();
                gameState.equipItems.put("" + item.key() + "", item);
            }

            count = in.readInt();

            for(gameState.bagItems = new Hashtable(), i = 0; i < count; ++i) {
                item = new Item();
                item.props = ImageUtil.readShortArray(in);
                gameState.bagItems.put("" + item.key() + "", item);
            }

            gameState.stats = ImageUtil.readShortArray(in);
            count = in.readInt();

            // Fills the existing gameState.weapons array, so the saved count must not exceed its
            // length.
            for( i = 0; i < count;++i){
                gameState.weapons[i] = new Item();
                gameState.weapons[i].props = ImageUtil.readShortArray(in);
                gameState.weapons[i].extra = ImageUtil.readShortArray(in);
            }
            GameMenu.enemyType = in.readByte();
            GameMenu.chapterIndex = in.readInt();
            GameMenu.isSubGame = in.readBoolean();

        }
        else if(name.equals("CONN"))
        {
            GameMenu.extraMode = in.readBoolean();
            GameMenu.connected= in.readBoolean();

        }
        else if(name.equals("CL_GAME_TL"))
        {
            System.out.println("-------read DB_NAME_GAME--------");

            GameCanvas.currentLevel = in.readInt();
            // Packs are cleared first, so only the saved packs remain after loading.
            GameCanvas.cachedPacks.clear();

            // The pack count was written as a short, so it is read as one here.
            count = in.readShort();

            for( i = 0; i < count; ++i) {
                GameCanvas.cachedPacks.put(in.readUTF(), ImageUtil.readShortArray(in));
            }

            SceneManager.vars=ImageUtil.readShortArray(in);
            count=in.readInt();
            for(i=0;i<count;++i){
                // Values are read only into non-null entries, then restore applies them.
                if(Slot.entries[i]!=null)Slot.entries[i].value = in.readShort();
            }
            Slot.restore();
            in.readShort();
            gameState.posX = gameState.posX = in.readInt();
            gameState.posY = gameState.posY = in.readInt();
            System.out.println("-------read rms end--------");

        }
        else if(name.equals("CL_GAME_CF"))
        {

        }
        else if(name.equals("CL_GAME_CLEAR"))
        {

        }
        else if(name.equals("CL_GAME_JS"))
        {

        }

        return true;
    }

    // Continue: the hero entering the level takes the items, equipment and stats read from
    // CL_GAME_RL (deserializeState keeps them in gameState).
    public static void restoreHero(BattleScene2 hero) {
        hero.equipItems = gameState.equipItems;
        hero.bagItems = gameState.bagItems;
        hero.stats = gameState.stats;
        hero.weapons = gameState.weapons;
    }

    /**
     * Reports true only when the CL_GAME_TL store exists and holds at least one record; opening it
     * without creating throws when it is missing, and that counts as false.
     */
    public static final boolean hasSavedGame() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("CL_GAME_TL", false)) != null && store.getNumRecords() > 0) {
                store.closeRecordStore();
                return true;
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Serializes first and writes only if that succeeds; any exception gives false.
     */
    public static final boolean saveRecord(String name, int index) {
        try {

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            boolean written = writeRecordStore(name, index, serializeState(name, index, bytes, out));
            bytes.close();
            return written;
        } catch (Exception e) {
            e.printStackTrace();
            return  false;
        }
    }

    /**
     * Record ids in a new store start at 1, so the loop adds one-byte records until recordIndex
     * exists, then overwrites it. Saving to index 2 in an empty store adds two records and
     * replaces the second.
     */
    private static boolean writeRecordStore(String name, int recordIndex, byte[] data) {
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore(name, true)) == null) {
                store.closeRecordStore();
                return false;
            } else {

                while(store.getNumRecords() < recordIndex) {

                    store.addRecord(new byte[1], 0, 1);
                }
                store.setRecord(recordIndex, data, 0, data.length);
                store.closeRecordStore();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // Closing can fail too, so its error is ignored and the original failure is
                // reported.
                store.closeRecordStore();
            } catch (Exception closeError) {
            }
            return false;
        }
    }

    /**
     * False when no record is found or when reading fails; the state is changed only by fields
     * read before any error.
     */
    public static final boolean loadRecord(String name, int index) {
        try {
            byte[] data;
            if ((data = readRecordStore(name, index)) == null) {
                return false;
            } else {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                deserializeState(name, index, in);
                in.close();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static byte[] readRecordStore(String name, int recordIndex) {
        try {
            RecordStore store;
            // Opens the store with create set to true, so a missing store is created empty and the
            // call returns null.
            if ((store = RecordStore.openRecordStore(name, true)) != null && store.getNumRecords() >= recordIndex) {
                byte[] data = store.getRecord(recordIndex);
                store.closeRecordStore();
                return data;
            } else {
                store.closeRecordStore();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


}
