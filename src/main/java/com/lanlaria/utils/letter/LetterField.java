/*
 * Holds one merge field found in an RTF template by LetterUtils.templateFields: its name, its span
 * from start_pos up to but not including end_pos, and the control words and alternate text that
 * LetterUtils.populateLetter writes for a present or missing value.
 */
package com.lanlaria.utils.letter;

public class LetterField
{
	private String name;
	private String value_ctrls;
	private String alt;
	private String alt_ctrls;
	/**
	 * These are offsets into the original template, and populateLetter replaces fields from last
	 * to first so that earlier offsets stay valid.
	 */
	private int start_pos ;
	private int end_pos ;

	LetterField( String nm, int sp, int ep )
	{
		name = nm ;
		start_pos = sp ;
		end_pos = ep ;
	}

	String getName()
	{
		return name ;
	}

	int getStartPos()
	{
		return start_pos ;
	}

	int getEndPos()
	{
		return end_pos ;
	}

	void setValueControlWords( String vc )
	{
		value_ctrls = vc ;
	}

	String getValueControlWords()
	{
		return value_ctrls ;
	}

	void setAlt( String a )
	{
		alt = a ;
	}

	String getAlt()
	{
		return alt ;
	}

	void setAltControlWords( String ac )
	{
		alt_ctrls = ac ;
	}

	String getAltControlWorlds()
	{
		return alt_ctrls ;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer() ;
		sb.append( "name: " + name + "\n" ) ;
		sb.append( "start pos: " + start_pos + ", end pos: " + end_pos + "\n" ) ;
		sb.append( "value controls: " + value_ctrls + "\n" ) ;
		sb.append( "alt: " + alt + "\n" ) ;
		sb.append( "alt controls: " + alt_ctrls + "\n" ) ;
		return sb.toString() ;
	}
}
