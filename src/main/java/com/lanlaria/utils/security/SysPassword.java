package com.lanlaria.utils.security;

import java.io.InputStream;

/**
* Encrypts and decrypts passwords with a key read from this class's own resource.
*/
public class SysPassword 
{
  public final static String VERSION = "SysPassword v1.0";

  
  private SysPassword() 
  {
  }
  
  public static char[] decrypt(String data) 
  {  
	SysPassword myP = new SysPassword();
    return getPW(data, myP.getP());
  }

  public static String encrypt(char[] data) 
  {  
	SysPassword myP = new SysPassword();
    return setPW(data, myP.getP());
  }
  
  private char[] getP()
  {
    //    Key from jar..
    InputStream in = getClass().getResourceAsStream(getClass().getName());

    //
    //  Every 20th byte of the resource makes up the key
    //
    int index = 0;
    int count = 0;
    char[] pwd = new char[1024];
    try 
	{
      int value;
      while((value = in.read()) != -1) 
	  {
        if(index++ % 20  == 0)
          pwd[count++] = (char) value;
      }
    } 
	catch(Exception ex) 
	{
    }
    //
    //  Return password key
    //
    return(pwd);
  }
  
  private static String setPW(char[] data, char[] key) 
  {
    try 
	{
      PBEHandler PBE = new PBEHandler();
      return PBE.encrypt(data, key);
    } 
	catch(Exception ex) 
	{
    }
    return null;
  }
  
  private static char[] getPW(String data, char[] password)
  {
    try 
	{
      PBEHandler PBE = new PBEHandler();
      return PBE.decrypt(data, password);
    }
	catch(Exception ex) 
	{
    }
    return null;
  } 

  private char dePwd[] = { };
}
