package com.lanlaria.utils.security;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Crypt wraps a triple DES cipher (CFB8, no padding) with an 8 byte IV.
 */
public class Crypt
{
    private transient Cipher crypter;
    private transient Cipher encrypter;
    private transient Key sessionKey;                 
                                   
    private byte[] iv;

    public Crypt(Key sessionKey)
        {
          this(sessionKey, false);  // set generate IV to false by default
        }

	public Crypt(Key sessionKey, boolean ivGen)
	{
            iv = new byte[8];
            
            try
		{
                if (ivGen) {generateIV();}
		crypter = Cipher.getInstance("DESede/CFB8/NoPadding"); //create a triple DES cipher without padding

                this.sessionKey = sessionKey;

		}
            catch(Exception ex)
		{
		}
	}

// method for generating random IV 
public void generateIV() throws Exception
 {
  SecureRandom sr = new SecureRandom();
  sr.nextBytes(iv);
 }

     public void setIV(byte[] iv)
 {
  this.iv = iv;
 }

     public byte[] getIV()
 {
  return iv;
 }
 
	public byte[] en(byte[] dataIn) throws Exception
	{
         IvParameterSpec spec = new IvParameterSpec(iv);
         crypter.init(Cipher.ENCRYPT_MODE, sessionKey, spec);
	 return	crypter.doFinal(dataIn);

	}

	public byte[] de(byte[] dataIn) throws Exception
	{
         IvParameterSpec spec = new IvParameterSpec(iv);
         crypter.init(Cipher.DECRYPT_MODE, sessionKey, spec); 
         return crypter.doFinal(dataIn);
	}

}
