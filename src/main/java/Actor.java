/*
 * Actor holds one game actor's state: pixel position, room coordinates, facing, combat stats and
 * animation counters. probeCollision reads the static Level.rooms tile grid and reports whether a
 * move from a pixel position in a given direction is blocked, using the actor's kind to choose
 * which tiles it may enter. advanceAnimation turns animMode, animToggle and direction into the
 * next frame index. randomBelow draws from one Random that every actor shares, and overlaps tests
 * two 8 by 8 pixel boxes.
 */
import java.util.Random;

public class Actor {
    /**
     * Static, so every call to randomBelow, from any actor, draws from this single sequence.
     */
    public static Random random = new Random();
    public short posX;
    public short posY;
    public byte direction;
    public boolean dying;
    public boolean active;
    public short moveSpeed;
    public short deathTimer;
    public byte animMode;
    public short kind;
    public short frame;
    public short animToggle;
    public short stepCount;
    public short maxStrength;
    public short strength;
    public short attack;
    public short defense;
    public short lastDirection;
    public short roomX;
    public short roomY;
    
    // Returns 2 when outside the map, 1 when the next tile in the given direction blocks, else 0.
    public byte probeCollision(int x, int y, int roomX, int roomY, int direction, boolean checkKind)
    {
        // kindID is the only tile value this kind may enter when checkKind is true; a kind not
        // listed below keeps 0.
        int kindID = 0;
        // The area is 116 by 84 pixels, split into 8-pixel tiles, so tile rows run 0 to 10 and
        // columns 0 to 14.
        if (x < 0 || x >= 116 || y < 0 || y >= 84) return 2;
        // These three kinds skip every tile test, so they can pass blocking tiles.
        if (this.kind == 46 || this.kind == 48 || this.kind == 44) return 0;
        if (this.kind == 40) kindID = 0;
        else if (this.kind == 78) kindID = 1;
        else if (this.kind == 42) kindID = 7;
        else if (this.kind == 62) kindID = 5;
        else if (this.kind == 86) kindID = 7;
        else if (this.kind == 102) kindID = 7;
        else if (this.kind == 94) kindID = 0;
        else if (this.kind == 50) kindID = 3;
        else if (this.kind == 70) kindID = 4;
        else if (this.kind == 110) kindID = 7;
        else if (this.kind == 118) kindID = 7;
        else if (this.kind == 130) kindID = 0;
        else if (this.kind == 54) kindID = 7;
        else if (this.kind == 128) kindID = 7;
        else if (this.kind == 126) kindID = 3;
        // rx and ry are 1 when the position is off the 8-pixel grid on that axis; a tile is probed
        // only when the actor is off-grid on the axis of the move, and a position aligned on both
        // axes falls through to return 0.
        int rx = x % 8 == 0?0:1;
        int ry = y % 8 == 0?0:1;
        // Example: x=12, y=16, direction 2 gives rx=1, ry=0, so the tile at row 16/8=2, column
        // (12-4)/8=1 is read; a value of 9 returns 1, and for kind 50 (kindID 3) with checkKind
        // set a value of 2 also returns 1.
        if (rx == 1 && ry == 0) {
            if (direction == 2) {
                // A probe point past the edge counts as free, and so does each edge test below,
                // because the bounds check above has already passed.
                if (x - 4 < 0) return 0;
                // Any tile value above 7 blocks every kind, whether or not checkKind is set.
                if (Level.rooms[roomY][roomX][y / 8][(x - 4) / 8] > 7)return 1;
                if (checkKind && Level.rooms[roomY][roomX][y / 8][(x - 4) / 8] != kindID) return 1;
            } else if (direction == 3) {
                if (x + 4 >= 116) return 0;
                if (Level.rooms[roomY][roomX][y / 8][(x + 4) / 8] > 7)return 1;
                if (checkKind && Level.rooms[roomY][roomX][y / 8][(x + 4) / 8] != kindID) return 1;
            }
        } else if (rx == 0 && ry == 1) {
            if (direction == 0) {
                if (y - 4 < 0) return 0;
                if (Level.rooms[roomY][roomX][(y - 4) / 8][x / 8] > 7)return 1;
                if (checkKind && Level.rooms[roomY][roomX][(y - 4) / 8][x / 8] != kindID) return 1;
            } else if (direction == 1) {
                if (y + 4 >= 84) return 0;
                if (Level.rooms[roomY][roomX][(y + 4) / 8][x / 8] > 7)return 1;
                if (checkKind && Level.rooms[roomY][roomX][(y + 4) / 8][x / 8] != kindID) return 1;
            }
        } else if (rx == 1 && ry == 1) {
            // Off-grid on both axes, the actor spans two tile rows, so a sideways move tests the
            // tile ahead in both rows and skips a row that lies outside the map.
            if (direction == 2) {
                if (x - 4 < 0) return 0;
                if (y - 4 >= 0) {
                    if (Level.rooms[roomY][roomX][(y - 4) / 8][(x - 4) / 8] > 7)return 1;
                    if (checkKind && Level.rooms[roomY][roomX][(y - 4) / 8][(x - 4) / 8] != kindID) return 1;
                }
                if (y + 4 < 84) {
                    if (Level.rooms[roomY][roomX][(y + 4) / 8][(x - 4) / 8] > 7)return 1;
                    if (checkKind && Level.rooms[roomY][roomX][(y + 4) / 8][(x - 4) / 8] != kindID) return 1;
                }
            } else if (direction == 3) {
                if (x + 4 >= 116) return 0;
                if (y - 4 >= 0) {
                    if (Level.rooms[roomY][roomX][(y - 4) / 8][(x + 4) / 8] > 7)return 1;
                    if (checkKind && Level.rooms[roomY][roomX][(y - 4) / 8][(x + 4) / 8] != kindID) return 1;
                }
                if (y + 4 < 84) {
                    if (Level.rooms[roomY][roomX][(y + 4) / 8][(x + 4) / 8] > 7)return 1;
                    if (checkKind && Level.rooms[roomY][roomX][(y + 4) / 8][(x + 4) / 8] != kindID) return 1;
                }
            }
            // Not chained by else to the horizontal test above; the two tests handle different
            // direction values, so at most one of them runs.
            if (direction == 0) {
                if (y - 4 < 0) return 0;
                if (x - 4 >= 0) {
                    if (Level.rooms[roomY][roomX][(y - 4) / 8][(x - 4) / 8] > 7)return 1;
                    if (checkKind && Level.rooms[roomY][roomX][(y - 4) / 8][(x - 4) / 8] != kindID) return 1;
                }
                if (x + 4 < 116) {
                    if (Level.rooms[roomY][roomX][(y - 4) / 8][(x + 4) / 8] > 7)return 1;
                    if (checkKind && Level.rooms[roomY][roomX][(y - 4) / 8][(x + 4) / 8] != kindID) return 1;
                }
            } else if (direction == 1) {
                if (y + 4 >= 84) return 0;
                if (x - 4 >= 0) {
                    if (Level.rooms[roomY][roomX][(y + 4) / 8][(x - 4) / 8] > 7)return 1;
                    if (checkKind && Level.rooms[roomY][roomX][(y + 4) / 8][(x - 4) / 8] != kindID) return 1;
                }
                if (x + 4 < 116) {
                    if (Level.rooms[roomY][roomX][(y + 4) / 8][(x + 4) / 8] > 7)return 1;
                    if (checkKind && Level.rooms[roomY][roomX][(y + 4) / 8][(x + 4) / 8] != kindID) return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Call once per animation step; each mode except 0 flips animToggle, so the frame alternates
     * between two values.
     */
    public void advanceAnimation() 
    {
        if (this.animMode == 0) {
            this.animToggle = 0;
            this.frame = 0;
        } else if (this.animMode == 1) {
            if (this.animToggle == 0) {
                this.animToggle = 1;
                this.frame = 1;
            } else {
                this.animToggle = 0;
                this.frame = 0;
            }
        } else if (this.animMode == 2) {
            if (this.animToggle == 0) {
                this.animToggle = 1;
                if (this.direction == 0 ||this.direction == 1) {
                    this.frame = 0;
                } else if (this.direction == 3 || this.direction == 2) {
                    this.frame = 2;
                }
            } else if (this.animToggle == 1) {
                this.animToggle = 0;
                if (this.direction == 0 ||this.direction == 1) {
                    this.frame = 1;
                } else if (this.direction == 3 || this.direction == 2) {
                    this.frame = 3;
                }
            }
        } else if (this.animMode == 3) {
            if (this.animToggle == 0) {
                this.animToggle = 1;
                if (this.direction == 0) {
                    this.frame = 2;
                } else if (this.direction == 1) {
                    this.frame = 6;
                } else if (this.direction == 2) {
                    this.frame = 0;
                } else if (this.direction == 3) {
                    this.frame = 4;
                }
            } else {
                this.animToggle = 0;
                if (this.direction == 0) {
                    this.frame = 3;
                } else if (this.direction == 1) {
                    this.frame = 7;
                } else if (this.direction == 2) {
                    this.frame = 1;
                } else if (this.direction == 3) {
                    this.frame = 5;
                }
            }
        } 
    }
    
    /**
     * Returns 0 when num is zero or negative and 1 when num is 1; otherwise it returns a value
     * from 0 to num-1.
     */
    public static int randomBelow(int num) 
    {
        if (num <= 0) return 0;
        if (num == 1) return 1;
        int value = 0;
        // nextInt can be negative, and so can its remainder, so draws repeat until one is
        // non-negative; with num 6, a draw of -13 gives -1 and is retried, while 20 gives 2.
        do value = Actor.random.nextInt() % num; while (value < 0);
        return value;
    }
    /**
     * Both points are top-left corners of 8 by 8 boxes, and the tests are strict: (0,0) and (7,7)
     * overlap, while (0,0) and (8,0) only touch and return false.
     */
    public boolean overlaps(int x1, int y1, int x2, int y2) 
    {
        if ((x1<x2+8) & (x2<x1+8) & (y1<y2+8) & (y2<y1+8)) return true;
        return false;
    }
}
