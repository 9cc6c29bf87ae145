/**
 * Holds constant lookup tables read by index from other classes. Boid reads speedMultipliers,
 * jumpMultipliers and dragFactors by Game.difficulty; each has five entries, so difficulty must
 * stay within 0 to 4 for those reads, and the last entry is the largest in all three. indexGroups
 * splits 0 to 17 into runs of four, four, six and four, the same count as the 18 entries of
 * itemIds, itemWeights, spriteIds, itemValues, itemRadii, upgradeTable, tileGroups, speedFactors
 * and altSpeedFactors. The first column of chanceTable and the values of scoreLevels never
 * decrease.
 */
public final class GameTables {
    public static final int[] pairIds = {27, 28};
    public static final int[] oddLevels = {1, 3, 5};
    public static final int[] evenLevels = {2, 4, 6};
    public static final int[] bonusIds = {7, 8, 9, 10, 11};
    public static final int[][] tileGroups = {
        {12, 13, 14},
        {15, 16, 17},
        {18, 20, 21},
        {20, 21, 22},
        {12, 13, 14},
        {15, 16, 17},
        {18, 20, 22},
        {22, 23, 24},
        {12, 14, 15},
        {15, 20, 21},
        {15, 16, 17},
        {21, 22, 23},
        {24, 25},
        {24, 25},
        {16, 17},
        {18, 19},
        {22, 23},
        {24, 25}
    };
    public static final int[] tierIndex = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 2, 2, 2, 2, 2,
        3, 3, 3, 4, 4, 4
    };
    public static final int[] scoreThresholds = {20, 40, 70, 100, 140, 180};
    public static final float[] scaleFactors = {0.6F, 0.75F, 0.9F, 1.05F, 1.2F, 1.35F, 1.5F, 1.7F};
    public static final int[] defaultCounts = {1, 1, 1, 1, 1};
    public static final int[] descendingCounts = {6, 5, 4, 3, 2};
    public static final int[] timeLimits = {30, 25, 20, 15, 10};
    public static final int[] levelNumbers = {1, 2, 3, 4, 5};
    public static final int[] tierValues = {30, 30, 20, 20, 20, 15, 15, 15, 10, 10, 10};
    public static final float[] speedMultipliers = {0.8F, 1.0F, 1.2F, 1.5F, 2.0F};
    public static final float[] jumpMultipliers = {1.0F, 1.1F, 1.2F, 1.3F, 1.5F};
    public static final float[] dragFactors = {0.8F, 0.9F, 1.0F, 1.1F, 1.2F};
    public static final int[] scoreLevels = {
        0, 1500, 3000, 5500, 7000, 8500, 10000, 11000, 13000, 16000,
        20000, 25000, 30000, 40000, 50000, 60000, 80000, 100000, 120000, 140000
    };
    public static final int[] group0Indices = {0, 1, 2, 3};
    public static final int[] group1Indices = {4, 5, 6, 7};
    public static final int[] group2Indices = {8, 9, 10, 11, 12, 13};
    public static final int[] group3Indices = {14, 15, 16, 17};
    public static final int[][] indexGroups = {group0Indices, group1Indices, group2Indices, group3Indices};
    public static final int[] itemIds = {45, 85, 86, 262, 53, 72, 101, 313, 114, 89, 73, 137, 181, 273, 229, 122, 223, 166};
    public static final int[] itemWeights = {1, 1, 2, 4, 1, 2, 3, 5, 2, 3, 3, 4, 5, 5, 2, 3, 4, 5};
    public static final int[] spriteIds = {-1, 220, 221, 222, 206, 207, 208, 209, 214, 215, 216, 217, 218, 219, 210, 211, 212, 213};
    public static final float[] itemValues = {3.8F, 4.0F, 5.0F, 7.0F, 4.0F, 4.6F, 5.0F, 9.0F, 5.0F, 5.0F, 5.0F, 7.0F, 9.0F, 11.0F, 5.0F, 7.0F, 9.0F, 13.0F};
    public static final float[] itemRadii = {1.0F, 2.0F, 3.0F, 4.0F, 1.0F, 2.0F, 3.0F, 4.0F, 2.0F, 2.0F, 2.0F, 3.0F, 3.5F, 4.0F, 2.5F, 3.0F, 3.0F, 5.0F};
    public static final int[][] chanceTable = {
        {0, 105}, {0, 0}, {10, 4}, {30, 101}, {70, 1}, {110, 14}, {170, 8}, {250, 102},
        {350, 5}, {490, 15}, {600, 2}, {770, 9}, {1000, 103}, {1300, 10}, {1800, 3},
        {2200, 11}, {3000, 6}, {4000, 104}, {4500, 16}, {5500, 12}, {7000, 7}, {8000, 17},
        {9000, 13}, {10000, 106}
    };
    public static final int[][] upgradeTable = {
        {10, 0, 0}, {20, 0, 0}, {30, 0, 0}, {40, 0, 0}, {70, 3, 1}, {75, 6, 1},
        {80, 8, 1}, {90, 7, 1}, {40, 7, 2}, {45, 5, 2}, {50, 6, 2}, {150, 0, 3},
        {175, 0, 3}, {100, 0, 3}, {100, 7, 1}, {100, 8, 1}, {120, 10, 2}, {130, 15, 2}
    };
    public static final int[] distanceSteps = {10, 20, 30, 40, 50, 60, 80, 90, 100, 110, 120, 130, 150, 170, 190, 210, 230, 250, 300, 350};
    public static final int[] durations = {1, 2, 3, 2, 1, 2, 4, 2, 2, 2, 2, 3, 3, 3, 2, 2, 3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public static final int[] variants = {1, 1, 1, 2, 1, 1, 1, 2, 2, 2, 1, 2, 3, 3, 2, 2, 3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public static final float[] speedFactors = {
        1.35F, 1.4F, 1.0F, 1.5F, 1.35F, 1.5799999F, 1.2F, 1.52F, 1.2F,
        1.11F, 1.2F, 1.16F, 1.2F, 1.18F, 1.47F, 1.18F, 1.1F, 1.5F
    };
    public static final float[] altSpeedFactors = {
        1.35F, 1.5F, 1.0F, 1.5F, 1.35F, 1.5799999F, 1.2F, 1.52F, 1.2F,
        1.11F, 1.2F, 1.16F, 1.2F, 1.18F, 1.47F, 1.18F, 1.1F, 1.5F
    };
    // By Drawable.type: the height of the target arrow above the object.
    public static final float[] heightOffsets = {40.0F, 0.0F};
}
