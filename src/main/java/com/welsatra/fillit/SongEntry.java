/*
 * Holds one song's title, artist, translation and note, plus two growing lists, prompts and words.
 * getOriginal rebuilds the full text from prompts.
 */
package com.welsatra.fillit;

import java.util.ArrayList;

public class SongEntry {
	String title;
	String artist;
	String translation;
	String note;
	ArrayList<String> prompts = new ArrayList<String>(); // 带换行标记的句子
	ArrayList<String> words = new ArrayList<String>(); // 待填的句子

	public String getTitle() {
		return this.title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getArtist() {
		return this.artist;
	}
	public void setArtist(String artist) {
		this.artist = artist;
	}
	public String getTranslation() {
		return this.translation;
	}
	public void setTranslation(String translation) {
		this.translation = translation;
	}
	public String getNote() {
		return this.note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public ArrayList<String> getPrompts() {
		// Returns the live list, so changes the caller makes show in this entry.
		return this.prompts;
	}
	public void addPrompt(String prompt) {
		this.prompts.add(prompt);
	}
	public ArrayList<String> getWords() {
		return this.words;
	}
	public void addWord(String word) {
		this.words.add(word);
	}

	/**
	 * 原文：各句依次相连，保留其中的换行标记
	 */
	public String getOriginal() {
		String text = "";
		for (int i = 0; i < prompts.size(); i++) {
			// Joins the prompts in order with no separator; with no prompts the result is an empty
			// string.
			text = text + prompts.get(i);
		}
		return text;
	}
}
