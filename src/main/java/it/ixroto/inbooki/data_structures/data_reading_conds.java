package it.ixroto.inbooki.data_structures;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The reader's condition choices, one JSONObject per category, with localization and sound as
 * plain ints. Nothing is validated and any object field may be null. In the constructor, weather
 * comes before localization, unlike the getter order, so arguments must follow the parameter
 * order.
 */
public class data_reading_conds implements Serializable{
	private JSONObject sex;
	private JSONObject age;
	private JSONObject weather;
	private int localization;
	private JSONObject daytime;
	private JSONObject season;
	private JSONObject temperature;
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
	
	
}
