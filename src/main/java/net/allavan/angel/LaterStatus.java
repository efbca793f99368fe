/*
 * A plain mutable record with an int id, three int fields named Midoku, Sd and Flg, and four
 * strings, each with a getter and setter. Ints start at 0 and strings at the empty string, so a
 * fresh object returns no nulls.
 */
package net.allavan.angel;

public class LaterStatus {
	private int Id = 0;
	private String Moji = "";
	private String Filename = "";
	private String Title = "";
	private String Url = "";
	private int Midoku = 0;
	private int Sd = 0;
	private int Flg = 0;

	public int getId() {
		return Id;
	}
	public void setId(int aId) {
		Id = aId;
	}
	
	public int getMidoku() {
		return Midoku;
	}
	public void setMidoku(int aId) {
		Midoku = aId;
	}

	public int getSd() {
		return Sd;
	}
	public void setSd(int aId) {
		Sd = aId;
	}
	
	public int getFlg() {
		return Flg;
	}
	public void setFlg(int aId) {
		Flg = aId;
	}
	

	public String getMoji() {
		return Moji;
	}
	public void setMoji(String aMoji) {
		Moji = aMoji;
	}
	public String getFilename() {
		return Filename;
	}
	public void setFilename(String aFilename) {
		Filename = aFilename;
	}
	public String getTitle() {
		return Title;
	}
	public void setTitle(String aTitle) {
		Title = aTitle;
	}
	public String getUrl() {
		return Url;
	}
	public void setUrl(String aUrl) {
		Url = aUrl;
	}
}
