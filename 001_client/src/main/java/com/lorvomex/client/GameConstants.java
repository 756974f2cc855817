/*
 * Holds shared client settings: three integer tables, a set of numeric limits, and an accessor
 * that hands out the persistent store typed as PersistentStore.
 */
package com.lorvomex.client;

import com.lorvomex.client.util.PersistentStore;
import com.lorvomex.client.util.RmsPageStore;

public class GameConstants {

    /**
     * One array holds three integer rows, so callers pick a row by its first index and then read
     * values from that row.
     */
    public static final int[][] glyphTables = {{3, 0, 2, 7, 15, 21, 32, 40, 43, 47, 51, 58, 64, 68, 74, 77, 84, 91, 96, 103, 110, 117, 124, 131, 138, 145, 152, 154, 158, 164, 171, 177, 184, 194, 201, 208, 215, 222, 229, 236, 244, 251, 254, 259, 266, 272, 281, 288, 295, 302, 309, 316, 323, 330, 337, 344, 355, 362, 369, 376, 381, 388, 393, 399, 406, 410, 417, 424, 431, 438, 445, 450, 457, 464, 466, 470, 476, 479, 490, 497, 504, 511, 518, 523, 529, 534, 541, 548, 559, 566, 573, 580, 585, 588, 593, 600}, {4, 0, 4, 10, 19, 28, 40, 49, 53, 58, 63, 70, 78, 82, 89, 93, 101, 109, 115, 123, 131, 139, 147, 155, 163, 171, 179, 183, 187, 193, 200, 206, 214, 225, 233, 241, 249, 257, 265, 272, 280, 288, 292, 297, 306, 312, 322, 330, 338, 346, 354, 362, 370, 378, 386, 394, 406, 414, 422, 430, 436, 444, 450, 456, 464, 469, 477, 485, 493, 501, 509, 515, 523, 531, 534, 539, 547, 551, 563, 571, 579, 587, 595, 601, 609, 615, 623, 631, 643, 651, 659, 667, 673, 677, 683, 690}, {5, 0, 3, 11, 21, 31, 44, 56, 60, 67, 74, 84, 94, 98, 107, 111, 120, 130, 138, 148, 158, 170, 180, 190, 200, 210, 220, 224, 228, 236, 245, 253, 262, 276, 286, 296, 305, 315, 324, 333, 343, 353, 357, 365, 377, 386, 399, 410, 420, 430, 440, 450, 460, 470, 480, 490, 504, 515, 525, 535, 541, 550, 556, 568, 578, 584, 593, 602, 610, 619, 628, 635, 644, 653, 657, 662, 671, 675, 689, 698, 707, 716, 725, 733, 741, 748, 757, 766, 780, 789, 798, 807, 814, 818, 825, 834}};
    /**
     * These limits are static but not final, so any code can reassign them at run time, and every
     * later reader sees the new value.
     */
    public static int storeCount = 100;
    public static int recordsPerStore = 125;
    public static int recordSize = 200; 
    public static int maxTokens = 1022;
    public static int maxBytes = 25000;
    public static int zero = 0;


	/**
	 * Returns whatever RmsPageStore.getInstance() yields, typed as PersistentStore, so callers
	 * depend only on that type.
	 */
	public static PersistentStore getResource()
	{
		return RmsPageStore.getInstance();
	}
}
