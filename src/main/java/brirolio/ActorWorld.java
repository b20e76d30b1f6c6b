/*
 * Runs and draws up to 30 game actors (the player, an optional partner, enemies, shots, flames and
 * short-lived effects), each stored at one slot index across the parallel arrays below. Positions
 * and speeds are fixed-point values with 7 fractional bits (pixels << 7). The level grid is read
 * through level.tiles in 32-pixel cells. updateAll visits slots from 29 down to 0 and runs
 * updateBehavior on each live slot. The player and partner then move through updateActor,
 * applyLift and moveActor, with tile collision in checkBlocked and findLandingY. Enemies move
 * through stepMovement, and other objects are advanced inside updateObject. render draws shots and
 * flames first, then actors and effects. While drawing, drawActor also works out each armed
 * actor's weapon box and calls checkAttackHit, so weapon hits are only detected when render runs.
 */
package brirolio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The slot arrays type, onGround and partnerIndex, and the targetRow/targetObjectId pair, are
 * static. They are shared by every ActorWorld instance and can be read directly by other classes;
 * the remaining per-slot arrays belong to the instance.
 */
public final class ActorWorld {

// Campos principales del mundo
private int enemyCount = 0;
/**
 * Supplies random numbers, the screen used for messages and key release, and the tablesUnscaled
 * flag that guards the one-time scaling of the static size tables.
 */
private final PMIDlet midlet;
/**
 * Must be assigned before updateAll or render runs, because movement, collision, sight checks and
 * partner drawing all read level.tiles and level helpers through it.
 */
public Level level;

// Estados y atributos de entidades (arrays paralelos por índice de actor)
public int[] posY = new int[30];
/**
 * Horizontal centre of the actor in 1/128 pixels. posY holds the feet line, so an actor's box
 * spans posX ± width/2 and posY - height up to posY, with both sizes taken from widthTable and
 * heightTable by type.
 */
public int[] posX = new int[30];
/**
 * Added to posX once per frame. Actors moved by updateActor have it limited to ±maxVelocity by
 * clampSpeed, which moveActor calls first.
 */
public int[] velX = new int[30];          // velocidad horizontal en subunidades
public int[] velY = new int[30];          // velocidad vertical en subunidades
/**
 * For type 1 it holds the vertical intent set by think (1 means up, 2 means down), which
 * stepMovement turns into velY. For armed actors, updateAttack uses it as a shot countdown, a
 * swing row, or the flame trigger value 8.
 */
public int[] animIndex = new int[30];
/**
 * Enemies start with healthTable[type], doubled when GameController.levelIndex is 7. Once a dying
 * enemy is in state 6, updateEnemy lowers this by one per frame and calls killActor after it drops
 * below -32.
 */
public int[] health = new int[30];
/**
 * Overwritten by drawActor on every render from sprite offsets plus scroll. updateAttack reads it
 * as the spawn point for shots and flames.
 */
public int[] attackX = new int[30];       // punto de ataque X en subunidades del mundo
public int[] attackY = new int[30];       // punto de ataque Y en subunidades del mundo
/**
 * Size of the weapon frame in 1/128 pixels. checkAttackHit trims one pixel (128) from each side
 * before testing overlap.
 */
public int[] attackWidth = new int[30];
public int[] attackHeight = new int[30];
/**
 * Row of animFrames used for the body pose. updateAnimSet picks it from state and motion, and
 * drawActor clamps frame into that row.
 */
public int[] animSet = new int[30];
/**
 * Enemies count down to their next decision in updateEnemy and are refilled there; spawnActor
 * starts enemies at 5 and every other type at -1, and startCharge sets 32. Unalerted walkers only
 * turn at walls or ledges while it equals 1.
 */
public int[] thinkTimer = new int[30];
/**
 * Position inside the current animation row, or the effect frame for effect types. Non-enemy
 * spawns start at -condIdx, so larger condIdx values delay an effect before its frames are shown.
 */
public int[] frame = new int[30];
/**
 * Step counter of the running attack. Attacks begin with it at -1, so the first increment in
 * updateAttack yields 0, and that is where the starting animIndex is set.
 */
public int[] actionTimer = new int[30];
/**
 * Used by type 4. A positive value is a flight countdown (90 or 120 frames), a negative value is a
 * grounded wait that counts up to 0 (starting at -80). Any nonzero value also skips the map-edge
 * checks at the end of moveActor and makes stepMovement move the actor freely.
 */
public int[] flightTimer = new int[30];
/**
 * States 3 and 6 are sticky: setState will not replace them, so code that must leave them writes
 * the array directly. Other codes used here include 0 idle, 1 moving, 9 jump, 10 spring launch, 11
 * roll, 12 crouch, 14 braking, 15 coasting and 16 stunned or clashing.
 */
public byte[] state = new byte[30];
public byte[] moveDir = new byte[30];
public byte[] unusedByte = new byte[30];
/**
 * -1 marks a slot cleared by resetWorld. Values index widthTable, heightTable, speedTable,
 * jumpTable and healthTable, so they must stay inside those tables' ranges.
 */
public static byte[] type = new byte[30];
/**
 * While set, a grounded player finishing updateWalker is forced into roll state 11. The state-11
 * branch of updateActor clears it once the roll has slowed to a stop.
 */
public boolean shaking = false;
/**
 * Every setState call clears it. While it is set, the roll acceleration in updateWalker drops to
 * zero.
 */
public boolean flagH = false;
/**
 * Airborne flag. updateActor only adds gravity while it is set, and landings in checkBlocked and
 * findLandingY clear it.
 */
public boolean[] falling = new boolean[30];
/**
 * Slot occupancy. spawnActor reuses the lowest slot where this is false, and only live slots are
 * updated or drawn.
 */
public boolean[] alive = new boolean[30];
/**
 * Retreating actors are ignored by blockedByActor, and faceTowardPlayer moves them away from their
 * target without turning them. updateEnemy clears it at the next decision; the player keeps it
 * during death state 3 and loses it when the hurt timer ends.
 */
public boolean[] retreating = new boolean[30];
public boolean[] facingLeft = new boolean[30];
/**
 * True while an attack sequence runs. updateAttack advances the sequence, and drawActor then takes
 * poses from the attack row using actionTimer.
 */
public boolean[] inAttack = new boolean[30];
/**
 * Set once an enemy sees the player, is hit, or touches the player. Alerted actors chase, jump
 * obstacles instead of turning, and get the 1.5× speed cap in stepMovement.
 */
public boolean[] alerted = new boolean[30];
/**
 * Marks the weapon box as live. drawActor only calls checkAttackHit while it is set, and two
 * overlapping live boxes clash instead of hitting.
 */
public boolean[] attacking = new boolean[30];
/**
 * For flying actors, picks an upward (true) or downward velY push in stepMovement. think flips it
 * depending on whether the actor is above or below the player.
 */
public boolean[] aggressive = new boolean[30];

// Tablas de configuración por tipo de actor
public static byte[] widthTable = new byte[]{18, 23, 18, 18, 18, 18, 18, 18, 0, 0, 0, 0, 12, 12, 9, 32, 32, 12};
/**
 * widthTable and heightTable give each type's box size in pixels. They are scaled in place only
 * once per midlet, because the arrays are static and outlive any one ActorWorld.
 */
public static byte[] heightTable = new byte[]{36, 38, 38, 38, 38, 38, 38, 23, 0, 0, 0, 0, 2, 2, 9, 32, 32, 3};
/**
 * Starting health by type; only types 1 to 6 have nonzero entries. spawnActor doubles the value on
 * level index 7, so type 5 starts with 120 there.
 */
private static final byte[] healthTable = new byte[]{0, 3, 2, 1, 6, 60, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
/**
 * Maximum horizontal speed by type, written in whole pixels per frame. The constructor shifts each
 * entry left by 7 and then scales it, so type 0's 5 becomes 640 before PMIDlet.scale. As an
 * instance array, it is converted again from these literals for every new ActorWorld.
 */
public int[] speedTable = new int[]{5, 3, 3, 3, 3, 4, 3, 5, 0, 2, 2, 0, 8, 8, 8, 0, 4, 4, 0, -3, 0, 2};
/**
 * Jump launch speed by type, converted like speedTable: type 0's 11 becomes 1408 before
 * PMIDlet.scale. stepMovement also uses it as the vertical speed cap for enemies.
 */
public int[] jumpTable = new int[]{11, 2, 5, 21, 5, 19, 21, 9, 0, 8, 0, 0, 0, 0, 0, 0, 0, 11, 1, 0, 0, 0};
private static final byte[] flagTable = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
/**
 * resetWorld clears every slot before spawning the player, so the player lands in slot 0. Several
 * methods address slot 0 directly (updateBehavior, maybeSpawnEnemy, blockedByActor), so they rely
 * on this.
 */
public byte playerIndex = 0;
/**
 * Stays -1 on levels whose Level.partnerLevels entry is false. Code that measures
 * player-to-partner distance only indexes with it after checking that flag.
 */
public static byte partnerIndex = -1;     // índice del compañero de equipo
private boolean pausedFlag = false;
private boolean hitFlag = false;
/**
 * Frames left until maybeSpawnEnemy tries again. resetWorld gives a fresh level a 250-frame grace
 * period.
 */
private int spawnCooldown = 0;
private int tickCounter = 0;
/**
 * Downward speed added each airborne frame, 128 being one pixel per frame before scaling. Types 5
 * and 7 receive half of it in updateActor.
 */
private int gravity = 128;
/**
 * Written by findLandingY: the cell next to the slope being walked, picked from the slope tile and
 * the sign of velX. Static so other classes can read it.
 */
public static int targetRow = 0;
public static int targetObjectId = 0;
public int spawnCount = 0;
private int unusedInt = 0;
private final int fixedLimit = 25;

// Datos de animaciones
private byte[][][] spriteFrames;
/**
 * spriteFrames and swingFrames share one layout per pose: [0] holds frame indices, [1] x offsets
 * and [2] y offsets, one column per drawn part. In spriteFrames, columns 0–2 are body and arm, 3–6
 * the blaster, sword, flame and lance, and 7–11 the enemy overlay for types 2 to 6. swingFrames
 * uses column 1 for the sword swing.
 */
private byte[][][] swingFrames;

/**
 * Each row lists pose indices into spriteFrames (or into swingFrames for the swing rows 9 to 14).
 * animSet picks rows 0 to 4, 6 and 16 for body animation. Attacks play rows 5, 7, 8 or 15 indexed
 * by actionTimer. A row's length sets how long that animation or swing lasts.
 */
public static final byte[][] animFrames = new byte[][]{
        {0}, {8}, {1, 2, 1, 0, 3, 4, 3, 0}, {11}, {8, 9, 10, 0},
        {5, 7, 6, 5, 5}, {10}, {5, 7, 6, 5, 5}, {5, 7, 6, 5, 5},
        {0, 1, 2, 3, 4}, {5, 4, 3, 2, 1}, {0, 1, 2, 3, 4, 5, 6, 7},
        {15, 14, 13, 12}, {8, 9, 10, 11, 12, 13}, {14, 15, 8, 9, 10, 11, 12, 13},
        {5, 6, 7, 6}, {12}};

/**
 * Indexed by weapon number. Entries 0 and 2 are the actionTimer value at which the blaster and the
 * flame release their projectile.
 */
public static final int[] fireTimes = new int[]{2, -20, 2};
/**
 * Entry 1 is the actionTimer value that ends a sword attack. The other two entries are derived
 * from the lengths of the blaster and flame attack rows.
 */
public static final int[] attackEnds = new int[]{animFrames[5].length - 2, -40, animFrames[7].length - 2};

// Datos del sprite "cu"
private static final byte[] bodyFrameWidths = new byte[]{30, 27, 27, 27, 20, 24, 31};
private static final byte[] bodyFrameHeights = new byte[]{25, 25, 27, 17, 25, 18, 20};
private static final byte[] bodyWidthsA = new byte[]{23, 21, 21, 21, 15, 19, 22};
private static final byte[] bodyWidthsB = new byte[]{19, 19, 21, 13, 19, 14, 16};
private static final byte[] bodyMetaC = new byte[]{17, 16, 16, 16, 12, 15, 17};
private static final byte[] bodyMetaD = new byte[]{15, 15, 16, 10, 15, 11, 12};
/**
 * The "cu" sheet is drawn for the body columns 0 and 1 of spriteFrames. Its frame sizes come from
 * the two arrays just above.
 */
private final FrameSheet bodySprite;

// Datos del sprite "pi"
private static final byte[] armFrameWidths = new byte[]{27, 46, 29, 19, 30, 36, 22, 29};
private static final byte[] armFrameHeights = new byte[]{16, 20, 16, 28, 14, 18, 17, 18};
private static final byte[] armMetaA = new byte[]{21, 36, 23, 15, 24, 28, 17, 22};
private static final byte[] armMetaB = new byte[]{13, 14, 13, 22, 11, 13, 13, 14};
private static final byte[] armMetaC = new byte[]{14, 28, 16, 12, 17, 22, 13, 17};
private static final byte[] armMetaD = new byte[]{10, 13, 10, 17, 9, 11, 10, 11};
private final FrameSheet armSprite;

// Datos del sprite "bl"
private static final byte[] blasterFrameWidths = new byte[]{41, 41, 40, 20, 20, 40, 20, 20, 20, 20};
private static final byte[] blasterFrameHeights = new byte[]{15, 15, 18, 5, 5, 25, 10, 10, 10, 10};
private static final byte[] blasterMetaA = new byte[]{31, 31, 31, 15, 15, 31, 15, 15, 15, 15};
private static final byte[] blasterMetaB = new byte[]{12, 12, 14, 4, 4, 20, 8, 8, 7, 7};
private static final byte[] blasterMetaC = new byte[]{23, 23, 23, 11, 11, 23, 11, 11, 11, 11};
private static final byte[] blasterMetaD = new byte[]{10, 9, 12, 3, 3, 15, 6, 6, 6, 6};
private final FrameSheet blasterSprite;

// Datos del sprite "e"
private static final byte[] enemyFrameWidths = new byte[]{35, 33, 30, 30, 39, 25};
private static final byte[] enemyFrameHeights = new byte[]{72, 32, 29, 28, 36, 25};
private static final byte[] enemyMetaA = new byte[]{26, 25, 24, 24, 30, 19};
private static final byte[] enemyMetaB = new byte[]{54, 24, 22, 22, 28, 19};
private static final byte[] enemyMetaC = new byte[]{17, 19, 19, 19, 23, 14};
private static final byte[] enemyMetaD = new byte[]{36, 18, 17, 17, 22, 15};
private final FrameSheet enemySprite;

// Datos del sprite "gr"
private static final byte[] flameFrameWidths = new byte[]{32, 29, 33, 11, 11, 11};
private static final byte[] flameFrameHeights = new byte[]{17, 22, 18, 8, 11, 11};
private static final byte[] flameMetaA = new byte[]{25, 23, 26, 9, 10, 10};
private static final byte[] flameMetaB = new byte[]{14, 18, 14, 6, 10, 10};
private static final byte[] flameMetaC = new byte[]{19, 18, 20, 7, 8, 8};
private static final byte[] flameMetaD = new byte[]{11, 14, 11, 5, 8, 8};
private final FrameSheet flameSprite;

// Datos del sprite "sl"
private static final byte[] swordFrameWidths = new byte[]{14, 14, 14};
private static final byte[] swordFrameHeights = new byte[]{60, 60, 60};
private static final byte[] swordMetaA = new byte[]{11, 11, 11};
private static final byte[] swordMetaB = new byte[]{46, 46, 46};
private static final byte[] swordMetaC = new byte[]{8, 8, 8};
private static final byte[] swordMetaD = new byte[]{34, 34, 34};
private final FrameSheet swordSprite;
private FrameSheet enemySwordSprite;

// Datos del sprite "sl2"
private static final byte[] swingFrameWidths = new byte[]{42, 56, 56, 42, 42, 56, 56, 42, 30, 21, 21, 30, 30, 21, 21, 30};
private static final byte[] swingFrameHeights = new byte[]{30, 21, 21, 30, 30, 21, 21, 30, 42, 56, 56, 42, 42, 56, 56, 42};
private static final byte[] swingMetaA = new byte[]{33, 41, 41, 33, 33, 41, 41, 33, 23, 16, 16, 23, 23, 16, 16, 23};
private static final byte[] swingMetaB = new byte[]{23, 16, 16, 23, 23, 16, 16, 23, 33, 41, 41, 33, 33, 41, 41, 33};
private static final byte[] swingMetaC = new byte[]{21, 27, 27, 21, 21, 27, 27, 21, 15, 11, 11, 15, 15, 11, 11, 15};
private static final byte[] swingMetaD = new byte[]{15, 11, 11, 15, 15, 11, 11, 15, 21, 27, 27, 21, 21, 27, 27, 21};
private final FrameSheet swingSprite;
private FrameSheet enemySwingSprite;

// Datos del sprite "lnz"
private static final byte[] lanzaFrameWidths = new byte[]{53, 60};
private static final byte[] lanzaFrameHeights = new byte[]{24, 12};
private static final byte[] lanzaMetaA = new byte[]{41, 46};
private static final byte[] lanzaMetaB = new byte[]{19, 10};
private static final byte[] lanzaMetaC = new byte[]{32, 35};
private static final byte[] lanzaMetaD = new byte[]{16, 9};
private final FrameSheet lanzaSprite;

/**
 * Speed cap used by clampSpeed. With PMIDlet.scale leaving 1024 unchanged, this is 3072, or 24
 * pixels per frame, which is less than one 32-pixel tile.
 */
public static final int maxVelocity = 4096 - PMIDlet.scale(1024);
/**
 * Set by slope and ground landings in moveActor and findLandingY, and cleared at the start of each
 * moveActor collision pass. Static like type.
 */
private static boolean[] onGround = new boolean[30];
/**
 * Set by findLandingY on slopes that rise to the right (tile families 4–6 and 33–35). updateActor
 * uses it to pick the sliding direction and the higher drag.
 */
private boolean[] downhillLeft;
/**
 * onSlopeUpLeft and onSlopeUpRight tell moveActor which foot follows the slope surface.
 * findLandingY and updateGroundState set them, and they are mutually exclusive in both.
 */
private boolean[] onSlopeUpLeft;
private boolean[] onSlopeUpRight;
/**
 * Set when checkWallHitCol launches the actor off a slope crest. While it holds, moveActor skips
 * snapping posY back onto the surface for that frame.
 */
private boolean[] pushed;
private static final byte[] explosionFrameWidths = new byte[]{13, 21, 32, 32, 32};
/**
 * Explosion frames are square, so the width array also serves as the height array.
 */
private static final byte[] explosionFrameHeights = explosionFrameWidths;
private static final byte[] expMetaA = new byte[]{10, 16, 24, 24, 24};
private static final byte[] expMetaB = new byte[]{10, 16, 24, 24, 24};
private static final byte[] expMetaC = new byte[]{7, 10, 16, 16, 16};
private static final byte[] expMetaD = expMetaC;
/**
 * frameCount sets how long explosion effects (types 8, 15 and 16) live in updateObject.
 * frameWidths[0] is the random spread used by spawnBurst.
 */
private final FrameSheet explosionSprite;
private static final byte[] flashMetaA = new byte[]{12, 15, 19, 23};
private static final byte[] flashMetaB = new byte[]{12, 15, 19, 23};
private static final byte[] flashMetaC = new byte[]{16, 20, 24, 30};
private static final byte[] flashMetaD = new byte[]{16, 20, 24, 30};
private static final byte[] flashFrameWidths = new byte[]{22, 26, 29, 39};
private static final byte[] flashFrameHeights = new byte[]{22, 26, 29, 39};
/**
 * Drawn for type 9, the flash spawned by weapon clashes and deflected shots. It advances one frame
 * per update, unlike the explosion's every-other-frame rate.
 */
private final FrameSheet flashSprite;
private static final byte[] hmFrameWidths = new byte[]{21, 21, 20, 20};
private static final byte[] hmFrameHeights = new byte[]{19, 15, 11, 10};
private static final byte[] hmMetaC = new byte[]{17, 16, 16, 16};
private static final byte[] hmMetaD = new byte[]{15, 11, 9, 8};
private static final byte[] hmMetaE = new byte[]{13, 13, 13, 13};
private static final byte[] hmMetaF = new byte[]{12, 9, 8, 7};
/**
 * Drawn for type 11 smoke, which rises three pixels per frame until its last frame ends it.
 */
private final FrameSheet hmSprite;
private int slopeAccel = 0;
/**
 * Set by triggerMine and cleared at the start of each moveActor. While set, checkBlocked will not
 * snap the actor onto the floor in the same move.
 */
private boolean mineHit = false;
/**
 * Upward speed given to the player by a type-16 blast. Field initialisers run before the
 * constructor scales jumpTable, so the raw 11 is used: 6×11/5 = 13 in integer division, negated
 * and shifted, giving -1664.
 */
private final int mineKnockUp = (-(6 * jumpTable[0] / 5)) << 7;
/**
 * Sword knockback speed, the middle entry of bounceActor's knockback table: about 10.7 pixels per
 * frame.
 */
private final int mediumKnockback = 1365;

private boolean spareFlag = false;
/**
 * Frames before the "partner too far" message may be shown again. Each show resets it to 50, and
 * updateAll lowers it once per frame.
 */
private int messageCooldown = 50;

// Fondo de mensaje por nivel y por texto
private byte[][] levelBackdrops;

private byte spareValue;

/**
 * Builds the pose tables and sprite sheets, then converts speed, jump and gravity values to scaled
 * fixed-point. The static size tables are scaled only on the first construction per midlet.
 */
public ActorWorld(PMIDlet midlet) {
    // Rows 1 and 2 of each pose hold pixel offsets and are scaled below. Row 0 holds frame
    // numbers, which must not be scaled.
    this.spriteFrames = new byte[][][]{
            {{0, 3, 0, 2, 2, 0, 0, 1, 2, 3, 4, 5}, {-3, -2, 3, -2, 0, -1, -14, -2, -2, -3, -6, 1},
                    {-38, -19, -13, -21, -22, -53, -27, -42, -38, -40, -45, -38}},
            {{1, 3, 1, 1, 2, 0, 0, 1, 2, 3, 4, 5}, {-1, -2, -7, -2, 0, -1, -14, -2, -2, -3, -6, 1},
                    {-39, -20, -15, -23, -25, -55, -29, -43, -39, -41, -46, -39}},
            {{0, 3, 6, 1, 2, 0, 0, 1, 2, 3, 4, 5}, {-3, -2, 3, -2, 0, -1, -14, -2, -2, -3, -6, 1},
                    {-38, -19, -13, -22, -23, -53, -27, -42, -38, -40, -45, -38}},
            {{1, 3, 5, 1, 2, 0, 0, 1, 2, 3, 4, 5}, {-1, -2, -3, -2, 0, -1, -14, -2, -2, -3, -6, 1},
                    {-39, -20, -14, -24, -25, -55, -29, -43, -39, -41, -46, -39}},
            {{0, 3, 2, 1, 2, 0, 0, 1, 2, 3, 4, 5}, {-3, -2, -2, -2, 0, -1, -14, -2, -2, -3, -6, 1},
                    {-38, -19, -13, -22, -23, -53, -27, -42, -38, -40, -45, -38}},
            {{0, 3, 0, 1, 2, 0, 1, 1, 2, 3, 4, 5}, {-3, -2, 3, 0, 3, -1, -6, -2, -2, -3, -6, 1},
                    {-38, -19, -13, -24, -24, -53, -21, -42, -38, -40, -45, -38}},
            {{0, 3, 0, 0, 0, 0, 1, 1, 2, 3, 4, 5}, {-3, -2, 3, 2, 4, -1, -6, -2, -2, -3, -6, 1},
                    {-38, -19, -13, -27, -27, -53, -20, -42, -38, -40, -45, -38}},
            {{0, 3, 0, 0, 1, 0, 1, 1, 2, 3, 4, 5}, {-3, -2, 3, -1, 5, -1, -7, -2, -2, -3, -6, 1},
                    {-38, -19, -13, -27, -31, -53, -20, -42, -38, -40, -45, -38}},
            {{1, 4, 3, 2, 2, 0, 0, 1, 2, 3, 4, 5}, {-1, 3, 1, -2, 0, -2, -15, -2, -2, -3, -6, 1},
                    {-40, -21, -14, -25, -25, -57, -30, -43, -39, -41, -46, -40}},
            {{2, 5, 7, 1, 0, 0, 0, 1, 2, 3, 4, 5}, {-1, -1, 5, -2, 0, -2, -15, -2, -2, -3, -6, 1},
                    {-41, -20, -16, -23, -24, -56, -28, -42, -38, -39, -45, -39}},
            {{2, 5, 7, 1, 0, 0, 0, 1, 2, 3, 4, 5}, {-1, -1, 5, -2, 0, -2, -15, -2, -2, -3, -6, 1},
                    {-41, -20, -16, -23, -24, -56, -28, -42, -38, -39, -45, -39}},
            {{0, 3, 6, 1, 0, 0, 0, 1, 2, 3, 4, 5}, {-3, -2, 3, -2, 1, -1, -14, -2, -2, -3, -6, 1},
                    {-38, -19, -13, -22, -23, -53, -27, -42, -38, -40, -45, -38}},
            {{0, 6, 4, 1, 2, 0, 0, 1, 2, 3, 4, 5}, {-3, -4, 0, -2, -1, -1, -17, -2, -2, -3, -6, 1},
                    {-29, -18, -11, -16, -19, -44, -22, -34, -32, -33, -39, -29}},
            {{0, 3, 0, 5, 1, 0, 1, 1, 2, 3, 4, 5}, {-3, -2, 3, 2, 5, -1, -7, -2, -2, -3, -6, 1},
                    {-38, -19, -13, -35, -31, -53, -20, -42, -38, -40, -45, -38}},
            {{0, 3, 0, 5, 1, 0, 1, 1, 2, 3, 4, 5}, {-3, -2, 3, -1, 5, -1, -7, -2, -2, -3, -6, 1},
                    {-38, -19, -13, -33, -31, -53, -20, -42, -38, -40, -45, -38}},
            {{0, 3, 0, 2, 1, 0, 1, 1, 2, 3, 4, 5}, {-3, -2, 3, 2, 5, -1, -7, -2, -2, -3, -6, 1},
                    {-38, -19, -13, -28, -31, -53, -20, -42, -38, -40, -45, -38}},
            {{0, 3, 0, 2, 1, 0, 1, 1, 2, 3, 4, 5}, {-3, -2, 3, -1, 5, -1, -7, -2, -2, -3, -6, 1},
                    {-38, -19, -13, -29, -31, -53, -20, -42, -38, -40, -45, -38}}};
    // Sixteen swing poses, indexed by the values in animFrames rows 9 to 14. Column 0 mirrors the
    // body part, and column 1 is the swing frame and its offset.
    this.swingFrames = new byte[][][]{{{0, 4}, {-2, -20}, {-32, -14}}, {{4, 3}, {-1, 6}, {-31, -14}},
            {{5, 2}, {-3, 8}, {-30, -12}}, {{4, 1}, {-3, 6}, {-31, -21}}, {{0, 0}, {-2, 1}, {-32, -27}},
            {{3, 7}, {-4, -26}, {-31, -26}}, {{2, 6}, {-5, -34}, {-30, -20}}, {{2, 5}, {-3, -34}, {-30, -9}},
            {{0, 15}, {-2, -11}, {-32, -16}}, {{0, 8}, {-2, -12}, {-32, -42}}, {{0, 9}, {-2, -3}, {-32, -52}},
            {{0, 10}, {-2, 7}, {-32, -52}}, {{0, 11}, {-2, 7}, {-32, -43}}, {{0, 12}, {-2, 7}, {-32, -17}},
            {{0, 13}, {-2, 7}, {-32, -17}}, {{0, 14}, {-2, -6}, {-32, -17}}};
    this.bodySprite = new FrameSheet("cu", 0, 4, 0, 0, bodyFrameWidths, bodyFrameHeights, true, null);
    this.armSprite = new FrameSheet("pi", 0, 4, 0, 0, armFrameWidths, armFrameHeights, true, null);
    this.blasterSprite = new FrameSheet("bl", 0, 1, 0, 0, blasterFrameWidths, blasterFrameHeights, true, null);
    this.enemySprite = new FrameSheet("e", 0, 2, 0, 0, enemyFrameWidths, enemyFrameHeights, true, null);
    this.flameSprite = new FrameSheet("gr", 0, 1, 0, 0, flameFrameWidths, flameFrameHeights, true, null);
    this.swordSprite = new FrameSheet("sl", 0, 3, 0, 0, swordFrameWidths, swordFrameHeights, true, null);
    this.swingSprite = new FrameSheet("sl2", 0, 4, 0, 0, swingFrameWidths, swingFrameHeights, false, null);
    this.lanzaSprite = new FrameSheet("lnz", 0, 1, 0, 0, lanzaFrameWidths, lanzaFrameHeights, true, null);
    this.downhillLeft = new boolean[30];
    this.onSlopeUpLeft = new boolean[30];
    this.onSlopeUpRight = new boolean[30];
    this.pushed = new boolean[30];
    this.explosionSprite = new FrameSheet("exp", 5, 5, 0, 0, explosionFrameWidths, explosionFrameHeights, false, null);
    this.flashSprite = new FrameSheet("fla", 4, 4, 0, 0, flashFrameWidths, flashFrameHeights, false, null);
    this.hmSprite = new FrameSheet("hm", 4, 1, 0, 0, hmFrameWidths, hmFrameHeights, false, null);
    // Indexed by level and then by message index. triggerTile and bounceActor copy the value into
    // GameController.backdropId just before showing that message. Row lengths must cover every
    // message index a level's tiles can produce.
    this.levelBackdrops = new byte[][]{{0, 0, 0, 100, 100, 100, 100, 0, 100},
            {100, 0, 100, 0, 100, 100, 100, 100},
            {100, 0, 100, 0, 100, 100, 0},
            {5, 5, 100, 0},
            {100, 0, 100, 0, 0, 100},
            {7, 0, 100, 100, 0, 7, 100, 100},
            {100, 0, 0, 0, 0, 0, 0, 0, 100},
            {0, 100},
            {100, 0, 100, 0},
            {100, 100, 100, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0},
            {5, 0, 100, 0, 100, 100, 5, 0, 5, 0, 5, 0, 0, 101, 5, 0, 5}};
    this.spareValue = 7;
    this.midlet = midlet;
    int i;
    // Turns whole pixels per frame into 1/128-pixel units.
    for (i = 0; i < speedTable.length; i++) {
        speedTable[i] = speedTable[i] << 7;
    }
    for (i = 0; i < jumpTable.length; i++) {
        jumpTable[i] = jumpTable[i] << 7;
    }
    // Starts at j = 1 so only the offset rows are scaled and the frame-index row stays as it is.
    for (i = 0; i < this.spriteFrames.length; i++) {
        for (int j = 1; j < this.spriteFrames[i].length; j++) {
            for (int k = 0; k < this.spriteFrames[i][j].length; k++) {
                this.spriteFrames[i][j][k] = (byte) PMIDlet.scale(this.spriteFrames[i][j][k]);
            }
        }
    }
    for (i = 0; i < this.swingFrames.length; i++) {
        for (int j = 1; j < this.swingFrames[i].length; j++) {
            for (int k = 0; k < this.swingFrames[i][j].length; k++) {
                this.swingFrames[i][j][k] = (byte) PMIDlet.scale(this.swingFrames[i][j][k]);
            }
        }
    }
    // Scaling runs after the shift, on the fixed-point values.
    for (i = 0; i < speedTable.length; i++) {
        speedTable[i] = PMIDlet.scale(speedTable[i]);
    }
    for (i = 0; i < jumpTable.length; i++) {
        jumpTable[i] = PMIDlet.scale(jumpTable[i]);
    }
    // gravity is an instance field, so each new ActorWorld scales a fresh 128.
    this.gravity = PMIDlet.scale(this.gravity);
    // las tablas estáticas solo se escalan una vez
    if (this.midlet.tablesUnscaled) {
        this.midlet.tablesUnscaled = false;
        for (i = 0; i < widthTable.length; i++) {
            widthTable[i] = (byte) PMIDlet.scale(widthTable[i]);
        }
        for (i = 0; i < heightTable.length; i++) {
            heightTable[i] = (byte) PMIDlet.scale(heightTable[i]);
        }
    }
    // Separate sheets for swords and swings held by enemies. drawActor picks them whenever the
    // holder's type is above 0.
    this.enemySwingSprite = new FrameSheet("sl2R", 0, 4, 0, 0, swingFrameWidths, swingFrameHeights, false, null);
    this.enemySwordSprite = new FrameSheet("slR", 0, 3, 0, 0, swordFrameWidths, swordFrameHeights, true, null);
}

/**
 * Empties all 30 slots and spawns the player at the level start, plus the partner when the level
 * is flagged for one. Fields not cleared here, such as alerted or actionTimer, are reset by
 * spawnActor when a slot is reused.
 */
public final void resetWorld(int levelIndex) {
    for (int i = 0; i < 30; i++) {
        this.alive[i] = false;
        this.falling[i] = false;
        this.retreating[i] = false;
        this.facingLeft[i] = false;
        this.inAttack[i] = false;
        this.attacking[i] = false;
        this.state[i] = 0;
        this.frame[i] = 0;
        this.moveDir[i] = 0;
        this.unusedByte[i] = 0;
        this.posX[i] = 0;
        this.posY[i] = 0;
        this.animIndex[i] = 0;
        this.health[i] = 0;
        type[i] = -1;
        this.velX[i] = 0;
        this.velY[i] = 0;
        onGround[i] = false;
        this.downhillLeft[i] = false;
        this.onSlopeUpLeft[i] = false;
        this.onSlopeUpRight[i] = false;
        this.pushed[i] = false;
    }
    enemyCount = 0;
    // Every slot is dead at this point, so the player takes slot 0.
    this.playerIndex = (byte) spawnActor(0, Level.startPixelX << 7, Level.startPixelY << 7, 0, 0);
    partnerIndex = -1;
    if (Level.partnerLevels[levelIndex]) {
        // `+` binds tighter than `<<`, so the partner starts 64 pixels to the right of the player:
        // (startPixelX + 64) << 7.
        partnerIndex = (byte) spawnActor(7, Level.startPixelX + 64 << 7, Level.startPixelY << 7, 0, 0);
    }
    // Resets the fade counter, clears the two flags, and starts the 250-frame grace period before
    // random enemy spawns.
    GameController.fadeLevel = 50;
    this.hitFlag = false;
    this.pausedFlag = false;
    this.spawnCooldown = 250;
}

/**
 * Fills the lowest free slot and returns its index, or -1 with no change when all 30 slots are
 * alive. x and y are in 1/128 pixels. condIdx is a delay for effects and a direction for shots
 * (negative means left). extraSpeed becomes the starting velY of shots.
 */
public final int spawnActor(int type, int x, int y, int condIdx, int extraSpeed) {
    int i = -1;
    // Linear scan, so the lowest dead slot is always reused first.
    for (int j = 0; j < 30; j++) {
        if (!this.alive[j]) {
            i = j;
            break;
        }
    }
    if (i != -1) {
        this.alive[i] = true;
        this.retreating[i] = false;
        this.falling[i] = false;
        ActorWorld.type[i] = (byte) type;
        this.thinkTimer[i] = -1;
        this.posX[i] = x;
        this.posY[i] = y;
        this.velX[i] = 0;
        this.velY[i] = 0;
        this.animIndex[i] = 0;
        this.actionTimer[i] = 0;
        this.moveDir[i] = 0;
        this.unusedByte[i] = 0;
        this.animSet[i] = 0;
        this.state[i] = 1;
        this.facingLeft[i] = false;
        this.alerted[i] = false;
        this.flightTimer[i] = 0;
        this.aggressive[i] = true;
        this.inAttack[i] = false;
        this.attacking[i] = false;
        // Spawning a partner marks the current level as a partner level, so later checks and
        // resets treat it as one.
        if (type == 7) {
            Level.partnerLevels[GameController.levelIndex] = true;
        }
        // Enemy types 1 to 6 face the player when spawned, wait 5 frames before their first
        // decision, and start with their table health.
        if (type != 0 && type < 7) {
            this.inAttack[i] = false;
            this.frame[i] = type - 1;
            this.thinkTimer[i] = 5;
            this.facingLeft[i] = x > this.posX[playerIndex];
            this.health[i] = GameController.levelIndex == 7 ? healthTable[ActorWorld.type[i]] << 1 : healthTable[ActorWorld.type[i]];
        } else if (type != 12 && type != 17 && type != 14) {
            this.frame[i] = -condIdx;
        } else {
            // Shots (12 and 17) and flames (14) fly at their table speed, reversed when condIdx is
            // negative.
            this.frame[i] = 0;
            this.velX[i] = speedTable[type];
            this.velY[i] = extraSpeed;
            if (condIdx < 0) {
                this.facingLeft[i] = true;
                this.velX[i] = -this.velX[i];
            }
            // Flames get half the horizontal speed, small random jitter, and an upward kick of
            // -1024 ± 512, so they arc before gravity in updateObject pulls them down.
            if (type == 14) {
                this.velX[i] >>= 1;
                this.velX[i] += midlet.randomInRange(0, 128) - midlet.randomInRange(0, 128);
                this.velY[i] = -1024 + (midlet.randomInRange(0, 1024) - 512);
            }
        }
    }
    return i;
}

/**
 * a1 and a2 are the knockback speeds. A non-player is simply removed. The player is only hurt
 * while invulnTimer is 0: the hurt state starts, one hit point is lost (unless godMode is on), and
 * 90 invulnerable frames begin; with no hit points left the death state starts instead.
 */
private final void applyHit(int a1, int a2, int idx) {
    if (type[idx] != 0) {
        this.alive[idx] = false;
    } else if (GameController.invulnTimer == 0) {
        this.state[idx] = 6;
        this.inAttack[idx] = false;
        this.attacking[idx] = false;
        // Releasing key 5 stops a held attack input from immediately restarting the attack
        // cancelled just above.
        this.midlet.screen.releaseKey(Canvas.KEY_NUM5);
        if (GameController.hitPoints > 0) {
            if (!GameController.godMode) {
                --GameController.hitPoints;
            }
            GameController.invulnTimer = 90;
        } else {
            GameClock.heldKey = 0;
            state[idx] = 3;
            retreating[idx] = true;
        }
        GameController.hurtTicks = 15;
        // a1 >> 1 is 0 only for a1 of 0 or 1. In that case the player is pushed at half table
        // speed away from the way it faces: positive when facing left, negative otherwise.
        if (a1 >> 1 == 0) {
            if (facingLeft[idx]) {
                a1 = speedTable[type[idx]] >> 1;
            } else {
                a1 = -speedTable[type[idx]] >> 1;
            }
        }
        velX[idx] = a1;
        // A zero a2 keeps the current vertical speed. Only an upward a2 makes the actor airborne.
        if (a2 != 0) {
            velY[idx] = a2;
            if (a2 < 0) {
                falling[idx] = true;
            }
        }
    }
    // Applies one step of velY at once, for any actor type.
    animIndex[idx] = 0;
    posY[idx] += velY[idx];
}

/**
 * Integrates one frame of speed for the player and partner, and for ground enemies routed here by
 * stepMovement. The order is gravity or slope slide or friction, then lift from tile 29, then
 * collision and movement in moveActor.
 */
private final void updateActor(int i) {
    if (this.falling[i]) {
        int gravMult = gravity;
        // Half gravity for types 5 and 7 makes their jumps floatier.
        if (type[i] == 5 || type[i] == 7) {
            gravMult >>= 1;
        }
        velY[i] += gravMult;
        if (i == playerIndex) {
            GameController.sliding = false;
        }
    } else if (onGround[i] && downhillLeft[i] && velX[i] < 1) {
        if (i == playerIndex) {
            GameController.sliding = true;
        }
        if (velX[i] < 1170) {
            velX[i] -= slopeAccel;
        }
    } else if (onGround[i] && !downhillLeft[i] && velX[i] > -1) {
        if (i == playerIndex) {
            GameController.sliding = true;
        }
        if (velX[i] < 1170) {
            velX[i] += slopeAccel;
        }
    } else {
        if (i == playerIndex) {
            GameController.sliding = false;
        }
        // Roll state 11 decays by a fixed scaled 32 per frame instead of normal friction.
        if (this.state[i] == 11) {
            int slowDown = PMIDlet.scale(32);
            if (velX[i] > 0) {
                velX[i] -= slowDown;
            } else if (velX[i] < 0) {
                velX[i] += slowDown;
            }
            // Ends the roll once velX >> 8 is 0, which holds only for 0 ≤ velX < 256. For example
            // velX 200 ends the roll, while velX -200 gives -1 and keeps slowing until the
            // decrements reach or pass zero.
            if (velX[i] >> 1 >> 7 == 0) {
                if (i == playerIndex) {
                    shaking = false;
                }
                setState(i, (byte) 0);
                velX[i] = 0;
                moveDir[i] = 0;
                // Holding key 8 as the roll ends drops straight into crouch state 12.
                if (GameClock.heldKey == Canvas.KEY_NUM8) {
                    setState(i, (byte) 12);
                }
            }
        } else {
            int drag = 64;
            // Drag rises from 64 to 96 while a grounded actor moves against the slope's downhill
            // direction (right on a downhillLeft slope, left otherwise).
            if (onGround[i] && (downhillLeft[i] && velX[i] > 0 || !downhillLeft[i] && velX[i] < 0)) {
                drag = 3 * drag >> 1;
            }
            int friction = PMIDlet.scale(drag);
            if (velX[i] > 0) {
                velX[i] -= friction;
            } else if (velX[i] < 0) {
                velX[i] += friction;
            }
        }
    }
    // Lift is applied before moving, so its change to velY takes effect in this same frame's move.
    applyLift(i);
    moveActor(i);
}

/**
 * Moves one actor by its speed against the tile map. Flat ground, walls and ceilings go through
 * checkBlocked. Slope walking snaps the feet with findLandingY. Afterwards, actors leaving the map
 * sides or bottom are removed, clamped, or cause level completion and life loss.
 */
private final void moveActor(int act) {
    // Clamping first keeps every tile scan below within one frame's capped travel.
    clampSpeed(act);
    byte height = heightTable[type[act]];
    byte width = widthTable[type[act]];
    int hw = width >> 1;
    int thinkTmr = thinkTimer[act];
    boolean turned = false;
    mineHit = false;
    // Columns under the left and right foot edges. The right edge uses hw - 1 so an actor exactly
    // one tile wide stays in one column. The row is the one at the feet line.
    int col1 = level.toCol((this.posX[act] >> 7) - hw);
    int col2 = level.toCol((this.posX[act] >> 7) + hw - 1);
    int row = level.toRow(this.posY[act] >> 7);
    byte tile1 = level.tiles[row][col1];
    byte tile2 = level.tiles[row][col2];
    boolean onSlope1 = level.isSlope(tile1);
    boolean onSlope2 = level.isSlope(tile2);
    boolean onSlope = onSlope1 || onSlope2;
    boolean wasOnSlope = onSlope;
    // Dying state 3 bypasses all collision and only integrates velocity.
    if (state[act] != 3) {
        // The flat-ground pass runs when not on a slope, or while rising. Slope-bound walking is
        // handled by the block further down.
        if (!wasOnSlope || velY[act] < 0) {
            int oldX = posX[act];
            int oldY = posY[act];
            // Starts a fall when the actor is not grounded, not standing on another actor, and the
            // forced 2-pixel downward probe finds no floor. The last clause passes when thinkTimer
            // is -1, or when it is below 30 and the slot it names is not falling.
            if (!falling[act] && !onGround[act] && !blockedByActor(act) && !checkBlocked(act, (byte) 0, true, false)
                    && (thinkTmr == -1 || thinkTmr != -1 && thinkTmr < 30 && !falling[thinkTmr])) {
                falling[act] = true;
            }
            // Cleared here so that only a landing later in this pass can set it again.
            onGround[act] = false;
            boolean xMoved = false;
            // Horizontal step only when there is no ledge turn, no tile wall in the way, and no
            // blocking actor. checkBlocked with applyAction true may already have snapped posX
            // against a wall.
            if (!isTurningAtEdge(act) && !checkBlocked(act, (byte) 1, false, true)) {
                if (!blockedByActor(act)) {
                    posX[act] += velX[act];
                    xMoved = true;
                }
            } else if (act != playerIndex) {
                // A blocked alerted enemy jumps when the cell two rows up, one column ahead, is
                // open. The partner (type 7) only jumps when at least 32 pixels from the player
                // horizontally.
                if (alerted[act]) {
                    int centerCol = level.toCol(posX[act] >> 7);
                    int tileRow = level.toRow(posY[act] >> 7);
                    int probeCol = facingLeft[act] ? centerCol - 1 : centerCol + 1;
                    byte probeTile1 = level.tiles[tileRow - 1][probeCol];
                    byte probeTile2 = level.tiles[tileRow - 2][probeCol];
                    if (!level.isSolid(probeTile2) && (type[act] != 7 || Math.abs(posX[act] - posX[playerIndex]) >> 7 >= 32)) {
                        startJump(act);
                    }
                } else {
                    // A blocked idle enemy stops. When its thinkTimer is 1 it turns, reverses
                    // speed and steps back twice that speed. turned stops the slope code below
                    // from turning it a second time this frame.
                    setState(act, (byte) 0);
                    if (thinkTimer[act] == 1) {
                        facingLeft[act] = !facingLeft[act];
                        setState(act, (byte) 1);
                        moveDir[act] = facingLeft[act] ? (byte) 4 : (byte) 3;
                        velX[act] = -velX[act];
                        posX[act] += velX[act] << 1;
                        turned = true;
                    }
                }
            }
            boolean yMoved = false;
            // Vertical step. checkBlocked in mode 0 also lands the actor, runs springs, mines and
            // checkpoints, and returns true when a solid tile stopped it. Dying actors (state 3)
            // move vertically even when overlapping other actors.
            if (!checkBlocked(act, (byte) 0, false, true)) {
                boolean blocked = blockedByActor(act);
                if (state[act] == 3 || !blocked) {
                    posY[act] += velY[act];
                    yMoved = true;
                }
            }
            // After any move, the foot tiles are re-read so the slope logic sees the new cells.
            if (xMoved || yMoved) {
                col1 = level.toCol((this.posX[act] >> 7) - hw);
                col2 = level.toCol((this.posX[act] >> 7) + hw - 1);
                row = level.toRow(this.posY[act] >> 7);
                tile1 = level.tiles[row][col1];
                tile2 = level.tiles[row][col2];
                onSlope1 = level.isSlope(tile1);
                onSlope2 = level.isSlope(tile2);
                onSlope = onSlope1 || onSlope2;
                // Walking off a flat tile onto a downward slope: both feet in one open column and
                // not rising. The cell 2 pixels lower is checked, and if it is a slope the actor
                // is pushed down 2 pixels (scale(256)) to keep contact.
                if (!onSlope && velY[act] >> 7 >= 0 && col1 == col2 && (!level.isSolid(tile1) || tile1 == 42 || tile1 == 45 || tile1 == 1)) {
                    row = level.toRow((this.posY[act] >> 7) + 2);
                    tile1 = level.tiles[row][col1];
                    tile2 = level.tiles[row][col2];
                    onSlope1 = level.isSlope(tile1);
                    onSlope2 = level.isSlope(tile2);
                    onSlope = onSlope1 || onSlope2;
                    if (onSlope) {
                        int step = PMIDlet.scale(256);
                        posY[act] += step;
                    }
                } else if (tile1 != 21 && tile1 != 11) {
                    // Right foot entering tile 19 or 12 from the left without climbing rows: x is
                    // snapped so the right edge sits two pixels inside the column, and both feet
                    // are treated as on that slope. For example col2 = 10 and hw = 9 give 320 - 9
                    // - 2 = 309 pixels.
                    if ((tile2 == 19 || tile2 == 12) && level.toRow(oldY >> 7) <= row && level.toCol((oldX >> 7) + hw - 1) < col2) {
                        this.posX[act] = col2 * 32 - hw - 1 - 1 << 7;
                        col2 = col1 = level.toCol((this.posX[act] >> 7) + hw - 1);
                        tile1 = tile2 = level.tiles[row][level.toCol((this.posX[act] >> 7) - hw)];
                        onSlope = true;
                        onSlope2 = true;
                        onSlope1 = true;
                    }
                } else if (level.toRow(oldY >> 7) <= row && level.toCol((oldX >> 7) - hw) > col1) {
                    posX[act] = (col1 + 1) * 32 + hw + 2 << 7;
                    col1 = col2 = level.toCol((posX[act] >> 7) - hw);
                    tile1 = tile2 = level.tiles[row][level.toCol((posX[act] >> 7) - hw)];
                    onSlope = true;
                    onSlope2 = true;
                    onSlope1 = true;
                }
            }
        }
        onGround[act] = false;
        // velY >> 7 > -1 holds only for velY ≥ 0, so upward-moving actors never snap to slopes.
        if ((wasOnSlope || onSlope) && velY[act] >> 7 > -1) {
            if (wasOnSlope && !falling[act]) {
                pushed[act] = false;
                // If updateGroundState throws, for example when a foot column is outside the tile
                // array, the actor falls back to following the right foot.
                try {
                    if (!onSlopeUpLeft[act] && !onSlopeUpRight[act]) {
                        updateGroundState(act);
                    }
                } catch (RuntimeException exc) {
                    onSlopeUpRight[act] = true;
                    onSlopeUpLeft[act] = false;
                    exc.printStackTrace();
                }
                clampSpeed(act);
                // An unalerted walker at a ledge on a slope turns only when its thinkTimer is 1.
                // It reverses, steps back by the new speed and rises one pixel (128) so the next
                // scan does not land it inside the slope.
                if (!turned && isTurningAtEdge(act)) {
                    if (!alerted[act] && thinkTimer[act] == 1) {
                        this.facingLeft[act] = !this.facingLeft[act];
                        this.moveDir[act] = this.facingLeft[act] ? (byte) 4 : (byte) 3;
                        this.velX[act] = -this.velX[act];
                        this.posX[act] += velX[act];
                        this.posY[act] -= 128;
                    }
                } else if (onSlopeUpLeft[act]) {
                    // Uses the left edge's position on the next frame. Crossing into another
                    // column moves row and col to the neighbouring slope cell through
                    // level.offsetX and offsetY for the current tile. checkWallHitCol may then
                    // launch the actor off the crest.
                    int edgeLeft = this.posX[act] - (hw << 7);
                    int nextEdgeLeft = edgeLeft + this.velX[act];
                    if (level.toCol(nextEdgeLeft >> 7) > col1) {
                        row = level.offsetX(row, tile1);
                        col1 = level.offsetY(col1, tile1);
                        this.pushed[act] = checkWallHitCol(act, row, col1, tile1, false);
                    } else if (level.toCol(nextEdgeLeft >> 7) < col1) {
                        row = level.offsetXAlt(row, tile1);
                        col1 = level.offsetYAlt(col1, tile1);
                        this.pushed[act] = checkWallHitCol(act, row, col1, tile1, true);
                    }
                    byte tile = level.tiles[row][col1];
                    this.posX[act] += velX[act];
                    if (!this.pushed[act]) {
                        // findLandingY is given the row below the cell and returns the surface y
                        // in pixels, which is shifted back to fixed-point here.
                        this.posY[act] = findLandingY(act, tile, row + 1, col1) << 7;
                    }
                } else if (onSlopeUpRight[act]) {
                    int edgeRight = this.posX[act] + (hw - 1 << 7);
                    int nextEdgeRight = edgeRight + this.velX[act];
                    if (level.toCol(nextEdgeRight >> 7) > col2) {
                        row = level.offsetX(row, tile2);
                        col2 = level.offsetY(col2, tile2);
                        this.pushed[act] = checkWallHitCol(act, row, col2, tile2, true);
                    } else if (level.toCol(nextEdgeRight >> 7) < col2) {
                        row = level.offsetXAlt(row, tile2);
                        col2 = level.offsetYAlt(col2, tile2);
                        this.pushed[act] = checkWallHitCol(act, row, col2, tile2, false);
                    }
                    byte tile = level.tiles[row][col2];
                    this.posX[act] += velX[act];
                    try {
                        if (!this.pushed[act]) {
                            this.posY[act] = findLandingY(act, tile, row + 1, col2) << 7;
                        }
                    } catch (RuntimeException exc) {
                        exc.printStackTrace();
                    }
                }
                // Called only for its side effects: contact damage and projectile hits. Its result
                // is not needed here.
                blockedByActor(act);
                // Only slot 0 touching pickup tiles 41 to 46 in the row above its feet collects
                // them while walking a slope.
                byte headTile = level.tiles[row - 1][level.toCol(posX[act] >> 7)];
                if (act == 0 && headTile >= 41 && headTile < 47) {
                    triggerTile(posX[act] >> 7, posY[act] >> 7, row - 1, level.toCol(posX[act] >> 7), hw, height, headTile);
                }
            } else {
                // Arriving from the air or a flat tile: a foot on a slope with the other foot over
                // open or pickup space (tile 42 or 45) lands on the flat line at row × 32 - 32
                // pixels.
                boolean slope1 = level.isSlopeUpRight(tile1);
                boolean slope2 = level.isSlopeUpLeft(tile2);
                boolean hitH = slope1 && (!level.isSolid(tile2) || tile2 == 42 || tile2 == 45);
                boolean hitH2 = slope2 && (!level.isSolid(tile1) || tile1 == 42 || tile1 == 45);
                if (hitH || hitH2) {
                    posY[act] = row * 32 - 32 << 7;
                    if (falling[act]) {
                        falling[act] = false;
                        setState(act, (byte) 1);
                        frame[act] = animFrames[4][2];
                        // velX >> 9 is 0 only for 0 ≤ velX < 512, so a near-still landing becomes
                        // a crouch. setState turns that crouch into state 1 for non-players.
                        if (velX[act] >> 2 >> 7 == 0) {
                            setState(act, (byte) 12);
                        }
                    }
                    velY[act] = 0;
                    onGround[act] = true;
                }
                // Otherwise the foot that is on the slope snaps to the slope surface. The right
                // foot is only used if the left one has not already grounded the actor.
                if (onSlope1) {
                    posY[act] = findLandingY(act, tile1, row + 1, col1) << 7;
                }
                if (!onGround[act] && onSlope2) {
                    posY[act] = findLandingY(act, tile2, row + 1, col2) << 7;
                }
                // Still airborne after all checks: plain velocity integration.
                if (falling[act] && !onGround[act]) {
                    posX[act] += velX[act];
                    posY[act] += velY[act];
                }
            }
        }
    } else {
        posX[act] += velX[act];
        posY[act] += velY[act];
    }
    int mapW = Level.pixelWidth;
    // Map-edge handling is skipped while flightTimer is nonzero.
    if (flightTimer[act] == 0) {
        // Crossing the left edge removes any actor except the player and partner, who are held at
        // x = width pixels (their full width, not half).
        if ((this.posX[act] >> 7) - width < 0) {
            if (act != playerIndex && act != partnerIndex) {
                this.alive[act] = false;
                if (type[act] < 1) {
                    enemyCount--;
                }
            } else {
                this.posX[act] = width << 7;
                this.velX[act] = 0;
            }
        } else if ((this.posX[act] >> 7) + hw > mapW - 1) {
            // The player touching the right edge ends the level, unless it is dying or the level
            // is a kill-all level. On partner levels the partner must be within 64 pixels on both
            // axes; otherwise a message is shown, at most once per 50 frames.
            if (act == playerIndex) {
                this.posX[act] = mapW - 1 - hw << 7;
                this.velX[act] = 0;
                if (!this.retreating[act] && !Level.killAllLevels[GameController.levelIndex]) {
                    if (Level.partnerLevels[GameController.levelIndex]
                            && (Math.abs(this.posX[playerIndex] - this.posX[partnerIndex]) >> 7 > 64
                            || Math.abs(this.posY[playerIndex] - this.posY[partnerIndex]) >> 7 > 64)) {
                        if (this.messageCooldown == 0) {
                            byte[] msg = GameCanvas.frameToggle ? PMIDlet.textData.getText((byte) 49) : PMIDlet.textData.getText((byte) 50);
                            GameController.backdropId = 0;
                            this.midlet.screen.showMessage(msg);
                            this.messageCooldown = 50;
                        }
                    } else {
                        GameCanvas.titlePending = true;
                        // The level-end bonus is 80 points per remaining hit point, so 3 hit
                        // points add 240.
                        GameController.score += GameController.hitPoints * 80;
                        GameController.state = 10;
                    }
                }
            } else {
                this.alive[act] = false;
                if (type[act] < 1) {
                    enemyCount--;
                }
            }
        }
        int mapH = Level.pixelHeight;
        // Fires once the top of the box drops below the map height. The player (or the partner on
        // partner levels) loses a life, resets to 3 hit points and enters state 14, or the game
        // ends with state 2 when no lives remain.
        if ((this.posY[act] >> 7) - height + 1 > mapH) {
            this.alive[act] = false;
            if (act != playerIndex && (!Level.partnerLevels[GameController.levelIndex] || act != partnerIndex)) {
                if (type[act] < 1) {
                    enemyCount--;
                }
            } else {
                this.midlet.screen.visible = true;
                GameController.loadStep = 0;
                if (GameController.lives > 0) {
                    GameController.hitPoints = 3;
                    GameController.lives--;
                    GameController.state = 14;
                    GameCanvas.addEffect(120, -50, 120, 120, 25, PMIDlet.textData.getText((byte) 47), 0, (byte) 17, 0);
                } else {
                    GameController.state = 2;
                    GameCanvas.titlePending = true;
                }
            }
        }
    }
}

/**
 * Decides whether a non-player, unalerted, moving walker should turn. It turns when bumping a
 * tile-50 marker in its own column, or when the cell below the next column is open with no slopes
 * under or ahead. Any exception is logged and counts as no turn.
 */
private boolean isTurningAtEdge(int act) {
    boolean turn = false;
    try {
        if (act != playerIndex && velX[act] != 0 && !alerted[act]) {
            int hw = widthTable[type[act]] >> 1;
            int col1 = level.toCol((posX[act] >> 7) - hw);
            int col2 = level.toCol((posX[act] >> 7) + hw - 1);
            int row = level.toRow(posY[act] >> 7);
            byte tile1 = level.tiles[row][col1];
            byte tile2 = level.tiles[row][col2];
            boolean slope1 = level.isSlopeUpLeft(tile1);
            boolean slope2 = level.isSlopeUpRight(tile2);
            boolean onSlope = slope1 || slope2;
            int centerCol = level.toCol(posX[act] >> 7);
            int frontEdge = facingLeft[act] ? col1 : col2;
            int frontCol = facingLeft[act] ? centerCol - 1 : centerCol + 1;
            byte centerTile = level.tiles[row][centerCol];
            byte belowTile = level.tiles[row + 1][centerCol];
            byte belowFront = level.tiles[row + 1][frontCol];
            byte frontTile = level.tiles[row][frontCol];
            boolean bumped = centerTile == 50 && frontEdge == centerCol;
            boolean isEnd = !level.isSolid(belowFront);
            boolean slopeBelow = level.isSlope(belowTile);
            boolean slopeBelowFront = level.isSlope(belowFront);
            boolean slopeFront = level.isSlope(frontTile);
            if (bumped || isEnd && !slopeBelow && !onSlope && !slopeBelowFront && !slopeFront) {
                turn = true;
            }
        }
    } catch (RuntimeException exc) {
        GameCanvas.log(new StringBuffer().append("petando motivoParaGirar con act ").append(act).append(", posX=").append(posX[act]).append(", posY=").append(posY[act]).toString());
    }
    return turn;
}

/**
 * True when an alerted non-player stands below the player, between 1 and vRange - 1 rows lower,
 * and between hRange + 1 and 3 columns away, with neither one airborne. Type 5 reaches 4 rows.
 * Type 7 reaches 8 rows at distances 0 to 3 columns, since any distance exceeds -1.
 */
private boolean canChasePlayer(int i) {
    boolean isChase = false;
    if (i != playerIndex && alerted[i] && posY[playerIndex] < posY[i]) {
        int col = level.toCol(posX[i] >> 7);
        int row = level.toRow(posY[i] >> 7);
        int playerCol = level.toCol(posX[playerIndex] >> 7);
        int playerRow = level.toRow(posY[playerIndex] >> 7);
        int vRange = 3;
        int hRange = 1;
        if (type[i] == 5) {
            vRange = 5;
        } else if (type[i] == 7) {
            vRange = 9;
            hRange = -1;
        }
        boolean dfY = row - playerRow > 0 && row - playerRow < vRange;
        boolean dfX = Math.abs(col - playerCol) > hRange && Math.abs(col - playerCol) < 4;
        if (dfY && dfX && !falling[i] && !falling[playerIndex]) {
            isChase = true;
        }
    }
    return isChase;
}

/**
 * Limits both speed components to ±maxVelocity without changing their sign.
 */
private final void clampSpeed(int i) {
    if (velX[i] > maxVelocity) {
        velX[i] = maxVelocity;
    } else if (velX[i] < -maxVelocity) {
        velX[i] = -maxVelocity;
    }
    if (velY[i] > maxVelocity) {
        velY[i] = maxVelocity;
    } else if (velY[i] < -maxVelocity) {
        velY[i] = -maxVelocity;
    }
}

/**
 * Scans the tiles the actor would cross this frame, vertically (dirMode 0) or horizontally (1). It
 * returns true only when a blocking solid tile stops it. With applyAction true it also snaps the
 * position and runs tile actions (springs, mines, checkpoints, pickups). ignoreVY swaps in a fixed
 * 2-pixel downward probe.
 */
private final boolean checkBlocked(final int act, final byte dirMode, final boolean ignoreVY, final boolean applyAction) {
    int x = this.posX[act];
    int y = this.posY[act];
    int xSpeed = this.velX[act];
    int ySpeed = this.velY[act];
    if (ignoreVY) {
        ySpeed = PMIDlet.scale(256);
    }
    byte actorType = type[act];
    int hh = heightTable[actorType];
    int hw = widthTable[actorType] >> 1;
    int hw7 = hw << 7;
    // Shots (12, 13 and 17) use a quarter of the table width, a 2-pixel height and a point 2
    // pixels higher, so they only collide along a thin line.
    if (actorType == 12 || actorType == 13 || actorType == 17) {
        hw >>= 1;
        hw7 >>= 1;
        hh = 2;
        y -= 256;
    }
    // hwM is the right-edge offset (hw - 1 pixels) and hhM the height less one scaled pixel, both
    // in fixed-point.
    int hwM = hw - 1 << 7;
    int hhM = hh - PMIDlet.scale(1) << 7;
    boolean byCollision = false;
    if (this.state[act] != 3) {
        switch (dirMode) {
            case 0: {
                // Moving up: rows from the head line plus this frame's rise, down to the head row,
                // are scanned across the columns from the centre to the right edge. A solid,
                // non-slope, non-pickup tile stops the rise.
                if (ySpeed < 0) {
                    int startX = this.posX[act];
                    int sr = level.toRow(y - (hh << 7) + 7 + ySpeed >> 7);
                    int er = level.toRow(y - (hh << 7) + 7 >> 7) + 1;
                    int sc = level.toCol(startX >> 7);
                    int ec = level.toCol((startX >> 7) + hw - 1) + 1;
                    for (int row = sr; row < er; row++) {
                        int col = sc;
                        while (col < ec) {
                            byte tile = (byte) (level.tiles[row][col] & 0xff);
                            boolean pickup = tile >= 41;
                            boolean slope = tile > 2 && tile <= 9;
                            boolean empty = tile <= 2;
                            if (!level.isSolid(tile) || slope || pickup || empty) {
                                col++;
                                continue;
                            }
                            if (applyAction) {
                                // Places the head 2 pixels below the ceiling tile: feet at row ×
                                // 32 + hh + 2 pixels.
                                this.posY[act] = row * 32 + hh + 2 << 7;
                            }
                            // Hitting a ceiling halves the upward speed instead of zeroing it, so
                            // the jump dies off over a few frames.
                            if (this.falling[act] && this.velY[act] < 0) {
                                this.velY[act] >>= 1;
                            }
                            byCollision = true;
                            break;
                        }
                        if (byCollision) {
                            break;
                        }
                    }
                    // After the upward scan, pickup tiles 42 to 45 just above the head are
                    // collected by the player. They never count as a ceiling.
                    int headRow = level.toRow(this.posY[act] >> 7);
                    int aboveRow = headRow == 0 ? 0 : headRow - 1;
                    int headCol = level.toCol(this.posX[act] >> 7);
                    byte curTile = level.tiles[aboveRow][headCol];
                    if (curTile > 41 && curTile < 46) {
                        if (actorType == 0) {
                            triggerTile(this.posX[act] >> 7, this.posY[act] >> 7, aboveRow, level.toCol(this.posX[act] >> 7), hw, hh, curTile);
                        }
                        byCollision = false;
                    }
                    // The upward case returns without running the downward scan below.
                    break;
                }
                // Moving down or standing: rows from the feet row to the row reached after velY,
                // across the full width.
                int sr = level.toRow(y >> 7);
                int er = level.toRow(y + ySpeed >> 7) + 1;
                int sc = level.toCol(x - hw7 >> 7);
                int ec = level.toCol(x + hwM >> 7) + 1;
                for (int r = sr; r < er; r++) {
                    for (int c = sc; c < ec; c++) {
                        byte nextTile = level.tiles[r][c];
                        boolean pickup = nextTile > 41 && nextTile < 46;
                        boolean slope = nextTile > 2 && nextTile < 9 || nextTile > 31 && nextTile < 38;
                        boolean empty = nextTile <= 2;
                        // Low tile codes (0 to 2) only block below the starting row, that is, when
                        // the actor would enter them this frame.
                        boolean blocking = !empty || sr < r;
                        // Codes above 60 are message triggers. They never block, and only the
                        // player fires them.
                        if (nextTile > 60) {
                            byCollision = false;
                            if (actorType == 0) {
                                triggerTile(x >> 7, y >> 7, r, c, hw, hh, nextTile);
                            }
                        } else {
                            if (level.isSolid(nextTile) && !slope && !pickup && blocking && !slope) {
                                if (applyAction && !mineHit) {
                                    // Lands the feet on r × 32 - 32 pixels, the same ground line
                                    // moveActor uses. A mine set off earlier this move (mineHit)
                                    // suppresses the landing.
                                    this.posY[act] = r * 32 - 32 << 7;
                                    if (this.falling[act]) {
                                        this.falling[act] = false;
                                        setState(act, (byte) 1);
                                        if (act == playerIndex) {
                                            this.frame[act] = animFrames[4][2];
                                        }
                                        if (velX[act] >> 2 >> 7 == 0 && act == playerIndex) {
                                            setState(act, (byte) 12);
                                        }
                                    }
                                    this.velY[act] = 0;
                                    // Tile 27 bounces: it flashes the level for 6 ticks and
                                    // quarters velX. The player enters spring state 10; others are
                                    // thrown up at 1.5 times their jump speed.
                                    if (nextTile == 27) {
                                        level.flashTicks = 6;
                                        this.velX[act] >>= 2;
                                        if (type[act] == 0) {
                                            setState(act, (byte) 10);
                                        } else {
                                            this.falling[act] = true;
                                            this.velY[act] = -(jumpTable[type[act]] * 3) >> 1;
                                        }
                                    } else if (nextTile == 25) {
                                        applyHit(-velX[act], -jumpTable[actorType] >> 1, act);
                                    }
                                }
                                if (blocking) {
                                    byCollision = true;
                                }
                                break;
                            }
                            if (!slope) {
                                // A non-solid mine explodes only if the actor's box reaches the
                                // 10-pixel strip above the tile; see triggerMine.
                                if (nextTile == 25) {
                                    triggerMine(this.posX[act] >> 7, this.posY[act] >> 7, widthTable[actorType], heightTable[actorType], r, c);
                                    byCollision = false;
                                } else if (nextTile == 16 && act == partnerIndex) {
                                    floodBlocks(r, c);
                                } else if (pickup) {
                                    if (actorType == 0) {
                                        triggerTile(x >> 7, y >> 7, r, c, hw, hh, nextTile);
                                    }
                                    byCollision = false;
                                } else if (nextTile == 26 && actorType == 0) {
                                    byCollision = false;
                                    if (Level.startCol != c || Level.startRow != r) {
                                        if (Level.partnerLevels[GameController.levelIndex]
                                                && (Math.abs(this.posX[playerIndex] - this.posX[partnerIndex]) >> 7 > 64
                                                || Math.abs(this.posY[playerIndex] - this.posY[partnerIndex]) >> 7 > 64)) {
                                            if (this.messageCooldown == 0) {
                                                byte[] msg = GameCanvas.frameToggle ? PMIDlet.textData.getText((byte) 49) : PMIDlet.textData.getText((byte) 50);
                                                GameController.backdropId = 0;
                                                this.midlet.screen.showMessage(msg);
                                                this.messageCooldown = 50;
                                            }
                                        } else {
                                            GameCanvas.addEffect(120, -50, 120, 120, 25, PMIDlet.textData.getText((byte) 48), 0, (byte) 17, 0);
                                            Level.startCol = c;
                                            Level.startRow = r;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (byCollision) {
                        break;
                    }
                }
                break;
            }
            case 1:
                // Moving right: columns from the right edge to where it will be after velX, across
                // rows from head to feet.
                if (xSpeed > 0) {
                    int sc = level.toCol(x + hwM >> 7);
                    int ec = level.toCol(x + hwM + xSpeed >> 7) + 1;
                    int sr = level.toRow(y - hhM >> 7);
                    int er = level.toRow(y >> 7) + 1;
                    for (int c = sc; c < ec; c++) {
                        for (int r = sr; r < er; r++) {
                            byte nextTile = level.tiles[r][c];
                            boolean pickup = nextTile > 41 && nextTile < 46;
                            boolean slope = nextTile > 2 && nextTile < 9 || nextTile > 31 && nextTile < 38;
                            boolean empty = nextTile <= 2;
                            // Slopes rising to the right (codes 4–6 and 33–35) are split from the
                            // others, so a slope rising on the left side can be walked onto
                            // instead of acting as a wall.
                            boolean slopeUpRight = nextTile > 3 && nextTile < 7 || nextTile > 32 && nextTile < 36;
                            boolean slopeUpLeft = slope && !slopeUpRight;
                            if (nextTile > 60) {
                                byCollision = false;
                                if (actorType == 0) {
                                    triggerTile(x >> 7, y >> 7, r, c, hw, hh, nextTile);
                                }
                            } else {
                                // Other slopes stop the scan of that column but neither set
                                // byCollision nor snap x. Only flat solids snap posX to c × 32 -
                                // hw and zero the speed.
                                if (level.isSolid(nextTile) && !pickup && !empty && !slopeUpLeft) {
                                    if (applyAction && !slope) {
                                        this.posX[act] = c * 32 - hw << 7;
                                        this.velX[act] = 0;
                                    }
                                    if (!slope && !pickup) {
                                        byCollision = true;
                                    }
                                    break;
                                }
                                if (pickup) {
                                    if (actorType == 0) {
                                        triggerTile(x >> 7, y >> 7, r, c, hw, hh, nextTile);
                                    }
                                    byCollision = false;
                                } else if (nextTile == 26) {
                                    byCollision = false;
                                    if (actorType == 0 && (Level.startCol != c || Level.startRow != r)) {
                                        if (Level.partnerLevels[GameController.levelIndex]
                                                && (Math.abs(this.posX[playerIndex] - this.posX[partnerIndex]) >> 7 > 64
                                                || Math.abs(this.posY[playerIndex] - this.posY[partnerIndex]) >> 7 > 64)) {
                                            if (this.messageCooldown == 0) {
                                                byte[] msg = GameCanvas.frameToggle ? PMIDlet.textData.getText((byte) 49) : PMIDlet.textData.getText((byte) 50);
                                                GameController.backdropId = 0;
                                                this.midlet.screen.showMessage(msg);
                                                this.messageCooldown = 50;
                                            }
                                        } else {
                                            GameCanvas.addEffect(120, -50, 120, 120, 25, PMIDlet.textData.getText((byte) 48), 0, (byte) 17, 0);
                                            Level.startCol = c;
                                            Level.startRow = r;
                                        }
                                    }
                                }
                            }
                        }
                        if (byCollision) {
                            break;
                        }
                    }
                }
                if (xSpeed < 0) {
                    // Moving left mirrors the right case, except that every slope passes. A flat
                    // solid snaps the left edge to the tile's right side, c × 32 + 32 + hw.
                    int sc = level.toCol(x - hw7 + xSpeed >> 7);
                    int ec = level.toCol(x - hw7 >> 7) + 1;
                    int sr = level.toRow(y - hhM >> 7);
                    int er = level.toRow(y >> 7) + 1;
                    for (int c = sc; c < ec; c++) {
                        for (int r = sr; r < er; r++) {
                            byte nextTile = level.tiles[r][c];
                            boolean pickup = nextTile > 41 && nextTile < 46;
                            boolean slope = nextTile > 2 && nextTile < 9 || nextTile > 31 && nextTile < 38;
                            boolean empty = nextTile <= 2;
                            if (nextTile > 60) {
                                byCollision = false;
                                if (actorType == 0) {
                                    triggerTile(x >> 7, y >> 7, r, c, hw, hh, nextTile);
                                }
                            } else {
                                if (level.isSolid(nextTile) && !pickup && !empty && !slope) {
                                    if (applyAction && !slope) {
                                        this.posX[act] = c * 32 + 32 + hw << 7;
                                        this.velX[act] = 0;
                                    }
                                    if (!slope && !pickup) {
                                        byCollision = true;
                                    }
                                    break;
                                }
                                if (pickup) {
                                    if (actorType == 0) {
                                        triggerTile(x >> 7, y >> 7, r, c, hw, hh, nextTile);
                                    }
                                    byCollision = false;
                                } else if (nextTile == 26) {
                                    byCollision = false;
                                    if (actorType == 0 && (Level.startCol != c || Level.startRow != r)) {
                                        if (Level.partnerLevels[GameController.levelIndex]
                                                && (Math.abs(this.posX[playerIndex] - this.posX[partnerIndex]) >> 7 > 64
                                                || Math.abs(this.posY[playerIndex] - this.posY[partnerIndex]) >> 7 > 64)) {
                                            if (this.messageCooldown == 0) {
                                                byte[] msg = GameCanvas.frameToggle ? PMIDlet.textData.getText((byte) 49) : PMIDlet.textData.getText((byte) 50);
                                                GameController.backdropId = 0;
                                                this.midlet.screen.showMessage(msg);
                                                this.messageCooldown = 50;
                                            }
                                        } else {
                                            GameCanvas.addEffect(120, -50, 120, 120, 25, PMIDlet.textData.getText((byte) 48), 0, (byte) 17, 0);
                                            Level.startCol = c;
                                            Level.startRow = r;
                                        }
                                    }
                                }
                            }
                        }
                        if (byCollision) {
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
    return byCollision;
}

/**
 * Converts a horizontal run of tile 16 into tile 29 (the lift tiles used by applyLift and onLift),
 * spreading left and right along one row. It stops at the map's first and last columns. Recursion
 * depth grows with the run length.
 */
private void floodBlocks(int row, int col) {
    if (col > 0 && col < Level.mapWidth - 1 && level.tiles[row][col] == 16) {
        level.tiles[row][col] = 29;
        floodBlocks(row, col - 1);
        floodBlocks(row, col + 1);
    }
}

/**
 * Overlap test between an actor box (x is the centre, y the feet, both in pixels) and the 10-pixel
 * strip above mine tile (row, col). On a hit it spawns one type-16 blast at each top corner of the
 * tile, clears the tile and sets mineHit. For example, a tile at row 5 has its strip from 150 to
 * 160 pixels.
 */
private final boolean triggerMine(int x, int y, int width, int height, int row, int col) {
    int h = width >> 1;
    int wh = 10;
    int aCl = x - h;
    int aCr = x + h;
    int aRt = y - height;
    int aRb = y;
    int bCl = col * 32;
    int bCr = (col + 1) * 32;
    int bRt = row * 32 - wh;
    int bRb = row * 32;
    boolean overlap = true;
    if (aCl > bCr || bCl > aCr || aRt > bRb || bRt > aRb) {
        overlap = false;
    }
    if (overlap) {
        spawnBurst(4, bCl << 7, bRt << 7, (byte) 16);
        spawnBurst(4, bCr << 7, bRt << 7, (byte) 16);
        GameCanvas.log(" colisionando mina con actor o sable");
        level.tiles[row][col] = 0;
        mineHit = true;
    }
    return overlap;
}

/**
 * Tests the actor box against a 16×16 pickup box centred in the cell above (row, col) and applies
 * pickups and message tiles. Tiles 42 to 44 give weapon tile - 42 unless it is already held. Tile
 * 45 adds a hit point. Codes 61 to 73 and 90 to 103 show level messages.
 */
private final void triggerTile(int x, int y, int row, int col, int hw, int hh, int tile) {
    int aCl = x - hw;
    int aCr = x + hw;
    int aRt = y - hh;
    int aRb = y;
    int bCl = col * 32 + 8;
    int bCr = bCl + 16;
    int bRt = (row - 1) * 32 + 4;
    int bRb = bRt + 16;
    boolean overlap = true;
    if (aCl > bCr || bCl > aCr || aRt > bRb || bRt > aRb) {
        overlap = false;
    }
    if (overlap && GameController.weapon != tile - 42 && tile < 74) {
        // Three type-10 sparkles with condIdx 0, 2 and 4 start at frames 0, -2 and -4, so they
        // appear one after another.
        spawnActor(10, bCl + 8 << 7, bRt + 16 << 7, 0, 0);
        spawnActor(10, bCl + 8 - 2 << 7, bRt + 16 + 3 << 7, 2, 0);
        spawnActor(10, bCl + 8 + 2 << 7, bRt + 16 - 4 << 7, 4, 0);
        if (tile < 60) {
            switch (tile) {
                case -1:
                    GameCanvas.addEffect(120, -50, 120, 120, 25, PMIDlet.textData.getText((byte) 45), 0, (byte) 17, 0);
                    ++GameController.lives;
                    GameController.score += 500;
                    break;
                case 42:
                case 43:
                case 44:
                    // The weapon tile stays in the map. The outer condition already skips it while
                    // that weapon is held, and picking it up shows text 60 plus the weapon number.
                    if (GameController.weapon != tile - 42) {
                        GameController.weapon = (byte) (tile - 42);
                        GameController.score += 100;
                        GameController.backdropId = 100;
                        midlet.screen.showMessage(PMIDlet.textData.texts[60 + GameController.weapon]);
                    }
                    break;
                case 45:
                    ++GameController.hitPoints;
                    GameController.score += 500;
                    // Only the health pickup is removed from the map when taken.
                    level.tiles[row][col] = 0;
                    break;
                default:
                    break;
            }
        } else if (tile < 74) {
            // Message tiles 61 to 73 map to message 0 to 12 of the level's text file. Adding 14
            // moves the tile to 75–87, which is at or above 74, so it never fires again.
            int msgIndex = tile - 60 - 1;
            level.tiles[row][col] += 14;
            try {
                // Loads the level's text table (cs plus level number) each time a message is
                // triggered. A failure, such as a missing file or an index out of range, is
                // silently ignored.
                EntryTable messages = new EntryTable(new StringBuffer().append("/brirolio/dat/cs").append(GameController.levelIndex + 1).toString(), false);
                GameController.backdropId = levelBackdrops[GameController.levelIndex][msgIndex];
                midlet.screen.showMessage(messages.texts[msgIndex]);
            } catch (RuntimeException e) {
            }
        }
    } else if (overlap && tile > 89 && tile < 104) {
        // Codes 90 to 103 map to messages -1 to 12. On the last level the tile is cleared;
        // elsewhere it moves up by 14 to 104–117, out of this range.
        int msgIndex = tile - 90 - 1;
        if (GameController.levelIndex == GameController.levelCount - 1) {
            level.tiles[row][col] = 0;
        } else {
            level.tiles[row][col] += 14;
        }
        try {
            EntryTable messages = new EntryTable(new StringBuffer().append("/brirolio/dat/cs").append(GameController.levelIndex + 1).toString(), false);
            GameController.backdropId = levelBackdrops[GameController.levelIndex][msgIndex];
            midlet.screen.showMessage(messages.texts[msgIndex]);
        } catch (RuntimeException e) {
        }
    }
}

/**
 * Returns the pixel y of the surface under the actor for tile in the cell above row, using the
 * relevant foot edge. It sets onGround, the slope flags and targetRow/targetObjectId, and ends a
 * fall on contact. Tiles below 60 are normalised first: solid flat tiles become 1, and open or
 * pickup tiles become 0.
 */
private final int findLandingY(int i, int tile, int row, int col) {
    clampSpeed(i);
    int hW = widthTable[type[i]] >> 1;
    downhillLeft[i] = false;
    onSlopeUpLeft[i] = false;
    onSlopeUpRight[i] = false;
    int y = posY[i] >> 7;
    int tileX = col * 32;
    boolean slope = level.isSlope(tile);
    if (tile < 60) {
        if (level.isSolid(tile) && tile != 42 && tile != 45) {
            if (level.isSolid(tile) && !slope) {
                tile = 1;
            }
        } else {
            tile = 0;
        }
    }
    switch (tile) {
        case 0:
            // Flat cases: code 0 gives the top of the row above row, and code 1 one row higher.
            y = (row - 1) * 32 - 0;
            onGround[i] = true;
            break;
        case 1:
            y = (row - 2) * 32 - 0;
            onGround[i] = true;
            break;
        case 3:
        case 32: {
            // Codes 3 and 32 use the left foot and rise toward the left: y = base - (31 - dx),
            // where dx is the foot's offset in the tile. For example dx 0 gives base - 31 and dx
            // 31 gives base.
            int edge = (posX[i] >> 7) - hW;
            if (level.toCol(edge) == col) {
                y = (row - 1) * 32 - (31 - (edge - tileX));
                onSlopeUpLeft[i] = true;
                onGround[i] = true;
            }
            if (velX[i] >> 7 < 1) {
                targetRow = row - 2;
                targetObjectId = col - 1;
                break;
            }
            targetRow = row;
            targetObjectId = col + 1;
            break;
        }
        case 4:
        case 33: {
            // Codes 4 and 33 use the right foot and rise toward the right: y = base - dx. For
            // example row 11 and dx 10 give 320 - 10 = 310. These also set downhillLeft so
            // updateActor slides the actor left.
            int edge = (posX[i] >> 7) + hW - 1;
            if (level.toCol(edge) == col) {
                y = (row - 1) * 32 - (edge - tileX);
                downhillLeft[i] = true;
                onSlopeUpRight[i] = true;
                onGround[i] = true;
            }
            if (velX[i] >> 7 < 1) {
                targetRow = row;
                targetObjectId = col - 1;
                break;
            }
            targetRow = row - 2;
            targetObjectId = col + 1;
            break;
        }
        case 5:
        case 34: {
            int edge = (posX[i] >> 7) + hW - 1;
            if (level.toCol(edge) == col) {
                // Codes 5 and 34 are the lower half of a gentle right-rising slope (0 to 15 pixels
                // above base). Codes 6 and 35 below are the upper half (16 to 31).
                y = (row - 1) * 32 - (edge - tileX) / 2;
                downhillLeft[i] = true;
                onSlopeUpRight[i] = true;
                onGround[i] = true;
            }
            targetRow = row;
            targetObjectId = col - 1;
            break;
        }
        case 6:
        case 35: {
            int edge = (posX[i] >> 7) + hW - 1;
            if (level.toCol(edge) == col) {
                y = (row - 1) * 32 - 16 - (edge - tileX) / 2;
                downhillLeft[i] = true;
                onSlopeUpRight[i] = true;
                onGround[i] = true;
            }
            targetRow = row;
            targetObjectId = col - 1;
            break;
        }
        case 7:
        case 36: {
            int edge = (posX[i] >> 7) - hW;
            if (level.toCol(edge) == col) {
                // Codes 7 and 36 are the upper half of a gentle left-rising slope, and 8 and 37
                // below the lower half, both measured from the left foot.
                y = (row - 1) * 32 - 16 - (31 - (edge - tileX)) / 2;
                onSlopeUpLeft[i] = true;
                onGround[i] = true;
            }
            targetRow = row - 2;
            targetObjectId = col - 1;
            break;
        }
        case 8:
        case 37: {
            int edge = (posX[i] >> 7) - hW;
            if (level.toCol(edge) == col) {
                y = (row - 1) * 32 - (31 - (edge - tileX)) / 2;
                onSlopeUpLeft[i] = true;
                onGround[i] = true;
            }
            targetRow = row;
            targetObjectId = col + 1;
            break;
        }
        default:
            break;
    }
    // Contact zeroes velY and ends any fall. A near-still landing (velX >> 9 == 0) becomes a
    // crouch request.
    if (onGround[i]) {
        if (falling[i]) {
            falling[i] = false;
            setState(i, (byte) 1);
            if (velX[i] >> 2 >> 7 == 0) {
                setState(i, (byte) 12);
            }
        }
        velY[i] = 0;
    }
    return y;
}

/**
 * Chooses which foot follows the slope: an up-left slope under the left foot wins, otherwise an
 * up-right slope under the right foot. With neither, the flags stay as they were.
 */
private final void updateGroundState(int act) {
    int halfW = widthTable[type[act]] >> 1;
    int col1 = level.toCol((posX[act] >> 7) - halfW);
    int col2 = level.toCol((posX[act] >> 7) + halfW - 1);
    int lowerFoot = level.toRow(posY[act] >> 7);
    byte tile1 = level.tiles[lowerFoot][col1];
    byte tile2 = level.tiles[lowerFoot][col2];
    if (level.isSlopeUpLeft(tile1)) {
        onSlopeUpRight[act] = false;
        onSlopeUpLeft[act] = true;
    } else if (level.isSlopeUpRight(tile2)) {
        onSlopeUpRight[act] = true;
        onSlopeUpLeft[act] = false;
    }
}

// Choque del arma de un actor contra otros actores
private final boolean checkAttackHit(int i) {
    // Tests the weapon box of actor i, trimmed by one pixel per side, against mines and other live
    // actors. A clash with another live weapon pushes both actors apart. A body hit hurts the
    // player or bounces an enemy. Shots (12 and 17) are deflected.
    boolean hit = false;
    int left = attackX[i] + 128;
    int right = left + attackWidth[i] - 128;
    int top = attackY[i] + 128;
    int bottom = top + attackHeight[i] - 128;
    checkMineHit(left, right, top, bottom);
    for (int other = 0; other < 30; other++) {
        byte otherType = type[other];
        // Targets are fighters (types below 7) and the two shot types, skipping anyone already
        // stunned in state 16.
        if (other != i && alive[other] && state[other] != 16 && (otherType < 7 || otherType == 17 || otherType == 12)) {
            // These returns end the whole scan, so slots after the first such target are not
            // checked this frame. An enemy weapon stops at any enemy of types 2 to 6, and the
            // player's weapon stops at an enemy already dying in state 6.
            if (type[i] != 0 && otherType > 1 && otherType < 7) {
                return false;
            }
            if (type[i] == 0 && state[other] == 6) {
                return false;
            }
            if (attacking[other]) {
                int wLeft = attackX[other] + 128;
                int wRight = wLeft + attackWidth[other] - 128;
                int wTop = attackY[other] + 128;
                int wBottom = wTop + attackHeight[other] - 128;
                boolean clash = true;
                if (left > wRight || wLeft > right || top > wBottom || wTop > bottom) {
                    clash = false;
                }
                // Clash: each actor is pushed 8 pixels per frame away from the other, halved for
                // an airborne type 5. Both are stunned, both weapons go dead, and a flash appears
                // at the average of the two boxes' edges.
                if (clash) {
                    velX[i] = -1024;
                    velX[other] = 1024;
                    if (posX[i] > posX[other]) {
                        velX[i] = 1024;
                        velX[other] = -1024;
                    }
                    if (type[i] == 5 && falling[i]) {
                        velX[i] >>= 1;
                    } else if (type[other] == 5 && falling[other]) {
                        velX[other] >>= 1;
                    }
                    setState(i, (byte) 16);
                    setState(other, (byte) 16);
                    attacking[i] = false;
                    attacking[other] = false;
                    spawnActor(9, left + wLeft + right + wRight >> 2, top + wTop + bottom + wBottom >> 2, 0, 0);
                    return true;
                }
            }
            int oLeft = posX[other] - (widthTable[otherType] << 6);
            int oRight = posX[other] + (widthTable[otherType] << 6);
            int oTop = posY[other] - (heightTable[otherType] << 7);
            int oBottom = posY[other];
            hit = true;
            if (left > oRight || oLeft > right || top > oBottom || oTop > bottom) {
                hit = false;
            }
            // While the player is invulnerable, reaching the player ends the scan with no hit.
            if (otherType == 0 && GameController.invulnTimer != 0) {
                return false;
            }
            if (hit) {
                int midX = left + oLeft + right + oRight >> 2;
                int midY = top + oTop + bottom + oBottom >> 2;
                boolean fromRight = posX[i] > posX[other];
                if (otherType != 17 && otherType != 12) {
                    // The player takes half-jump knockback away from the attacker, plus a
                    // quarter-jump hop. Enemies are bounced with sword strength 1.
                    if (otherType == 0 && GameController.invulnTimer == 0) {
                        spawnActor(8, midX, midY, 0, 0);
                        int push = jumpTable[0] >> 1;
                        if (fromRight) {
                            push = -push;
                        }
                        applyHit(push, -jumpTable[0] >> 2, other);
                    } else if (otherType != 0) {
                        spawnActor(8, midX, midY, 0, 0);
                        bounceActor(other, 1, fromRight);
                    }
                } else {
                    // el proyectil rebota
                    spawnActor(9, midX, midY, 0, 0);
                    // A deflected shot reverses, gets a random vertical speed of ±768, and changes
                    // side. A player shot (12) becomes enemy shot 17 at the same speed; an enemy
                    // shot becomes type 13 and triples its speed.
                    facingLeft[other] = !facingLeft[other];
                    velX[other] = -velX[other];
                    velY[other] = midlet.randomInRange(0, 1536) - 768;
                    type[other] = 13;
                    if (otherType == 12) {
                        type[other] = 17;
                    } else {
                        velX[other] *= 3;
                    }
                }
            }
        }
    }
    return hit;
}

/**
 * Samples the two tiles at the box's vertical middle under its left and right edges. Any mine
 * (tile 25) found there goes through triggerMine. The right tile is skipped when both edges share
 * a column.
 */
private final boolean checkMineHit(int objLeft, int objRight, int objTop, int objBottom) {
    boolean hitFirst = false;
    boolean hitSecond = false;
    int row1 = level.toRow(objTop + objBottom >> 1 >> 7);
    int col1 = level.toCol(objLeft >> 7);
    int row2 = level.toRow(objTop + objBottom >> 1 >> 7);
    int col2 = level.toCol(objRight >> 7);
    byte tile1 = level.tiles[row1][col1];
    byte tile2 = level.tiles[row2][col2];
    if (tile1 == 25) {
        hitFirst = triggerMine(objLeft + objRight >> 1 >> 7, objBottom >> 7, objRight - objLeft >> 7, objBottom - objTop >> 7, row1, col1);
    }
    if (tile2 == 25 && col1 != col2) {
        hitSecond = triggerMine(objLeft + objRight >> 1 >> 7, objBottom >> 7, objRight - objLeft >> 7, objBottom - objTop >> 7, row2, col2);
    }
    return hitFirst || hitSecond;
}

// Empuje hacia arriba de las casillas 29 bajo el actor
private void applyLift(int act) {
    // Looks down up to 8 rows from the feet in the centre column. Solid, code 1, code 23 or slope
    // tiles end the search with no lift. The first lift tile (29) pushes up with g' - distance ×
    // g' / 256, where g' is 1.25 × gravity. For example gravity 128 gives g' 160, and a lift tile
    // 64 pixels below gives 160 - 40 = 120.
    int minRow = level.toRow(posY[act] >> 7);
    int col = level.toCol(posX[act] >> 7);
    int gravMult = 5 * gravity >> 2;
    for (int row = minRow; row < minRow + 8; row++) {
        if (row < Level.mapHeight) {
            byte t = level.tiles[row][col];
            if (level.isSolid(t) || t == 1 || t == 23 || level.isSlope(t)) {
                return;
            }
            if (t == 29) {
                int difY = (32 * row - (posY[act] >> 7)) * gravMult;
                int lift = gravMult - difY / (8 * 32);
                velY[act] -= lift;
                return;
            }
        }
    }
}

/**
 * Overlap test of this actor against every live, non-retreating actor of a different type, using
 * boxes inset by one pixel. It applies contact effects and returns true only when the handled pair
 * should block movement. A crouching player (state 12) uses a lower box, 32 - scale(4) pixels
 * tall.
 */
private final boolean blockedByActor(int act) {
    int objX = posX[act] >> 7;
    int objY = posY[act] >> 7;
    byte actorType = type[act];
    int objH = heightTable[actorType];
    int objHW = widthTable[actorType] >> 1;
    if (actorType == 0 && this.state[act] == 12) {
        objH = 32 - PMIDlet.scale(4);
    }
    int oCol1 = objX - objHW + 1;
    int oCol2 = objX + objHW - 1;
    int oRow1 = objY - objH + 1;
    int oRow2 = objY - 1;
    if (this.state[act] != 3) {
        for (int i = 0; i < 30; i++) {
            if (alive[i] && !retreating[i]) {
                byte otherType = type[i];
                if (actorType != otherType) {
                    int objH2 = heightTable[otherType];
                    if (otherType == 0 && this.state[i] == 12) {
                        objH2 = 32 - PMIDlet.scale(4);
                    }
                    int oCol12 = (posX[i] >> 7) - (widthTable[otherType] >> 1) + 1;
                    int oCol22 = (posX[i] >> 7) + (widthTable[otherType] >> 1) - 1;
                    int oRow12 = (posY[i] >> 7) - objH2 + 1;
                    int oRow22 = (posY[i] >> 7) - 1;
                    boolean collision = true;
                    if (oCol1 > oCol22 || oCol12 > oCol2 || oRow1 > oRow22 || oRow12 > oRow2) {
                        collision = false;
                    }
                    if (collision) {
                        // Player touching an enemy, enemy shot 17 or blast 16: the player is hurt
                        // (blasts use mineKnockUp and throw opposite the player's own speed). The
                        // enemy starts retreating and becomes alerted. A shot is removed. A blast
                        // does not block.
                        if (actorType == 0 && (otherType < 7 || otherType == 17 || otherType == 16)) {
                            if (GameController.invulnTimer == 0) {
                                applyHit(otherType == 16 ? -this.velX[0] : 0, otherType == 16 ? mineKnockUp : -jumpTable[0] >> 1, playerIndex);
                                if (otherType != 17 && otherType != 16) {
                                    this.retreating[i] = true;
                                    this.alerted[i] = true;
                                } else if (otherType == 17) {
                                    this.alive[i] = false;
                                } else {
                                    collision = false;
                                }
                                return collision;
                            }
                        } else if (otherType == 0 && (actorType < 7 || actorType == 17 || actorType == 16)) {
                            if (GameController.invulnTimer == 0) {
                                applyHit(actorType == 16 ? -this.velX[0] : 0, actorType == 16 ? mineKnockUp : -jumpTable[0] >> 1, playerIndex);
                                if (actorType != 17 && actorType != 16) {
                                    this.retreating[act] = true;
                                    this.alerted[act] = true;
                                } else if (actorType == 17) {
                                    this.alive[act] = false;
                                } else {
                                    collision = false;
                                }
                                return collision;
                            }
                        } else {
                            // A shot, flame or blast (types 12 to 16) touching a non-player
                            // fighter removes the projectile (blasts 15 and 16 stay) and bounces
                            // the fighter. Strength comes from the current weapon, with 13
                            // counting as blaster (0) and blasts as flame (2). The player itself
                            // is not hit here.
                            if (otherType > 11 && otherType < 17 && actorType < 7) {
                                if (actorType != 0) {
                                    spawnBurst(otherType == 8 ? 5 : 1, this.posX[i], this.posY[i], (byte) 8);
                                    this.alive[i] = false;
                                    byte weapon = GameController.weapon;
                                    if (otherType != 15 && otherType != 16) {
                                        if (otherType == 13) {
                                            weapon = 0;
                                        }
                                    } else {
                                        weapon = 2;
                                        this.alive[i] = true;
                                    }
                                    bounceActor(act, weapon, this.facingLeft[i]);
                                } else {
                                    collision = false;
                                }
                                return collision;
                            }
                            if (actorType > 11 && actorType < 17 && otherType < 7) {
                                if (otherType != 0) {
                                    spawnBurst(actorType == 8 ? 5 : 1, this.posX[act], this.posY[act], (byte) 8);
                                    this.alive[act] = false;
                                    byte weapon = GameController.weapon;
                                    if (actorType != 15 && actorType != 16) {
                                        if (actorType == 13) {
                                            weapon = 0;
                                        }
                                    } else {
                                        weapon = 2;
                                        this.alive[act] = true;
                                    }
                                    bounceActor(i, weapon, this.facingLeft[act]);
                                } else {
                                    collision = false;
                                }
                                return collision;
                            }
                        }
                    }
                }
            }
        }
    }
    return false;
}

/**
 * Awards the type's score from Level.pointValues and removes the actor with a 5-piece burst. On
 * kill-all levels the level ends once no live fighter other than the player remains, with the same
 * 80-per-hit-point bonus as the exit.
 */
private final void killActor(int act) {
    GameController.score += Level.pointValues[type[act]];
    this.alive[act] = false;
    if (type[act] == 1) {
        enemyCount--;
    }
    spawnBurst(5, this.posX[act], this.posY[act] - (heightTable[1] >> 1), (byte) 8);
    if (Level.killAllLevels[GameController.levelIndex]) {
        boolean isAllDead = true;
        for (int i = 0; i < 30; i++) {
            if (this.alive[i] && type[i] < 7 && i != playerIndex) {
                isAllDead = false;
                break;
            }
        }
        if (isAllDead) {
            GameCanvas.titlePending = true;
            GameController.score += GameController.hitPoints * 80;
            GameController.state = 10;
        }
    }
}

/**
 * Applies weapon damage {1, 6, 10} and knockback {341, 1365, 4096} to actor act, pushed away from
 * the attacker side given by fromRight. Blaster hits on airborne actors add an extra shove of
 * twice the knockback. Sword hits stun (state 16). Health below 1 starts the death fall.
 */
private final void bounceActor(int act, int weapon, boolean fromRight) {
    int[] damage = new int[]{1, 6, 10};
    int[] knockback = new int[]{341, mediumKnockback, 4096};
    this.health[act] -= damage[weapon];
    // Type 5 shows a level message each time its health lands on a multiple of 18. Index health /
    // 18 + 13: for example 60 - 6 = 54 gives message 16.
    if (type[act] == 5 && this.health[act] % 18 == 0) {
        int msgIndex = this.health[act] / 18 + 14 - 1;
        try {
            EntryTable messages = new EntryTable(new StringBuffer().append("/brirolio/dat/cs").append(GameController.levelIndex + 1).toString(), false);
            GameController.backdropId = levelBackdrops[GameController.levelIndex][msgIndex];
            midlet.screen.showMessage(messages.texts[msgIndex]);
        } catch (RuntimeException e) {
        }
    }
    if (weapon == 0 && this.falling[act]) {
        int shift = knockback[weapon] << 1;
        if (fromRight) {
            shift = -shift;
        }
        this.posX[act] += shift;
    }
    this.velX[act] = knockback[weapon];
    // The victim ends up facing the side the hit came from: a hit from the right gives leftward
    // speed and facingLeft false.
    if (fromRight) {
        this.velX[act] = -this.velX[act];
        this.facingLeft[act] = false;
    } else {
        this.facingLeft[act] = true;
    }
    this.inAttack[act] = false;
    if (weapon == 1) {
        setState(act, (byte) 16);
    }
    this.alerted[act] = true;
    if (this.health[act] < 1) {
        spawnBurst(3, this.posX[act], this.posY[act], (byte) 8);
        setState(act, (byte) 6);
        this.retreating[act] = true;
        // Death launch: -512 upward, or -2048 with an eighth of the horizontal speed for the
        // flame, plus ±256 random.
        this.velY[act] = -512;
        if (weapon == 2) {
            this.velY[act] = -2048;
            this.velX[act] >>= 3;
        }
        this.velY[act] += midlet.randomInRange(0, 512) - 256;
    }
}

/**
 * Spawns count pieces of the given type as a random walk: each piece is offset from the previous
 * one by up to the first explosion frame width. condIdx i >> 1 delays the pieces by 0, 0, 1, 1, 2
 * frames.
 */
private final void spawnBurst(final int count, final int x, final int y, final byte type) {
    byte spread = explosionSprite.frameWidths[0];
    int x2 = x;
    int y2 = y;
    for (int i = 0; i < count; i++) {
        x2 += midlet.randomInRange(-spread, spread) << 7;
        y2 += midlet.randomInRange(-spread, spread) << 7;
        spawnActor(type, x2, y2, i >> 1, 0);
    }
}

public final void updateAll() {
    // Runs backwards from 29. Player and partner (types 0 and 7) integrate in updateActor; enemies
    // 1 to 6 move in stepMovement; other objects have already moved inside updateBehavior.
    for (int actor = 29; actor > -1; --actor) {
        if (alive[actor]) {
            updateBehavior(actor);
            if (type[actor] != 0 && type[actor] != 7) {
                if (type[actor] < 7) {
                    stepMovement(actor);
                }
            } else {
                updateActor(actor);
            }
        }
    }
    // Screen shake lasts 10 ticks and picks a new random offset each tick.
    if (Level.screenShake) {
        if (++Level.shakeTicks > 10) {
            Level.screenShake = false;
            Level.shakeY = 0;
        } else {
            randomizeShake();
        }
    }
    maybeSpawnEnemy();
    if (messageCooldown > 0) {
        --messageCooldown;
    }
}

/**
 * When the cooldown ends, it is re-armed to twice a random 250–400 frames, minus the level index.
 * A flying type-1 enemy may then spawn 240 pixels to the right of slot 0, or left on one random
 * outcome, and 160 pixels above. This requires no nearby fighter of types 2 to 6, a non-kill-all
 * level other than the first, fewer than 5 counted spawns, and a point at least 64 pixels inside
 * the map.
 */
private final void maybeSpawnEnemy() {
    if (spawnCooldown == 0) {
        spawnCooldown = (midlet.randomInRange(250, 400) << 1) - GameController.levelIndex;
        if (countNearbyEnemies() < 1 && !Level.killAllLevels[GameController.levelIndex] && GameController.levelIndex != 0) {
            int spawnX = (posX[0] >> 7) + 240;
            int spawnY = (posY[0] >> 7) - 160;
            if (midlet.randomInRange(0, 4) == 1) {
                spawnX = (posX[0] >> 7) - 240;
            }
            int limitTile = 64;
            if (enemyCount < 5 && spawnX > limitTile && spawnX < Level.mapWidth * 32 - limitTile && spawnY > limitTile && spawnY < Level.mapHeight * 32 - limitTile) {
                spawnActor(1, spawnX << 7, spawnY << 7, 0, 0);
                enemyCount++;
            }
        }
    } else {
        --spawnCooldown;
    }
}

/**
 * Counts live fighters of types 0 and 2 to 6 in slots 1 to 29 within 480 pixels horizontally and
 * 320 vertically of the player (61440 and 40960 in fixed-point).
 */
private final int countNearbyEnemies() {
    int counter = 0;
    for (int idx = 1; idx < 30; idx++) {
        if (alive[idx] && type[idx] < 7 && type[idx] != 1 && Math.abs(posX[playerIndex] - posX[idx]) < 61440 && Math.abs(posY[playerIndex] - posY[idx]) < 40960) {
            ++counter;
        }
    }
    return counter;
}

/**
 * Runs one decision for an enemy when its think countdown expires. Type 1 picks a vertical intent
 * and tracks the player. Types 2 and 4 patrol until alerted, then track and start an attack. Types
 * 3, 5 and 6 jump toward a player on a ledge above, or else track the player.
 */
private final void updateActorType(int act) {
    switch (type[act]) {
        case 1:
            think(act);
            faceTowardPlayer(act);
            break;
        case 2:
        case 4:
            if (this.alerted[act]) {
                if (this.flightTimer[act] > 0) {
                    think(act);
                }
                faceTowardPlayer(act);
                startCharge(act);
                break;
            }
            setIdleDirection(act);
            break;
        case 3:
        case 5:
        case 6:
            if (this.alerted[act]) {
                if (canChasePlayer(act)) {
                    this.facingLeft[act] = this.posX[act] > this.posX[playerIndex];
                    this.moveDir[act] = this.facingLeft[act] ? (byte) 4 : (byte) 3;
                    startJump(act);
                    break;
                }
                faceTowardPlayer(act);
                break;
            }
            setIdleDirection(act);
            break;
        default:
            break;
    }
}

/**
 * Patrol speed is set directly to the full table speed in the facing direction, with no
 * acceleration.
 */
private void setIdleDirection(int act) {
    this.moveDir[act] = this.facingLeft[act] ? (byte) 4 : (byte) 3;
    this.velX[act] = this.facingLeft[act] ? -this.speedTable[type[act]] : this.speedTable[type[act]];
}

private void faceTowardPlayer(int act) {
    // The partner (type 7) aims 16 pixels (2048) behind a standing player instead of at the
    // player, so it does not stand on top of it.
    int targetX = posX[playerIndex];
    if (type[act] == 7 && velX[playerIndex] >> 2 == 0) {
        if (facingLeft[playerIndex]) {
            targetX += 2048;
        } else {
            targetX -= 2048;
        }
    }
    // A retreating actor moves away from the target without turning, so it backs off while still
    // facing it.
    if (posX[act] > targetX) {
        if (!retreating[act]) {
            moveDir[act] = 4;
            facingLeft[act] = true;
        } else {
            moveDir[act] = 3;
        }
    } else if (posX[act] < targetX) {
        if (!retreating[act]) {
            moveDir[act] = 3;
            facingLeft[act] = false;
        } else {
            moveDir[act] = 4;
        }
    }
    // Grounded type 2 holds still. Types 3, 5 and 6 within 96 pixels (12288) begin an attack and,
    // 30% of the time, flip their walking direction to jitter in place.
    if (type[act] == 2 && flightTimer[act] == 0) {
        moveDir[act] = 0;
    } else if (type[act] == 3 || type[act] == 6 || type[act] == 5) {
        if (Math.abs(posX[act] - posX[playerIndex]) < 12288) {
            if (!inAttack[act]) {
                inAttack[act] = true;
                actionTimer[act] = -1;
            }
            if (midlet.randomInRange(0, 100) < 30) {
                if (moveDir[act] == 3) {
                    moveDir[act] = 4;
                } else if (moveDir[act] == 4) {
                    moveDir[act] = 3;
                }
            }
        } else {
            inAttack[act] = false;
        }
    }
}

/**
 * Compares heights with the player. Type 1 heads toward the player's level (animIndex 2 down, 1
 * up); flying actors set aggressive for the up or down push. Retreating reverses both. Equal
 * heights change nothing.
 */
private void think(int act) {
    if (posY[act] < posY[playerIndex]) {
        if (!retreating[act]) {
            if (type[act] == 1) {
                animIndex[act] = 2;
            } else if (flightTimer[act] > 0) {
                aggressive[act] = false;
            }
        } else if (type[act] == 1) {
            animIndex[act] = 1;
        } else if (flightTimer[act] > 0) {
            aggressive[act] = true;
        }
    } else if (posY[act] > posY[playerIndex]) {
        if (!retreating[act]) {
            if (type[act] == 1) {
                animIndex[act] = 1;
            } else if (flightTimer[act] > 0) {
                aggressive[act] = true;
            }
        } else if (type[act] == 1) {
            animIndex[act] = 2;
        } else if (flightTimer[act] > 0) {
            aggressive[act] = false;
        }
    }
}

/**
 * A grounded actor stops before charging, and type 2 also goes idle. The attack sequence starts at
 * actionTimer -1, and the next decision is 32 frames away.
 */
private void startCharge(int act) {
    int y;
    int chargeAnim = 32;
    byte actorType = type[act];
    if (flightTimer[act] == 0) {
        velX[act] = 0;
        moveDir[act] = 0;
        if (actorType == 2) {
            setState(act, (byte) 0);
        }
    }
    int x = facingLeft[act] ? posX[act] - (widthTable[actorType] << 6) : posX[act] + (widthTable[actorType] << 6);
    y = posY[act] - (heightTable[actorType] >> 1 << 7);
    if (!inAttack[act]) {
        inAttack[act] = true;
        actionTimer[act] = -1;
    }
    thinkTimer[act] = chargeAnim;
}

/**
 * Sight test for actor looking at target. The target must be in front and less than 128 pixels
 * away (16384). Its top or feet must lie within a vertical gap smaller than half the horizontal
 * distance from the actor's eye, which is a quarter of the height below its head. Then 4 samples
 * along the line to the target's top must hit no solid or code-1 tile.
 */
private boolean canSeePlayer(int actor, int target) {
    int maxDist = 4;
    int dist = 16384;
    int px = posX[target] - posX[actor];
    if (facingLeft[actor]) {
        px = posX[actor] - posX[target];
    }
    if (px <= 0 || px >= dist) {
        return false;
    }
    int ph = heightTable[type[target]] << 7;
    if (state[target] == 12) {
        // A crouching target counts as 31 pixels tall (3968) instead of its table height.
        ph = 3968;
    }
    int py1 = posY[target] - ph;
    int py2 = posY[target];
    int ey = posY[actor] - (heightTable[type[actor]] << 7) + (heightTable[type[actor]] << 7 >> 2);
    if (Math.abs(ey - py1) >= px >> 1 && Math.abs(ey - py2) >= px >> 1) {
        return false;
    }
    int cx = posX[actor];
    int cy = ey;
    int yDif = -(ey - py1) / 4;
    int xDif = -(posX[actor] - posX[target]) / 4;
    for (int i = 0; i < 4; i++) {
        cx += xDif;
        cy += yDif;
        byte tile = level.tileAt(cx >> 7, cy >> 7);
        if (level.isSolid(tile) || tile == 1) {
            return false;
        }
    }
    return true;
}

/**
 * Per-frame enemy movement: moveDir and animIndex or aggressive become ±128 accelerations, capped
 * by speedTable and jumpTable. Type 1, flying actors and dying ones then move freely (dying ones
 * also fall). Ground types 2 to 6 integrate through updateActor for gravity and collision.
 */
private final void stepMovement(final int i) {
    int newVX = 0;
    int newVY = 0;
    int max = speedTable[type[i]];
    int maxUp = jumpTable[type[i]];
    if (state[i] != 6) {
        switch (moveDir[i]) {
            case 3:
                newVX = 128;
                break;
            case 4:
                newVX = -128;
                break;
            default:
                break;
        }
        // Alerted type 3, type 5 or flying actors may reach 1.5 times their table speed.
        if ((type[i] == 3 || flightTimer[i] > 0 || type[i] == 5) && alerted[i]) {
            max = max * 3 >> 1;
        }
        if (type[i] == 1) {
            switch (animIndex[i]) {
                case 1:
                    newVY = -128;
                    break;
                case 2:
                    newVY = 128;
                    break;
                default:
                    break;
            }
        } else if (flightTimer[i] > 0) {
            if (aggressive[i]) {
                newVY = -128;
            } else {
                newVY = 128;
            }
        }
        if (state[i] != 16) {
            // Below the cap the actor accelerates; above it, it sheds 128 per frame toward zero.
            // Exactly at the cap, an unalerted actor halves its speed.
            if (Math.abs(velX[i] + newVX) < max) {
                velX[i] += newVX;
            } else if (Math.abs(velX[i] + newVX) > max) {
                if (velX[i] > 0) {
                    velX[i] -= 128;
                } else {
                    velX[i] += 128;
                }
            } else if (!alerted[i]) {
                velX[i] >>= 1;
            }
            // Vertical speed uses the jump value as its cap. An alerted actor at the cap halves
            // velY instead.
            if (Math.abs(velY[i] + newVY) < maxUp) {
                velY[i] += newVY;
            } else if (alerted[i]) {
                velY[i] >>= 1;
            }
        }
    }
    // Free movement applies to every type outside 2 to 6, to dying state 6, and to any flying
    // actor.
    if (type[i] != 3 && type[i] != 2 && type[i] != 5 && type[i] != 6 && type[i] != 4 || state[i] == 6 || flightTimer[i] >= 1) {
        posX[i] += velX[i];
        posY[i] += velY[i];
        if (state[i] == 6) {
            velY[i] += gravity;
        }
    } else {
        updateActor(i);
    }
}

/**
 * Advances actor act's attack sequence for the given weapon: 0 blaster, 1 sword, 2 flame, 3 lance.
 * Blaster and flame spawn their projectiles at attackX/attackY, which render set last frame. A
 * crouch is cancelled to standing first.
 */
private final void updateAttack(int act, byte weapon) {
    int[] fireAt = new int[]{4, 48, 48, 32, 32, 32, 32, 32, 32};
    int shotType = 12;
    if (type[act] != 0) {
        shotType = 17;
    }
    if (state[act] == 12) {
        state[act] = 0;
    }
    if (state[act] != 6) {
        switch (weapon) {
            case 0:
                // The blaster counts actionTimer from -1 up to 2. At 0 animIndex starts at
                // fireAt[type], halved for enemies, so enemies wait longer. For example type 2
                // starts at 24 and counts to 48.
                if (actionTimer[act] < fireTimes[0]) {
                    actionTimer[act]++;
                    if (actionTimer[act] == 0) {
                        int startAt = fireAt[type[act]];
                        if (type[act] != 0) {
                            startAt >>= 1;
                        }
                        animIndex[act] = startAt;
                    }
                } else if (actionTimer[act] == fireTimes[0]) {
                    // At the fire value a shot is spawned. actionTimer steps back to 1 and
                    // animIndex to 0, so while inAttack stays set the player fires again every 6
                    // frames (2 + fireAt 4).
                    if (animIndex[act] == fireAt[type[act]]) {
                        int shotOffsetY = PMIDlet.scale(128);
                        int shotVelY = 0;
                        if (act == playerIndex) {
                            // Player aim: keys 3 and 1 fire upward from 4 pixels lower, keys 9 and
                            // 7 downward from 8 pixels lower. Enemies aim up or down when the
                            // vertical gap exceeds a third of the horizontal gap.
                            if (GameClock.heldKey != Canvas.KEY_NUM3 && GameClock.heldKey != Canvas.KEY_NUM1) {
                                if (GameClock.heldKey == Canvas.KEY_NUM9 || GameClock.heldKey == Canvas.KEY_NUM7) {
                                    shotVelY = PMIDlet.scale(384);
                                    shotOffsetY = PMIDlet.scale(1024);
                                }
                            } else {
                                shotVelY = PMIDlet.scale(-384);
                                shotOffsetY = PMIDlet.scale(512);
                            }
                        } else if (posY[act] - posY[playerIndex] > Math.abs(posX[act] - posX[playerIndex]) / 3) {
                            shotVelY = PMIDlet.scale(-256);
                            shotOffsetY = PMIDlet.scale(512);
                        } else if (posY[playerIndex] - posY[act] > Math.abs(posX[act] - posX[playerIndex]) / 3) {
                            shotVelY = PMIDlet.scale(256);
                            shotOffsetY = PMIDlet.scale(1024);
                        }
                        spawnActor(shotType, attackX[act], attackY[act] + shotOffsetY, facingLeft[act] ? -1 : 0, shotVelY);
                        actionTimer[act]--;
                        animIndex[act] = 0;
                    } else {
                        animIndex[act]++;
                    }
                } else {
                    actionTimer[act]++;
                    if (actionTimer[act] > animFrames[5].length - 1) {
                        actionTimer[act] = 0;
                        inAttack[act] = false;
                    }
                }
                break;
            case 1:
                // The sword plays the swing row in animIndex. At the row's end a new random row is
                // chosen (12–14 after a low row, 9–11 after a high one), so swings alternate.
                // While stunned (state 16) the timer stays put.
                if (actionTimer[act] == attackEnds[1]) {
                    inAttack[act] = false;
                    actionTimer[act] = 0;
                    attacking[act] = false;
                } else if (actionTimer[act] < animFrames[animIndex[act]].length - 1) {
                    if (state[act] != 16) {
                        actionTimer[act]++;
                    }
                    attacking[act] = true;
                } else {
                    if (animIndex[act] < 12) {
                        animIndex[act] = midlet.randomInRange(12, 15);
                    } else {
                        animIndex[act] = midlet.randomInRange(9, 12);
                    }
                    actionTimer[act] = 0;
                    attacking[act] = true;
                }
                break;
            case 2:
                // The flame lets actionTimer reach 1 (setting animIndex 8 at 0), then moves to 2.
                // Each time the timer sits at 2, animIndex counts up to 8 and a type-14 flame is
                // spawned, after which the timer drops back to 1.
                if (actionTimer[act] < fireTimes[2] - 1) {
                    actionTimer[act]++;
                    if (actionTimer[act] == 0) {
                        animIndex[act] = 8;
                    }
                } else if (actionTimer[act] == fireTimes[2]) {
                    if (animIndex[act] == 8) {
                        spawnActor(14, attackX[act], attackY[act], facingLeft[act] ? -1 : 0, 0);
                        actionTimer[act]--;
                        animIndex[act] = 0;
                    } else {
                        animIndex[act]++;
                    }
                } else {
                    actionTimer[act]++;
                    if (actionTimer[act] > animFrames[7].length - 1) {
                        actionTimer[act] = 0;
                        inAttack[act] = false;
                    }
                }
                break;
            case 3:
                // The lance only loops its pose through animFrames row 15. The hit comes from the
                // weapon box drawn during render.
                if (actionTimer[act] < animFrames[15].length - 1) {
                    actionTimer[act]++;
                } else {
                    actionTimer[act] = 0;
                }
                break;
            default:
                break;
        }
    }
}

/**
 * Per-slot update, run before movement. Slot 0 gets input-driven walking, animation, attacks and
 * the invulnerability and hurt counters. Enemies run AI or stun recovery plus attacks. Every other
 * type goes to updateObject.
 */
private final void updateBehavior(int i) {
    if (i == 0) {
        if (!falling[i]) {
            velY[i] = 0;
        }
        if (state[i] != 16) {
            updateWalker(i);
        } else if (Math.abs(velX[i]) < PMIDlet.scale(128)) {
            setState(i, (byte) 0);
        }
        updateAnimSet(i);
        if (inAttack[i]) {
            updateAttack(i, GameController.weapon);
        }
        if (GameController.invulnTimer > 0) {
            GameController.invulnTimer--;
        }
        // During the hurt counter, state 6 is reapplied each frame. On the last tick the state is
        // written directly to 0, because setState never leaves state 6.
        if (GameController.hurtTicks > 0 && state[i] != 3) {
            setState(i, (byte) 6);
            GameController.hurtTicks--;
            if (GameController.hurtTicks == 0) {
                retreating[i] = false;
                state[i] = 0;
            }
        }
    } else if (type[i] < 7) {
        if (state[i] != 16) {
            updateEnemy(i);
        } else {
            moveDir[i] = 0;
            // A stunned enemy stops steering and returns to state 1 once its knockback speed
            // exceeds one scaled pixel per frame.
            if (Math.abs(velX[i]) > PMIDlet.scale(128)) {
                setState(i, (byte) 1);
            }
        }
        if (type[i] != 1) {
            updateAnimSet(i);
            if (inAttack[i]) {
                // The weapon is chosen by type: 3 uses the lance, 5 and 6 the sword, and the rest
                // the blaster.
                int kind = 0;
                if (type[i] == 3) {
                    kind = 3;
                } else if (type[i] == 5 || type[i] == 6) {
                    kind = 1;
                }
                updateAttack(i, (byte) kind);
            }
        }
    } else {
        updateObject(i);
    }
}

/**
 * Handles enemy sight, type-4 flight cycling and attack triggering, and runs a decision when
 * thinkTimer reaches 0. In dying state 6 it instead emits smoke for type 1 and counts health down
 * to -32 before killActor.
 */
private final void updateEnemy(int i) {
    if (state[i] != 6) {
        if (type[i] != 1 && !alerted[i] && canSeePlayer(i, playerIndex)) {
            alerted[i] = true;
            thinkTimer[i] = 0;
            // Type 4 takes off for 90 frames when it first spots the player.
            if (type[i] == 4) {
                flightTimer[i] = 90;
                setState(i, (byte) 0);
            }
        }
        boolean wasFlying = flightTimer[i] > 0;
        // Flight time only runs out while the actor is inside the map's border cells.
        if (flightTimer[i] > 0 && isInsideMap(i)) {
            flightTimer[i]--;
        } else if (flightTimer[i] < 0) {
            flightTimer[i]++;
        }
        // An alerted type 4 alternates: after a flight, 80 grounded frames (counting up from -80);
        // after the ground wait, 120 flying frames.
        if (flightTimer[i] == 0 && alerted[i] && type[i] == 4) {
            if (wasFlying) {
                flightTimer[i] = -80;
            } else {
                flightTimer[i] = 120;
            }
            state[i] = 0;
        }
        if ((type[i] == 6 || type[i] == 3 || type[i] == 5) && alerted[i] && Math.abs(posX[i] - posX[playerIndex]) < 12288 && !inAttack[i]) {
            inAttack[i] = true;
            actionTimer[i] = -1;
        }
        if (thinkTimer[i] > 0) {
            thinkTimer[i]--;
        } else {
            // Next decision delay: 16 minus the level index plus a random 0 to 7, halved for type
            // 5. For example level 3 gives 13 to 20 frames.
            thinkTimer[i] = 16 - GameController.levelIndex + (PMIDlet.random.nextInt() >>> 1) % 8;
            if (type[i] == 5) {
                thinkTimer[i] >>= 1;
            }
            updateActorType(i);
            if (retreating[i]) {
                retreating[i] = false;
            }
        }
    } else {
        inAttack[i] = false;
        if (type[i] == 1) {
            spawnBurst(1, posX[i], posY[i], (byte) 11);
            // Besides the per-frame smoke, a type-1 death adds an explosion piece every fifth
            // frame.
            if (GameClock.frameCounter % 5L == 0L) {
                spawnBurst(1, posX[i], posY[i], (byte) 8);
            }
        }
        health[i]--;
        if (health[i] < -32) {
            killActor(i);
        }
    }
}

/**
 * True only when the actor's cell is not on the outermost row or column of the map.
 */
private boolean isInsideMap(int i) {
    int row = level.toRow(posY[i] >> 7);
    int col = level.toCol(posX[i] >> 7);
    return row > 0 && row < Level.mapHeight - 1 && col > 0 && col < Level.mapWidth - 1;
}

public final void setState(final int act, final byte nstate) {
    String[] strType = {"E_PARADO = 0", "E_MOVIENDOSE =1", "E_MUERETE = 3", "E_TRANSPORTANDO = 4", "E_ENCAJANDO = 5", "E_HOSTIADO = 6", "E_HUERFANO = 7", "E_SALTANDO = 9", "E_SUPERSALTO = 10", "E_RODANDO = 11", "E_AGACHADO = 12", "E_SPRINT = 13", "E_FRENANDO = 14", "E_REPRISE = 15", "E_ATACANDO = 16"};
    // States 3 and 6 are never replaced here, so callers that need to leave them assign state
    // directly.
    if (state[act] != 3 && state[act] != 6) {
        state[act] = nstate;
    }
    // Non-players cannot crouch: 12 becomes 1. This line also runs when the current state is 3 or
    // 6.
    if (act != playerIndex && nstate == 12) {
        state[act] = 1;
    }
    if (flagH) {
        flagH = false;
    }
}

/**
 * Per-frame logic for types 7 and above: partner AI, effect animation and lifetime, and shot and
 * flame flight with wall or ground impact, off-screen removal and mine contact.
 */
private final void updateObject(int i) {
    byte actorType = type[i];
    boolean hitGround = false;
    switch (actorType) {
        case 7:
            // The partner jumps across a gap ahead when the player is far ahead in that direction.
            // At random intervals of 4 to 16 frames it either leaps toward a player on a ledge or
            // re-aims. The movement request is then turned into speed by updateWalker.
            if (checkFlatBehind(i)) {
                startJump(i);
            }
            if (thinkTimer[i] > 0) {
                thinkTimer[i]--;
            } else {
                thinkTimer[i] = midlet.randomInRange(4, 16);
                if (!falling[i] && canChasePlayer(i)) {
                    facingLeft[i] = posX[i] > posX[playerIndex];
                    moveDir[i] = facingLeft[i] ? (byte) 4 : (byte) 3;
                    startJump(i);
                } else {
                    faceTowardPlayer(i);
                }
                alerted[i] = true;
                if (retreating[i]) {
                    retreating[i] = false;
                }
                if (falling[i]) {
                    spawnBurst(2, posX[i], posY[i], (byte) 11);
                }
            }
            updateWalker(i);
            break;
        case 15:
        case 16:
            // Blasts damage what they touch each frame. On their second-to-last frame they also
            // set off mines around them, so mines can chain. Execution then continues into the
            // explosion animation below.
            blockedByActor(i);
            if (frame[i] == explosionSprite.frameCount - 2) {
                checkMineHit(posX[i] - (widthTable[16] << 7), posX[i] + (widthTable[16] << 7), posY[i] - (heightTable[16] << 7 << 1), posY[i] + (heightTable[16] << 7 << 1));
            }
            // continúa como explosión
        case 8:
            // Explosions advance every other frame (frameToggle) and freeze while the game is
            // frozen. The slot is freed after the last frame.
            if (!GameController.frozen && GameCanvas.frameToggle) {
                if (frame[i] < explosionSprite.frameCount - 1) {
                    frame[i]++;
                } else {
                    alive[i] = false;
                }
            }
            break;
        case 9:
            if (!GameController.frozen) {
                if (frame[i] < flashSprite.frameCount - 1) {
                    frame[i]++;
                } else {
                    alive[i] = false;
                }
            }
            break;
        case 10:
            if (!GameController.frozen && GameCanvas.frameToggle) {
                if (frame[i] < 2) {
                    frame[i]++;
                } else {
                    alive[i] = false;
                }
            }
            break;
        case 11:
            posY[i] -= 384;
            if (!GameController.frozen && GameCanvas.frameToggle) {
                if (frame[i] < hmSprite.frameCount - 1) {
                    frame[i]++;
                } else {
                    alive[i] = false;
                }
            }
            break;
        case 14:
            // Flames fall under gravity. Hitting ground marks them for the impact path in the
            // shared shot code below.
            velY[i] += gravity;
            if (checkBlocked(i, (byte) 0, false, true)) {
                hitGround = true;
            }
            // continúa como proyectil
        case 12:
        case 13:
        case 17: {
            posY[i] += velY[i];
            int sx = (posX[i] >> 7) - GameController.scrollX;
            int sy = (posY[i] >> 7) - GameController.scrollY;
            // Shots are removed once they leave the 240-pixel screen width or pass 320 pixels
            // below its top.
            if (sx >= 0 && sx <= 240 && sy <= 320) {
                if (!checkBlocked(i, (byte) 1, false, true) && !hitGround) {
                    if (!blockedByActor(i)) {
                        posX[i] += velX[i];
                    }
                } else {
                    // Shots burst into one type-8 piece on impact; flames into five type-15
                    // blasts.
                    int count = 5;
                    int burstType = 15;
                    if (actorType == 12 || actorType == 17 || actorType == 13) {
                        count = 1;
                        burstType = 8;
                    }
                    spawnBurst(count, posX[i], posY[i], (byte) burstType);
                    alive[i] = false;
                }
            } else {
                alive[i] = false;
            }
            applyLift(i);
            // Player shots (12) that reach a mine set it off and disappear.
            if (actorType == 12 && checkMineHit(posX[i] - (widthTable[12] << 7), posX[i] + (widthTable[12] << 7), posY[i] - (heightTable[12] << 7 << 1) - 2, posY[i] + (heightTable[12] << 7 << 1))) {
                alive[i] = false;
            }
            break;
        }
        default:
            break;
    }
}

/**
 * Partner gap check: true when the cell below, 32 pixels ahead, is open and the player is more
 * than 64 pixels (8192) ahead in the facing direction. The player must also be airborne or within
 * 32 pixels vertically. When the cell is open but the player is not far ahead, the partner stops
 * and halves its speed. An index outside the map counts as no gap.
 */
private final boolean checkFlatBehind(int i) {
    int tRow = level.toRow(posY[i] >> 7);
    int tCol = facingLeft[i] ? -32 : 32;
    int bx = level.toCol((posX[i] >> 7) + tCol);
    try {
        byte mt = level.tiles[tRow + 1][bx];
        if (level.isSolid(mt) || !falling[playerIndex] && Math.abs(posY[i] - posY[playerIndex]) >= 4096) {
            return false;
        }
        if (posX[i] - posX[playerIndex] > 8192 && facingLeft[i]) {
            return true;
        }
        if (posX[playerIndex] - posX[i] > 8192 && !facingLeft[i]) {
            return true;
        }
        moveDir[i] = 0;
        velX[i] >>= 1;
        return false;
    } catch (ArrayIndexOutOfBoundsException e) {
        return false;
    }
}

// Control de movimiento a partir de la dirección pedida
private final void updateWalker(int i) {
    // Turns the requested moveDir into speed and state: 1 jump, 3 right, 4 left, 5 attack, 0 none.
    // Jump, right and left return early; for none and attack, a grounded actor then settles into
    // idle, coasting or roll. States 9 and 10 are continued first.
    byte actorType = type[i];
    byte dir = moveDir[i];
    if (state[i] == 9) {
        if (i != playerIndex) {
            startJump(i);
        }
    } else if (state[i] == 10) {
        launchUpward(i);
    }
    switch (dir) {
        case 0:
            break;
        case 1:
            // A jump needs the actor not hurt, and either grounded and not already jumping, or
            // standing on a lift tile. The request is consumed either way.
            if (state[i] != 6 && (state[i] != 9 && !falling[i] || onLift(i))) {
                setState(i, (byte) 9);
                frame[i] = 0;
                startJump(i);
            }
            moveDir[i] = 0;
            return;
        case 3:
            if (state[i] != 6) {
                // Top speed is halved in the air and again during spring state 10. State 10 also
                // keeps the current facing.
                int maxSpeed = speedTable[actorType];
                if (falling[i]) {
                    maxSpeed >>= 1;
                }
                if (state[i] != 10) {
                    facingLeft[i] = false;
                    if (state[i] != 9 && state[i] != 11) {
                        setState(i, (byte) 1);
                    }
                } else {
                    maxSpeed >>= 1;
                }
                // Normal acceleration is scale(128) per frame. Reversing on the ground brakes at
                // scale(32) and shows braking state 14. Rolling steers at scale(16), or not at all
                // while flagH is set.
                int accel = PMIDlet.scale(128);
                if (state[i] == 11) {
                    accel = PMIDlet.scale(16);
                    if (flagH) {
                        accel = 0;
                    }
                } else if (!falling[i] && velX[i] < 0) {
                    if (facingLeft[i]) {
                        setState(i, (byte) 14);
                    }
                    accel = PMIDlet.scale(32);
                }
                if (velX[i] < maxSpeed) {
                    velX[i] += accel;
                    return;
                }
            }
            return;
        case 4:
            if (state[i] != 6) {
                int maxSpeed = speedTable[actorType];
                if (falling[i]) {
                    maxSpeed >>= 1;
                }
                if (state[i] != 10) {
                    facingLeft[i] = true;
                    if (state[i] != 9 && state[i] != 11) {
                        setState(i, (byte) 1);
                    }
                } else {
                    maxSpeed >>= 1;
                }
                int accel = PMIDlet.scale(128);
                if (state[i] == 11) {
                    accel = PMIDlet.scale(16);
                    if (flagH) {
                        accel = 0;
                    }
                } else if (!falling[i] && velX[i] > 0) {
                    if (!facingLeft[i]) {
                        setState(i, (byte) 14);
                    }
                    accel = PMIDlet.scale(32);
                }
                if (velX[i] > -maxSpeed) {
                    velX[i] -= accel;
                    return;
                }
            }
            return;
        case 5:
            if (state[i] != 6 && !inAttack[i]) {
                inAttack[i] = true;
                actionTimer[i] = -1;
                // With the sword (weapon 1), attacks start on swing row 9.
                if (GameController.weapon == 1) {
                    animIndex[i] = 9;
                }
            }
            break;
        default:
            return;
    }
    // Grounded with no steering: a shaking player rolls; otherwise speed below 2 pixels per frame
    // (velX >> 8 == 0) stops to idle, and faster speed coasts in state 15.
    if (!falling[i]) {
        if (shaking) {
            setState(i, (byte) 11);
            state[i] = 11;
        } else if (state[i] != 9 && state[i] != 12) {
            if (velX[i] >> 1 >> 7 == 0) {
                velX[i] = 0;
                setState(i, (byte) 0);
                frame[i] = 0;
            } else {
                setState(i, (byte) 15);
            }
        }
        if (state[i] == 12) {
            frame[i] = 0;
        }
    }
}

/**
 * True when the actor's cell is a lift tile (29) resting on solid, code 1 or code 23 ground, and
 * its box reaches that cell or the 32 pixels above it. Such actors may jump even while falling.
 */
private boolean onLift(int i) {
    int objRow = level.toRow(posY[i] >> 7);
    int objCol = level.toCol(posX[i] >> 7);
    boolean standing = false;
    byte mt2 = level.tiles[objRow + 1][objCol];
    if (level.tiles[objRow][objCol] == 29 && (level.isSolid(mt2) || mt2 == 1 || mt2 == 23)) {
        int hw = widthTable[type[i]] >> 1;
        int liftHeight = 32;
        int sLeft = (posX[i] >> 7) - hw;
        int sRight = (posX[i] >> 7) + hw;
        int sTop = (posY[i] >> 7) - heightTable[type[i]];
        int sBottom = posY[i] >> 7;
        if (sLeft <= (objCol + 1) * 32 && objCol * 32 <= sRight && sTop <= objRow * 32 && objRow * 32 - liftHeight <= sBottom) {
            standing = true;
        }
    }
    return standing;
}

/**
 * Spring launch for state 10: a first call while grounded sets velY to 1.5 times jumpTable at this
 * slot index (jumpTable[0] for the player in slot 0). The state returns to 1 once velY reaches
 * 384, three pixels per frame downward.
 */
private final void launchUpward(int i) {
    if (!falling[i]) {
        falling[i] = true;
        int j = jumpTable[i] * 3 >> 1;
        velY[i] = -j;
    }
    if (velY[i] < 384) {
        frame[i] = animFrames[1][0];
    } else {
        setState(i, (byte) 1);
    }
}

/**
 * Starts a jump unless already airborne off a lift. The partner jumps an extra scale(256) from the
 * ground but only half height when within 32 pixels of the player vertically.
 */
private final void startJump(int i) {
    if (!falling[i] || onLift(i)) {
        falling[i] = true;
        int j = jumpTable[type[i]];
        if (type[i] == 7 && onGround[i]) {
            j += PMIDlet.scale(256);
        }
        if (type[i] == 7 && Math.abs(posY[i] - posY[playerIndex]) >> 7 < 32) {
            j >>= 1;
        }
        velY[i] = -j;
    }
}

/**
 * Chooses the animFrames row from state. Airborne or jumping uses row 4 (frame 0 rising, 1
 * falling). Sprint 13 steps row 2 every other frame, and walking or coasting steps it every third
 * frame. Spring, braking, hurt/dying/stun, crouch and idle map to rows 1, 3, 6, 16 and 0.
 */
private final void updateAnimSet(int i) {
    if (falling[i] && state[i] != 6 || state[i] == 9) {
        if (velY[i] >> 2 < 0) {
            frame[i] = 0;
        } else if (velY[i] >> 2 > 0) {
            frame[i] = 1;
        }
        animSet[i] = 4;
    } else if (state[i] == 13) {
        if (GameCanvas.frameToggle) {
            if (frame[i] + 1 < animFrames[2].length) {
                frame[i]++;
            } else {
                frame[i] = 0;
            }
        }
        animSet[i] = 2;
    } else if (state[i] != 1 && state[i] != 15) {
        if (state[i] == 10) {
            animSet[i] = 1;
        } else if (state[i] == 14) {
            animSet[i] = 3;
        } else if (state[i] != 6 && state[i] != 3 && state[i] != 16) {
            if (state[i] == 12) {
                animSet[i] = 16;
            } else if (state[i] == 0) {
                animSet[i] = 0;
            }
        } else {
            animSet[i] = 6;
        }
    } else {
        animSet[i] = 2;
        if (GameClock.frameCounter % 3L == 0L) {
            if (frame[i] + 1 < animFrames[2].length) {
                frame[i]++;
            } else {
                frame[i] = 0;
            }
        }
    }
}

/**
 * Launches actor i off a slope crest into the air. This needs the roll state or the left-side call
 * (right false), an open or pickup target cell, and speed above scale(640), five pixels per frame.
 * velY becomes the sign times half the speed, plus a push that is doubled for the steep tiles 3
 * and 4. For example velX 1024 with right true on tile 5 gives -512 - 128 = -640.
 */
private final boolean checkWallHitCol(int i, int j, int k, int lastTile, boolean right) {
    boolean launched = false;
    int mW = PMIDlet.scale(640);
    byte mt = level.tiles[j][k];
    if ((state[i] == 11 || !right) && (!level.isSolid(mt) || mt == 42 || mt == 45) && Math.abs(velX[i]) > mW) {
        int pushVy = PMIDlet.scale(right ? -128 : 128);
        int sign = right ? -1 : 1;
        int extra = lastTile != 3 && lastTile != 4 ? pushVy : 2 * pushVy;
        velY[i] = sign * Math.abs(velX[i] >> 1) + extra;
        falling[i] = true;
        launched = true;
        posY[i] += velY[i];
    }
    return launched;
}

/**
 * Offset of 0 to 4 pixels, negated on alternate frames so the screen jitters both ways.
 */
private final void randomizeShake() {
    Level.shakeY = (PMIDlet.random.nextInt() >>> 1) % 5;
    if (GameCanvas.frameToggle) {
        Level.shakeY = -Level.shakeY;
    }
}

/**
 * Two passes. The first draws the partner, shots and flames; the second draws fighters and
 * effects, so those appear on top. Screen coordinates are world pixels minus scroll, and the code
 * treats the view as 240×320 pixels.
 */
public final void render(Graphics graphics) {
    for (int idx = 0; idx < 30; idx++) {
        if (alive[idx]) {
            int animRow = 3;
            switch (type[idx]) {
                case 7: {
                    int fW = level.yodSprite.frameWidths[1] >> 1;
                    int t2 = (posX[idx] >> 7) - GameController.scrollX;
                    int t3 = Level.shakeY + (posY[idx] >> 7) - GameController.scrollY;
                    // The partner is only drawn inside a vertical band around the view. When it is
                    // off the left or right edge, a blinking marker at that screen edge points to
                    // it.
                    if (t3 + 32 > 0 && t3 - 32 < 320) {
                        if (t2 + fW < 0) {
                            if (GameCanvas.blinkOn) {
                                level.yodSprite.drawFrame(graphics, 5, 0, t3, 0, (byte) 2);
                            }
                            continue;
                        }
                        if (t2 - fW > 240) {
                            if (GameCanvas.blinkOn) {
                                level.yodSprite.drawFrame(graphics, 4, 240, t3, 0, (byte) 34);
                            }
                            continue;
                        }
                        if (!falling[idx] && onGround[idx]) {
                            int ms = 6;
                            if (onSlopeUpLeft[idx]) {
                                level.yodSprite.drawFrame(graphics, 3, t2, t3 + ms, 0, (byte) 18);
                                continue;
                            }
                            if (onSlopeUpRight[idx]) {
                                level.yodSprite.drawFrame(graphics, 2, t2, t3 + ms, 0, (byte) 18);
                                continue;
                            }
                            level.yodSprite.drawFrame(graphics, 1, t2, t3, 0, (byte) 18);
                            continue;
                        }
                        level.yodSprite.drawFrame(graphics, 1, t2, t3, 0, (byte) 18);
                    }
                    continue;
                }
                case 12:
                case 13:
                case 17:
                    // Shot row 3 is level flight, 8 rising faster than one pixel per frame, 6
                    // falling. Enemy and reflected shots (17 and 13) use the next row.
                    if (velY[idx] >> 7 < -1) {
                        animRow = 8;
                    } else if (velY[idx] >> 7 > 1) {
                        animRow = 6;
                    }
                    if (type[idx] == 17 || type[idx] == 13) {
                        animRow++;
                    }
                    break;
                case 14:
                    break;
                default:
                    continue;
            }
            int t4 = (posX[idx] >> 7) - GameController.scrollX;
            int t5 = (posY[idx] >> 7) - GameController.scrollY;
            int flip = 0;
            int flip2 = 1;
            if (facingLeft[idx]) {
                flip = -1;
                flip2 = 33;
            }
            if (type[idx] == 14) {
                // Flame frame 5 while falling, 4 while rising, and 3 while |velY| is under 512
                // (velY >> 9 == 0 covers 0 to 511).
                int flameFrame = 4;
                if (velY[idx] > 0) {
                    flameFrame = 5;
                }
                if (velY[idx] >> 7 >> 2 == 0) {
                    flameFrame = 3;
                }
                flameSprite.drawFrame(graphics, flameFrame, t4, t5, flip, (byte) flip2);
            } else {
                blasterSprite.drawFrame(graphics, animRow, t4, t5, flip, (byte) flip2);
            }
        }
    }
    for (int idx = 0; idx < 30; ++idx) {
        if (alive[idx]) {
            switch (type[idx]) {
                case 0:
                    try {
                        drawActor(graphics, idx, GameController.weapon);
                    } catch (RuntimeException ex) {
                        System.out.println("error pintando chonis");
                    }
                    break;
                case 1: {
                    int x = (posX[idx] >> 7) - GameController.scrollX;
                    int y = (posY[idx] >> 7) - GameController.scrollY;
                    int flip = 1;
                    if (facingLeft[idx]) {
                        flip = -1;
                    }
                    enemySprite.drawFrame(graphics, 0, x, y - (heightTable[type[idx]] >> 1), flip, (byte) 17);
                    break;
                }
                case 2:
                case 4:
                    drawActor(graphics, idx, (byte) 0);
                    break;
                case 3:
                    drawActor(graphics, idx, (byte) 3);
                    break;
                case 5:
                case 6:
                    drawActor(graphics, idx, (byte) 1);
                    break;
                case 8:
                case 15:
                case 16: {
                    int t4 = (posX[idx] >> 7) - GameController.scrollX;
                    int t5 = (posY[idx] >> 7) - GameController.scrollY;
                    explosionSprite.drawFrame(graphics, frame[idx], t4, t5, 0, (byte) 17);
                    break;
                }
                case 9: {
                    int t6 = (posX[idx] >> 7) - GameController.scrollX;
                    int t7 = (posY[idx] >> 7) - GameController.scrollY;
                    flashSprite.drawFrame(graphics, frame[idx], t6, t7, 0, (byte) 17);
                    break;
                }
                case 10: {
                    int t8 = (posX[idx] >> 7) - GameController.scrollX;
                    int t9 = (posY[idx] >> 7) - GameController.scrollY;
                    // Sparkle frames are offset by 3 in the obstacle sheet. Negative delay frames
                    // give 2 or less and are not drawn.
                    int obstacleFrame = frame[idx] + 3;
                    if (obstacleFrame > 2) {
                        level.obstacleSprite.drawFrame(graphics, obstacleFrame, t8, t9, 0, (byte) 17);
                    }
                    break;
                }
                case 11: {
                    int t10 = (posX[idx] >> 7) - GameController.scrollX;
                    int t11 = (posY[idx] >> 7) - GameController.scrollY;
                    hmSprite.drawFrame(graphics, frame[idx], t10, t11, 0, (byte) 18);
                    break;
                }
                case 104:
                case 108:
                    try {
                        if (frame[idx] != -1) {
                            level.tileSheet.drawFrame(graphics, 3, (posX[idx] >> 7) - GameController.scrollX, Level.shakeY + (posY[idx] >> 7) - GameController.scrollY, 0, (byte) 2);
                        }
                    } catch (RuntimeException e) {
                        System.out.println("problema pintando objeto bloque");
                    }
                    break;
                default:
                    break;
            }
        }
    }
}

/**
 * Draws a fighter from its body, arm and enemy-part columns, then the weapon overlay given by
 * currentSprite (-1 means none). While doing so it stores the weapon box in attackX/Y/Width/Height
 * in world fixed-point and runs checkAttackHit if the weapon is live. Facing left mirrors offsets
 * and anchors at the right.
 */
private void drawActor(Graphics graphics, int idx, byte currentSprite) {
    int px = (posX[idx] >> 7) - GameController.scrollX;
    int py = (posY[idx] >> 7) - GameController.scrollY;
    int xTmp = widthTable[0] >> 1;
    int animTarget = animSet[idx];
    // Clamps frame into the current row, because animSet may have changed to a shorter row since
    // frame was advanced.
    if (frame[idx] > animFrames[animTarget].length - 1) {
        frame[idx] = animFrames[animTarget].length - 1;
    } else if (frame[idx] < 0) {
        frame[idx] = 0;
    }
    byte mp = animFrames[animTarget][frame[idx]];
    int flip = 1;
    int anchor = 0;
    int realX;
    if (facingLeft[idx]) {
        realX = px + xTmp;
        flip = -1;
        anchor = 32;
    } else {
        realX = px - xTmp;
    }
    int realY = Level.shakeY + py + 1;
    // During invulnerability, slot 0's body and arm are skipped on alternate frames so the player
    // blinks.
    if (idx != 0 || GameController.invulnTimer <= 0 || !GameCanvas.frameToggle) {
        bodySprite.drawFrame(graphics, spriteFrames[mp][0][1], spriteFrames[mp][1][1] * flip + realX, realY + spriteFrames[mp][2][1], flip, (byte) anchor);
        // Body column 0 is an extra layer drawn only for the player and type 6.
        if (idx == playerIndex || type[idx] == 6) {
            bodySprite.drawFrame(graphics, spriteFrames[mp][0][0], spriteFrames[mp][1][0] * flip + realX, realY + spriteFrames[mp][2][0], flip, (byte) anchor);
        }
        armSprite.drawFrame(graphics, spriteFrames[mp][0][2], spriteFrames[mp][1][2] * flip + realX, realY + spriteFrames[mp][2][2], flip, (byte) anchor);
    }
    if (idx != playerIndex) {
        int part = 0;
        // Enemy overlay columns: type 2 uses 7, 3 uses 8, 4 uses 9, 5 uses 10, 6 uses 11.
        switch (type[idx]) {
            case 2:
                part = 7;
                break;
            case 3:
                part = 8;
                break;
            case 4:
                part = 9;
                break;
            case 5:
                part = 10;
                break;
            case 6:
                part = 11;
                break;
            default:
                break;
        }
        try {
            enemySprite.drawFrame(graphics, spriteFrames[mp][0][part], spriteFrames[mp][1][part] * flip + realX, realY + spriteFrames[mp][2][part], flip, (byte) anchor);
        } catch (RuntimeException e) {
        }
    }
    if (currentSprite > -1) {
        byte[][][] frames = spriteFrames;
        byte sequence = 0;
        int animCol = 0;
        FrameSheet currentObject = null;
        // Each weapon has its own attack row, pose column and sheet. An active sword swing
        // switches to the swing sheet and swingFrames, with animIndex as the row.
        switch (currentSprite) {
            case 0:
                sequence = 5;
                animCol = 3;
                currentObject = blasterSprite;
                break;
            case 1:
                sequence = 8;
                animCol = 5;
                currentObject = swordSprite;
                if (type[idx] > 0) {
                    currentObject = enemySwordSprite;
                }
                if (attacking[idx] && inAttack[idx]) {
                    sequence = (byte) animIndex[idx];
                    animCol = 1;
                    currentObject = swingSprite;
                    if (type[idx] != 0) {
                        currentObject = enemySwingSprite;
                    }
                    frames = swingFrames;
                }
                break;
            case 2:
                sequence = 7;
                animCol = 4;
                currentObject = flameSprite;
                break;
            case 3:
                sequence = 15;
                animCol = 6;
                currentObject = lanzaSprite;
                break;
            default:
                break;
        }
        int pose = mp;
        // During an attack the weapon pose follows the attack row at actionTimer. Blaster poses
        // shift by 7 when aiming up and 9 when aiming down, using the same key and height tests as
        // updateAttack.
        if (inAttack[idx]) {
            pose = animFrames[sequence][actionTimer[idx]];
            if (currentObject == blasterSprite) {
                if (idx == playerIndex) {
                    if (GameClock.heldKey != Canvas.KEY_NUM3 && GameClock.heldKey != Canvas.KEY_NUM1) {
                        if (GameClock.heldKey == Canvas.KEY_NUM9 || GameClock.heldKey == Canvas.KEY_NUM7) {
                            pose += 9;
                        }
                    } else {
                        pose += 7;
                    }
                } else if (posY[idx] - posY[playerIndex] > Math.abs(posX[idx] - posX[playerIndex]) / 3) {
                    pose += 7;
                } else if (posY[playerIndex] - posY[idx] > Math.abs(posX[idx] - posX[playerIndex]) / 3) {
                    pose += 9;
                }
            }
        }
        int vidx = frames[pose][0][animCol];
        boolean drawOnTop = animCol == 1 && (pose == 16 || pose == 17);
        // Idle swords cycle frames 0, 1, 0, 2 with the frame counter. Left-facing swings remap the
        // frame through a mirror table that reverses each group of 8 or 4. Right-facing swings are
        // raised by half the first arm frame's height.
        if (currentObject != swordSprite && currentObject != enemySwordSprite) {
            if (currentObject != swingSprite && currentObject != enemySwingSprite || flip != -1) {
                if (animCol == 1) {
                    realY -= armSprite.frameHeights[0] >> 1;
                }
            } else {
                vidx = (new int[]{7, 6, 5, 4, 3, 2, 1, 0, 11, 10, 9, 8, 15, 14, 13, 12})[vidx];
            }
        } else {
            vidx = (new int[]{0, 1, 0, 2})[(int) (GameClock.frameCounter % 4L)];
        }
        currentObject.drawFrame(graphics, vidx, frames[pose][1][animCol] * flip + realX, realY + frames[pose][2][animCol], flip, (byte) anchor);
        // The sword box starts at the sprite's x. The other weapons' boxes are shifted right by
        // half the frame width. Facing left moves either one back by a full frame width.
        if (currentSprite == 1) {
            attackX[idx] = frames[pose][1][animCol] * flip + realX;
            if (facingLeft[idx]) {
                attackX[idx] -= currentObject.frameWidths[vidx];
            }
        } else {
            attackX[idx] = frames[pose][1][animCol] * flip + realX + (currentObject.frameWidths[vidx] >> 1);
            if (facingLeft[idx]) {
                attackX[idx] -= currentObject.frameWidths[vidx];
            }
        }
        attackY[idx] = realY + frames[pose][2][animCol] + PMIDlet.scale(2);
        // Screen pixels go back to world pixels by adding scroll, then to fixed-point. For example
        // screen x 100 with scrollX 400 gives 500 << 7 = 64000.
        attackX[idx] = attackX[idx] + GameController.scrollX << 7;
        attackY[idx] = attackY[idx] + GameController.scrollY << 7;
        attackWidth[idx] = currentObject.frameWidths[vidx] << 7;
        attackHeight[idx] = currentObject.frameHeights[vidx] << 7;
        if (attacking[idx]) {
            checkAttackHit(idx);
        }
        if (drawOnTop) {
            drawActor(graphics, idx, (byte) -1);
        }
    }
    // On touch devices the player's box, extended a quarter height below the feet, becomes touch
    // zone 2. It is active unless the game is frozen.
    if (GameCanvas.pointerSupported && idx == playerIndex) {
        int t2 = (posX[idx] >> 7) - GameController.scrollX;
        int t3 = (posY[idx] >> 7) - GameController.scrollY;
        GameCanvas.touchZones[2][0] = t2 - widthTable[0];
        GameCanvas.touchZones[2][1] = t3 - heightTable[0];
        GameCanvas.touchZones[2][2] = t2 + widthTable[0];
        GameCanvas.touchZones[2][3] = t3 + (heightTable[0] >> 2);
        GameCanvas.touchActive[2] = !GameController.frozen;
    }
}
}
