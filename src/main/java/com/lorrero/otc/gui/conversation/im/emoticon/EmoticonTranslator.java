/*
 * Converts text emoticon keys into inline images: a fixed map links each key to a drawable, with
 * several keys sharing one drawable. The three-argument getSpannableString scans a string and puts
 * an ImageSpan over every key it finds; the four-argument form first appends the text key of a
 * chosen drawable and then runs that scan, so picked emoticons travel as plain text.
 */
package com.lorrero.otc.gui.conversation.im.emoticon;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.utils.StringsUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EmoticonTranslator
{
	/****************** PRIVATE FIELDS ******************/
	private static final String LOG_CLASSNAME = EmoticonTranslator.class.getSimpleName();
	
	/**
	 * No key here is a prefix of another, so at most one key can match at any position and the
	 * scan does not depend on HashMap order; a new key that prefixes an existing one would break
	 * that.
	 */
	private static final Map<String, Integer> map = new HashMap<String, Integer>()
	{
		{
			put("3:)", R.drawable.emo_devil);
			put(":-)", R.drawable.emo_happy);
			put(":)", R.drawable.emo_happy);
			put("=)", R.drawable.emo_happy);
			put(":-D", R.drawable.emo_laughing);
			put(":D", R.drawable.emo_laughing);
			put("=D", R.drawable.emo_laughing);
			put(";-)", R.drawable.emo_wink);
			put(";)", R.drawable.emo_wink);
			put(":-|", R.drawable.emo_no_expression);
			put(":|", R.drawable.emo_no_expression);
			put("=|", R.drawable.emo_no_expression);
			put(":-P", R.drawable.emo_cheeky);
			put(":-p", R.drawable.emo_cheeky);
			put(":P", R.drawable.emo_cheeky);
			put(":p", R.drawable.emo_cheeky);
			put("=P", R.drawable.emo_cheeky);
			put("=p", R.drawable.emo_cheeky);
			put(":-(", R.drawable.emo_sad);
			put(":(", R.drawable.emo_sad);
			put("=(", R.drawable.emo_sad);
			put(":'-(", R.drawable.emo_crying);
			put(":'(", R.drawable.emo_crying);
			put("='(", R.drawable.emo_crying);
			put(":-°", R.drawable.emo_dreamer);
			put(":°", R.drawable.emo_dreamer);
			put("=°", R.drawable.emo_dreamer);
			put("X-[", R.drawable.emo_angry);
			put(":x", R.drawable.emo_angry);
			put(":-x", R.drawable.emo_angry);
			put(":-O", R.drawable.emo_surprise);
			put(":-o", R.drawable.emo_surprise);
			put(":O", R.drawable.emo_surprise);
			put(":o", R.drawable.emo_surprise);
			put("=O", R.drawable.emo_surprise);
			put("=o", R.drawable.emo_surprise);
			put("8-)", R.drawable.emo_shock);
			put("8)", R.drawable.emo_shock);
			put("8-O", R.drawable.emo_shock);
			put("8O", R.drawable.emo_shock);
			put(":-$", R.drawable.emo_sorry);
			put(":$", R.drawable.emo_sorry);
			put("+o(", R.drawable.emo_sick);
			put("|~(", R.drawable.emo_sick);
			put("B-|", R.drawable.emo_nerd);
			put("B|", R.drawable.emo_nerd);
			put(":z", R.drawable.emo_tired);
		}
	};

	/**
	 * Linear search by value; since several keys share a drawable, the key returned is the first
	 * in HashMap iteration order, not the first put. Returns null when no key maps to the id.
	 */
	private static String findEmoticonKey(Integer emoticonId){

		for(Map.Entry<String, Integer> entry : map.entrySet()){

			if(entry.getValue().equals(emoticonId)){
				return entry.getKey();
			}
		}

		return null;
	}

	public static SpannableStringBuilder getSpannableString(String htmlMessage, Resources res, int emoticonId, int textSize){

		/* append the emoticon's text key surrounded by spaces, then translate it */
		String emoticonStr = htmlMessage + " " + findEmoticonKey(emoticonId) + " ";
		// The spaces keep the key apart from nearby text: "hi" with emo_happy gives e.g. "hi :) ",
		// and the scan then places the image over ":)".
		SpannableStringBuilder  result = getSpannableString(emoticonStr, res, textSize);
		return result;
	}

	/*
		Get a spannable string builder with emoticons
	 */
	public static SpannableStringBuilder getSpannableString(String htmlMessage, Resources res, int textSize)
	{

		SpannableStringBuilder result;

		// Null or empty input gives an empty builder.
		if (StringsUtil.isNullOrEmpty(htmlMessage))
		{
			OLog.getLogger().warn(LOG_CLASSNAME, ">getSpannableStrgFromCommonStrg; msg is null");
			result = new SpannableStringBuilder();
			return result;
		}

		boolean found;
		result = new SpannableStringBuilder(htmlMessage);

		if(htmlMessage.length() > 1) {
			int index = 0;

			// Stops one short of the end because every key has at least two characters. Example:
			// "a:)b" fails at index 0, matches ":)" at 1, spans 1 to 3, jumps to 3 and ends.
			while (index < htmlMessage.length() - 1) {
				found = false;
				String sub_str = htmlMessage.substring(index);

				Iterator<Map.Entry<String, Integer>> it = map.entrySet().iterator();
				while (it.hasNext() && !found) {
					Map.Entry<String, Integer> entry = it.next();
					String key = entry.getKey();
					if (sub_str.startsWith(key)) {
						Drawable emoticonDrawable = res.getDrawable(entry.getValue());
						// Images are square, textSize pixels on each side.
						emoticonDrawable.setBounds(0, 0, textSize, textSize);
						ImageSpan imageSpan = new ImageSpan(emoticonDrawable);

						result.setSpan(imageSpan, index, index + key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						// Jumping past the matched key keeps spans from overlapping.
						index += key.length();
						found = true;
					}
				}
				if (!found) {
					// No Span found for the position, so just increment the index and try with the next position
					index += 1;
				}
			}
		}

		return result;
	}
	
	
}
