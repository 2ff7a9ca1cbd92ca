/*
 * Checks Actor, Hero, Monster and the shared Level map without starting the MIDlet. Each test
 * builds fresh objects, mostly through heroAt, and calls one rule method at a time:
 * probeCollision, step, triggerEvents, addExperience, and the monster's respawn, chooseAction,
 * chooseSpawn, updateMovement and tryStep. Positions are pixels in a room of 8-pixel tiles, and
 * Level.rooms is indexed by room row, room column, tile row, tile column. The −50 pairs passed to
 * triggerEvents put the four monsters outside the room.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the jobs rest on: collisions, the hero's steps, events and growth, the monsters. */
public class RulesTest {

    /**
     * Builds a hero at full strength, 20 of 20, so the rest and level tests start from known
     * numbers.
     */
    private static Hero heroAt(int roomX, int roomY, int x, int y) {
        Hero hero = new Hero();
        hero.roomX = (short) roomX;
        hero.roomY = (short) roomY;
        hero.posX = (short) x;
        hero.posY = (short) y;
        hero.strength = 20;
        hero.maxStrength = 20;
        return hero;
    }

    @Test
    public void probeCollisionBlocksWallsKindsAndEdges() {
        Actor actor = new Actor();
        actor.kind = 83;
        // A return of 2 means off the room (x −4 lies left of it, y 84 below it), 1 means a
        // blocked tile, and 0 means free.
        assertEquals(2, actor.probeCollision(-4, 40, 0, 2, 2, false));
        assertEquals(2, actor.probeCollision(40, 84, 0, 2, 1, false));
        // The bottom row of a room of row 6 is a wall; a point on the grid is never blocked.
        assertEquals(1, actor.probeCollision(40, 76, 2, 6, 1, false));
        assertEquals(1, actor.probeCollision(36, 76, 2, 6, 1, false));
        assertEquals(0, actor.probeCollision(40, 72, 2, 6, 1, false));
        assertEquals(0, actor.probeCollision(2, 40, 0, 2, 2, false));
        // Walking kinds keep to their own tile value; the flying ones go anywhere.
        actor.kind = 42;
        // Kind 42 is blocked at (44,40) in room (0,2) but free there in room (0,4).
        assertEquals(1, actor.probeCollision(44, 40, 0, 2, 3, true));
        assertEquals(0, actor.probeCollision(44, 40, 0, 4, 3, true));
        actor.kind = 40;
        assertEquals(0, actor.probeCollision(44, 40, 0, 2, 3, true));
        actor.kind = 46;
        // Kind 46 passes even the wall row at y 76.
        assertEquals(0, actor.probeCollision(40, 76, 2, 6, 1, true));
    }

    @Test
    public void stepMovesFourPixelsUnlessStrengthIsGone() {
        Hero hero = heroAt(0, 2, 40, 40);
        // Direction 0 is up, 1 down, 2 left and 3 right, at 4 pixels a step, so 40 goes to 36 and
        // back.
        hero.step(0);
        assertEquals(36, hero.posY);
        hero.step(2);
        assertEquals(36, hero.posX);
        assertEquals(2, hero.direction);
        hero.step(1);
        hero.step(3);
        assertEquals(40, hero.posX);
        assertEquals(40, hero.posY);
        hero.step(1);
        // With strength 0 a step still moves the hero, and each call takes one from deathTimer, 5
        // down to 4.
        hero.strength = 0;
        hero.deathTimer = 5;
        hero.step(1);
        assertEquals(44, hero.posY);
        assertEquals(4, hero.deathTimer);
    }

    @Test
    public void stepCrossesAndWrapsRooms() {
        Hero hero = heroAt(3, 1, 112, 40);
        // Right from x 112 in column 3 wraps to column 0 at x 0 with exit 1; left from x 0 wraps
        // back to column 3 with exit 2.
        hero.step(3);
        assertEquals(0, hero.roomX);
        assertEquals(0, hero.posX);
        assertEquals(1, hero.exitDirection);
        hero.step(2);
        assertEquals(3, hero.roomX);
        assertEquals(2, hero.exitDirection);
        hero = heroAt(1, 0, 40, 0);
        // Rows 0 to 3 wrap vertically: up from row 0 gives row 3 with exit 4, and down from row 3
        // gives row 0 with exit 3.
        hero.step(0);
        assertEquals(3, hero.roomY);
        assertEquals(4, hero.exitDirection);
        hero = heroAt(1, 3, 40, 80);
        hero.step(1);
        assertEquals(0, hero.roomY);
        assertEquals(3, hero.exitDirection);
        // Below the outdoor rows the dungeon does not wrap.
        hero = heroAt(1, 4, 40, 80);
        hero.step(1);
        assertEquals(5, hero.roomY);
    }

    @Test
    public void restDependsOnTheTile() {
        Hero hero = heroAt(0, 2, 40, 40);
        hero.strength = 10;
        // Step 5 rests, and six rests on this tile give 1 strength, 10 to 11.
        for (int i = 0; i < 6; i++) hero.step(5);
        assertEquals(11, hero.strength);
        hero.strength = 20;
        for (int i = 0; i < 6; i++) hero.step(5);
        assertEquals("never above maxStrength", 20, hero.strength);

        // In room (0,4) the same spot needs eleven rests: six give nothing and five more give 1.
        hero = heroAt(0, 4, 40, 40);
        hero.strength = 10;
        for (int i = 0; i < 6; i++) hero.step(5);
        assertEquals(10, hero.strength);
        for (int i = 0; i < 5; i++) hero.step(5);
        assertEquals(11, hero.strength);

        // Tile (5,5) lies under (40,40), and value 5 there makes six rests cost strength, 20 to
        // 19. The finally puts the shared map back for the other tests.
        byte saved = Level.rooms[2][0][5][5];
        Level.rooms[2][0][5][5] = 5;
        try {
            hero = heroAt(0, 2, 40, 40);
            for (int i = 0; i < 6; i++) hero.step(5);
            assertEquals(19, hero.strength);
        } finally {
            Level.rooms[2][0][5][5] = saved;
        }
    }

    @Test
    public void everyDoorLeadsToItsPartner() {
        // roomX, roomY, x, y of a door, then of the door it leads to.
        int[][] pairs = {
            {1, 0, 96, 80, 0, 4, 8, 8}, {1, 2, 40, 32, 3, 5, 32, 32}, {1, 2, 48, 72, 0, 5, 104, 8},
            {1, 3, 40, 64, 2, 4, 24, 24}, {3, 0, 40, 80, 2, 6, 104, 56}, {3, 1, 88, 24, 3, 4, 32, 40},
            {3, 2, 40, 8, 2, 5, 24, 8}};
        for (int[] pair : pairs) {
            for (int way = 0; way < 2; way++) {
                // Each pair is tried both ways: way 0 starts from index 0 and expects index 4, and
                // way 1 does the reverse.
                int from = way * 4, to = 4 - from;
                Hero hero = heroAt(pair[from], pair[from + 1], pair[from + 2], pair[from + 3]);
                // These flags open the doors that have conditions, among them the (1,0) door and
                // the (3,2) one.
                hero.flags[7] = hero.flags[8] = hero.flags[9] = hero.flags[2] = true;
                assertTrue(java.util.Arrays.toString(pair), hero.triggerEvents(true, -50, -50, -50, -50, -50, -50, -50, -50));
                assertEquals(pair[to], hero.roomX);
                assertEquals(pair[to + 1], hero.roomY);
                assertEquals(pair[to + 2], hero.spawnX);
                assertEquals(pair[to + 3], hero.spawnY);
                assertTrue(hero.enteredDoor);
                // A door reports exitDirection 5, unlike the 1 to 4 of walking out, and the target
                // spot lands in spawnX and spawnY.
                assertEquals(5, hero.exitDirection);
            }
        }
    }

    @Test
    public void doorsNeedTheirConditions() {
        Hero hero = heroAt(1, 3, 40, 64);
        // Without the action key, or with x 48 off the door tile, the door refuses.
        assertFalse("only with the action key", hero.triggerEvents(false, -50, -50, -50, -50, -50, -50, -50, -50));
        hero.posX = 48;
        assertFalse("only on the door tile", hero.triggerEvents(true, -50, -50, -50, -50, -50, -50, -50, -50));
        hero = heroAt(1, 0, 96, 80);
        hero.flags[7] = hero.flags[8] = true;
        // Flags 7 and 8 without 9 keep the (1,0) door shut, and (3,2) stays shut without flag 2.
        assertFalse(hero.triggerEvents(true, -50, -50, -50, -50, -50, -50, -50, -50));
        hero = heroAt(3, 2, 40, 8);
        assertFalse(hero.triggerEvents(true, -50, -50, -50, -50, -50, -50, -50, -50));

        // The hidden door moves the hero within the room, unless a monster stands there.
        hero = heroAt(1, 0, 24, 16);
        // A monster at (24,48) blocks the hidden door, so y stays 16. Once it is gone the hero
        // moves to y 48 in the same room, doorOpened is set, and the call still returns false.
        assertFalse(hero.triggerEvents(true, 24, 48, -50, -50, -50, -50, -50, -50));
        assertEquals(16, hero.posY);
        assertFalse(hero.triggerEvents(true, -50, -50, -50, -50, -50, -50, -50, -50));
        assertEquals(48, hero.posY);
        assertTrue(hero.doorOpened);
    }

    @Test
    public void itemSpotsGiveOnceAndBarriersHoldWithoutThem() {
        Hero hero = heroAt(3, 2, 72, 16);
        // The first call takes the item and sets flag 2; the second finds it already taken.
        assertTrue(hero.triggerEvents(false, -50, -50, -50, -50, -50, -50, -50, -50));
        assertTrue(hero.flags[2]);
        assertFalse(hero.triggerEvents(false, -50, -50, -50, -50, -50, -50, -50, -50));

        hero = heroAt(1, 6, 56, 56);
        hero.direction = 1;
        assertFalse("the map wants the hero facing north", hero.triggerEvents(false, -50, -50, -50, -50, -50, -50, -50, -50));
        hero.direction = 0;
        assertTrue(hero.triggerEvents(false, -50, -50, -50, -50, -50, -50, -50, -50));
        assertTrue(hero.hasMap);

        hero = heroAt(3, 0, 64, 24);
        assertFalse("flag 7 needs flag 6", hero.triggerEvents(false, -50, -50, -50, -50, -50, -50, -50, -50));
        hero.flags[6] = true;
        assertTrue(hero.triggerEvents(false, -50, -50, -50, -50, -50, -50, -50, -50));

        hero = heroAt(3, 5, 88, 16);
        // Here, with swapped set and attack 3, the spot leaves attack at 15.
        hero.attack = 3;
        hero.swapped = true;
        hero.triggerEvents(false, -50, -50, -50, -50, -50, -50, -50, -50);
        assertEquals(15, hero.attack);

        // Facing north here raises attack from 3 to 78, defence from 6 to 156 and maxStrength to
        // 200, and only the first time.
        hero = heroAt(3, 6, 56, 8);
        hero.direction = 0;
        hero.attack = 3;
        hero.defense = 6;
        assertTrue(hero.triggerEvents(false, -50, -50, -50, -50, -50, -50, -50, -50));
        assertEquals(78, hero.attack);
        assertEquals(156, hero.defense);
        assertEquals(200, hero.maxStrength);
        assertFalse("only once", hero.triggerEvents(false, -50, -50, -50, -50, -50, -50, -50, -50));
        assertEquals(78, hero.attack);

        hero = heroAt(1, 0, 104, 52);
        // Without the bow the barrier pushes the hero from y 52 back to 48; with it, y stays 52.
        hero.triggerEvents(false, -50, -50, -50, -50, -50, -50, -50, -50);
        assertEquals("no way through without the bow", 48, hero.posY);
        hero.hasBow = true;
        hero.posY = 52;
        hero.triggerEvents(false, -50, -50, -50, -50, -50, -50, -50, -50);
        assertEquals(52, hero.posY);
    }

    @Test
    public void warpAfterTheThreeSpotsHappensOnce() {
        Hero hero = heroAt(0, 3, 40, 56);
        hero.direction = 0;
        hero.flags[11] = hero.flags[12] = true;
        // With flags 11 and 12, facing north at (40,56) in room (0,3) warps the hero to room (1,0)
        // at (104,72); a second call does nothing.
        assertTrue(hero.triggerEvents(false, -50, -50, -50, -50, -50, -50, -50, -50));
        assertEquals(1, hero.roomX);
        assertEquals(0, hero.roomY);
        assertEquals(104, hero.posX);
        assertEquals(72, hero.posY);
        hero.posX = 40;
        assertFalse(hero.triggerEvents(false, -50, -50, -50, -50, -50, -50, -50, -50));
        assertEquals(40, hero.posX);
    }

    @Test
    public void addExperienceLevelsUpOncePerCallUntilTheCap() {
        Hero hero = heroAt(0, 2, 40, 40);
        hero.attack = 3;
        hero.defense = 6;
        hero.threshold = 40;
        // Experience equal to the threshold of 40 does nothing. Then 300 gives a single level
        // however large it is: progress 130, maxStrength and strength 20 to 30, attack and defence
        // doubled to 6 and 12, and threshold 40 to 60.
        hero.addExperience((short) 40);
        assertEquals("nothing at the threshold", 0, hero.progress);
        hero.addExperience((short) 300);
        assertEquals(130, hero.progress);
        assertEquals(30, hero.maxStrength);
        assertEquals(30, hero.strength);
        assertEquals(6, hero.attack);
        assertEquals(12, hero.defense);
        assertEquals(60, hero.threshold);

        hero.swapped = true;
        // A call with zero experience and swapped set turns attack 6 and defence 12 into 12 and
        // 15.
        hero.addExperience((short) 0);
        assertEquals(12, hero.attack);
        assertEquals(15, hero.defense);

        hero.maxStrength = 120;
        hero.progress = 130;
        // At maxStrength 120 with progress 130, a level gives 130, resets progress to 0 and sets
        // the threshold to 200.
        hero.addExperience((short) 0);
        assertEquals(130, hero.maxStrength);
        assertEquals(0, hero.progress);
        assertEquals(200, hero.threshold);
    }

    @Test
    public void respawnPicksAFreeBorderTileFacingIn() {
        for (int roomY = 0; roomY < 7; roomY++) {
            for (int roomX = 0; roomX < 4; roomX++) {
                for (int i = 0; i < 20; i++) {
                    Monster monster = new Monster();
                    // This runs every room with 20 random draws each. The tile must be below 8 and
                    // the monster clear of the hero at (0,40), on a border facing in: x 0 faces 3,
                    // x 112 faces 2, y 0 faces 1, y 80 faces 0.
                    monster.respawn(roomX, roomY, 0, 40, (byte) 0);
                    int x = monster.posX, y = monster.posY, d = monster.direction;
                    assertTrue(Level.rooms[roomY][roomX][y / 8][x / 8] < 8);
                    assertFalse(monster.overlaps(0, 40, x, y));
                    assertTrue((x == 0 && d == 3) || (x == 112 && d == 2) || (y == 0 && d == 1) || (y == 80 && d == 0));
                }
            }
        }
    }

    @Test
    public void monstersAreTypedByRoomTileAndStep() {
        Monster monster = new Monster();
        // The kind follows the room and the last argument: in (0,6) value 1 gives 54, and in (1,5)
        // value 3 gives the boss's 128.
        monster.chooseAction(0, 2, 5, 5, (byte) 0);
        assertEquals(40, monster.kind);
        monster.chooseAction(1, 4, 5, 5, (byte) 0);
        assertTrue(monster.kind == 110 || monster.kind == 118);
        monster.chooseAction(0, 4, 5, 5, (byte) 0);
        assertTrue(monster.kind == 110 || monster.kind == 118);
        monster.chooseAction(3, 6, 5, 5, (byte) 0);
        assertEquals(42, monster.kind);
        monster.chooseAction(3, 5, 5, 5, (byte) 0);
        assertEquals(48, monster.kind);
        monster.chooseAction(2, 3, 5, 5, (byte) 0);
        assertEquals(130, monster.kind);
        monster.chooseAction(0, 6, 5, 5, (byte) 1);
        assertEquals(54, monster.kind);
        monster.chooseAction(1, 5, 5, 5, (byte) 3);
        assertEquals(128, monster.kind);
        // With value 2 in room (1,1), chooseSpawn places kind 126 at (96,16).
        monster.chooseSpawn(1, 1, (byte) 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 56, 40);
        assertEquals(126, monster.kind);
        assertEquals(96, monster.posX);
        assertEquals(16, monster.posY);

        // Spawns land inside the room, off the other monsters' tiles and off the hero.
        for (int i = 0; i < 50; i++) {
            // Monsters at (40,40), (48,40) and (56,40) fill tile row 5, columns 5 to 7, and the
            // hero is at (64,40). Every spawn must keep to columns 2 to 12 and rows 2 to 8.
            monster.chooseSpawn(0, 2, (byte) 0, 40, 40, 48, 40, 56, 40, 0, 0, 3, 64, 40);
            int col = monster.posX / 8, row = monster.posY / 8;
            assertTrue(col >= 2 && col <= 12 && row >= 2 && row <= 8);
            assertFalse(row == 5 && col >= 5 && col <= 7);
            assertFalse(monster.overlaps(64, 40, monster.posX, monster.posY));
        }
    }

    @Test
    public void updateMovementWaitsItsPeriodAndRespawnsOffTheRoom() {
        Monster monster = new Monster();
        monster.setType(0);
        monster.period = 2;
        monster.posX = 56;
        monster.posY = 40;
        monster.direction = 3;
        monster.turnOdds = 1000;
        // With period 2, the first two calls neither move the monster nor report leaving. The
        // third moves it one 4-pixel step, possibly after a turn since turnOdds is high, so only
        // the distance is checked.
        assertFalse(monster.updateMovement((short) 0, (short) 2, 0, 0, (byte) 0));
        assertFalse(monster.updateMovement((short) 0, (short) 2, 0, 0, (byte) 0));
        assertEquals(56, monster.posX);
        assertEquals(40, monster.posY);
        monster.updateMovement((short) 0, (short) 2, 0, 0, (byte) 0);
        assertEquals(4, Math.abs(monster.posX - 56) + Math.abs(monster.posY - 40));

        monster.setType(0);
        monster.period = 0;
        monster.posX = 112;
        monster.posY = 40;
        monster.direction = 3;
        boolean left = false;
        // With period 0 at x 112 facing right, a call may turn instead of leaving, so the test
        // retries from the edge up to 20 times; leaving returns true and respawns the monster on a
        // border.
        for (int i = 0; i < 20 && !left; i++) {
            left = monster.updateMovement((short) 0, (short) 2, 0, 0, (byte) 0);
            if (!left) { monster.posX = 112; monster.direction = 3; }
        }
        assertTrue(left);
        assertTrue(monster.posX == 0 || monster.posX == 112 || monster.posY == 0 || monster.posY == 80);

        // The boss jumps back inside instead of leaving.
        monster.setType(16);
        monster.posX = 112;
        monster.posY = 40;
        // In the boss room (1,5) with value 3, type 16 lands within x 16 to 96 and y 16 to 64, and
        // the call returns false.
        assertFalse(monster.updateMovement((short) 1, (short) 5, 0, 0, (byte) 3));
        assertTrue(monster.posX >= 16 && monster.posX <= 96 && monster.posY >= 16 && monster.posY <= 64);
    }

    @Test
    public void tryStepReportsTheFirstOverlapAndStepsBack() {
        Monster monster = new Monster();
        monster.posX = 40;
        monster.posY = 40;
        monster.direction = 3;
        // The four pairs are other positions. With no overlap the result is −1 and x is back at
        // 40.
        assertEquals(-1, monster.tryStep(0, 0, 80, 80, 80, 0, 0, 80));
        assertEquals(40, monster.posX);
        // (44,40), the third pair, overlaps, so the result is 2 and x ends at 36, four pixels left
        // of where it began.
        assertEquals(2, monster.tryStep(0, 0, 80, 80, 44, 40, 40, 44));
        assertEquals(36, monster.posX);
        // At x 36 both (32,40) and (36,40) overlap, and the first of them, index 0, is the one
        // reported.
        assertEquals(0, monster.tryStep(32, 40, 36, 40, 0, 0, 0, 0));
    }
}
