package com.lanlaria.utils;

import java.io.ByteArrayOutputStream;

/**
 * Contains methods for the conversion of binary data into a readable ascii
 * format and also methods for converting the ascii version of the binary data
 * back to the original binary data.
 */
public class Base64Utils {

  private static final char[] B64_CHAR = new char[64];
  private static final char PAD = '='; //pad char
  private static final String B64_DECODE;

  static {
    int i;
    for (i = 0; i < 26; i++) {
      B64_CHAR[i] = (char) ('A' + i);
      B64_CHAR[i + 26] = (char) ('a' + i);
    }
    for (i = 0; i < 10; i++)
      B64_CHAR[i + 52] = (char) ('0' + i);
    B64_CHAR[62] = '+';
    B64_CHAR[63] = '/';
    // The same alphabet is held as a String so that indexOf on a character yields its 6-bit value,
    // or -1 for anything outside it.
    B64_DECODE = new String(B64_CHAR);
  }

  /**
    Converts a string into its Base 64 representation.
    @param ascii The string to be encoded
    @return ascii-encoded binary data
  */
  public static String encode(String ascii) {

    int i = 0;
    int j = 0;
    int k = 0;
    int value = 0;
                    
    StringBuffer sb = new StringBuffer();
    while(i < ascii.length()) {
      // Each char contributes only its low 8 bits, so this suits text in the 0–255 range. Example:
      // "M" (0x4D) is shifted to 0x4D000000, giving sextets 19 and 16 ("TQ") and then "==". Empty
      // input returns "".
      value = 0;
      //fill up the temporary value with bytes, 1 at a time, up to 3 bytes total
      for(j = 0; (j < 3) && (j + i < ascii.length()); j++)
        value = (value << 8) | ((byte)ascii.charAt(i+j) & 0xFF);
        
      //increment the index into the string for the next iteration
      i += j;
      //shift so that we have 3 zero-padded bytes in the temporary value
      value <<= (8*(4-j));
      //output first j+1 sextets as Strings, in Base64 ascii
      for(k = 0; k < (j+1); k++) {
        // The top six bits are always 0..63, so the byte cast stays a valid non-negative index.
        // "Man" (0x4D616E00) gives 19, 22, 5, 46, which is "TWFu".
        sb.append(B64_CHAR[(byte)((value & 0xFC000000) >>> 26)]);
        value <<= 6;
      }
      //pad the end, with "=" characters depending on the amount of padding
      //required.
      while(k < 4) { sb.append(PAD); k++; }
    }
    //return the string
    return sb.toString();
  }

  /**
    Encodes binary data as a string using Base 64.
    @param data The binary data to be encoded
    @return ascii-encoded binary data
  */
  public static String encode(byte[] data) {
  
    int i; //outer loop counter (# bytes processed)
    int j; //inner loop counter (# bytes in current packet)
    int k; //final inner loop counter
    int value = 0; //current sextet buffer

    StringBuffer sb = new StringBuffer();
    for(i = 0; i < data.length; ) {
        
      // Bytes are masked with 0xFF before packing, so negative values don't sign-extend over the
      // bytes packed before them.
      value = 0;
        
      //fill up the temporary value with bytes, 1 at a time, up to 3 bytes total
      for(j = 0; (j < 3) && (j + i < data.length); j++)
        value = (value << 8) | ((int)data[i+j] & 0xFF);
      //increment the index into the string for the next iteration
      i += j;
      //shift so that we have 3 zero-padded bytes in the temporary value
      value <<= (8*(4-j));
      //output first j+1 sextets as Strings, in Base64 ascii
      for(k = 0; k < (j+1); k++) {
        sb.append(B64_CHAR[(byte)((value & 0xFC000000) >>> 26)]);
        value <<= 6;
      }
      //pad the end, with "=" characters depending on the amount of padding
      //required.
      while(k < 4) { sb.append(PAD); k++; }
    }
    //return the string
    return sb.toString();
  }

  /**
    Decodes a Base 64 encoded string.
    @param b64 string to be decoded
    @return decoded bits as a string
  */
  public static String decode(String b64) {

    int i; //outer loop counter (# sextets processed)
    int j; //inner loop counter (# sextets in current packet)
    int k; //final inner loop counter (value for output)
    char c = '\0';
    int value = 0;

    StringBuffer sb = new StringBuffer();
    for(i = 0; i < b64.length();) {
        
      // Groups are always four characters wide. An '=' ends the group early, so j counts only the
      // real sextets.
      value = 0;
        
      //fill up the temporary value with characters, 1 at a time, up to 4
      for(j = 0; (j < 4) && (i+j < b64.length()); j++) {
        c = b64.charAt(i+j);
        if (c != '=') {
          value <<= 6;
          // Characters outside the alphabet, such as line breaks, still take a slot in the group
          // and add zero bits.
          k = B64_DECODE.indexOf((int)(c));
          if (k > -1) value += k;
        } else
          break;
      }
      //pad the first, if the string doesn't fill out a 24 bit sequence
      value <<= (8 + (6*(4-j)));
      //output non zero-padded data 3 bytes at a time
      for(k = 0; k < (j-1); k++){
        // j sextets fill 6*j bits, and the shift above lifts them to the top of the int, so j-1
        // whole bytes come out. Four characters give 3 bytes, two give 1, and a lone character
        // gives none. Each byte becomes a char in the range 0–255.
        sb.append((char)((value & 0xFF000000) >>> 24));
        value <<= 8;
      }
      // This advances by four even when '=' stopped the group early, so the padding is skipped
      // along with it.
      i += 4;
    }
    return sb.toString();
  }

  /**
    Decodes a Base 64 encoded string.
    @param b64 string to be decoded
    @return decoded bits as a byte array
  */
  public static byte[] decodeToByteArray(String b64) {
  
    //initialize loops to 0
    int i; //outer loop counter (# sextets processed)
    int j; //inner loop counter (# sextets in current packet)
    int k; //final inner loop counter (value for output)
    char c = '\0';
    int value = 0;
    //initialize Byte array to store result
    ByteArrayOutputStream byos = new ByteArrayOutputStream();
    for(i = 0; i < b64.length();) {
        
      value = 0;
        
      //fill up the temporary value with characters, 1 at a time, up to 4
      for(j = 0; (j < 4) && (i+j < b64.length()); j++) {
        c = b64.charAt(i+j);
        if (c != '=') {
          value <<= 6;
          k = B64_DECODE.indexOf((int)(c));
          if (k > -1) value += k;
        } else
          break;
      }
      //pad the first, if the string doesn't fill out a 24 bit sequence
      value <<= (8 + (6*(4-j)));
      //output non zero-padded data 3 bytes at a time
      for(k = 0; k < (j-1); k++){
        // ByteArrayOutputStream.write keeps only the low 8 bits of its argument.
        byos.write((byte)((value & 0xFF000000) >>> 24));
        value <<= 8;
      }
      i += 4;
    }
    return byos.toByteArray();
  }
}
