/*
 * Plain holder for one riddle's question, answer, hint and type. The getters and setters do no
 * checks, and every field stays null until it is set.
 */
package com.welsatra.fillit;

public class Riddle {
	String conundrum;
	String answer;
	String tip;
	String type;

	public String getConundrum() {
		return this.conundrum;
	}
	public void setConundrum(String conundrum) {
		this.conundrum = conundrum;
	}
	public String getAnswer() {
		return this.answer;
	}
	public void setAnswer(String answer) {
		this.answer = answer;
	}
	public String getTip() {
		return this.tip;
	}
	public void setTip(String tip) {
		this.tip = tip;
	}
	public String getType() {
		return this.type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
