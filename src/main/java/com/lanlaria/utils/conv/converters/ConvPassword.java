package com.lanlaria.utils.conv.converters;

import com.lanlaria.utils.conv.Converter;
import com.lanlaria.utils.security.PBEHandler;
import com.lanlaria.utils.security.Password;

import java.text.ParseException;

/**
 * <p>Title: ConvPassword</p>
 *
 * <p>Description: Password conversion converter plugin</p>
 * 
 */

public final class ConvPassword implements Converter {

  private PBEHandler myH;
  private char[] pwd;

  private ConvPassword() {
  }

  /**
   * A failure here is only printed. myH may then stay null, so every later convert call ends in a
   * ParseException.
   */
  public ConvPassword(String pwd, int keySize, String algorithmName, String provider )
  {
    try
    {
      myH = new PBEHandler( algorithmName, provider, keySize );
      // The password is kept as a char array for PBEHandler.
      this.pwd = pwd.toCharArray();
    }
    catch( Exception ex )
    {
      System.err.println("Unable to initialise the PBEHandler: algorithmName='"+algorithmName+"', " +
                         "provider='"+provider+"' ,keySize='"+keySize+"'");
      ex.printStackTrace();
    }
  }

  /**
   * Method decrypts the encrypted value into the original value and returns it
   *
   * @param value the encrypted string value
   * @param encoding always ignored
   * @return original String value
   * @throws ParseException if String value is not convertable
   */
  public synchronized Object convert( String value, String encoding ) throws ParseException {
    // Both convert methods lock this instance, so calls on one converter never overlap. The
    // encoding parameter is not used.
    try
    {
      return new String(myH.decrypt(value, pwd));
    }
    catch( Exception ex )
    {
      throw new ParseException("Unable to decrypt the value: '"+value+"'", 0);
    }
  }


  /**
   * Method converts the obj string with the defined algotihm and returns it
   *
   * @param obj Object that need to be converted to a String value
   * @return String representation of Object value
   */
  public synchronized String convert( Object obj, String encoding  ) throws ParseException
  {
    try
    {
      if( obj instanceof String )
      {
        // A String is encrypted from its characters. Any other object must be a Password; a cast
        // failure is caught and reported as a ParseException.
        return myH.encrypt( ((String)obj).toCharArray(), pwd );
      }
      else
      {
        return myH.encrypt( ((Password)obj).getPWD() , pwd );
      }
    }
    catch( Exception ex )
    {
      // The plain value is a secret and is kept out of the message.
      throw new ParseException("Unable to encrypt the value, encoding: '"+encoding+"'", 0);
    }
  }

  /**
   * Stores the caller's array by reference, so later changes to that array affect encryption and
   * decryption.
   */
  public void setPwd( char[] pwd )
  {
    this.pwd = pwd;
  }
}
