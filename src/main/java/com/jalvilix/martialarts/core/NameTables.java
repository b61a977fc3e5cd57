/*
 * Holds two fixed pools of character names and returns one chosen at random from the pool selected
 * by the female flag.
 */
package com.jalvilix.martialarts.core;

import net.minecraft.util.RandomSource;

/**
 * Name pools for generated characters.
 */
public class NameTables {

	/**
	 * Male pool; a name may be returned again on later calls, since picks do not remove entries.
	 */
	private static final String[] MALE = {
		"Li Wei", "Chen Bo", "Zhang Hu", "Wang Jun", "Zhao Feng",
		"Liu Kang", "Sun Tao", "Ma Long", "Han Yu", "Xu Ping",
		"Deng Shan", "Gao Ren", "Zhou Ming", "Wu Gang", "Qin Lei",
		"Bai Heng", "Luo Jian", "Tang Kai", "Fang Zhi", "Meng Qiang",
		"Shen An", "Cao Rui", "Xie Dong", "Pan Yong", "Yan Zhen",
		"Guo Liang", "He Chang", "Lin Sen", "Peng Da", "Cui Bao",
		"Duan Zheng", "Kang Min", "Lu Shen", "Nie Feng", "Ouyang Ke",
		"Shi Gan",
	};

	/**
	 * Female pool, used only when pick is called with female set to true.
	 */
	private static final String[] FEMALE = {
		"Mei Lin", "Xiao Yu", "Li Hua", "Su Yan", "Wang Fang",
		"Chen Jing", "Zhao Lan", "Liu Xia", "Qiu Yue", "Bai Xue",
		"Han Ying", "Song Ning", "Lu Wan", "Zhu Qing", "Yao Chun",
		"Shi Min", "Tan Rou", "Feng Ju", "Xue Li", "Kong Shu",
		"Duan Ping", "Jin Hui", "Long Nu", "Hua Rong", "Wen Xin",
		"Ying Luo", "Zi Yan", "Qian Duo", "Ruan Mian", "An Ni",
		"Guan Yin", "Mo Chou", "Nie Er", "Ping Ting", "Shui Rou",
		"Yun Que",
	};

	/** Picks a random name from the female pool if {@code female} is true, else from the male pool. */
	public static String pick(RandomSource random, boolean female) {
		String[] pool = female ? FEMALE : MALE;
		// nextInt(pool.length) yields an index from 0 to length minus 1, so each name in the pool
		// is equally likely and the index never runs past the array.
		return pool[random.nextInt(pool.length)];
	}
}
