package com.lanlaria.safe.utils;

import com.lanlaria.safe.core.ejb.ResourceServer;
import com.lanlaria.safe.core.ejblocal.ResourceServerLocal;

/**
 *
 * Allows fetching of strings and byte arrays from resource files.  This logic looks
 * for UTF8, UTF16 and ANSI character sets and handles them correctly returning a string
 * using the appropriate character set.  byte arrays are always returned w/o modification
 */
public class ResourceServerSupport
{

   /**
    * Returns a string from the available resource server.  A UTF-8 or UTF-16 byte
    * order mark is handled if found; otherwise the bytes are read as ISO-8859-1.
    *
    * @param fileName String
    * @param resourceServer Object
    * @throws Exception
    * @return String
    */
   public static String getString(String fileName, Object resourceServer) throws Exception
   {
      System.out.println("ResourceServerSuppport getString filename " + fileName);
      byte[] data = null;

      // An unknown server type yields "" here and null from getBytes, not an exception.
      if (resourceServer instanceof ResourceServerLocal)
      {
         data = ((ResourceServerLocal)resourceServer).fetch(fileName);
      }
      else if (resourceServer instanceof ResourceServer)
      {
         data = ((ResourceServer)resourceServer).fetch(fileName);
      }
      else if (resourceServer instanceof FileResourceServer)
      {
         data = ((FileResourceServer)resourceServer).fetch(fileName);
      }
      else return "";

      return getString(data);
   }

   /**
    * Fetches a resource as a byte array.
    *
    * @param fileName String
    * @param resourceServer Object
    * @throws Exception
    * @return byte[]
    */
   public static byte[] getBytes(String fileName, Object resourceServer) throws Exception
   {

      byte[] data = null;

      if (resourceServer instanceof ResourceServerLocal)
      {
         data = ((ResourceServerLocal)resourceServer).fetch(fileName);
      }
      else if (resourceServer instanceof ResourceServer)
      {
         data = ((ResourceServer)resourceServer).fetch(fileName);
      }
      else if (resourceServer instanceof FileResourceServer)
      {
         data = ((FileResourceServer)resourceServer).fetch(fileName);
      }
      else return null;

      return data;
   }

   /**
    * Empty input gives "". Null input throws.
    */
   private static String getString(byte[] bytes) throws Exception
   {
      String encode = null;
      int skip = 0;
      // The UTF-8 byte order mark EF BB BF is dropped before decoding.
      if (bytes.length >= 3 && bytes[0] == (byte)0xef && bytes[1] == (byte)0xbb && bytes[2] == (byte)0xbf)
      {
         encode = "UTF-8";
         skip   = 3;
      }
      else if (bytes.length >= 2 && (bytes[0] == (byte)0xff && bytes[1] == (byte)0xfe || bytes[0] == (byte)0xfe && bytes[1] == (byte)0xff))
      {
         // the UTF-16 decoder reads the byte order mark itself
         encode = "UTF-16";
         skip   = 0;
      }
      else
      {
         // Without a byte order mark each byte becomes one char. UTF-8 text without a mark
         // therefore shows 'é' (C3 A9) as two characters.
         encode = "ISO-8859-1";
         skip   = 0;
      }
      System.out.println("ResourceServerSuppport getString skip " + skip + " length " + bytes.length + " encode" + encode);
      return new String(bytes, skip, bytes.length - skip, encode);
   }

}
