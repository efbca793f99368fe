/*
 * Holds one bookmark entry for the list: user name, tags, comment text, a Midoku flag and an id.
 * Midoku starts as "1" and Id as 0; the string fields are null until set.
 */
package net.allavan.angel;

public class HatebuStatus {

	private String Name;
	private String Tag;
	private String Com;
	private String Midoku = "1";
	private int Id = 0;	
	
	public String getName(){
		return Name;
	}
	
	public String getTag(){
		return Tag;
	}
	
	public String getCom(){
		return Com;
	}
	
	public String getMidoku(){
		return Midoku;
	}
	
	public int getId(){
		return Id;
	}
	
	public void setName(String str){
		Name = str;
    }
	
	public void setTag(String str){
		Tag = str;
	}
	
	public void setCom(String str){
		Com = str;
	}
	
	public void setMidoku(String str){
		Midoku = str;
	}
	
	public void setId(int id){
		Id = id;
	}
}
