package com.lanlaria.utils.letter;

import com.lanlaria.utils.StrUtils;

import java.util.HashMap;
import java.util.Vector;

public final class LetterUtils
{
	private static final char RTF_ESCAPE = '\\' ;
	private static final char OPEN_BRACE  = '{' ;
	private static final char CLOSE_BRACE = '}' ;
	private static final String FIELD_BLOCK      = "{\\field\\fldmuli" ;
	private static final String FIELD_NAME_BLOCK = "\\fldinst" ;
	private static final String FIELD_ALT_BLOCK  = "\\fldrslt" ;

	private LetterUtils()
	{
	}

	/*
	*	Strips the minus sign that may follow the \paperh, \margr and
	*	\margb control words.
	*/
	public static String unMinus( String templateLetter )
	{
		templateLetter = StrUtils.replace( templateLetter, "\\paperh-", "\\paperh" ) ;
		templateLetter = StrUtils.replace( templateLetter, "\\margr-", "\\margr" ) ;
		templateLetter = StrUtils.replace( templateLetter, "\\margb-", "\\margb" ) ;
		return templateLetter ;
	}

	/*
	*	This method creates an array of the fields included in the template.
	*/
	public static LetterField[] templateFields( String templateLetter )
	{
		int p = -1 ;
		Vector v = new Vector() ;

		while( ( p = templateLetter.indexOf( FIELD_BLOCK, p+1 ) ) != -1 )
		{
			String alt_ctrls = null ;
			String alt       = null ;
			String value_ctrls  = null ;
			String altblk    = null ;
			String nameblk   = null ;
			String name = null ;
			
			String block = getBraceBlock( templateLetter, p ) ;

			int q = block.indexOf( FIELD_NAME_BLOCK ) ;
			nameblk = ( q != -1 ? getBraceBlock( block, q ) : null ) ;
			
			if( nameblk != null )
			{
				value_ctrls = keepControlWords( nameblk ) ;
				name = dropControlWords( nameblk ).trim() ;
			}

			q = block.indexOf( FIELD_ALT_BLOCK ) ;
			altblk = ( q != -1 ? getBraceBlock( block, q ) : null ) ;

			if( altblk != null )
			{
				alt_ctrls = keepControlWords( altblk ) ;
				alt = dropControlWords( altblk ) ;
			}

			LetterField letf = new LetterField( name, p, p + block.length() + 2 ) ;
			letf.setValueControlWords( value_ctrls ) ;
			letf.setAlt( alt ) ;
			letf.setAltControlWords( alt_ctrls ) ;
			v.add( letf ) ;
		}

		LetterField[] fields = new LetterField[ v.size() ] ;
		for( int i = 0 ; i < v.size() ; i++ )
		{
			fields[i] = ( LetterField ) v.elementAt( i ) ;
		}
		return fields ;
	}

	public static HashMap uniqueFields( LetterField[] fields )
	{
		HashMap hMap = new HashMap();
		for( int i = 0 ; i < fields.length ; i ++ )
		{
			String name = fields[i].getName() ;
			if( !hMap.containsKey( name ) )
			{
				hMap.put( name, null ) ;
			}
		}
		return hMap ;
	}

	public static String populateLetter( String templateLetter, LetterField[] fields, HashMap values )
	{
		StringBuffer sb = new StringBuffer() ;
		for( int i = fields.length - 1 ; i >= 0 ; i-- )
		{
			sb.setLength( 0 ) ;
			LetterField letf = fields[i] ;
			Object value = values.get( letf.getName() ) ;
			if( value == null )
			{
				if( letf.getAlt() != null )
				{
					if( letf.getAltControlWorlds() != null )
					{
						sb.append( letf.getAltControlWorlds() ) ;
						sb.append( ' ' ) ;
					}
					sb.append( letf.getAlt() ) ;
				}
			}
			else
			{
				if( letf.getValueControlWords() != null )
				{
					sb.append( letf.getValueControlWords() ) ;
					sb.append( ' ' ) ;
				}
				sb.append( value.toString() ) ;
			}
			templateLetter = templateLetter.substring( 0, letf.getStartPos() ) +
					sb.toString() +
					templateLetter.substring( letf.getEndPos() ) ;
		}
		return templateLetter ;
	}

	/*
	*	This method returns the characters within an outermost set of braces, 
	*	starting the search at a give position.  It skips over escaped braces.
	*	If an opening brace can not be found after the start_pos, null will 
	*	be returned.
	*/
	private static String getBraceBlock( String s, int start_pos ) throws StringIndexOutOfBoundsException
	{
		int block_start = getOpeningBrace( s, start_pos ) ;
		if( block_start == -1 )
		{
			return null ;
		}

		int count = 1 ;
		int p = block_start ;
		do
		{
			p = getBracePosition( s, p + 1 ) ;
			if( p == -1 )
			{
				throw new StringIndexOutOfBoundsException() ;
			}
			if( p <= 0 || s.charAt( p - 1 ) != RTF_ESCAPE )
			{
				char c = s.charAt( p ) ;
				if( c == OPEN_BRACE )
				{
					count++ ;
				}
				else
				{
					count-- ;
				}
			}
		}
		while( count != 0 ) ;
		return s.substring( block_start + 1, p ) ;
	}

	/*
	*	Finds the position of the first occurrence of an unescaped brace
	*	(opening or closing) in the string starting the search at a given
	*	position.  If no brace is found, -1 is returned.
	*/
	private static int getBracePosition( String s, int start_pos )
	{
		int p = s.indexOf( OPEN_BRACE, start_pos ) ;
		while( p > 0 )
		{
			if( s.charAt( p - 1 ) != RTF_ESCAPE )
			{
				break ;
			}
			p = s.indexOf( OPEN_BRACE, p + 1 ) ;
		}

		int q = s.indexOf( CLOSE_BRACE, start_pos ) ;
		while( q > 0 )
		{
			if( s.charAt( q - 1 ) != RTF_ESCAPE )
			{
				break ;
			}
			q = s.indexOf( CLOSE_BRACE, q + 1 ) ;
		}
		
		if( p != -1 && ( q == -1 || p < q ) )
		{
			return p ;
		}
		else if( q != -1 )
		{
			return q ;
		}
		else
		{
			return -1 ;
		}

	}

	/*
	*	Finds the position of the first occurrence of an unescaped
	*	opening brace in the string starting the search at a given
	*	position.  If no such brace is found, -1 is returned.
	*/
	private static int getOpeningBrace( String s, int start_pos )
	{
		int p = getBracePosition( s, start_pos ) ;
		while( p != -1 && s.charAt( p ) != OPEN_BRACE )
		{
			p = getBracePosition( s, p + 1 ) ;
		}
		return p ;
	}

	private static String keepControlWords( String s )
	{
		int p = 0 ;
		while( p < s.length() )
		{
			if( Character.isWhitespace( s.charAt( p ) ) )
			{
				break ;
			}
			p++ ;
		}
		if( p == s.length() )
		{
			return null ;
		}
		else
		{
			return s.substring( 0, p ) ;
		}
	}

	private static String dropControlWords( String s )
	{
		int p = 0 ;
		while( p < s.length() )
		{
			if( Character.isWhitespace( s.charAt( p ) ) )
			{
				break ;
			}
			p++ ;
		}
		if( p == s.length() )
		{
			return s ;
		}
		else
		{
			return s.substring( p + 1 ) ;
		}
	}

}
