package com.cyveren.yummydiary.common;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * Pinyin of Chinese text, for sorting and searching names. Other characters are kept as they
 * are; a character with several readings takes the first.
 */
public class PinyinToolkit {
	private static final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	static {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * Initial of each character: "张三" gives "zs".
	 */
	public static String cn2FirstSpell(String chinese) {
		StringBuilder sb = new StringBuilder();
		for (char c : chinese.toCharArray()) {
			String spell = spell(c);
			sb.append(spell == null ? String.valueOf(c) : spell.substring(0, 1));
		}
		return sb.toString();
	}

	/**
	 * Full pinyin: "张三" gives "zhangsan".
	 */
	public static String cn2Spell(String chinese) {
		StringBuilder sb = new StringBuilder();
		for (char c : chinese.toCharArray()) {
			String spell = spell(c);
			sb.append(spell == null ? String.valueOf(c) : spell);
		}
		return sb.toString();
	}

	private static String spell(char c) {
		try {
			String[] spells = PinyinHelper.toHanyuPinyinStringArray(c, format);
			if (spells != null && spells.length > 0) {
				return spells[0];
			}
		} catch (Exception e) {
		}
		return null;
	}
}
