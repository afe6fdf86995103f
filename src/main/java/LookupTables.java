// Constant tables shared by the game's classes (table units << 8 where noted).
public interface LookupTables
{
    // (x, y) << 8 of the cue ball's start in the D, then the spots of ball types 1..7:
    // apex red, yellow, green, brown, blue, pink, black
    public static final int[] sizeTable = {
        128000, 89600,
        116992, 326144,
        155904, 100352,
        78080, 100352,
        116992, 100352,
        116992, 214528,
        116992, 314880,
        116992, 376832
    };

    // points of ball types 0..7: cue ball, red, yellow, green, brown, blue, pink, black
    public static final int[] sequenceIndexes = { 0, 1, 2, 3, 4, 5, 6, 7 };

    // menu frame pieces in frameImage as (srcX, srcY, w, h): top-left, top edge, top-right,
    // left edge, right edge, bottom-left, bottom edge, bottom-right
    public static final int[] offsetTable = {
        0, 0, 6, 12,
        6, 0, 6, 6,
        12, 0, 10, 6,
        0, 6, 6, 6,
        12, 6, 10, 6,
        0, 12, 6, 14,
        6, 12, 6, 14,
        12, 12, 10, 14
    };

    // trick-shot levels: 22 balls each as (type or -1, x << 8, y << 8, 0); ball 0 is the cue ball
    public static final int[] recordTable = {
    };

    // trick-shot goals, 6 ints a level: cue-ball cushion contacts (-1 any), exact mask of the types
    // the cue ball touched, exact mask of the types potted, least cue-ball contacts with reds (-1 any),
    // least reds potted (-1 any), 1 if the cue ball must finish in the D
    public static final int[] flagTable = {
    };

    // trick-shot demonstrations, 5 ints a level: direction x, y (length 16384), speed, spinX, spinY
    public static final int[] deltaTable = {
    };
}
