package it.ixroto.inbooki.data_structures;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reader's condition choices, one JSONObject per category, with localization and sound as
 * plain ints. Nothing is validated and any object field may be null. In the constructor, weather
 * comes before localization, unlike the getter order, so arguments must follow the parameter
 * order.
 */
public class data_reading_conds implements Serializable{
	private transient JSONObject sex;
	private transient JSONObject age;
	private transient JSONObject weather;
	private int localization;
	private transient JSONObject daytime;
	private transient JSONObject season;
	private transient JSONObject temperature;
	private int sound;

	public data_reading_conds(JSONObject sex, JSONObject age,
			JSONObject weather, int localization, JSONObject daytime,
			JSONObject season, JSONObject temperature, int sound) {
		super();
		this.sex = sex;
		this.age = age;
		this.weather = weather;
		this.localization = localization;
		this.daytime = daytime;
		this.season = season;
		this.temperature = temperature;
		this.sound = sound;
	}
	/**
	 * @return the sex
	 */
	public JSONObject getSex() {
		return sex;
	}
	/**
	 * @param sex the sex to set
	 */
	public void setSex(JSONObject sex) {
		this.sex = sex;
	}
	/**
	 * @return the age
	 */
	public JSONObject getAge() {
		return age;
	}
	/**
	 * @param age the age to set
	 */
	public void setAge(JSONObject age) {
		this.age = age;
	}
	/**
	 * @return the localization
	 */
	public int getLocalization() {
		return localization;
	}
	/**
	 * @param localization the localization to set
	 */
	public void setLocalization(int localization) {
		this.localization = localization;
	}
	/**
	 * @return the weather
	 */
	public JSONObject getWeather() {
		return weather;
	}
	/**
	 * @param weather the weather to set
	 */
	public void setWeather(JSONObject weather) {
		this.weather = weather;
	}
	/**
	 * @return the daytime
	 */
	public JSONObject getDaytime() {
		return daytime;
	}
	/**
	 * @param daytime the daytime to set
	 */
	public void setDaytime(JSONObject daytime) {
		this.daytime = daytime;
	}
	/**
	 * @return the season
	 */
	public JSONObject getSeason() {
		return season;
	}
	/**
	 * @param season the season to set
	 */
	public void setSeason(JSONObject season) {
		this.season = season;
	}
	/**
	 * @return the temperature
	 */
	public JSONObject getTemperature() {
		return temperature;
	}
	/**
	 * @param temperature the temperature to set
	 */
	public void setTemperature(JSONObject temperature) {
		this.temperature = temperature;
	}
	/**
	 * @return the sound
	 */
	public int getSound() {
		return sound;
	}
	/**
	 * @param sound the sound to set
	 */
	public void setSound(int sound) {
		this.sound = sound;
	}

	/** A JSONObject is not Serializable, so each choice is written as its JSON text. */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		for (JSONObject choice : new JSONObject[] {sex, age, weather, daytime, season, temperature})
			out.writeObject(choice == null ? null : choice.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		sex = readChoice(in);
		age = readChoice(in);
		weather = readChoice(in);
		daytime = readChoice(in);
		season = readChoice(in);
		temperature = readChoice(in);
	}

	private static JSONObject readChoice(ObjectInputStream in) throws IOException, ClassNotFoundException {
		String text = (String) in.readObject();
		try {
			return text == null ? null : new JSONObject(text);
		} catch (JSONException e) {
			throw new InvalidObjectException(e.getMessage());
		}
	}
	
	
}
