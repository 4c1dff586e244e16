/*
 * Turns codes and condition objects from book data into display text using the app's localized
 * strings, and maps credit counts to fixed euro price labels. translate handles either a timeslot
 * JSON object with "from" and "to" keys or a bare code looked up in a long exact-match chain.
 * translateCondition reads a condition's "type", builds a value string in a way that depends on
 * that type, and passes both parts through translate. The Context given at construction supplies
 * every localized string.
 */
package it.ixroto.inbooki.controllers;

import android.content.Context;

import it.ixroto.inbooki.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Translator {
	/**
	 * Source of the getString lookups; it must be non-null whenever a non-timeslot code matches
	 * one of the known codes.
	 */
	private Context context;

	public Translator(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * With timeslot true the string is parsed as a JSON object and "from-to" is returned, so
	 * {"from":"8","to":"12"} gives "8-12". A JSON error, or a code that matches nothing, falls
	 * through and returns the input unchanged. With timeslot false a null string throws
	 * NullPointerException at the first equals.
	 */
	public String translate(String string, boolean timeslot) {
		if (timeslot) {
			try {
				JSONObject values=new JSONObject(string);
				return values.getString("from")+"-"+values.getString("to");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		} else {
			// Codes match exactly and case-sensitively. "DAYTIME" and "TIMESLOT" both give the
			// same hint_timeslot label.
			if (string.equals("M")) {
				return context.getString(R.string.male);
			} else if (string.equals("F")) {
				return context.getString(R.string.female);
			} else if (string.equals("WEATHER")) {
				return context.getString(R.string.hint_weather);
			} else if (string.equals("SUNNY")) {
				return context.getString(R.string.sunny);
			} else if (string.equals("CLOUDY")) {
				return context.getString(R.string.cloudy);
			} else if (string.equals("RAINY")) {
				return context.getString(R.string.rainy);
			} else if (string.equals("SNOWY")) {
				return context.getString(R.string.snowy);
			} else if (string.equals("TEMPERATURE")) {
				return context.getString(R.string.hint_temperature);
			} else if (string.equals("HOT")) {
				return context.getString(R.string.hot);
			} else if (string.equals("NICE")) {
				return context.getString(R.string.nice);
			} else if (string.equals("COLD")) {
				return context.getString(R.string.cold);
			} else if (string.equals("FREEZY")) {
				return context.getString(R.string.freezy);
			} else if (string.equals("SEASON")) {
				return context.getString(R.string.hint_season);
			} else if (string.equals("SUMMER")) {
				return context.getString(R.string.summer);
			} else if (string.equals("AUTUMN")) {
				return context.getString(R.string.autumn);
			} else if (string.equals("WINTER")) {
				return context.getString(R.string.winter);
			} else if (string.equals("SPRING")) {
				return context.getString(R.string.spring);
			} else if (string.equals("DAYTIME")) {
				return context.getString(R.string.hint_timeslot);
			} else if (string.equals("MORNING")) {
				return context.getString(R.string.morning);
			} else if (string.equals("AFTERNOON")) {
				return context.getString(R.string.afternoon);
			} else if (string.equals("EVENING")) {
				return context.getString(R.string.evening);
			} else if (string.equals("NIGHT")) {
				return context.getString(R.string.night);
			} else if (string.equals("TIMESLOT")) {
				return context.getString(R.string.hint_timeslot);
			} else if (string.equals("SEX")) {
				return context.getString(R.string.hint_sex);
			} else if (string.equals("AGE FROM") || string.equals("AGEFROM")) {
				return context.getString(R.string.hint_agefrom);
			} else if (string.equals("AGETO")) {
				return context.getString(R.string.hint_ageto);
			} else if (string.equals("LOCATION")) {
				return context.getString(R.string.hint_localization);
			} else if (string.equals("CHAPTERREQUIRED")) {
				return context.getString(R.string.chapter_required);
			} else if (string.equals("CHAPTERAVOIDED")) {
				return context.getString(R.string.chapter_avoided);
			} else if (string.equals("CANNOTFORCE")) {
				return context.getString(R.string.cannotforce);
			}
		}
		return string;
	}
	
	/**
	 * Returns "<translated type>: <value>", so {"type":"AGEFROM","agefrom":18} gives the AGEFROM
	 * label followed by ": 18". A missing key prints the JSONException and keeps whatever value
	 * was built so far. If "type" itself is missing, type stays "" and the result is ": ".
	 */
	public String translateCondition(JSONObject cond) {
		String type="";
		String value="";
		try {
			type = cond.getString("type");
			if (type.equals("SEX")) {
				value = translate(cond.getString("sex"),false);
			} else if (type.equals("AGEFROM") ) {
				value = Integer.toString(cond.getInt("agefrom"));
			} else if (type.equals("AGETO") ) {
				value = Integer.toString(cond.getInt("ageto"));
			} else if (type.equals("CHAPTERREQUIRED")) {
				// Each chapter number is preceded by a space, so [2,5] gives " 2 5" and the final
				// text has two spaces after the colon.
				JSONArray values=cond.getJSONArray("chapterrequired");
				for (int i=0;i<values.length(); i++) {
					value+=" "+values.getInt(i);
				}
			} else if (type.equals("CHAPTERAVOIDED")) {
				JSONArray values=cond.getJSONArray("chapteravoided");
				for (int i=0;i<values.length(); i++) {
					value+=" "+values.getInt(i);
				}
			} else if (type.equals("CANNOTFORCE")) {
				// This type carries no value, so only the label and ": " are returned.
				value = "";
			} else if (type.equals("LOCATION")) {
				value = cond.getString("locationAddress");
			} else if (type.equals("TIMESLOT")) {
				// Each slot is appended as " from-to", in the same form that translate produces
				// for a single timeslot.
				JSONArray values=cond.getJSONArray("timeslot");
				for (int i=0;i<values.length(); i++) {
					JSONObject obj = values.getJSONObject(i);
					value+=" "+obj.getString("from") + "-" + obj.getString("to");
				}
			} else {
				// Any other type, such as "WEATHER", reads an array under its lowercase name
				// ("weather"), translates each code and joins them with ", ". For example
				// ["SUNNY","RAINY"] gives the two localized words separated by a comma.
				JSONArray values=cond.getJSONArray(type.toLowerCase());
				for (int i=0;i<values.length(); i++) {
					value+=translate(values.getString(i),false);
					if ((i+1) < values.length()) {
						value+=", ";
					}
				}
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return translate(type,false) + ": " + value;
	}

	/**
	 * Only 1 to 10 credits have a label, written with a comma as the decimal sign. Any other count
	 * returns null, so callers must handle null.
	 */
	public String translatePrice(int credits) {
		switch (credits) {
		case 1:
			return "0,79€";
		case 2:
			return "1,79€";
		case 3:
			return "2,69€";
		case 4:
			return "3,59€";
		case 5:
			return "4,49€";
		case 6:
			return "5,99€";
		case 7:
			return "6,99€";
		case 8:
			return "7,99€";
		case 9:
			return "8,99€";
		case 10:
			return "9,99€";
		default:
			break;
		}
		return null;
	}
}
