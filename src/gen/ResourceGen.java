/*
 * Builds binary resource packs and two PNG images from tables and small builders held in memory,
 * then writes them into the folder named by the first argument. Sheet, Script and
 * textBlock/textIndex each turn structured data into little-endian byte blocks through the shared
 * Bytes buffer, and pack joins a list of blocks behind an offset table. main drives the whole run
 * in one pass: it builds each block, packs the global, sprite, tile and per-level packs, then
 * writes the splash images. No state is shared between calls beyond the static tables, so the
 * packs can be built in any order.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes every resource file the game loads into the folder given as the only argument: the
 * packed files /d1, /s0, /s2, /0, /1, /m, /lm and /l, and the splash pictures /net.png and
 * /bbox.png. Texts, maps, object lists and cutscenes are written out readably below. The art
 * (flat boxes in one palette colour) and the music (silent MIDI) are placeholders.
 */
public class ResourceGen {
    /**
     * Fully transparent ARGB, used as palette entry 0 by every sheet except tiles and shades, so
     * colour index 0 draws nothing.
     */
    static final int CLEAR = 0x00000000;

    // ---------------------------------------------------------------------------------------
    // Texts
    // ---------------------------------------------------------------------------------------

    /**
     * Slot 0: menu entries and soft key labels. The index is also the entry's action code.
     */
    static final String[] MENU_TEXTS = {
        "Main menu", "Play", "Options", "Best scores", "Extras", "About", "Exit", "Select level",
        "Continue", "Sound: on", "Sound: off", "Vibration: on", "Vibration: off", "Hints: on",
        "Hints: off", "Story", "Bonus moves", "Help", "Game", "Resume", "Restart", "Main menu",
        "Are you sure?", "Exit the game?", "Yes", "No", "Play sound?", "Yes", "No", "Back",
        "Select", "OK", "Next", "Skip", "Menu", "Retry", "",
    };

    /**
     * Slot 1: screen texts, by the index MainCanvas reads.
     */
    static final String[] SCREEN_TEXTS = new String[94];

    static {
        // Short alias so the long run of assignments below stays readable; it refers to the same
        // array.
        String[] t = SCREEN_TEXTS;
        t[0] = "Select level";
        t[1] = "1. The Gate";
        t[2] = "2. The Yard";
        t[3] = "3. The Hall";
        t[4] = "4. The Tower";
        t[5] = "5. The Bridge";
        t[6] = "6. The Caves";
        t[7] = "7. The Temple";
        t[8] = "8. The Summit";
        t[9] = "Locked";
        // Story pages after levels 0, 2, 3, 6 and 7.
        t[10] = "The gate is open.\nThe old master\nwaits inside.";
        t[11] = "He will teach you\nif you reach him.";
        t[12] = "The yard is quiet.\nToo quiet.";
        t[13] = "Guards lie on\nthe ground.";
        t[14] = "Someone was\nhere before you.";
        t[15] = "In the hall the\nmaster speaks:";
        t[16] = "\"Climb the tower\nand learn.\"";
        t[17] = "The caves are dark\nand cold.";
        t[18] = "Water drips from\nthe stone.";
        t[19] = "A light shines\nfar ahead.";
        t[20] = "The temple stairs\nrise before you.";
        t[21] = "The summit at last.";
        t[22] = "The master bows.\nYou have learned.";
        t[23] = "Your journey\nends here.";
        // Score screen.
        t[26] = "Level complete";
        t[27] = "Level";
        t[28] = "Blocks ";
        t[29] = "Hits ";
        t[30] = "Time ";
        t[31] = "s";
        t[32] = "Retries ";
        t[33] = "Score";
        t[34] = "New best!";
        t[37] = "Loading...";
        t[38] = "You have won!\nThe summit\nis yours.";
        t[39] = "Progress saved";
        t[40] = "You have fallen";
        // Help pages.
        t[41] = "Left, right or 4, 6:\nwalk. Press twice\nquickly to run.";
        t[42] = "Up or 2: jump.\nPress twice for\na high jump.";
        t[43] = "Down or 8: crouch.";
        t[44] = "Select or 5: strike.\nA strike costs\nenergy.";
        t[45] = "Near a guard you\nfight. Hold down\nto block.";
        t[46] = "Flags save your\nplace. Reach\nthe exit.";
        t[47] = "Right soft key:\npause. Select or 5\nskips a scene.";
        // Story viewer titles, sections 0..6.
        t[48] = "The gate";
        t[49] = "The yard";
        t[50] = "The hall";
        t[51] = "The tower";
        t[52] = "The caves";
        t[53] = "The temple";
        t[54] = "The summit";
        // Bonus viewer titles, sections 7..12.
        t[64] = "Stance";
        t[65] = "Strike";
        t[66] = "Block";
        t[67] = "High jump";
        t[68] = "Crouch";
        t[69] = "Combo";
        t[73] = "Not unlocked yet";
        // Ranks.
        t[75] = "Novice";
        t[76] = "Fighter";
        t[77] = "Master";
        // About pages; the version is drawn below page 0.
        t[78] = "About";
        t[79] = "A journey to\nthe summit.";
        t[80] = "Eight levels\nto climb.";
        t[81] = "Guards to fight.";
        t[82] = "Moves to learn.";
        t[83] = "Runs on MIDP 2.0\nphones.";
        t[84] = "Screen\n128 x 150.";
        t[85] = "Scores and options\nare saved.";
        t[86] = "Art: placeholder\nboxes.";
        t[87] = "Music: silent\nplaceholders.";
        t[88] = "Keys: arrows,\ndigits, soft keys.";
        t[89] = "Select: next page.";
        t[90] = "Left soft key:\nback.";
        t[91] = "Thank you for\nplaying.";
        t[92] = "The end.";
        t[93] = "Press a key";

        // Gaps left unset (24, 25, 35, 36, 55..63, 70..72 and 74) would make textBlock and
        // textIndex throw on s.length(); as empty strings each still takes one terminator byte, so
        // every later index keeps its place.
        for (int i = 0; i < t.length; i++) {
            if (t[i] == null) {
                t[i] = "";
            }
        }
    }

    /**
     * Slot 3 of every level: 0 the hint zone, 1 the opening, 2 the ending, 3 the advice after a
     * second fall.
     */
    static String[] levelTexts(int level) {
        // Only the opening line depends on the level, counted from one: level 0 gives "Level 1.
        // Onward!".
        return new String[] {
            "Walk: left, right.\nJump: up.",
            "Level " + (level + 1) + ". Onward!",
            "Well fought.\nClimb higher.",
            "Jump the spikes:\nup, then right.",
        };
    }

    // ---------------------------------------------------------------------------------------
    // Maps: '.' floor tile 0 (passable), '#' wall tile 1 (solid), '^' spikes tile 2 (deadly)
    // ---------------------------------------------------------------------------------------

    static final String[] LEVEL_MAP = {
        "################################",
        "#..............................#",
        "#..............................#",
        "#..............................#",
        "#..............................#",
        "#..............................#",
        "#...........####...............#",
        "#..............................#",
        "#..............................#",
        "######################.#########",
        "######################^#########",
        "################################",
        "################################",
        "################################",
        "################################",
    };

    /**
     * 14 columns by 15 rows; layout reads the width from the first row, so every row must have the
     * same length.
     */
    static final String[] VIEWER_MAP = {
        "..............",
        "..............",
        "..............",
        "..............",
        "..............",
        "..............",
        "..............",
        "..............",
        "..............",
        "..............",
        "..............",
        "..............",
        "##############",
        "##############",
        "##############",
    };

    // ---------------------------------------------------------------------------------------
    // Level objects: type, x, y in pixels, then the parameters p0.. (p0 tag, p1 width and p2
    // height in world units, p3 and p4 values, p5 = 1 starts disabled)
    // ---------------------------------------------------------------------------------------

    static final int PLAYER = 0, GUARD = 1, DECOR_A = 4, PICKUP = 6, DECOR_FRONT = 7, CHECKPOINT = 8,
            HINT = 9, DECOR_B = 10, DECOR_C = 11, DECOR_D = 12, TRIGGER = 13, CAMERA = 14,
            WAYPOINT = 15, EXIT = 16;

    /**
     * Each entry is {type, x, y, p0, ...} and entries differ in length; objectScript writes each
     * length ahead of its values, so short and long entries can be mixed freely.
     */
    static int[][] levelObjects(int level) {
        List<int[]> o = new ArrayList<>();
        // The player always comes first, at x 25, y 90.
        o.add(new int[] {PLAYER, 25, 90, 0});

        // The same three levels whose cutscene block is opening() in levelCutscenes, so this
        // trigger has a section 0 to run.
        if (level == 0 || level == 2 || level == 5) {
            // The opening cutscene, section 0.
            o.add(new int[] {TRIGGER, 10, 60, 0, 64, 64, 400, 0});
        }

        // p3 is 0, the index of the hint text at position 0 of levelTexts.
        o.add(new int[] {HINT, 40, 60, 0, 64, 64, 0});
        o.add(new int[] {DECOR_A, 55, 90, 0, 0, 0, 0});
        o.add(new int[] {DECOR_D, 75, 90, 0, 0, 0, 0});
        o.add(new int[] {PICKUP, 95, 90, 0, 0, 0, 25});
        o.add(new int[] {DECOR_B, 135, 60, 0, 0, 0, 0});
        o.add(new int[] {DECOR_FRONT, 150, 90, 0, 0, 0, 0});

        // Only level 6 gets this extra zone; its p3 is 100 and p4 is 1.
        if (level == 6) {
            // A trigger that opens the exit, tagged 100.
            o.add(new int[] {TRIGGER, 110, 60, 0, 16, 64, 100, 1});
        }

        o.add(new int[] {GUARD, 185, 90, 0, 0, 0, 0});
        o.add(new int[] {CHECKPOINT, 200, 60, 0, 32, 64, 0});
        o.add(new int[] {WAYPOINT, 250, 60, 0, 32, 64});
        o.add(new int[] {CAMERA, 260, 60, 0, 32, 64});
        o.add(new int[] {DECOR_C, 275, 90, 0, 0, 0, 1});

        // Levels 1, 3 and 7 have ending() as section 0 and end on value 400; level 4 has ending()
        // as its third section and ends on 402; levels 0, 2, 5 and 6 end on an EXIT object
        // instead.
        if (level == 1 || level == 3 || level == 7) {
            o.add(new int[] {TRIGGER, 280, 60, 0, 48, 64, 400, 0});
        } else if (level == 4) {
            o.add(new int[] {TRIGGER, 280, 60, 0, 48, 64, 402, 0});
        } else {
            // Ten values; on level 6 the tag p0 is 100, the same value as the extra zone's p3
            // above, and the last value is 1 rather than 0.
            o.add(new int[] {EXIT, 290, 60, level == 6 ? 100 : 0, 32, 64, 0, 0, 0, level == 6 ? 1 : 0});
        }

        // The empty array passed in only supplies the element type; toArray allocates one of the
        // right size.
        return o.toArray(new int[0][]);
    }

    // ---------------------------------------------------------------------------------------
    // Cutscene scripts
    // ---------------------------------------------------------------------------------------

    static final class Script {
        /**
         * Every builder method appends one command, an opcode byte then its operands (u16 values
         * low byte first), and returns this so a whole section can be chained.
         */
        final Bytes out = new Bytes();

        Script u8(int v) {
            out.u8(v);
            return this;
        }

        Script u16(int v) {
            out.u16(v);
            return this;
        }

        Script pan(int x, int y, int frames) {
            // Six bytes: opcode 11, x, y and a one-byte frame count.
            return u8(11).u16(x).u16(y).u8(frames);
        }

        Script spawn(int slot, int kind, int x, int y, int anim) {
            // Nine bytes; a zero byte always sits between slot and kind.
            return u8(21).u8(slot).u8(0).u8(kind).u16(x).u16(y).u8(anim);
        }

        Script flagsOn(int slot, int mask) {
            // The 32-bit mask goes out as two u16 halves, low half first: LOOP (0x8000000) becomes
            // 0x0000 then 0x0800; the unsigned shift keeps a mask with bit 31 set from
            // sign-extending.
            return u8(23).u8(slot).u16(mask).u16(mask >>> 16);
        }

        Script flagsOff(int slot, int mask) {
            return u8(24).u8(slot).u16(mask).u16(mask >>> 16);
        }

        Script frames(int slot, int anim, int frame) {
            return u8(25).u8(slot).u8(anim).u8(frame);
        }

        Script anim(int slot, int anim) {
            return u8(26).u8(slot).u8(anim);
        }

        Script animVar(int slot, int base, int var) {
            return u8(27).u8(slot).u8(base).u8(var);
        }

        Script reset(int slot) {
            return u8(29).u8(slot);
        }

        Script place(int slot, int x, int y) {
            return u8(30).u8(slot).u16(x).u16(y);
        }

        Script act(int slot, int speed) {
            return u8(33).u8(slot).u8(speed);
        }

        Script waitActor(int slot) {
            return u8(41).u8(slot);
        }

        Script waitFrames(int frames) {
            return u8(42).u8(frames);
        }

        Script command(int type, int value) {
            return u8(43).u8(type).u8(value);
        }

        Script var(int n, int value) {
            // Three bytes: opcode 46, the variable number and its one-byte value.
            return u8(46).u8(n).u8(value);
        }
    }

    /**
     * Flag masks passed to flagsOn and flagsOff; LOOP only has a bit in the high half of the mask.
     */
    static final int LOOP = 0x8000000, FACE_LEFT = 1;

    /**
     * A level's cutscene block: an unused byte, then each section as its length and commands.
     */
    static byte[] cutscenes(Script... sections) {
        // Each section goes out as a u16 byte length, low byte first, then its bytes, so a section
        // longer than 65535 bytes would wrap the length.
        Bytes out = new Bytes();
        // Written before the first section length. Example: opening() alone is 46 bytes, so its
        // block is 1 + 2 + 46 = 49 bytes.
        out.u8(0);

        for (Script s : sections) {
            byte[] b = s.out.toByteArray();
            out.u16(b.length).write(b, 0, b.length);
        }

        return out.toByteArray();
    }

    /**
     * The hero walks in from the left edge and the level's opening line is shown.
     */
    static Script opening() {
        // Slot 0 is spawned with animation 1 and speed 1 and loops for 15 frames, then stops on
        // animation 0. The value after command type 3 matches the levelTexts index: 1 here, 2 in
        // ending() and 3 in level 7's second section.
        return new Script().pan(0, 0, 0).spawn(0, 0, 20, 90, 1).act(0, 1).flagsOn(0, LOOP).waitFrames(15)
                .act(0, 0).flagsOff(0, LOOP).anim(0, 0).command(1, 15).command(3, 1).waitFrames(30);
    }

    /**
     * The hero meets the master near the end; the section completes the level.
     */
    static Script ending() {
        // The view pans to x 170 over 8 frames; kind 9 stands at 285 facing left. Each anim is
        // followed by waitActor so the next step starts only after that actor's animation has
        // finished; command 255 closes the section.
        return new Script().pan(170, 0, 8).spawn(0, 0, 255, 90, 0).spawn(1, 9, 285, 90, 0)
                .flagsOn(1, FACE_LEFT).command(1, 60).command(3, 2).waitFrames(30).anim(0, 5).waitActor(0)
                .anim(1, 1).waitActor(1).waitFrames(10).command(255, 0);
    }

    /**
     * A one-command filler section, used so that a later section keeps its index in the block.
     */
    static Script pause() {
        return new Script().waitFrames(1);
    }

    /**
     * Level 8 is the viewer with its own 13 sections; levels 6 and any other value fall through to
     * a single pause() section.
     */
    static byte[] levelCutscenes(int level) {
        switch (level) {
            case 0:
            case 2:
            case 5:
                return cutscenes(opening());
            case 1:
            case 3:
                return cutscenes(ending());
            case 4:
                return cutscenes(pause(), pause(), ending());
            case 7:
                return cutscenes(ending(), new Script().spawn(1, 9, 60, 90, 0).command(1, 40).command(3, 3)
                        .waitFrames(40));
            case 8:
                return viewerCutscenes();
            default:
                return cutscenes(pause());
        }
    }

    /**
     * Level 8, the viewer: sections 0..6 the story, 7..12 the bonus moves.
     */
    static byte[] viewerCutscenes() {
        // Sections 0..6 for story pages and 7..12 for bonus moves, in the order cutscenes writes
        // them.
        Script[] s = new Script[13];

        // i % 3 gives kinds 9, 10, 11, 9, 10, 11, 9 for sections 0 to 6.
        for (int i = 0; i < 7; i++) {
            // The hero walks up to the master (sheet 9 + i % 3), who answers.
            s[i] = new Script().spawn(0, 0, 20, 120, 1).act(0, 1).flagsOn(0, LOOP).spawn(1, 9 + i % 3, 100, 120, 0)
                    .flagsOn(1, FACE_LEFT).waitFrames(25).act(0, 0).flagsOff(0, LOOP).anim(0, 0).anim(1, 1)
                    .waitActor(1).waitFrames(10);
        }

        // Hero animation numbers for stance, fight attack, block, jump, crouch and attack; section
        // 7 plays 48 and section 12 plays 5.
        int[] moves = {48, 49, 50, 3, 32, 5};

        for (int i = 7; i < 13; i++) {
            // Each bonus section shows slot 0 with one move against kind 1 standing 40 units away,
            // facing it.
            int move = moves[i - 7];
            s[i] = new Script().spawn(0, 0, 45, 120, 0).spawn(1, 1, 85, 120, 0).flagsOn(1, FACE_LEFT).waitFrames(8)
                    .anim(0, move).waitActor(0).waitFrames(8);
        }

        // Variety: a frame override, an animation chosen by a variable, a reset and a placement.
        s[7].frames(0, 48, 0).waitFrames(8).frames(0, 255, 255);
        // These calls append to sections already built above, so the extra commands run after
        // those sections' own closing waitFrames(8).
        s[8].var(0, 2).animVar(1, 0, 0).waitActor(1);
        s[9].reset(0).waitActor(0);
        // Only section 12 gets a placement: slot 1 moves from 85 to 75 before playing animation 3.
        s[12].place(1, 75, 120).anim(1, 3).waitActor(1);
        // Thirteen sections in one block, each preceded by its u16 length.
        return cutscenes(s);
    }

    // ---------------------------------------------------------------------------------------
    // Sprite sheets, in the format SpriteSheet.load reads
    // ---------------------------------------------------------------------------------------

    static final class Sheet {
        /**
         * Each frame is {width, height, palette index}; the frame is one solid colour.
         */
        final List<int[]> frames = new ArrayList<>();
        /**
         * Each piece is {frame, dx, dy} relative to the anchor.
         */
        final List<int[]> pieces = new ArrayList<>();
        /**
         * Each group is {piece count, first piece, left, top, width, height}.
         */
        final List<int[]> groups = new ArrayList<>();
        /**
         * Each animation frame is {group, duration}.
         */
        final List<int[]> animFrames = new ArrayList<>();
        /**
         * Each animation is {frame count, first animation frame}.
         */
        final List<int[]> anims = new ArrayList<>();
        /**
         * bytes writes only the first palette's length, so every palette added later must have the
         * same number of colours.
         */
        final List<int[]> palettes = new ArrayList<>();

        /**
         * The first palette is always palette 0; frame colours index into it.
         */
        Sheet(int... palette) {
            palettes.add(palette);
        }

        /**
         * A w x h frame of one palette colour; returns its index.
         */
        int frame(int w, int h, int colour) {
            // Width and height are later written as single bytes, so each must stay below 256.
            frames.add(new int[] {w, h, colour});
            return frames.size() - 1;
        }

        /**
         * A group of pieces, each {frame, dx, dy}; returns its index.
         */
        int group(int[]... members) {
            // The bounds start at the far ends of the signed byte range, so the first piece always
            // tightens them. Example: figure(8, 20, c) has one piece at -4, -20, giving left -4,
            // top -20, width 8 and height 20.
            int left = 127, top = 127, right = -128, bottom = -128;

            for (int[] m : members) {
                int[] f = frames.get(m[0]);
                left = Math.min(left, m[1]);
                top = Math.min(top, m[2]);
                right = Math.max(right, m[1] + f[0]);
                bottom = Math.max(bottom, m[2] + f[1]);
                // Offsets are later written with u8, so a negative dx such as -4 is stored as the
                // byte 0xFC.
                pieces.add(new int[] {m[0], m[1], m[2]});
            }

            // The members were just appended, so the group's first piece is the current size minus
            // their count.
            groups.add(new int[] {members.length, pieces.size() - members.length, left, top, right - left, bottom - top});
            return groups.size() - 1;
        }

        /**
         * A box of one colour with its top-left corner at dx, dy from the anchor.
         */
        int box(int w, int h, int colour, int dx, int dy) {
            return group(new int[] {frame(w, h, colour), dx, dy});
        }

        /**
         * A box standing on the anchor, centred across it.
         */
        int figure(int w, int h, int colour) {
            // Integer division truncates toward zero: for a 9-wide box dx is -4, so the box spans
            // -4 to 5.
            return box(w, h, colour, -w / 2, -h);
        }

        /**
         * An animation of {group, duration} pairs.
         */
        void anim(int... pairs) {
            // The animation records its frame count and where its frames start before they are
            // appended; an odd number of values throws on pairs[i + 1].
            anims.add(new int[] {pairs.length / 2, animFrames.size()});

            for (int i = 0; i < pairs.length; i += 2) {
                animFrames.add(new int[] {pairs[i], pairs[i + 1]});
            }
        }

        /**
         * Layout: six zero bytes, then frame sizes, pieces, groups as counts then bounds in a
         * second pass, animation frames, animations, a palette table and finally pixels. Every
         * count is a u16.
         */
        byte[] bytes() {
            Bytes b = new Bytes();
            b.zeros(6).u16(frames.size());

            for (int[] f : frames) {
                b.u8(f[0]).u8(f[1]);
            }

            b.u16(pieces.size());
            for (int[] p : pieces) {
                b.u8(p[0]).u8(p[1]).u8(p[2]).u8(0);
            }

            b.u16(groups.size());
            for (int[] g : groups) {
                b.u8(g[0]).u8(0).u16(g[1]);
            }
            for (int[] g : groups) {
                b.u8(g[2]).u8(g[3]).u8(g[4]).u8(g[5]);
            }

            b.u16(animFrames.size());
            for (int[] a : animFrames) {
                b.u8(a[0]).u8(a[1]).u8(0).u8(0).u8(0);
            }

            b.u16(anims.size());
            for (int[] a : anims) {
                b.u8(a[0]).u8(0).u16(a[1]);
            }

            // With no frames, the palette table and pixel data are left out entirely.
            if (frames.isEmpty()) {
                return b.toByteArray();
            }

            // A zero u16, the palette count, then the colours per palette taken from palette 0.
            b.u16(0).u8(palettes.size()).u8(palettes.get(0).length);
            for (int[] p : palettes) {
                for (int c : p) {
                    // Each colour is written as four bytes, low byte first: 0xFF202038 becomes 38
                    // 20 20 FF.
                    b.u32(c);
                }
            }

            // A fixed u16 written ahead of the pixel data.
            b.u16(0x5602);
            for (int[] f : frames) {
                int n = f[0] * f[1];
                // A frame may hold at most 3072 pixels; hud's 128 x 10 frames hold 1280.
                if (n > 3072) {
                    throw new IllegalStateException("frame over 3072 pixels");
                }
                // Each frame's pixels are its pixel count then one palette index byte per pixel,
                // all the same index.
                b.u16(n);
                for (int i = 0; i < n; i++) {
                    b.u8(f[2]);
                }
            }

            return b.toByteArray();
        }
    }

    /**
     * A growable byte buffer with chainable little-endian writers; everything built here passes
     * through it.
     */
    static final class Bytes extends ByteArrayOutputStream {
        Bytes u8(int v) {
            // ByteArrayOutputStream.write keeps only the low 8 bits, so any int, negative
            // included, becomes one byte.
            write(v);
            return this;
        }

        Bytes u16(int v) {
            return u8(v & 0xff).u8((v >> 8) & 0xff);
        }

        Bytes u32(int v) {
            // Low half first, then the high half taken with an unsigned shift.
            return u16(v).u16(v >>> 16);
        }

        Bytes zeros(int n) {
            for (int i = 0; i < n; i++) {
                write(0);
            }
            return this;
        }
    }

    /**
     * One box group drawn centred on the anchor.
     */
    static byte[] picture(int w, int h, int colour) {
        // Palette {CLEAR, colour}; the box uses index 1, and 64 x 40 lands at -32, -20 so it is
        // centred on the anchor.
        Sheet s = new Sheet(CLEAR, colour);
        s.box(w, h, 1, -w / 2, -h / 2);
        return s.bytes();
    }

    /**
     * The bitmap font: piece 0 (frame 0) gives the gap, baseline, space width and line height,
     * piece 1 is the placeholder glyph box. 14 palettes, as texts select palettes up to 13.
     */
    static byte[] font() {
        // Fourteen colours become fourteen two-colour palettes, each {CLEAR, colour}; entries 0
        // and 2 hold the same white.
        int[] colours = {0xFFFFFFFF, 0xFFFFDD55, 0xFFFFFFFF, 0xFFCCCCCC, 0xFFFFFF66, 0xFF996633, 0xFF66CCFF,
            0xFF66FF66, 0xFFFF6666, 0xFFFF66FF, 0xFF999999, 0xFF6666FF, 0xFFFFCC00, 0xFFFF3333};
        Sheet s = new Sheet(CLEAR, colours[0]);
        for (int i = 1; i < colours.length; i++) {
            s.palettes.add(new int[] {CLEAR, colours[i]});
        }
        // Colour index 0 is CLEAR, so this 3 x 8 frame draws nothing.
        int space = s.frame(3, 8, 0);
        int glyph = s.frame(4, 6, 1);
        // Bounds of the group: the space at 1, 0 and the glyph at 0, 1 together span 0, 0 to 4, 8.
        s.group(new int[] {space, 1, 0}, new int[] {glyph, 0, 1});
        return s.bytes();
    }

    /**
     * Printable characters other than space map to the glyph piece, all others to piece 0.
     */
    static byte[] charMap() {
        // One byte per character code 0..255; every entry not set below stays 0.
        byte[] map = new byte[256];
        for (int c = 33; c < 127; c++) {
            // Codes 33 to 126 map to 1; space (32), control codes and codes above 126 keep 0.
            map[c] = 1;
        }
        return map;
    }

    static byte[] hud() {
        // Four colours after CLEAR; frames below pick them by indices 1 to 4.
        Sheet s = new Sheet(CLEAR, 0xFF2B210F, 0xFF5D461C, 0xFF443311, 0xFF886633);
        int bar = s.frame(128, 10, 1);
        s.frame(10, 10, 2);
        int corner = s.frame(6, 10, 4);
        int panel = s.frame(128, 10, 1);
        int label = s.frame(22, 6, 3);
        // The groups become 0 corner, 1 bar, 2 label and 3 panel, in call order; the 128-wide bar
        // at -64 spans -64 to 64, centred on the anchor.
        s.group(new int[] {corner, 58, 0});
        s.group(new int[] {bar, -64, 0});
        s.group(new int[] {label, -62, -9});
        s.group(new int[] {panel, -64, -10});
        return s.bytes();
    }

    static byte[] menu() {
        Sheet s = new Sheet(CLEAR, 0xFF552222, 0xFF553322, 0xFFCC3333);
        // Groups 0 to 2; the first box hangs below the anchor and the second sits above it.
        s.box(128, 8, 1, -64, 0);
        s.box(128, 8, 2, -64, -8);
        s.box(100, 2, 3, -50, 4);
        return s.bytes();
    }

    static byte[] storyPictures() {
        // Two boxes of the same size and position that differ only in colour.
        Sheet s = new Sheet(CLEAR, 0xFF664422, 0xFF224466);
        s.box(64, 40, 1, -32, -20);
        s.box(64, 40, 2, -32, -20);
        return s.bytes();
    }

    /**
     * The hero, animations 0..50: 0 idle, 1 walk, 2 run, 3 jump, 4 fall, 5 attack, 6 hurt, 7 die,
     * 32 crouch, 48 fight stance, 49 fight attack, 50 block; the others stand idle.
     */
    static byte[] hero() {
        // Thirteen palette entries with CLEAR; the figures below use indices 1 to 12, one each.
        Sheet s = new Sheet(CLEAR, 0xFF3366FF, 0xFF4477FF, 0xFF5588FF, 0xFF66AAFF, 0xFF2255CC, 0xFFFFFFFF,
                0xFFFF5555, 0xFF882222, 0xFF3355AA, 0xFF2244AA, 0xFFFFFF88, 0xFF88CCFF);
        int idle = s.figure(8, 20, 1);
        int walk = s.figure(8, 19, 2);
        int run = s.figure(10, 18, 3);
        int jump = s.figure(8, 17, 4);
        int fall = s.figure(8, 20, 5);
        int attack = s.figure(14, 20, 6);
        int hurt = s.figure(8, 20, 7);
        int dead = s.figure(20, 5, 8);
        int crouch = s.figure(9, 12, 9);
        int stance = s.figure(10, 19, 10);
        int strike = s.figure(16, 19, 11);
        int block = s.figure(11, 20, 12);

        // Indices 0..50; every slot left null, including 0, becomes {idle, 4}, so the animation
        // number equals the array index.
        int[][] anims = new int[51][];
        anims[1] = new int[] {walk, 2, idle, 2};
        anims[2] = new int[] {run, 2, idle, 1};
        anims[3] = new int[] {jump, 1};
        anims[4] = new int[] {fall, 1};
        anims[5] = new int[] {attack, 3, idle, 3};
        anims[6] = new int[] {hurt, 4};
        anims[7] = new int[] {hurt, 3, dead, 6};
        anims[32] = new int[] {crouch, 4};
        anims[48] = new int[] {stance, 4};
        anims[49] = new int[] {strike, 3, stance, 3};
        anims[50] = new int[] {block, 4};

        for (int[] a : anims) {
            // s.anim appends one animation per call, so iterating in index order keeps each
            // animation at its number.
            s.anim(a != null ? a : new int[] {idle, 4});
        }
        return s.bytes();
    }

    /**
     * A guard or a cutscene figure: 0 idle, 1 attack, 2 hurt, 3 die.
     */
    static byte[] fighter(int colour) {
        // Four colour indices after CLEAR; the anim calls below become animations 0 to 3 in call
        // order.
        Sheet s = new Sheet(CLEAR, colour, 0xFFFFFFFF, 0xFFFF5555, 0xFF553333);
        int idle = s.figure(9, 20, 1);
        int attack = s.figure(15, 20, 2);
        int hurt = s.figure(9, 20, 3);
        int dead = s.figure(20, 5, 4);
        s.anim(idle, 4);
        s.anim(attack, 3, idle, 3);
        s.anim(hurt, 4);
        s.anim(hurt, 3, dead, 6);
        return s.bytes();
    }

    /**
     * Pickups and decorations: animations 0 and 1 blink between two colours, at two speeds.
     */
    static byte[] prop(int w, int h, int colour, int blink) {
        // Frame a uses colour 1 and frame b colour 2; animation 0 holds each frame for 6 updates,
        // animation 1 for 2.
        Sheet s = new Sheet(CLEAR, colour, blink);
        int a = s.figure(w, h, 1);
        int b = s.figure(w, h, 2);
        s.anim(a, 6, b, 6);
        s.anim(a, 2, b, 2);
        return s.bytes();
    }

    /**
     * Arrow icons, 7 x 7 around the anchor: groups 0 right, 2 up, 4 left, 6 down, 1, 3 and 8.
     */
    static byte[] arrows() {
        Sheet s = new Sheet(CLEAR, 0xFFFFCC33, 0xFF33CCFF, 0xFFFF6633, 0xFF66FF66, 0xFFFFFFFF);
        // Groups 0, 2, 4 and 6 get colours 1 to 4; the odd groups and group 8 all get colour 5,
        // the white.
        int[] colour = {1, 5, 2, 5, 3, 5, 4, 5, 5};
        for (int i = 0; i < 9; i++) {
            // A 7 x 7 box at -3, -3 spans -3 to 4 around the anchor.
            s.box(7, 7, colour[i], -3, -3);
        }
        return s.bytes();
    }

    static byte[] blinkIcon() {
        // Three groups, 0 to 2, using colours 1 to 3 in order.
        Sheet s = new Sheet(CLEAR, 0xFF663300, 0xFFAA6600, 0xFFFFAA00);
        for (int i = 0; i < 3; i++) {
            s.box(7, 7, i + 1, -3, -3);
        }
        return s.bytes();
    }

    /**
     * Tiles of 10 x 10, tile number = frame: 0 background, 1 wall, 2 spikes.
     */
    static byte[] tiles() {
        // No CLEAR entry here, so colour index, frame number and tile number coincide: 0, 1 and 2,
        // the same values mapBytes writes for '.', '#' and '^'.
        Sheet s = new Sheet(0xFF202038, 0xFF707080, 0xFFC03030);
        for (int i = 0; i < 3; i++) {
            s.frame(10, 10, i);
        }
        return s.bytes();
    }

    /**
     * One shade tile whose colour 0x000000 leaves the tiles unshaded.
     */
    static byte[] shades() {
        // One palette entry only; the single frame uses index 0.
        Sheet s = new Sheet(0xFF000000);
        s.frame(10, 10, 0);
        return s.bytes();
    }

    // ---------------------------------------------------------------------------------------
    // Other blocks
    // ---------------------------------------------------------------------------------------

    /**
     * A valid MIDI file that plays one silent bar.
     */
    static byte[] silentMidi() {
        // Track data: a tempo meta event at delta 0, then an end-of-track event after a delay of
        // 0x83 0x00, a variable-length value of 3 x 128 = 384 ticks.
        Bytes track = new Bytes();
        track.u8(0).u8(0xFF).u8(0x51).u8(3).u8(0x07).u8(0xA1).u8(0x20);
        track.u8(0x83).u8(0x00).u8(0xFF).u8(0x2F).u8(0);
        byte[] t = track.toByteArray();
        Bytes b = new Bytes();
        b.write('M');
        b.write('T');
        b.write('h');
        b.write('d');
        // Header chunk: length 6, format 0, one track, 0x60 = 96 ticks per quarter note, so the
        // 384-tick delay lasts four quarter notes.
        b.u8(0).u8(0).u8(0).u8(6).u8(0).u8(0).u8(0).u8(1).u8(0).u8(0x60);
        b.write('M');
        b.write('T');
        b.write('r');
        b.write('k');
        // The track length is four big-endian bytes with only the last one set, so the track must
        // stay under 256 bytes.
        b.u8(0).u8(0).u8(0).u8(t.length);
        b.write(t, 0, t.length);
        return b.toByteArray();
    }

    /**
     * A frame copy table for a hero palette set: u16 destination, u16 source frame pairs.
     */
    static byte[] copyTable() {
        // One pair only, destination 0 and source 0: four bytes.
        return new Bytes().u16(0).u16(0).toByteArray();
    }

    /**
     * Each char goes out as its low 8 bits, then a 0 terminator: "Yes" becomes 4 bytes.
     */
    static byte[] textBlock(String[] texts) {
        Bytes b = new Bytes();
        for (String s : texts) {
            for (int i = 0; i < s.length(); i++) {
                b.u8(s.charAt(i));
            }
            b.u8(0);
        }
        return b.toByteArray();
    }

    /**
     * u16 count, then u16 end offsets, each just past its text's terminator.
     */
    static byte[] textIndex(String[] texts) {
        // Offsets count from the start of the matching textBlock. Example for MENU_TEXTS: "Main
        // menu" ends at 10 and "Play" at 15. The u16 offsets limit a text block to 65535 bytes.
        Bytes b = new Bytes();
        b.u16(texts.length);
        int end = 0;
        for (String s : texts) {
            end += s.length() + 1;
            b.u16(end);
        }
        return b.toByteArray();
    }

    /**
     * 181 entries, 362 bytes; sin 90 gives 4096, the largest value, so each fits a u16 and stays
     * positive as a signed short.
     */
    static byte[] angleTable() {
        Bytes b = new Bytes();
        for (int i = 0; i <= 180; i++) {
            b.u16((int) Math.round(Math.sin(Math.toRadians(i)) * 4096));
        }
        return b.toByteArray();
    }

    /**
     * Row by row, one byte per cell; LEVEL_MAP gives 32 x 15 = 480 bytes. With shade set every
     * cell is 0.
     */
    static byte[] mapBytes(String[] rows, boolean shade) {
        Bytes b = new Bytes();
        for (String row : rows) {
            for (int i = 0; i < row.length(); i++) {
                // A character outside ".#^" gives -1, which u8 writes as 0xFF.
                b.u8(shade ? 0 : ".#^".indexOf(row.charAt(i)));
            }
        }
        return b.toByteArray();
    }

    /**
     * Width, height, the tile count and the 16-bit tile numbers the map bytes index.
     */
    static byte[] layout(String[] rows, int... tileNumbers) {
        Bytes b = new Bytes();
        // Width, height and count are single bytes, so each must stay below 256.
        b.u8(rows[0].length()).u8(rows.length).u8(tileNumbers.length);
        for (int t : tileNumbers) {
            b.u16(t);
        }
        return b.toByteArray();
    }

    /**
     * Per object: a length byte, then every value as a u16. The player entry {0, 25, 90, 0} takes
     * 1 + 8 = 9 bytes.
     */
    static byte[] objectScript(int[][] objects) {
        Bytes b = new Bytes();
        for (int[] o : objects) {
            b.u8(o.length);
            for (int v : o) {
                b.u16(v);
            }
        }
        return b.toByteArray();
    }

    /**
     * u16 count, count u32 offsets, then the blocks back to back; the last offset is the end.
     */
    static void pack(File dir, String name, byte[]... blocks) throws IOException {
        // An empty or null block is refused before anything is written, naming the pack and block
        // index.
        for (int i = 0; i < blocks.length; i++) {
            if (blocks[i] == null || blocks[i].length == 0) {
                throw new IllegalStateException(name + " block " + i + " is empty");
            }
        }

        Bytes b = new Bytes();
        // One more offset than blocks, for the end. Example: a single block of n bytes gives count
        // 2, a 10-byte header, and offsets 10 and 10 + n.
        int count = blocks.length + 1;
        b.u16(count);
        int offset = 2 + 4 * count;
        for (byte[] block : blocks) {
            b.u32(offset);
            offset += block.length;
        }
        b.u32(offset);
        for (byte[] block : blocks) {
            b.write(block, 0, block.length);
        }

        // The buffer is built in full first, so the file is opened only once all blocks have been
        // checked; try-with-resources closes the stream even when writing fails.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            b.writeTo(out);
        }
    }

    static void splash(File dir, String name, int colour) throws IOException {
        // TYPE_INT_RGB has no alpha, so only the low 24 bits of colour count.
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, colour);
            }
        }
        ImageIO.write(image, "png", new File(dir, name));
    }

    public static void main(String[] args) throws IOException {
        // args[0] must be present or this throws; mkdirs also creates any missing parent folders.
        File dir = new File(args[0]);
        dir.mkdirs();

        // One MIDI array serves all three music blocks; the blocks are only read while packing.
        byte[] midi = silentMidi();
        // Thirteen blocks, in the order the game reads them.
        pack(dir, "d1", charMap(), picture(64, 40, 0xFF884422), picture(100, 30, 0xFF333355), font(), midi, midi,
                midi, textBlock(MENU_TEXTS), textIndex(MENU_TEXTS), textBlock(SCREEN_TEXTS),
                textIndex(SCREEN_TEXTS), new byte[] {0, 1, 2}, angleTable());

        // A 60 x 20 box whose top edge sits on the anchor, centred across it.
        Sheet logo = new Sheet(CLEAR, 0xFFAA3322);
        logo.box(60, 20, 1, -30, 0);
        pack(dir, "s0", logo.bytes(), hud(), menu(), storyPictures());

        // Nineteen blocks: sheets, then four copy tables at the end.
        pack(dir, "s2", hero(), fighter(0xFF33AA33), prop(6, 6, 0xFFFFDD33, 0xFFFFFFFF),
                prop(4, 14, 0xFFAA6633, 0xFFFFAA33), prop(10, 10, 0xFF557755, 0xFF668866),
                prop(6, 24, 0xFF886644, 0xFF997755), arrows(), prop(12, 6, 0xFF445566, 0xFF556677),
                prop(8, 30, 0xFF553344, 0xFF664455), fighter(0xFFCCAA55), fighter(0xFFAA55CC),
                fighter(0xFF55CCAA), blinkIcon(), fighter(0xFF777777), fighter(0xFF999999),
                copyTable(), copyTable(), copyTable(), copyTable());

        pack(dir, "0", tiles());
        pack(dir, "1", shades());

        // Nine levels, 0..8; levels holds five blocks per level grouped by kind, so block = kind x
        // 9 + level: level 3's texts sit at 36 + 3 = 39.
        byte[][] mapsA = new byte[9][];
        byte[][] mapsB = new byte[9][];
        byte[][] levels = new byte[45][];

        for (int n = 0; n < 9; n++) {
            // Level 8, the viewer, gets its own map and a single player object at 25, 120.
            String[] rows = n == 8 ? VIEWER_MAP : LEVEL_MAP;
            mapsA[n] = mapBytes(rows, false);
            mapsB[n] = mapBytes(rows, true);
            // The first layout lists tiles 0, 1 and 2; the second lists tile 0 only, matching the
            // all-zero bytes in mapsB.
            levels[n] = layout(rows, 0, 1, 2);
            levels[n + 9] = layout(rows, 0);
            levels[n + 18] = levelCutscenes(n);
            levels[n + 27] = objectScript(n == 8 ? new int[][] {{PLAYER, 25, 120, 0}} : levelObjects(n));
            levels[n + 36] = textBlock(levelTexts(n));
        }

        // Each pack gets nine blocks, one per level, in level order.
        pack(dir, "m", mapsA);
        pack(dir, "lm", mapsB);
        pack(dir, "l", levels);

        // Same size; only the colour differs.
        splash(dir, "net.png", 0x224488);
        splash(dir, "bbox.png", 0x884422);
    }
}
