/**
 * Hero moves the player through a grid of rooms, changes strength by the tile it idles on, and
 * turns the action button and exact positions into room entries, one-time pickups and stat
 * bonuses. step moves four pixels per call while strength is above 0, or on a non-direction input
 * adjusts strength by tile, then wraps roomX and roomY when an edge is crossed. triggerEvents
 * checks doors through tryEnterRoom, records spawn data, sets entries of flags and stat bonuses at
 * fixed positions, and performs a one-time warp. checkCollision reports which enemy the hero
 * overlaps and pushes it back. addExperience and toggleSwap share attack and defense with swapped:
 * toggling doubles one and halves the other, and while swapped every bonus is weighted toward
 * attack.
 */
public class Hero extends Actor {
    /**
     * How the last room change came about: step sets 1 east, 2 west, 3 south and 4 north, and
     * triggerEvents sets 5 whenever it returns true.
     */
    public byte exitDirection;
    /**
     * Set by triggerEvents only when a door entry succeeds; nothing in this class resets it.
     */
    public boolean enteredDoor;
    /**
     * Lifts the row block in room (1, 0) and allows the bow pickups at (24, 32) and (64, 64) in
     * room (2, 1).
     */
    public boolean hasBow;
    /**
     * Counts idle calls between strength changes, then resets to 0.
     */
    public short tickCounter;
    /**
     * True while toggleSwap has doubled attack and halved defense; stat gains read it to give the
     * larger share to attack.
     */
    public boolean swapped;
    public boolean guardianBeaten;
    public byte lanternKills;
    /**
     * Experience at or below this adds nothing to progress. While below 64 it grows by half on
     * each level-up, and it is set to 200 once maxStrength reaches 130.
     */
    public short threshold;
    public boolean hasShield;
    public short progress;
    /**
     * Set when the action moves the hero to (24, 48) in room (1, 0); lifts the row block in room
     * (1, 3).
     */
    public boolean doorOpened;
    public boolean hasKey;
    public boolean hasLantern;
    /**
     * Thirteen event flags. Index 6 must be set before 7, 8 or 9 can be; 7, 8 and 9 together open
     * the door from room (1, 0); 10, 11 and 12 together cause the warp; 2 opens the door in room
     * (3, 2).
     */
    public boolean[] flags = {false, false, false, false, false, false, false, false, false, false, false, false, false};
    public boolean hasMap;
    public boolean warped;
    public byte killStreak;
    /**
     * spawnX, spawnY and spawnType are written on each successful door entry in triggerEvents;
     * this class only writes them.
     */
    public short spawnX;
    public short spawnY;
    public short spawnType;

    /**
     * dir 0 to 3 moves north, south, west or east; any other value is an idle call. Nothing moves
     * or regenerates while strength is 0.
     */
    public void step(int dir) {
        if (strength > 0) {
            if (dir == 0) { //north
                direction = 0;
                // Only a probe result of 1 blocks the step. direction and advanceAnimation are
                // updated even when the step is blocked, so the hero turns in place.
                if (probeCollision(posX, posY - 4, roomX, roomY, direction, false) != 1) {
                    posY -= 4;
                }
                advanceAnimation();
            } else if (dir == 1) { //south
                direction = 1;
                if (probeCollision(posX, posY + 4, roomX, roomY, direction, false) != 1) {
                    posY += 4;
                }
                advanceAnimation();
            } else if (dir == 2) { //west
                direction = 2;
                if (probeCollision(posX - 4, posY, roomX, roomY, direction, false) != 1) {
                    posX -= 4;
                }
                advanceAnimation();
            } else if (dir == 3) { //east
                direction = 3;
                if (probeCollision(posX + 4, posY, roomX, roomY, direction, false) != 1) {
                    posX += 4;
                }
                advanceAnimation();
            } else {
                // Only reached when dir is not 0 to 3. With 4-pixel steps the tile is pos / 8, so
                // x 44 is column 5. On tile 0, strength rises by one every 6th call, up to maxStrength.
                // On tile 5 it falls by one every 6th call. On any other tile it rises every 11th
                // call.
                short tile = Level.rooms[roomY][roomX][posY / 8][posX / 8];
                if (tile == 0) {
                    // tickCounter runs 0 to 5 here, so the change lands on the sixth idle call;
                    // the counter is shared with the other tile cases, so moving to another tile
                    // carries its count over.
                    if (tickCounter >= 5) {
                        if (strength < maxStrength) {
                            strength++;
                        }
                        tickCounter = 0;
                    } else {
                        tickCounter++;
                    }
                } else if (tile == 5) {
                    if (tickCounter >= 5) {
                        if (strength > 0) {
                            strength--;
                        }
                        tickCounter = 0;
                    } else {
                        tickCounter++;
                    }
                } else if (tickCounter >= 10) {
                    if (strength < maxStrength) {
                        strength++;
                    }
                    tickCounter = 0;
                } else {
                    tickCounter++;
                }
            }
            // Only one edge is handled per call. East wraps the room column from 3 to 0, west from
            // 0 to 3, and north and south do the same for roomY. The hero is placed at 0 on
            // the crossed axis.
            if (posX > 112) {
                // Steps of four from 112 give 116, the first value past the limit; the hero lands
                // at x 0 in the next room.
                posX = 0;
                roomX++;
                exitDirection = 1;
                if (roomX == 4) {
                    roomX = 0;
                }
            } else if (posX < 0) {
                posX = 0;
                roomX--;
                exitDirection = 2;
                if (roomX < 0) {
                    roomX = 3;
                }
            } else if (posY > 80) {
                posY = 0;
                roomY++;
                exitDirection = 3;
                if (roomY == 4) {
                    roomY = 0;
                }
            } else if (posY < 0) {
                posY = 0;
                roomY--;
                exitDirection = 4;
                if (roomY < 0) {
                    roomY = 3;
                }
            }
        } else {
            // With strength at 0 the hero cannot move, and each call takes one from deathTimer.
            deathTimer--;
        }
    }

    /**
     * The enemy positions are used only in room (1, 0), to keep the teleport target (24, 48) free.
     * Returns true for a door entry, a pickup, the stat bonus or the warp.
     */
    public boolean triggerEvents(boolean actionPressed, int enemy0X, int enemy0Y, int enemy1X, int enemy1Y, int enemy2X, int enemy2Y, int enemy3X, int enemy3Y) {
        boolean triggered = false;

        if (actionPressed) {
            //retrieving current tile
            int currentTileX = posX / 8;
            int currentTileY = posY / 8;


            // Each room branch names one destination room. tryEnterRoom succeeds only on tile 6,
            // and only on success are the spawn position and type for the new room recorded.
            if (roomX == 0 && roomY == 4) {
                triggered = tryEnterRoom(posX, posY, (short) 1, (short) 0);
                if (triggered) {
                    spawnX = 96;
                    spawnY = 80;
                    spawnType = 1;
                }

            } else if (roomX == 0 && roomY == 5) {
                triggered = tryEnterRoom(posX, posY, (short) 1, (short) 2);
                if (triggered) {
                    spawnX = 48;
                    spawnY = 72;
                    spawnType = 1;
                }

            } else if (roomX == 2 && roomY == 4) {
                triggered = tryEnterRoom(posX, posY, (short) 1, (short) 3);
                if (triggered) {
                    spawnX = 40;
                    spawnY = 64;
                    spawnType = 1;
                }

            } else if (roomX == 2 && roomY == 5) {
                triggered = tryEnterRoom(posX, posY, (short) 3, (short) 2);
                if (triggered) {
                    spawnX = 40;
                    spawnY = 8;
                    spawnType = 1;
                }

            } else if (roomX == 2 && roomY == 6) {
                triggered = tryEnterRoom(posX, posY, (short) 3, (short) 0);
                if (triggered) {
                    spawnX = 40;
                    spawnY = 80;
                    spawnType = 1;
                }

            } else if (roomX == 3 && roomY == 4) {
                triggered = tryEnterRoom(posX, posY, (short) 3, (short) 1);
                if (triggered) {
                    spawnX = 88;
                    spawnY = 24;
                    spawnType = 1;
                }


            } else if (roomX == 3 && roomY == 5) {
                triggered = tryEnterRoom(posX, posY, (short) 1, (short) 2);
                if (triggered) {
                    spawnX = 40;
                    spawnY = 32;
                    spawnType = 1;
                }


            } else if (roomX == 1 && roomY == 0) {
                // On tile 6 away from y 80, the action moves the hero to (24, 48) unless an enemy
                // overlaps that spot. triggered stays false, so this move sets neither enteredDoor
                // nor exitDirection.
                if (Level.rooms[roomY][roomX][currentTileY][currentTileX] == 6) {
                    if (posY != 80) {
                        if (!overlaps(24, 48, enemy0X, enemy0Y) && !overlaps(24, 48, enemy1X, enemy1Y) && !overlaps(24, 48, enemy2X, enemy2Y) && !overlaps(24, 48, enemy3X, enemy3Y)) {
                            doorOpened = true;
                            posX = 24;
                            posY = 48;
                            triggered = false;
                        }
                    } else {
                        // At y 80 the tile 6 is a door to room (0, 4), which opens only after
                        // flags 7, 8 and 9 are all set.
                        if (flags[7] && flags[8] && flags[9]) {
                            triggered = tryEnterRoom(posX, posY, (short) 0, (short) 4);

                            if (triggered) {
                                spawnX = 8;
                                spawnY = 8;
                                spawnType = 3;
                            }

                        }
                    }
                }


            } else if (roomX == 1 && roomY == 2) {
                // Room (1, 2) has two doors split at y 50: above it leads to room (3, 5), below it
                // to room (0, 5).
                if (posY < 50) {
                    triggered = tryEnterRoom(posX, posY, (short) 3, (short) 5);

                    if (triggered) {
                        spawnX = 32;
                        spawnY = 32;
                        spawnType = 2;
                    }

                } else {
                    triggered = tryEnterRoom(posX, posY, (short) 0, (short) 5);

                    if (triggered) {
                        spawnX = 104;
                        spawnY = 8;
                        spawnType = 2;
                    }

                }


            } else if (roomX == 1 && roomY == 3) {
                triggered = tryEnterRoom(posX, posY, (short) 2, (short) 4);

                if (triggered) {
                    spawnX = 24;
                    spawnY = 24;
                    spawnType = 2;
                }

            } else if (roomX == 3 && roomY == 0) {
                triggered = tryEnterRoom(posX, posY, (short) 2, (short) 6);

                if (triggered) {
                    spawnX = 104;
                    spawnY = 56;
                    spawnType = 2;
                }

            } else if (roomX == 3 && roomY == 1) {
                // Only a tile 6 east of x 64 counts as the door here.
                if (posX > 64) {
                    triggered = tryEnterRoom(posX, posY, (short) 3, (short) 4);
                    if (triggered) {
                        spawnX = 32;
                        spawnY = 40;
                        spawnType = 2;
                    }
                }


            } else if (roomX == 3 && roomY == 2 && flags[2]) {
                triggered = tryEnterRoom(posX, posY, (short) 2, (short) 5);

                if (triggered) {
                    spawnX = 24;
                    spawnY = 8;
                    spawnType = 2;
                }

            }


        }

        // Only a room entry from the block above can be true at this point, so enteredDoor marks
        // room changes and never the pickups below.
        if (triggered) {
            enteredDoor = true;
        }

        // These nudges run on every call, with or without actionPressed. At x 104, a hero at y 52
        // or 60 is pushed back to 48 or 64, so the rows between cannot be crossed until hasBow is
        // set.
        if (roomX == 1 && roomY == 0) {
            if (!hasBow) {
                if (posX == 104 && posY == 52) {
                    posY = 48;
                } else if (posX == 104 && posY == 60) {
                    posY = 64;
                }
            }


        } else if (roomX == 1 && roomY == 3) {
            // Same pattern as room (1, 0): at x 40, a hero at y 12 or 20 is pushed back to 8 or 24
            // until doorOpened is set.
            if (!doorOpened) {
                if (posX == 40 && posY == 12) {
                    posY = 8;
                } else if (posX == 40 && posY == 20) {
                    posY = 24;
                }
            }
        }


        // Pickups need exact pixel positions, which the four-pixel steps can reach, and some also
        // need direction 0 (facing north). Each one checks its own flag first, so a repeated press
        // at the same spot returns false.
        if (roomX == 0 && roomY == 3) {
            if (posX == 40 && posY == 56 && direction == 0) {
                if (!flags[10]) {
                    flags[10] = true;
                    triggered = true;
                }
            }
        } else if (roomX == 0 && roomY == 6) {
            if (posX == 80 && posY == 24 && hasKey) {
                if (!flags[3]) {
                    flags[3] = true;
                    triggered = true;
                }
            }
        } else if (roomX == 1 && roomY == 2) {
            if (posX == 112 && posY == 40) {
                if (!flags[4]) {
                    flags[4] = true;
                    triggered = true;
                }
            }
        } else if (roomX == 1 && roomY == 6) {
            if (posX == 56 && posY == 56 && direction == 0) {
                if (!hasMap) {
                    hasMap = true;
                    triggered = true;
                }
            }
        } else if (roomX == 2 && roomY == 1) {
            if (posX == 64 && posY == 32) {
                // The pickup at (64, 32) needs hasLantern; without it the press there does
                // nothing.
                if (hasLantern) {
                    if (!flags[12]) {
                        flags[12] = true;
                        triggered = true;
                    }
                }
            } else if (posX == 24 && posY == 32) {
                if (hasBow) {
                    if (!flags[9]) {
                        // flags 9, 8 and 7 each need flags[6] first, which comes from (80, 40) in
                        // room (2, 6).
                        if (flags[6]) {
                            flags[9] = true;
                            triggered = true;
                        }
                    }
                }
            } else if (posX == 64 && posY == 64) {
                if (hasBow) {
                    if (!flags[5]) {
                        flags[5] = true;
                        triggered = true;
                    }
                }
            }
        } else if (roomX == 2 && roomY == 3) {
            if (posX == 72 && posY == 56 && direction == 0) {
                if (!flags[11]) {
                    flags[11] = true;
                    triggered = true;
                }
            }
        } else if (roomX == 2 && roomY == 4) {
            if (posX == 80 && posY == 48) {
                if (hasShield) {
                    if (!flags[8]) {
                        if (flags[6]) {
                            flags[8] = true;
                            triggered = true;
                        }
                    }
                }
            }
        } else if (roomX == 2 && roomY == 6) {
            if (posX == 80 && posY == 40) {
                if (!flags[6]) {
                    flags[6] = true;
                    triggered = true;
                }
            }
        } else if (roomX == 3 && roomY == 0) {
            if (posX == 64 && posY == 24) {
                if (!flags[7]) {
                    if (flags[6]) {
                        flags[7] = true;
                        triggered = true;
                    }
                }
            }
        } else if (roomX == 3 && roomY == 2) {
            if (posX == 72 && posY == 16) {
                if (!flags[2]) {
                    flags[2] = true;
                    triggered = true;
                }
            }
        } else if (roomX == 3 && roomY == 5) {
            if (posX == 88 && posY == 16) {
                if (!flags[0]) {
                    flags[0] = true;

                    // The swapped gain of 12 is the unswapped 6 doubled, matching the factor
                    // toggleSwap applies to attack.
                    if (swapped) {
                        attack += 12;
                    } else {
                        attack += 6;
                    }

                    triggered = true;
                }
            }
        } else if (roomX == 3 && roomY == 6) {
            // maxStrength 200 marks this bonus as taken; level-ups stop at 130.
            if (posX == 56 && posY == 8) {
                // Unswapped this gives defense 150 and attack 75; swapped the amounts trade
                // places. strength is set to 5, not raised to the new maximum.
                if (direction == 0 && maxStrength < 200) {
                    if (swapped) {
                        attack += 150;
                        defense += 75;
                    } else {
                        defense += 150;
                        attack += 75;
                    }
                    maxStrength = 200;
                    strength = 5;


                    triggered = true;
                }
            }
        }

        // warped makes this warp happen once, even though the three flags stay set.
        if (flags[10] && flags[11] && flags[12]) {
            if (!warped) {
                //once flags 10, 11 and 12 are all set, warp once to room (1, 0)
                warped = true;
                // The warp comes after the enteredDoor check, so it sets neither enteredDoor nor
                // any spawn field, only exitDirection 5.
                posX = 104;
                posY = 72;
                roomX = 1;
                roomY = 0;
                triggered = true;

            }
        }

        // Door entries, pickups, the bonus and the warp all report exitDirection 5, so only step's
        // edge crossings produce 1 to 4.
        if (triggered) {
            exitDirection = 5;
        }

        return triggered;

    }

    /**
     * Callers pass the hero's own position, so the tile tested is the one under the hero. On false
     * the room is left unchanged.
     */
    public boolean tryEnterRoom(short hitX, short hitY, short destRoomX, short destRoomY) {
        // The tile is read from the current room before roomX and roomY are replaced. Tile
        // 6 is the only tile that allows entry.
        if (Level.rooms[roomY][roomX][hitY / 8][hitX / 8] == 6) {
            roomX = destRoomX;
            roomY = destRoomY;
            return true;
        } else {
            return false;
        }
    }


    /**
     * Returns the index, 0 to 3, of the first enemy position that overlaps the current position,
     * or -1 if none does.
     */
    public short checkCollision(int enemy0X, int enemy0Y, int enemy1X, int enemy1Y, int enemy2X, int enemy2Y, int enemy3X, int enemy3Y, int moveKey) {

        int collisionPoint = -1;
        short testX = posX;
        short testY = posY;


        // The else-if chain gives priority to the lower index, so when enemies 1 and 3 both
        // overlap, 1 is returned.
        if (overlaps(testX, testY, enemy0X, enemy0Y)) {
            collisionPoint = 0;
        } else if (overlaps(testX, testY, enemy1X, enemy1Y)) {
            collisionPoint = 1;
        } else if (overlaps(testX, testY, enemy2X, enemy2Y)) {
            collisionPoint = 2;
        } else if (overlaps(testX, testY, enemy3X, enemy3Y)) {
            collisionPoint = 3;
        }

        // The push back moves four pixels against the facing direction, undoing one step, and does
        // not call probeCollision.
        if (collisionPoint != -1) {// collided
            //push back opposite to the facing direction
            if (direction == 0) {
                posY += 4;
            } else if (direction == 1) {
                posY -= 4;
            } else if (direction == 2) {
                posX += 4;
            } else {
                posX -= 4;
            }
        } else {
            // With no hit and a direction held (moveKey below 4), the check is repeated one pixel
            // ahead. A hit there is reported, but the hero is not moved.
            if (moveKey < 4) {
                if (direction == 0) {
                    testY -= 1;
                } else if (direction == 1) {
                    testY += 1;
                } else if (direction == 2) {
                    testX -= 1;
                } else {
                    testX += 1;
                }

                if (overlaps(testX, testY, enemy0X, enemy0Y)) {
                    collisionPoint = 0;
                } else if (overlaps(testX, testY, enemy1X, enemy1Y)) {
                    collisionPoint = 1;
                } else if (overlaps(testX, testY, enemy2X, enemy2Y)) {
                    collisionPoint = 2;
                } else if (overlaps(testX, testY, enemy3X, enemy3Y)) {
                    collisionPoint = 3;
                }


            }
        }

        // The result is always -1 to 3.
        return (short) collisionPoint;


    }

    /**
     * progress collects only the part of experience above threshold. At most one level-up happens
     * per call, so progress of 260 leaves 130 for a later call.
     */
    public void addExperience(short experience) {
        // With threshold 40, experience 100 adds 60 to progress, and experience 40 adds nothing.
        if (experience > threshold) {
            progress += experience - threshold;
        }

        // Each level-up costs 130 progress and raises maxStrength and strength by 10, attack and
        // defense by 6 and 3 when swapped, or 3 and 6 otherwise.
        if (progress >= 130) {
            if (maxStrength < 130) {
                progress -= 130;
                maxStrength += 10;
                strength += 10;
                if (swapped) {
                    attack += 6;
                    defense += 3;
                } else {
                    attack += 3;
                    defense += 6;
                }
                // threshold 40 becomes 60, then 90; at 90 it is no longer below 64, so it stops
                // growing. A threshold of 0 stays 0.
                if (threshold < 64) {
                    threshold += threshold / 2;
                }

                // Once maxStrength reaches 130, progress is cleared and threshold set to 200, which
                // ends further gains.
                if (maxStrength >= 130) {
                    progress = 0;
                    threshold = 200;
                }
            } else {
                // Reached when maxStrength is already 130 or more, including 200 from the room (3,
                // 6) bonus: progress is dropped and threshold is raised to 200.
                progress = 0;
                threshold = 200;
            }
        }
    }

    /**
     * Integer division drops odd remainders, so defense 7 halves to 3 and doubles back to 6, while
     * attack 7 doubles to 14 and halves back to 7.
     */
    public void toggleSwap() {
        if (swapped) {
            swapped = false;
            attack /= 2;
            defense *= 2;
        } else {
            swapped = true;
            attack *= 2;
            defense /= 2;
        }
    }
}
