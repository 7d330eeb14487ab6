/*
 * Turns a SafeException into an XML fragment and rebuilds an exception from the values read out of
 * such a fragment. toAString writes the class name, error code and call ID as plain attribute
 * values, and the message, translated flag and stack trace as Base64 of UTF-8 text. toAnException
 * takes those strings back, loads the named class through the class loader given to
 * setClassLoader, and calls its six-argument constructor reflectively or falls back to a plain
 * SafeException. setClassLoader must run before toAnException, and that static loader is shared by
 * all callers.
 */
package com.lanlaria.safe.utils;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.utils.Base64Coder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;

/**
 * Helper Class used to marshal and unmarshall SafeExceptions to/from XML.
 *
 */
public class ConvertSafeException
{
   /**
    * Charset used for every Base64 conversion in both directions, so the two methods agree.
    */
   private static String encoding = "UTF-8";

   private ConvertSafeException() {}

   private static String m_functionLocation;
   /**
    * Read by toAnException; it stays null until setClassLoader is called.
    */
   private static ClassLoader m_classLoader;

   public static void setFunctionLocation (String functionLocation) { m_functionLocation = functionLocation; }
   public static void setClassLoader (ClassLoader clsLdr) { m_classLoader = clsLdr; }

   /**
    * Marshals a SafeException into an XML String
    * Will return a null (and not an exception) if the incoming object is not
    * a SafeException
    *
    * @param t Throwable
    * @return String
    */
   public static String toAString(Throwable t)
   {
      if (t instanceof SafeException)
      {
         SafeException sex = (SafeException) t;
         StringBuffer strBuf = new StringBuffer();
         strBuf.append ("<CLASS NAME=\"");
         // The override name lets the receiving side load a class other than the runtime class of
         // this exception.
         if (sex.getOverrideClassName() != null)
            strBuf.append (sex.getOverrideClassName());
         else
            strBuf.append (sex.getClass().getName());
         // The output is a run of sibling elements with no single enclosing element.
         strBuf.append ("\"/>\n");

         // put out errorcode and callid in the clear
         strBuf.append("<ERRORCODE VALUE=\"").append(sex.getErrorCode()).append("\"/>\n");
         strBuf.append("<CALLID VALUE=\"").append(sex.getCallID()).append("\"/>\n");

         strBuf.append("<MESSAGE>\n");
         try
         {
            // getMessage is used only when no error message is set. If both are null the catch is
            // reached and null is returned.
            if (sex.getErrorMessage() == null)
            {
               strBuf.append (Base64Coder.encode(sex.getMessage().getBytes(encoding)));
            }
            else
            {
               strBuf.append (Base64Coder.encode(sex.getErrorMessage().getBytes(encoding)));
            }

            strBuf.append ("\n</MESSAGE>\n");

            strBuf.append ("<TRANSLATED>\n");
            strBuf.append (Base64Coder.encode(new Boolean (sex.isTranslated()).toString().getBytes(encoding)));
            strBuf.append ("\n</TRANSLATED>\n");

            strBuf.append ("<STACKTRACE>\n");
            StringWriter sw = new StringWriter();
            // printStackTrace writes into the StringWriter, so the whole trace, including causes,
            // becomes one string to encode.
            sex.printStackTrace(new PrintWriter(sw));
            strBuf.append (Base64Coder.encode(sw.toString().getBytes(encoding)));
         }
         catch (Exception e)
         {
            e.printStackTrace();
            // Any failure while encoding returns null for the whole exception rather than a
            // partial fragment.
            return null;
         }

         // This closing tag is written only when every section was encoded.
         strBuf.append ("\n</STACKTRACE>\n");

         return strBuf.toString();
      }

      else
      {
         return null;
      }
   }


   /**
    * errorCode and callID are decimal text, while the message, stack trace and translated flag
    * arrive Base64-encoded as toAString wrote them.
    */
   public static SafeException toAnException(String className, String callID,
      String errorCode,  String messageBase64,
      String stackTraceBase64, String translatedBase64)
   {
      SafeException sex = null;


      try
      {

         ClassLoader ldr = m_classLoader;


         // If setClassLoader was never called, ldr is null; the resulting exception is caught
         // below and null is returned.
         Class       c   = ldr.loadClass(className);


         Constructor[] l_cons = c.getConstructors();


         Constructor   l_con  = null;


         // Each matching parameter adds a different power of two, so the total reaches 63
         // (1+2+4+8+16+32) only when all six match; endsWith("String;") matches the JVM name of
         // String[], "[Ljava.lang.String;".
         int           l_flag = 0;

         // only the first constructor taking six parameters is examined
         for (int i = 0; i < l_cons.length; i++)
         {
            Class [] classes = l_cons[i].getParameterTypes();


            if (classes.length != 6)
            {
               continue;
            }


            if (classes[0].getName().endsWith("long"))
            {
               l_flag++;
            }


            if (classes[1].getName().endsWith("String"))
            {
               l_flag+=2;
            }


            if (classes[2].getName().endsWith("String;"))
            {
               l_flag+=4;
            }


            if (classes[3].getName().endsWith("Throwable"))
            {
               l_flag+=8;
            }


            if (classes[4].getName().endsWith("int"))
            {
               l_flag+=16;
            }


            if (classes[5].getName().endsWith("String"))
            {
               l_flag+=32;
            }


            if (l_flag == 63)
            {
               l_con = l_cons[i];
            }


            // The loop stops after the first six-parameter constructor, whether it matched or not.
            break;
         }


         if (l_con != null)
         {
            Object [] obj = new Object[6];


            // Non-numeric text makes this throw NumberFormatException, which the catch below turns
            // into a null result.
            obj[0] = new Long(errorCode);

            obj[1] = new String( Base64Coder.decode( messageBase64 ), encoding );

            // The String[] and Throwable parameters receive null.
            obj[2] = null;

            obj[3] = null;

            obj[4] = new Integer(callID);

            obj[5] = new String( Base64Coder.decode( stackTraceBase64 ), encoding );

            sex = (SafeException) l_con.newInstance(obj);
         }

         else
         {

            // The fallback always uses error code 0, whatever errorCode says.
            sex = new SafeException(
                                   0L,
                                   new String( Base64Coder.decode( messageBase64 ), encoding ),
                                   null, null,
                                   (new Integer(callID)).intValue(),
                                   new String    (Base64Coder.decode( stackTraceBase64 ), encoding ));

         }


         // When the flag decodes to "true", the message is also stored as the error message, so
         // toAString chooses it over getMessage on a later round trip.
         if ((new String(Base64Coder.decode( translatedBase64 ),encoding)).equalsIgnoreCase("true"))
         {

            sex.setErrorMessage(new String( Base64Coder.decode( messageBase64 ), encoding ));
         }


         return sex;
      }

      catch (Exception ex) { SafeLogger.log(ex); }


      // This is reached only after a caught failure: null if it happened before construction,
      // otherwise the exception already built, without the translated message.
      return sex;
   }
}
