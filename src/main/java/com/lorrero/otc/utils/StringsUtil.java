package com.lorrero.otc.utils;

import android.util.Patterns;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
public class StringsUtil {

	public static boolean isNullOrEmpty(String string) {
		return string == null || string.isEmpty();
	}

	public static boolean isNullOrEmptyOrSpaces(String string) {
		return string == null || string.trim().isEmpty();
	}

	/**
	 * Compares two texts to be shown in alphabetical order: the user's language, no case; null
	 * goes as an empty text.
	 */
	public static int compare(String first, String second) {
		Collator collator = Collator.getInstance();
		collator.setStrength(Collator.SECONDARY);
		return collator.compare(first == null ? "" : first, second == null ? "" : second);
	}

	public static boolean isValidEmailAddress(String address) {
		return address != null && Patterns.EMAIL_ADDRESS.matcher(address).matches();
	}

	/**
	 * Where the words of the searched text start words of the name, ignoring case: for each match,
	 * {start, end} in name, end excluded. E.g. "John Smith" searched with "sm j" gives {5, 7} and
	 * {0, 1}.
	 */
	public static List<Integer[]> findAllMatchingPositionOfInitials(String name, String search) {
		List<Integer[]> positions = new ArrayList<Integer[]>();
		for (String word : search.trim().split("\\s+")) {
			if (word.isEmpty()) {
				continue;
			}
			for (int start = 0; start < name.length(); start++) {
				boolean wordStart = start == 0 || !Character.isLetterOrDigit(name.charAt(start - 1));
				if (wordStart && name.regionMatches(true, start, word, 0, word.length())) {
					positions.add(new Integer[] { start, start + word.length() });
				}
			}
		}
		return positions;
	}
}
