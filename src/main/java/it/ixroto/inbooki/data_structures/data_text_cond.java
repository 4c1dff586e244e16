/*
 * Holds one serializable condition entry tied to a chapter id. It keeps a type string, ok and
 * separator flags, and answer data that is either a single string or a JSONArray, depending on
 * which constructor built it. Getters and setters expose every field.
 */
package it.ixroto.inbooki.data_structures;

import java.io.Serializable;

import org.json.JSONArray;

public class data_text_cond implements Serializable {
	private int chapterId;
	private String type;
	private String cond_answer;
	private JSONArray answers;
	private boolean ok;
	private boolean isSeparator;

	/**
	 * Leaves answers null, so entries built this way carry their answer only in cond_answer.
	 */
	public data_text_cond(int chapterId, String type, String cond_answer,
			boolean ok, boolean isSeparator) {
		this.chapterId = chapterId;
		this.type = type;
		this.cond_answer = cond_answer;
		this.ok = ok;
		this.isSeparator = isSeparator;
	}

	/**
	 * Leaves cond_answer null; neither constructor sets both answer fields, only the setters can.
	 */
	public data_text_cond(int chapterId, String type, JSONArray answers,
			boolean ok, boolean isSeparator) {
		this.chapterId = chapterId;
		this.type = type;
		this.answers = answers;
		this.ok = ok;
		this.isSeparator = isSeparator;
	}

	public String getCond_answer() {
		return cond_answer;
	}

	public void setCond_answer(String cond_answer) {
		this.cond_answer = cond_answer;
	}

	public JSONArray getAnswers() {
		return answers;
	}

	public void setAnswers(JSONArray answers) {
		this.answers = answers;
	}

	public int getChapterId() {
		return chapterId;
	}

	public void setChapterId(int chapterId) {
		this.chapterId = chapterId;
	}

	public boolean isSeparator() {
		return isSeparator;
	}

	public void setSeparator(boolean isSeparator) {
		this.isSeparator = isSeparator;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isOk() {
		return ok;
	}

	public void setOk(boolean ok) {
		this.ok = ok;
	}
}
