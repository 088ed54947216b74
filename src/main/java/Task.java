import javax.microedition.lcdui.Graphics;

/**
 * Every game object: the camera, the player, guards, zones, pickups, decorations and cutscene
 * actors. x and y are world units shifted left 8; a map cell is 16 world units and 10 px, and y is
 * the feet (the top-left corner for zones).
 */
final class Task {
    /**
     * sin(i degrees) * 4096 for i = 0..180, loaded from /d1.
     */
    static short[] angleTable;
    static Task cameraRef;
    static Task playerRef;
    /**
     * The engaged player and guard; both null when no fight is on.
     */
    static Task engagedPlayer;
    static Task engagedGuard;
    /**
     * Bonus sections unlocked; bit 1 is there from the start.
     */
    static int doneMask = 1;
    /**
     * HUD key icons: the last three direction or fire keys pressed, newest at slotCount.
     */
    static int slotCount = -1;
    static int[] slotValues = new int[3];
    static boolean stateY = false;

    int x;
    int y;
    int flags;
    int mode;
    int action;
    int health;
    int kind;
    int group;
    int uid = -1;
    int tag;
    int frameA = -1;
    int frameB = -1;
    int frameMode;
    int cooldown;
    int timer;
    /**
     * Level objects keep their script parameters here. The player uses 0 for the hint text, 5 for
     * energy, 6 for attack frames left and 7 for block frames left (-1 none).
     */
    int[] stats = new int[14];

    private SpriteSheet sheet;
    private int anim;
    private int frame;
    private boolean done;
    private boolean actor;
    /**
     * 1 while within one screen of the view, 4 while on the view.
     */
    private int activeBits;
    private int jumpAngle = -1;
    private int jumpHeight;
    private int jumpBase;
    private int fallSpeed;
    private static int slotTimer;

    /**
     * The camera: only x and y are used.
     */
    Task() {
    }

    /**
     * The player and the level objects, at world position x, y. They register themselves.
     */
    Task(int kind, int group, int x, int y, int[] params) {
        this.kind = kind;
        this.group = group;
        this.x = x << 8;
        this.y = y << 8;
        health = 100;

        if (params != null) {
            System.arraycopy(params, 0, stats, 0, 14);
        }

        tag = stats[0];
        // Zones keep their state in mode: 0 enabled, 1 disabled.
        mode = stats[5] == 1 ? 1 : 0;
        sheet = sheetFor(kind);

        if (sheet != null) {
            setAnim(kind == 0x40001 || kind == 0x70002 || kind == 6 ? 0 : stats[3]);
        }

        MainCanvas.registerObject(this);
        scroll();
    }

    /**
     * A cutscene actor: sheet kind, animation param. It is not registered.
     */
    Task(int kind, int x, int y, int param) {
        this.kind = kind;
        this.x = x << 8;
        this.y = y << 8;
        actor = true;
        sheet = MainCanvas.stageLayers[kind];
        setAnim(param);
    }

    private static SpriteSheet sheetFor(int kind) {
        int n;

        switch (kind) {
            case 0x40001:
                n = 0;
                break;

            case 0x70002:
                n = 1;
                break;

            case 6:
                n = 2;
                break;

            case 5:
                n = 3;
                break;

            case 11:
                n = 4;
                break;

            case 0x80010:
                n = 5;
                break;

            case 0x80011:
                n = 7;
                break;

            case 0x20008:
                n = 8;
                break;

            default:
                return null;
        }

        return MainCanvas.stageLayers[n];
    }

    boolean isActive(int mask) {
        return (activeBits & mask) != 0;
    }

    boolean isDone() {
        return done;
    }

    void setAnim(int a) {
        anim = a;
        frame = 0;
        timer = 0;
        done = false;
    }

    void reset() {
        frame = 0;
        done = false;
    }

    /**
     * A frame lasts getAnimFrameParam updates, at least 1; the last frame then holds.
     */
    private void animate() {
        if (sheet == null || done) {
            return;
        }

        int length = sheet.getAnimFrameParam(anim, frame);

        if (++timer >= length) {
            timer = 0;

            if (frame + 1 < sheet.getAnimFrameCount(anim)) {
                frame++;
            } else {
                done = true;
            }
        }
    }

    private int screenX() {
        return ((x + cameraRef.x) >> 8) * 5 / 8;
    }

    private int screenY() {
        return ((y + cameraRef.y) >> 8) * 5 / 8;
    }

    /**
     * Refreshes the activity bits from the camera. Sprites count 24 px to each side and 48 px up;
     * zones their rectangle.
     */
    void scroll() {
        int left = screenX();
        int top = screenY();
        int right = left + stats[1] * 5 / 8;
        int bottom = top + stats[2] * 5 / 8;

        if (sheet != null) {
            left -= 24;
            right += 24;
            top -= 48;
            bottom += 8;
        }

        activeBits = 0;

        if (right > -128 && left < 256 && bottom > -150 && top < 300) {
            activeBits |= 1;
        }

        if (right > 0 && left < 128 && bottom > 0 && top < 150) {
            activeBits |= 4;
        }
    }

    void draw(Graphics g) {
        if (sheet == null || (flags & 0x800000) != 0) {
            return;
        }

        int a = anim;
        int f = frame;

        if (frameMode == -1) {
            if (frameA >= 0) {
                a = frameA;
            }
            if (frameB >= 0) {
                f = frameB;
            }
        }

        if (f >= sheet.getAnimFrameCount(a)) {
            f = sheet.getAnimFrameCount(a) - 1;
        }

        sheet.drawAnimFrame(g, a, f, screenX(), screenY(), flags & 1, 0, 0);
    }

    void update() {
        if (kind == 0x40001) {
            updatePlayer();
            return;
        }

        if (kind == 0x70002) {
            updateGuard();
            return;
        }

        animate();

        if (actor) {
            x += (flags & 1) != 0 ? -(action << 8) : action << 8;
        } else if (done) {
            // Decorations and pickups loop.
            reset();
            timer = 0;
        }
    }

    /**
     * Zones and pickups act on the player here, before the camera moves.
     */
    void tick() {
        if (mode != 0) {
            return;
        }

        Task p = playerRef;
        int px = p.x >> 8;
        int py = p.y >> 8;
        int ox = x >> 8;
        int oy = y >> 8;
        boolean inside = px >= ox && px < ox + stats[1] && py >= oy && py < oy + stats[2];

        switch (kind) {
            case 6:
                if (Math.abs(px - ox) <= 12 && Math.abs(py - oy) <= 12) {
                    p.health += stats[3] == 0 ? 25 : stats[3];

                    if (p.health > 100) {
                        p.health = 100;
                    }

                    MainCanvas.unregisterObject(this);
                }
                break;

            case 9:
                if (inside) {
                    MainCanvas.unregisterObject(this);
                    MainCanvas.setCheckpoint(px, py, (p.flags & 1) != 0, stats[3]);
                }
                break;

            case 10:
                if (inside) {
                    p.flags |= 0x100000;
                    p.stats[0] = stats[3];
                }
                break;

            case 0x80012:
                if (inside) {
                    MainCanvas.unregisterObject(this);
                    MainCanvas.biasX = x - 26112;
                    MainCanvas.biasY = y - 35328;
                    MainCanvas.runCommand(stats[3], stats[4]);
                }
                break;

            case 19:
                // action remembers whether the player was inside last frame.
                if (inside != (action != 0)) {
                    action = inside ? 1 : 0;
                    MainCanvas.focusSprite = inside ? this : null;
                    MainCanvas.bannerState = inside ? 1 : 3;
                }
                break;

            case 0x3000D:
                if (inside) {
                    MainCanvas.unregisterObject(this);
                }
                break;

            case 15:
                if (inside && MainCanvas.waypointCount == 0) {
                    MainCanvas.runCommand(500, 0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Tagged objects: a zone is enabled by any value but 0, a drawn object plays animation v.
     */
    void setParam(int v) {
        if (sheet == null) {
            mode = v != 0 ? 0 : 1;
        } else {
            setAnim(v);
        }
    }

    int[] saveState() {
        return new int[] {uid, x, y, flags, mode, health};
    }

    void restoreState(int[] state) {
        x = state[1];
        y = state[2];
        flags = state[3];
        mode = state[4];
        health = state[5];
    }

    /**
     * The player's (re)spawn: position in fixed point, full health and energy, standing still.
     */
    void moveTo(int nx, int ny, boolean faceLeft) {
        x = nx;
        y = ny;
        flags = faceLeft ? 1 : 0;
        mode = 1;
        health = 100;
        stats[5] = 100;
        stats[6] = -1;
        stats[7] = -1;
        jumpAngle = -1;
        fallSpeed = 0;
        engagedPlayer = null;
        engagedGuard = null;
        activeBits = 5;
        setAnim(0);
    }

    /**
     * Map cell at a world point: solid for walls and outside the map.
     */
    private static boolean solid(int wx, int wy) {
        int t = MainCanvas.getTileAt(wx >> 4, wy >> 4);
        return t == 1 || t == -1;
    }

    /**
     * Whether the body, 12 units wide and 32 high, would touch a solid cell with its feet at
     * px, py.
     */
    private static boolean blocked(int px, int py) {
        return solid(px - 6, py - 32) || solid(px + 5, py - 32) || solid(px - 6, py - 16) || solid(px + 5, py - 16)
                || solid(px - 6, py - 1) || solid(px + 5, py - 1);
    }

    private void moveX(int dx) {
        int step = dx > 0 ? 1 : -1;
        int px = x >> 8;

        while (dx != 0 && !blocked(px + step, y >> 8)) {
            px += step;
            dx -= step;
        }

        x = px << 8;
    }

    /**
     * Moves down (or up, for a negative dy) unit by unit; false when a solid cell stops it.
     */
    private boolean moveY(int dy) {
        int step = dy > 0 ? 1 : -1;
        int py = y >> 8;
        boolean free = true;

        while (dy != 0) {
            if (blocked(x >> 8, py + step)) {
                free = false;
                break;
            }

            py += step;
            dy -= step;
        }

        y = py << 8;
        return free;
    }

    private boolean onGround() {
        return blocked(x >> 8, (y >> 8) + 1);
    }

    /**
     * The digit a key set counts as on the HUD: arrows and fire as 2, 4, 5, 6, 8; 0 for others.
     */
    private static int keyDigit(int keys) {
        if ((keys & (0x400 | 0x4)) != 0) {
            return 2;
        }
        if ((keys & (0x1000 | 0x10)) != 0) {
            return 4;
        }
        if ((keys & (0x4000 | 0x20)) != 0) {
            return 5;
        }
        if ((keys & (0x2000 | 0x40)) != 0) {
            return 6;
        }
        if ((keys & (0x800 | 0x100)) != 0) {
            return 8;
        }
        return 0;
    }

    private void updatePlayer() {
        animate();

        // Under script control the player does nothing of his own.
        if ((flags & 0x20000000) != 0 || mode == 9) {
            return;
        }

        int digit = keyDigit(MainCanvas.keysPressed);

        if (digit != 0) {
            if (slotCount < 2) {
                slotCount++;
            } else {
                slotValues[0] = slotValues[1];
                slotValues[1] = slotValues[2];
            }

            slotValues[slotCount] = digit;
            slotTimer = 0;
        } else if (slotCount >= 0 && ++slotTimer >= 30) {
            slotCount = -1;
        }

        if ((flags & 0x100000) != 0 && MainCanvas.showHints) {
            if (MainCanvas.messageId != stats[0]) {
                MainCanvas.showHintText(stats[0]);
            }
        } else if (MainCanvas.messageId >= 0) {
            MainCanvas.clearHintText();
        }

        if (stats[5] < 100) {
            stats[5]++;
        }

        if (mode == 27) {
            fight();
        } else {
            walk();
        }

        if (MainCanvas.getTileAt((x >> 8) >> 4, ((y >> 8) - 1) >> 4) == 2) {
            health = 0;
        }

        if (health <= 0) {
            health = 0;
            mode = 9;
            setAnim(7);
        }
    }

    /**
     * Mode 1: walking, running, jumping along angleTable, falling, crouching and attacking.
     */
    private void walk() {
        int held = MainCanvas.keysHeld;
        int pressed = MainCanvas.keysPressed;
        boolean ground = onGround() && jumpAngle < 0;

        if (ground && (held & (0x800 | 0x100)) != 0) {
            if ((flags & 0x40000) == 0) {
                flags |= 0x40000;
                setAnim(32);
            }
            return;
        }

        flags &= ~0x40000;

        if (stats[6] > 0) {
            stats[6]--;
        }

        if ((pressed & (0x4000 | 0x20)) != 0 && stats[5] >= 20) {
            stats[5] -= 20;
            stats[6] = 6;
            setAnim(5);
        }

        if ((pressed & (0x400 | 0x4)) != 0) {
            if (ground) {
                jumpAngle = 0;
                jumpBase = y >> 8;
                jumpHeight = MainCanvas.lastKeyState == 2 ? 64 : 40;
            } else if (jumpAngle >= 0 && jumpAngle < 90 && MainCanvas.lastKeyState == 2) {
                // The second press of a double up raises the jump.
                jumpHeight = 64;
            }
        }

        int speed = 0;

        if ((held & (0x1000 | 0x10)) != 0) {
            flags |= 1;
            speed = MainCanvas.lastKeyState == 4 ? 4 : 2;
            moveX(-speed);
        } else if ((held & (0x2000 | 0x40)) != 0) {
            flags &= ~1;
            speed = MainCanvas.lastKeyState == 6 ? 4 : 2;
            moveX(speed);
        }

        if (jumpAngle >= 0) {
            jumpAngle += 10;
            int target = jumpBase - (jumpHeight * angleTable[jumpAngle] >> 12);

            // A solid cell above ends the rise, one below ends the jump.
            if (!moveY(target - (y >> 8)) || jumpAngle >= 180) {
                jumpAngle = -1;
            }
        } else if (!ground) {
            if (fallSpeed < 8) {
                fallSpeed++;
            }

            flags |= 0x20000;

            if (!moveY(fallSpeed)) {
                fallSpeed = 0;
            }
        }

        if (onGround() && jumpAngle < 0) {
            fallSpeed = 0;
            flags &= ~0x20000;
        }

        int next;

        if (stats[6] > 0) {
            next = 5;
        } else if (jumpAngle >= 0) {
            next = 3;
        } else if ((flags & 0x20000) != 0) {
            next = 4;
        } else if (speed > 2) {
            next = 2;
        } else if (speed > 0) {
            next = 1;
        } else {
            next = 0;
        }

        if (next != anim) {
            setAnim(next);
        } else if (done && next != 5) {
            reset();
        }
    }

    /**
     * Mode 27, engaged with engagedGuard: stepping, attacking and blocking.
     */
    private void fight() {
        Task guard = engagedGuard;

        if (guard == null) {
            mode = 1;
            flags &= ~0x80000;
            setAnim(0);
            return;
        }

        int held = MainCanvas.keysHeld;

        if (guard.x < x) {
            flags |= 1;
        } else {
            flags &= ~1;
        }

        if (stats[6] > 0) {
            stats[6]--;
        }

        if ((held & (0x800 | 0x100)) != 0) {
            stats[7] = 3;
        } else if (stats[7] > 0) {
            stats[7]--;
        } else {
            stats[7] = -1;
        }

        if (stats[7] <= 0 && (MainCanvas.keysPressed & (0x4000 | 0x20)) != 0 && stats[5] >= 20) {
            stats[5] -= 20;
            stats[6] = 6;
            setAnim(49);

            if (guard.health > 0 && Math.abs(guard.x - x) >> 8 <= 40) {
                guard.health -= 25;
                guard.setAnim(2);
                MainCanvas.triggerHit(0);
            }
        } else if (stats[7] <= 0 && stats[6] <= 0) {
            if ((held & (0x1000 | 0x10)) != 0) {
                moveX(-1);
            } else if ((held & (0x2000 | 0x40)) != 0) {
                moveX(1);
            }
        }

        int next = action;

        if (stats[7] > 0) {
            next = 50;
        } else if (stats[6] > 0) {
            next = 49;
        } else if (anim == 6 && !done) {
            next = 6;
        }

        if (next != anim) {
            setAnim(next);
        } else if (done && next == action) {
            reset();
        }
    }

    private void updateGuard() {
        if (MainCanvas.scriptRunning) {
            return;
        }

        animate();

        if (mode == 9) {
            if (done) {
                MainCanvas.unregisterObject(this);

                if (engagedGuard == this) {
                    engagedPlayer = null;
                    engagedGuard = null;
                }
            }
            return;
        }

        if (health <= 0) {
            mode = 9;
            setAnim(3);
            return;
        }

        Task p = playerRef;
        boolean alive = p.mode != 9 && p.health > 0;

        if (p.x < x) {
            flags |= 1;
        } else {
            flags &= ~1;
        }

        if (engagedGuard == null && alive && (p.flags & 0x20000000) == 0 && Math.abs(p.x - x) >> 8 <= 48
                && Math.abs(p.y - y) >> 8 <= 24) {
            engagedPlayer = p;
            engagedGuard = this;
            cooldown = 0;
            p.flags |= 0x80000;
            p.flags &= ~0x40000;
            p.mode = 27;
            p.action = 48;
            p.jumpAngle = -1;
            p.setAnim(48);
        }

        if (engagedGuard == this && alive && ++cooldown >= 30) {
            cooldown = 0;
            setAnim(1);

            if (p.stats[7] > 0) {
                MainCanvas.perfectCount++;
            } else {
                p.health -= 10;
                p.setAnim(6);
                MainCanvas.playTrack(-1);
                MainCanvas.shakeTicks = 4;
            }
        }

        if (done) {
            setAnim(0);
        }
    }
}
