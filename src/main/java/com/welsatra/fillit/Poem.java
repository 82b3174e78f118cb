/*
 * Holds one poem's title, author and ordered lines. The loader appends lines one at a time, and
 * getFormattedText renders them two per row.
 */
package com.welsatra.fillit;

import java.util.ArrayList;

public class Poem {
	String title;
	String author;
	ArrayList<String> lines=new ArrayList<String>();
	
	public void setTitle(String title){
		this.title=title;
	}
	public void setAuthor(String author){
		this.author=author;
	}
	
	public void addLine(String line){
		this.lines.add(line);
	}
	/**
	 * Returns the internal list itself, so callers see and change the live lines.
	 */
	public ArrayList<String> getLines(){
		return this.lines;
	}

	public String getTitle() {
		return this.title;
	}

	public String getAuthor() {
		return this.author;
	}
	
	/**
	 * A newline follows each odd index; four lines A, B, C, D give "AB\nCD\n".
	 */
	public String getFormattedText(){
		String text="";
		for(int i=0;i<lines.size();i++){
			text=text+lines.get(i);
			if(i%2==1){
				text=text+"\n";
			}
		}
		return text;
	}
}
