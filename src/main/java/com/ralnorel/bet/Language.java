/*
 * Fixed description of a language: name, code, and either a drawable flag resource or an image
 * string. toString shows the name.
 */
package com.ralnorel.bet;

public class Language
{
	public final int flagIcon;
	public final String name;
	public final String code;
	public final String image;
	
	Language(int flagIcon, String name, String code)
	{
		this.flagIcon = flagIcon;
		this.name = name;
		this.code = code;
		this.image = null;
	}
	
	Language(String image, String name, String code)
	{
		this.flagIcon = 0;
		this.name = name;
		this.code = code;
		this.image = image;
	}
	
	@Override
	public String toString()
	{
		return name;
	}
}
