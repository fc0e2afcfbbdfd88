/*
 * Stand-in for the Arabic shaping library the app was built with, which no registry serves. The
 * letters are joined by android.icu.text.ArabicShaping; this class only puts the result in visual
 * order for a screen that can neither join Arabic letters nor order right-to-left text.
 */
package com.bigbluebrains.android;

import android.icu.text.ArabicShaping;
import android.icu.text.ArabicShapingException;

public class ArabicHandler {

	/**
	 * Joins the Arabic letters into their presentation forms and returns the text in visual order,
	 * line by line. Text with no Arabic comes back unchanged.
	 */
	public static String shabbek(String text) {
		if (text == null || !hasArabic(text))
			return text;
		String shaped;
		try {
			shaped = new ArabicShaping(ArabicShaping.LETTERS_SHAPE
					| ArabicShaping.TEXT_DIRECTION_LOGICAL).shape(text);
		} catch (ArabicShapingException e) {
			shaped = text;
		}
		String[] lines = shaped.split("\n", -1);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			if (i > 0)
				out.append('\n');
			out.append(isRightToLeft(lines[i]) ? reverseLine(lines[i]) : reverseArabicStretches(lines[i]));
		}
		return out.toString();
	}

	/**
	 * A right-to-left line is reversed whole; each run of Latin letters in it is turned back.
	 */
	private static String reverseLine(String line) {
		char[] chars = new StringBuilder(line).reverse().toString().toCharArray();
		int i = 0;
		while (i < chars.length) {
			if (isLatin(chars[i])) {
				int end = i;
				while (end < chars.length && isLatin(chars[end]))
					end++;
				reverse(chars, i, end);
				i = end;
			} else {
				i++;
			}
		}
		return new String(chars);
	}

	/**
	 * In a left-to-right line each stretch from an Arabic letter or U+200F up to the next Latin
	 * letter is reversed; its trailing spaces stay where they are.
	 */
	private static String reverseArabicStretches(String line) {
		char[] chars = line.toCharArray();
		int i = 0;
		while (i < chars.length) {
			if (isArabic(chars[i]) || chars[i] == '\u200f') {
				int end = i;
				while (end < chars.length && !isLatin(chars[end]))
					end++;
				int next = end;
				while (end > i && chars[end - 1] == ' ')
					end--;
				reverse(chars, i, end);
				i = next;
			} else {
				i++;
			}
		}
		return new String(chars);
	}

	private static boolean isRightToLeft(String line) {
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (isArabic(c))
				return true;
			if (isLatin(c))
				return false;
		}
		return false;
	}

	private static boolean hasArabic(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (isArabic(text.charAt(i)))
				return true;
		}
		return false;
	}

	private static boolean isArabic(char c) {
		return (c >= '\u0600' && c <= '\u06ff') || (c >= '\u0750' && c <= '\u077f')
				|| (c >= '\ufb50' && c <= '\ufdff') || (c >= '\ufe70' && c <= '\ufefc');
	}

	private static boolean isLatin(char c) {
		return Character.isLetter(c) && !isArabic(c);
	}

	private static void reverse(char[] chars, int from, int to) {
		for (int a = from, b = to - 1; a < b; a++, b--) {
			char t = chars[a];
			chars[a] = chars[b];
			chars[b] = t;
		}
	}
}
