/*
 * Holds a book's part number, state and base URL.
 */
package com.hj.en_zcbd.structure;

/**
 * 书籍电子书实体类，用于装载书籍的路径和状态
 */
public class BookInfo {
	private int state;//书籍的状态
	private int part;
	public String url;//书籍的基本地址
	
	public BookInfo(int part,int state,String url) {
		this.url=url;
		this.state=state;
		this.part=part;
	}
	
	public int getState() {
		return state;
	}
	public String getPath() {
		return url;
	}
	public void changeState() {
		// Toggles between 0 and 1: state 0 becomes 1 and state 1 becomes 0.
		this.state=1-state;
	}

	public int getPart() {
		return part;
	}

	private void setPart(int part) {
		this.part = part;
	}
	
}
