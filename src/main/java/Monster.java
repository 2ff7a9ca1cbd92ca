/**
 * Moves, places and configures one enemy on a tile grid where each tile is 8 units and each step
 * is 4 units. updateMovement is called repeatedly but only acts when tick reaches period; it then
 * picks a step using probeCollision, handles being stuck or leaving the room, and may call
 * respawn. respawn (border tiles) and chooseSpawn (interior tiles) pick a tile and write
 * posX/posY, then call chooseAction, which resets tick and turnOdds and maps level, room, tile
 * value and step to a type id for setType. setType writes kind, period and stats, which later
 * steer updateMovement and respawn. tryStep undoes one step when the monster overlaps another
 * position.
 */
public class Monster extends Actor {
    /**
     * Denominator for the turn check in updateMovement: a turn is attempted when
     * randomBelow(turnOdds) returns 0, so larger values make turns rarer; chooseAction sets it to
     * randomBelow(8) + 5 on each placement.
     */
    public short turnOdds;
    /**
     * Counts calls to updateMovement since the last move tick; reset to 0 on each move tick and by
     * chooseAction.
     */
    public short tick;
    /**
     * Number of calls skipped between move ticks, set per type by setType; with period 8 the
     * counter goes 0 to 8 over eight calls and the ninth call moves, while period 0 moves on every
     * call.
     */
    public short period;
    /**
     * Position saved at the last move tick where the monster had changed position; compared with
     * posX/posY for stuck detection.
     */
    public short lastX;
    public short lastY;
    /**
     * Consecutive move ticks with no change in position; reaching 5 forces a random heading.
     */
    public short stuckCount;
    /**
     * Per-type experience value written by setType together with the combat stats.
     */
    public short experience;
    
    
     /**
      * Returns true only when this call sent the monster to respawn because it left the room
      * bounds. Direction codes as used here: 0 steps posY by -4, 1 by +4, 2 steps posX by -4, 3 by
      * +4. A probeCollision result of 1 is treated as blocked; any other value allows the step.
      */
     public boolean updateMovement(short level, short room, int playerX, int playerY, byte step) {
        boolean respawned = false;
        // Set once a step is taken, so every later candidate in the same branch is skipped and at
        // most one step happens per move tick.
        int moved = 0;
        int chosen = 0;
        // Work happens only on the call where the counter has reached period; all other calls just
        // advance the counter.
        if (tick == period) {
            tick = 0;
            // Stuck detection: if position hasn't changed, increment counter
            if (lastX == posX && lastY == posY) { stuckCount++; } else { lastX = posX; lastY = posY; stuckCount = 0; }
            // The random heading is chosen before the turn logic, so the branch below starts from
            // it.
            if (stuckCount >= 5) { direction = (byte)randomBelow(4); stuckCount = 0; }
            // If chance to change direction is met
            if (randomBelow(turnOdds) == 0) {
                if (direction == 0) {
                    if (randomBelow(2) == 0) {
                        // A successful perpendicular step also adopts that heading, here 2 or 3.
                        if (probeCollision(posX - 4, posY, level, room, 2, true) != 1) { posX -= 4; moved = 1; direction = 2; }
                        if (moved == 0 && probeCollision(posX + 4, posY, level, room, 3, true) != 1) { posX += 4; moved = 1; direction = 3; }
                    }
                    else {
                        if (probeCollision(posX + 4, posY, level, room, 3, true) != 1) { posX += 4; moved = 1; direction = 3; }
                        if (moved == 0 && probeCollision(posX - 4, posY, level, room, 2, true) != 1) { posX -= 4; moved = 1; direction = 2; }
                    }
                    if (moved == 0 && probeCollision(posX, posY - 4, level, room, 0, true) != 1) { posY -= 4; moved = 1; }
                    // The reverse heading is set even when the reverse step is blocked, so a
                    // boxed-in monster flips and retries on its next move tick.
                    if (moved == 0) { if (probeCollision(posX, posY + 4, level, room, 1, true) != 1) { posY += 4; } direction = 1; chosen = 1; }
                }
                else if (direction == 1) {
                    if (randomBelow(2) == 0) {
                        if (probeCollision(posX - 4, posY, level, room, 2, true) != 1) { posX -= 4; moved = 1; direction = 2; }
                        if (moved == 0 && probeCollision(posX + 4, posY, level, room, 3, true) != 1) { posX += 4; moved = 1; direction = 3; }
                    }
                    else {
                        if (probeCollision(posX + 4, posY, level, room, 3, true) != 1) { posX += 4; moved = 1; direction = 3; }
                        if (moved == 0 && probeCollision(posX - 4, posY, level, room, 2, true) != 1) { posX -= 4; moved = 1; direction = 2; }
                    }
                    if (moved == 0 && probeCollision(posX, posY + 4, level, room, 1, true) != 1) { posY += 4; moved = 1; }
                    if (moved == 0) { if (probeCollision(posX, posY - 4, level, room, 0, true) != 1) { posY -= 4; } direction = 0; chosen = 1; }
                }
                else if (direction == 2) {
                    if (randomBelow(2) == 0) {
                        if (probeCollision(posX, posY - 4, level, room, 0, true) != 1) { posY -= 4; moved = 1; direction = 0; }
                        if (moved == 0 && probeCollision(posX, posY + 4, level, room, 1, true) != 1) { posY += 4; moved = 1; direction = 1; }
                    }
                    else {
                        if (probeCollision(posX, posY + 4, level, room, 1, true) != 1) { posY += 4; moved = 1; direction = 1; }
                        if (moved == 0 && probeCollision(posX, posY - 4, level, room, 0, true) != 1) { posY -= 4; moved = 1; direction = 0; }
                    }
                    if (moved == 0 && probeCollision(posX - 4, posY, level, room, 2, true) != 1) { posX -= 4; moved = 1; }
                    if (moved == 0) { if (probeCollision(posX + 4, posY, level, room, 3, true) != 1) { posX += 4; } direction = 3; chosen = 1; }
                }
                else {
                    if (randomBelow(2) == 0) {
                        if (probeCollision(posX, posY - 4, level, room, 0, true) != 1) { posY -= 4; moved = 1; direction = 0; }
                        if (moved == 0 && probeCollision(posX, posY + 4, level, room, 1, true) != 1) { posY += 4; moved = 1; direction = 1; }
                    }
                    else {
                        if (probeCollision(posX, posY + 4, level, room, 1, true) != 1) { posY += 4; moved = 1; direction = 1; }
                        if (moved == 0 && probeCollision(posX, posY - 4, level, room, 0, true) != 1) { posY -= 4; moved = 1; direction = 0; }
                    }
                    if (moved == 0 && probeCollision(posX + 4, posY, level, room, 3, true) != 1) { posX += 4; moved = 1; }
                    if (moved == 0) { if (probeCollision(posX - 4, posY, level, room, 2, true) != 1) { posX -= 4; } chosen = 1; direction = 2; }
                }
            }
            // If chance to change direction was not met
            else {
                // Straight branch: the current heading is tried first, then the two perpendicular
                // steps in coin-flip order, then reverse. Example with direction 1: try y+4; if
                // blocked, x-4 and x+4 in random order; if all three are blocked, direction
                // becomes 0 and y-4 is tried.
                if (direction == 0) {
                    if (probeCollision(posX, posY - 4, level, room, 0, true) != 1) { posY -= 4; moved = 1; }
                    if (randomBelow(2) == 0) {
                        if (moved == 0 && probeCollision(posX - 4, posY, level, room, 2, true) != 1) { posX -= 4; moved = 1; direction = 2; }
                        if (moved == 0 && probeCollision(posX + 4, posY, level, room, 3, true) != 1) { posX += 4; moved = 1; direction = 3; }
                    }
                    else {
                        if (moved == 0 && probeCollision(posX + 4, posY, level, room, 3, true) != 1) { posX += 4; moved = 1; direction = 3; }
                        if (moved == 0 && probeCollision(posX - 4, posY, level, room, 2, true) != 1) { posX -= 4; moved = 1; direction = 2; }
                    }
                    if (moved == 0) { if (probeCollision(posX, posY + 4, level, room, 1, true) != 1) { posY += 4; } chosen = 1; direction = 1; }
                }
                else if (direction == 1) {
                    if (probeCollision(posX, posY + 4, level, room, 1, true) != 1) { posY += 4; moved = 1; }
                    if (randomBelow(2) == 0) {
                        if (moved == 0 && probeCollision(posX - 4, posY, level, room, 2, true) != 1) { posX -= 4; moved = 1; direction = 2; }
                        if (moved == 0 && probeCollision(posX + 4, posY, level, room, 3, true) != 1) { posX += 4; moved = 1; direction = 3; }
                    }
                    else {
                        if (moved == 0 && probeCollision(posX + 4, posY, level, room, 3, true) != 1) { posX += 4; moved = 1; direction = 3; }
                        if (moved == 0 && probeCollision(posX - 4, posY, level, room, 2, true) != 1) { posX -= 4; moved = 1; direction = 2; }
                    }
                    if (moved == 0) { if (probeCollision(posX, posY - 4, level, room, 0, true) != 1) { posY -= 4; } chosen = 1; direction = 0; }
                }
                else if (direction == 2) {
                    if (probeCollision(posX - 4, posY, level, room, 2, true) != 1) { posX -= 4; moved = 1; }
                    if (randomBelow(2) == 0) {
                        if (moved == 0 && probeCollision(posX, posY - 4, level, room, 0, true) != 1) { posY -= 4; moved = 1; direction = 0; }
                        if (moved == 0 && probeCollision(posX, posY + 4, level, room, 1, true) != 1) { posY += 4; moved = 1; direction = 1; }
                    }
                    else {
                        if (moved == 0 && probeCollision(posX, posY + 4, level, room, 1, true) != 1) { posY += 4; moved = 1; direction = 1; }
                        if (moved == 0 && probeCollision(posX, posY - 4, level, room, 0, true) != 1) { posY -= 4; moved = 1; direction = 0; }
                    }
                    if (moved == 0) { if (probeCollision(posX + 4, posY, level, room, 3, true) != 1) { posX += 4; } chosen = 1; direction = 3; }
                }
                else {
                    if (probeCollision(posX + 4, posY, level, room, 3, true) != 1) { posX += 4; moved = 1; }
                    if (randomBelow(2) == 0) {
                        if (moved == 0 && probeCollision(posX, posY - 4, level, room, 0, true) != 1) { posY -= 4; moved = 1; direction = 0; }
                        if (moved == 0 && probeCollision(posX, posY + 4, level, room, 1, true) != 1) { posY += 4; moved = 1; direction = 1; }
                    }
                    else {
                        if (moved == 0 && probeCollision(posX, posY + 4, level, room, 1, true) != 1) { posY += 4; moved = 1; direction = 1; }
                        if (moved == 0 && probeCollision(posX, posY - 4, level, room, 0, true) != 1) { posY -= 4; moved = 1; direction = 0; }
                    }
                    if (moved == 0) {
                        if (probeCollision(posX - 4, posY, level, room, 2, true) != 1) { posX -= 4; }
                        chosen = 1; direction = 2;
                    }
                }
            }
            // Kind 128 occasionally (or when near the edge) jumps to a random interior tile
            if (kind == 128) {
                // Kind 128 comes from setType type 16, which step 3 selects. A draw of 0 from
                // randomBelow(20) triggers a jump, and being within 8 units of the room edge
                // forces one.
                byte chance = (byte)randomBelow(20);
                if (posX > 104 || posX < 8 || posY > 72 || posY < 8) { chance = 0; }
                if (chance == 0) {
                    // Tile x 2..12 and y 2..8 give positions 16..96 and 16..64, the same interior
                    // range chooseSpawn draws from; the heading is redrawn as well.
                    posX = (short)((randomBelow(11) + 2) * 8);
                    posY = (short)((randomBelow(7) + 2) * 8);
                    direction = (byte)randomBelow(4);
                }
            }
            else {
                // If out of bounds, respawn at a randomly chosen border spot
                if (posX > 112 || posX < 0 || posY > 80 || posY < 0) {
                    respawn(level, room, playerX, playerY, step); respawned = true;
                }
            }
            // Animation advances on every move tick, including ticks where no step succeeded.
            advanceAnimation();
        }
        else {
            tick++;
        }
        return respawned;
    }

    
    /**
     * Picks a random border tile, faces the monster into the room, avoids overlapping the given
     * player position, then reassigns the type through chooseAction.
     */
    public void respawn(int level, int room, int playerX, int playerY, byte step) {
        int random;
        int placed = 0;
        int limit;
        int tileX;
        int tileY;
        // Kinds 48, 44 and 46 (types 6, 2 and 3) accept grid values up to 16; every other kind
        // needs a value below 8. kind here is still the type from before this respawn.
        if (kind == 48 || kind == 44 || kind == 46) { limit = 17; }
        else { limit = 8; }
        do {
            // Side choice: 0 is the left column, 1 the right column at tile x 14, 2 the top row, 3
            // the bottom row at tile y 10.
            random = randomBelow(4);
            if (random == 0) { tileX = 0; tileY = randomBelow(11); }
            else if (random == 1) { tileX = 14; tileY = randomBelow(11); }
            else if (random == 2) { tileY = 0; tileX = randomBelow(15); }
            else { tileY = 10; tileX = randomBelow(15); }
            // 3 - random points inward: left column gets 3 (x+4), right column 2 (x-4), top row 1
            // (y+4), bottom row 0 (y-4).
            direction = (byte)(3 - random);
            // placed is recomputed on every pass, so one draw must give both an acceptable grid
            // value and no overlap; the loop repeats until that happens. The grid is indexed
            // [room][level][tileY][tileX].
            if (overlaps(playerX, playerY, tileX * 8, tileY * 8)) { placed = 0; }
            else { placed = 1; }
        } while (Level.rooms[room][level][tileY][tileX] >= limit || placed == 0);
        // posX must be written before chooseAction, which reads it for level 2 room 1.
        posX = (short)(tileX * 8);
        posY = (short)(tileY * 8);
        // chooseAction may change kind and period, so the next movement uses the new type's
        // cadence.
        chooseAction(level, room, tileX, tileY, step);
        advanceAnimation();
    }

    /** Spawns a monster at a random non-colliding tile position within the room interior and picks its type. */
    public void chooseSpawn(int level, int room, byte step, int p_X, int p_Y,
                             int x2, int y2, int x3, int y3, int x4, int y4,
                             int mask, int excludeX, int excludeY) {
        // Draws interior tiles (x 2..12, y 2..8) until one is accepted: its grid value must be
        // below 8 and not 6, it must not share a tile with the first mask positions, and it must
        // not overlap (excludeX, excludeY).
        boolean occupied = false;
        int tileX;
        int tileY;
        do {
            occupied = false;
            tileX = randomBelow(11) + 2;
            tileY = randomBelow(7) + 2;
            direction = (byte)randomBelow(4);
            // Two fixed tiles are moved to a neighbour in specific rooms before testing; the moved
            // tile still goes through every check below.
            if (level == 1 && room == 3 && tileX == 5 && tileY == 2) { tileY = 3; }
            if (level == 0 && room == 2 && tileX == 7 && tileY == 5) { tileX += 2; }
            // mask selects how many listed positions are compared by tile, in the order p, then
            // x2/y2, then x3/y3; tiles come from integer division by 8, so p_X 37 is tile 4. Any
            // other mask value skips this comparison.
            if (mask == 1) {
                if (p_X / 8 == tileX && p_Y / 8 == tileY) { occupied = true; } else { occupied = false; }
            }
            else if (mask == 2) {
                if (p_X / 8 == tileX && p_Y / 8 == tileY) { occupied = true; }
                else if (x2 / 8 == tileX && y2 / 8 == tileY) { occupied = true; }
                else { occupied = false; }
            }
            else if (mask == 3) {
                if (p_X / 8 == tileX && p_Y / 8 == tileY) { occupied = true; }
                else if (x2 / 8 == tileX && y2 / 8 == tileY) { occupied = true; }
                else if (x3 / 8 == tileX && y3 / 8 == tileY) { occupied = true; }
                else { occupied = false; }
            }
            // The overlap check runs only when no tile matched, so occupied is never cleared once
            // set in this pass.
            if (occupied == false) { occupied = overlaps(excludeX, excludeY, tileX * 8, tileY * 8); }
        } while (Level.rooms[room][level][tileY][tileX] >= 8 || occupied || Level.rooms[room][level][tileY][tileX] == 6);
        posX = (short)(tileX * 8);
        posY = (short)(tileY * 8);
        // For step 2 the drawn tile is replaced by a fixed spot at (96, 16) facing direction 3,
        // but chooseAction still receives the drawn tileX/tileY; setType for type 17 writes the
        // same spot again.
        if (step == 2) { posX = 96; posY = 16; direction = 3; }
        chooseAction(level, room, tileX, tileY, step);
        advanceAnimation();
    }


    /** Selects the monster type based on dungeon level/room index and the tile at the spawn position. */
    public void chooseAction(int level, int room, int tileX, int tileY, byte step) {
        // typeId stays 0 unless a rule below sets it; blocked marks that no room rule applied, so
        // the tile value decides instead.
        int typeId = 0;
        int blocked = 0;
        
        // Resetting tick makes the new type's cadence start from zero.
        tick = 0;
        turnOdds = (short)(randomBelow(8) + 5);
        
        // Room/level-specific type assignments
        if ((level == 0 && room == 4) || (level == 1 && (room == 4 || room == 5 || room == 6))) { if (randomBelow(2) == 0) { typeId = 14; } else { typeId = 15; } }
        else if ((level == 2 || level == 3) && room == 4) { if (randomBelow(2) == 0) { typeId = 7; } else { typeId = 8; } }
        else if (level == 2 && (room == 5 || room == 6)) { typeId = 8; }
        else if (level == 3 && room == 5) { typeId = 6; }
        else if (level == 0 && (room == 5 || room == 6)) { typeId = 3; }
        else if (level == 2 && room == 1) { if (posX < 88 && Level.rooms[room][level][tileY][tileX] == 0) { typeId = 9; } else { blocked = 1; } }
        else if (level == 0 && room == 3) { typeId = 2; }
        else if (level == 2 && room == 3) { if (Level.rooms[room][level][tileY][tileX] == 0) { typeId = 12; } else { blocked = 1; } }
        else { blocked = 1; }
        
        // Override typeId based on obstacle tile type at spawn position
        if (blocked == 1) {
            // Grid values 0, 1, 7, 3, 4 and 5 map to types 0, 1, 4, 11, 13 and 5; any other value
            // keeps the default type 0.
            if (Level.rooms[room][level][tileY][tileX] == 0) { typeId = 0; }
            else if (Level.rooms[room][level][tileY][tileX] == 1) { typeId = 1; }
            else if (Level.rooms[room][level][tileY][tileX] == 7) { typeId = 4; }
            else if (Level.rooms[room][level][tileY][tileX] == 3) { typeId = 11; }
            else if (Level.rooms[room][level][tileY][tileX] == 4) { typeId = 13; }
            else if (Level.rooms[room][level][tileY][tileX] == 5) { typeId = 5; }
        }
        
        // Step-based overrides
        if (step == 1) { typeId = 10; }
        else if (step == 2) { typeId = 17; }
        else if (step == 3) { typeId = 16; }
        setType(typeId);
     }

 
    /** Configures sprite, animation, speed, and stats for the given monster type ID. */
    public void setType(int typeId) {
        // strength is set equal to maxStrength, so each monster starts at full strength. period
        // sets the move cadence in updateMovement, and kind is compared by respawn and
        // updateMovement (kinds 44, 46, 48 and 128). A typeId outside 0..17 leaves every field
        // unchanged.
        if (typeId == 0) { kind = 40; animMode = 1; period = 8; maxStrength = 20; strength = 20; attack = 8; defense = 3; experience = 8; }
        else if (typeId == 1) { kind = 78; animMode = 3; period = 5; maxStrength = 20; strength = 20; attack = 8; defense = 3; experience = 8; }
        else if (typeId == 2) { kind = 44; animMode = 1; period = 0; maxStrength = 20; strength = 20; attack = 8; defense = 11; experience = 15; }
        else if (typeId == 3) { kind = 46; animMode = 1; period = 4; maxStrength = 20; strength = 20; attack = 19; defense = 11; experience = 15; }
        else if (typeId == 4) { kind = 42; animMode = 1; period = 2; maxStrength = 40; strength = 40; attack = 23; defense = 15; experience = 23; }
        else if (typeId == 5) { kind = 62; animMode = 3; period = 2; maxStrength = 60; strength = 60; attack = 39; defense = 30; experience = 45; }
        else if (typeId == 6) { kind = 48; animMode = 1; period = 1; maxStrength = 40; strength = 40; attack = 24; defense = 15; experience = 25; }
        else if (typeId == 7) { kind = 86; animMode = 3; period = 1; maxStrength = 50; strength = 50; attack = 30; defense = 18; experience = 31; }
        else if (typeId == 8) { kind = 102; animMode = 3; period = 1; maxStrength = 70; strength = 70; attack = 32; defense = 20; experience = 33; }
        else if (typeId == 9) { kind = 94; animMode = 3; period = 2; maxStrength = 70; strength = 70; attack = 40; defense = 35; experience = 66; }
        else if (typeId == 10) { kind = 54; animMode = 3; period = 2; maxStrength = 70; strength = 70; attack = 23; defense = 17; experience = 50; }
        else if (typeId == 11) { kind = 50; animMode = 2; period = 3; maxStrength = 60; strength = 60; attack = 40; defense = 32; experience = 44; }
        else if (typeId == 12) { kind = 130; animMode = 0; period = 0; maxStrength = 120; strength = 120; attack = 0; defense = 255; experience = 0; }
        else if (typeId == 13) { kind = 70; animMode = 3; period = 2; maxStrength = 120; strength = 120; attack = 55; defense = 60; experience = 100; }
        else if (typeId == 14) { kind = 110; animMode = 3; period = 1; maxStrength = 85; strength = 85; attack = 55; defense = 48; experience = 72; }
        else if (typeId == 15) { kind = 118; animMode = 3; period = 1; maxStrength = 90; strength = 90; attack = 55; defense = 48; experience = 72; }
        else if (typeId == 16) { kind = 128; animMode = 1; period = 0; maxStrength = 120; strength = 120; attack = 74; defense = 68; experience = 1; }
        else if (typeId == 17) { kind = 126; animMode = 1; period = 0; maxStrength = 120; strength = 120; attack = 55; defense = 65; experience = 100; posX = 96; posY = 16; direction = 3; }
    }

   
    /** Returns the index of the first given position this monster overlaps (or -1) and steps it back against its direction on a hit. */
    public short tryStep(int p_X, int p_Y, int tX1, int tY1, int tX2, int tY2, int tX3, int tY3) {
        // Positions are checked in the order p, t1, t2, t3, and only the first overlap is
        // reported; overlapping both t1 and t3 returns 1.
        int hitIndex = -1;
        if (overlaps(posX, posY, p_X, p_Y)) { hitIndex = 0; }
        else if (overlaps(posX, posY, tX1, tY1)) { hitIndex = 1; }
        else if (overlaps(posX, posY, tX2, tY2)) { hitIndex = 2; }
        else if (overlaps(posX, posY, tX3, tY3)) { hitIndex = 3; }
        // On a hit the monster moves 4 units against its heading, undoing one updateMovement step;
        // a step along direction 2 (x-4) is undone with x+4.
        if (hitIndex != -1) {
            if (direction == 0) { posY += 4; }
            else if (direction == 1) { posY -= 4; }
            else if (direction == 2) { posX += 4; }
            else { posX -= 4; }
        }
        // -1 means nothing overlapped and the position is unchanged.
        return (short)hitIndex;
    }



}
