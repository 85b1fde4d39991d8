/*
 * Spawns actors from rows of FrameTable.spawnTable. spawnGroup walks a group's table indices,
 * spawnColumn walks every row of one table, and spawnObject builds one actor per row. Each row
 * supplies the X origin choice, pose, stun, direction, offsets, speed and angle, acceleration and
 * flag bits. Offsets, speed and acceleration are shifted left by 8 before use, the same shift
 * drawMinimap undoes on posX. The facing argument mirrors the X offset, X velocity and X
 * acceleration. Each spawned row also overwrites BattleScene.turnCount with its stun value.
 */
package unnamed;

import java.util.Vector;

public final class MapObjectSpawner {
    private int stateIndex;
    private int levelIndex;
    public Actor unit;

    static {
        new Vector();
    }

    public static final void spawnObject(int tableIndex, int objectIndex, int baseX, int baseY, int facing, int tag, Actor parent) {
        MapObjectSpawner holder = new MapObjectSpawner();
        int finalBaseX;

        // Column 0 picks the X origin: zero anchors to the parent's current posX, so parent must
        // be non-null then; anything else uses baseX.
        if (FrameTable.spawnTable[tableIndex][objectIndex][0] == 0) {
            finalBaseX = (parent.posX);
        } else {
            finalBaseX = (baseX);
        }

        holder.unit = Actor.spawn(2, finalBaseX, baseY, facing == 1);

        holder.unit.animId = 6;
        holder.unit.setPose((FrameTable.spawnTable[tableIndex][objectIndex][2]));
        holder.unit.stats[4] = (short) tag;
        // Column 3 feeds hitStun, and the same value is copied into BattleScene.turnCount, so the
        // last row spawned decides it.
        holder.unit.hitStun = (FrameTable.spawnTable[tableIndex][objectIndex][3]);

        BattleScene.turnCount = holder.unit.hitStun;
        holder.unit.direction = (byte) FrameTable.spawnTable[tableIndex][objectIndex][6];
        // A facing of zero or more adds the column-9 offset and a negative facing subtracts it;
        // e.g. offset 3 moves posX by 3 << 8 = 768 units.
        if (facing >= 0) {
            holder.unit.posX = (finalBaseX + (FrameTable.spawnTable[tableIndex][objectIndex][9] << 8));
        } else {
            holder.unit.posX = (finalBaseX - (FrameTable.spawnTable[tableIndex][objectIndex][9] << 8));
        }

        holder.unit.posY = (baseY + (FrameTable.spawnTable[tableIndex][objectIndex][10] << 8));

        // Column 12 goes to hitTimer and column 13 to baseSpeed, each passing through the holder's
        // fields on the way.
        holder.stateIndex = (FrameTable.spawnTable[tableIndex][objectIndex][12]);
        holder.unit.hitTimer = holder.stateIndex;

        holder.levelIndex = FrameTable.spawnTable[tableIndex][objectIndex][13];
        holder.unit.baseSpeed = holder.levelIndex;

        holder.unit.turn(facing);

        // Column 4 is an angle in degrees turned into a 256-step circle (90 becomes 90*256/360 =
        // 64) and column 5 is a speed; the cosine part becomes velX, which is then multiplied by
        // facing.
        holder.unit.velX = (ImageUtil.cosScale((FrameTable.spawnTable[tableIndex][objectIndex][5] << 8), ((FrameTable.spawnTable[tableIndex][objectIndex][4] * 256) / 360)));

        holder.unit.velX *= facing;

        holder.unit.velY = (ImageUtil.sinScale((FrameTable.spawnTable[tableIndex][objectIndex][5] << 8), ((FrameTable.spawnTable[tableIndex][objectIndex][4] * 256) / 360)));

        // Only the sine part is negated, and it is not multiplied by facing, so the vertical
        // motion is the same for both facings.
        holder.unit.velY *= -1;

        holder.unit.accelX = FrameTable.spawnTable[tableIndex][objectIndex][7] << 8;
        holder.unit.accelX *= facing;

        holder.unit.accelY = FrameTable.spawnTable[tableIndex][objectIndex][8] << 8;

        // Column 11 is a bit set: bits 32, 16, 8, 4 and 2 set the five flags; e.g. 40 sets jumping
        // and dashing only.
        holder.unit.jumping = (FrameTable.spawnTable[tableIndex][objectIndex][11] & 32) != 0;
        holder.unit.falling = (FrameTable.spawnTable[tableIndex][objectIndex][11] & 16) != 0;
        holder.unit.dashing = (FrameTable.spawnTable[tableIndex][objectIndex][11] & 8) != 0;

        holder.unit.guarding = (FrameTable.spawnTable[tableIndex][objectIndex][11] & 4) != 0;
        holder.unit.blinking = (FrameTable.spawnTable[tableIndex][objectIndex][11] & 2) != 0;

        if (parent instanceof BattleScene2) {
            holder.unit.timers[0] = 0;
        } else {
            holder.unit.timers[0] = 1;
        }
    }

    /**
     * Spawns one actor per row of the table, in row order, all sharing the same origin, facing,
     * tag and parent.
     */
    public static final void spawnColumn(int baseX, int baseY, int tableIndex, int facing, int tag, Actor parent) {
        int count = FrameTable.spawnTable[tableIndex].length;
        for (int i = 0; i < count; i++) {
            spawnObject(tableIndex, i, baseX, baseY, facing, tag, parent);
        }
    }

    /**
     * The first element of each group entry names a spawn table; every table in the group is
     * spawned in full at the same origin.
     */
    public static final void spawnGroup(int baseX, int baseY, int groupIndex, int facing, int tag, Actor parent) {
        int groupSize = FrameTable.groupTable[groupIndex].length;
        for (int i = 0; i < groupSize; i++) {
            spawnColumn(baseX, baseY, FrameTable.groupTable[groupIndex][i][0], facing, tag, parent);
        }
    }
}
