package com.lanlaria.utils.security;

import com.lanlaria.utils.Base64Coder;

import java.security.Key;
import java.util.Arrays;

/**
 * A helper class that encrypts and decrypts. It utilizes PBEHandler,
 * KeyGenerator, Crypt, GenerateSessionKey and KeyCoder to do the
 * work. It extracts this work from the caller.
 */
public class KeyAgreementHandler
{
   private static String m_sProviderClass = "org.bouncycastle.jce.provider.BouncyCastleProvider";
   private static String m_sAlgorithmName = "PBEWithSHAAndTwofish-CBC";

   /**
    * Sets the provider class name
    * @param providerClass  Full class name
    */
   public static void setProviderClass( String providerClass )
   {
      m_sProviderClass = providerClass;
   }

   /**
    * Retrieves the provider class name
    * @return  Full class name
    */
   public static String getProviderClass()
   {
      return m_sProviderClass;
   }

   /**
    * Sets the algorithm name
    * @param algorithmName  PBE algorithm name
    */
   public static void setAlgorithmName( String algorithmName )
   {
      m_sAlgorithmName = algorithmName;
   }

   /**
    * Retrieves the algorithm name
    * @return  Value of preference
    */
   public static String getAlgorithmName()
   {
      return m_sAlgorithmName;
   }

   /**
   * Creates a new Public and Private key pair.
   * The private key is encrypted with the password using the
   * configured algorithm and provider.
   * @param password the password used to encrypt the private key
   * @param publicKey receives the encoded public key in element 0
   * @param privateKey receives the encrypted private key in element 0
   */
	public static void createKeyPair( String password, String[] publicKey, String[] privateKey ) throws Exception
		{
      PBEHandler pbe = new PBEHandler(m_sAlgorithmName, m_sProviderClass);
      KeyGenerator kg = new KeyGenerator();
      kg.genKeys();
      KeyCoder kc = new KeyCoder();
      // Encrypt the private key using the password
      char[] pwd = new char[password.length()];
      password.getChars( 0, password.length(), pwd, 0 );
      String key = kc.encode( kg.getPrivateKey() );
      char[] data = new char[key.length()];
      key.getChars( 0, key.length(), data, 0 );
      privateKey[0] = pbe.encrypt( data, pwd );
      Arrays.fill( data, (char) 0 );
      publicKey[0] = kc.encode( kg.getPublicKey() );
		}

   /**
    * Given data that you want to send along with the private key, the password for the
    * private key, and the remote user's public key we perform triple DES on the data with a secret key
    * that was generated from the provided info. We return the IV and the encrypted data in base 64.
    * @param data represents the data to be encrypted
    * @param privateKey represents a local user's private key
    * @param password represents the password to decrypt the user's private key
    * @param publicKey represents the public key of the other user
    */

	public static String encrypt( String data, String privateKey, String password, String publicKey ) throws Exception
		{
      PBEHandler pbe = new PBEHandler(m_sAlgorithmName, m_sProviderClass);
      char[] privKeyPwd = new char[password.length()];
      password.getChars( 0, password.length(), privKeyPwd, 0 );

      char[] privateKeyChars = pbe.decrypt( privateKey, privKeyPwd);

		/*
			class KeyCoder has encode / decode to & from Base64
			privateKeyChars and publicKey is in this encoded state and must be converted back to Keys
		*/

         KeyCoder kc = new KeyCoder();
         Key priv = kc.decodePrivate(new String(privateKeyChars));
         Key pub = kc.decodePublic(publicKey);

         GenerateSessionKey gsk = new GenerateSessionKey(pub, priv);
		// it needs the public key from one the other party, and your private key to work
         gsk.generateKey();
         Key key = gsk.getKey(); // returns a session key from the previous 2 keys

		// we must also send an Initialization vector to Crypt (IV here)

         Crypt c = new Crypt(key, true);  // generate IV and get it
         byte[] enc = c.en(data.getBytes("UTF8"));
		byte[] iv = c.getIV();
		byte[] b = new byte[iv.length + enc.length];
		System.arraycopy(iv, 0, b, 0, iv.length); // we will always know the IV length 8 bytes
		System.arraycopy(enc, 0, b, iv.length, enc.length);
		return( Base64Coder.encode(b) );
		}

	public static String decrypt(String data, String privateKey, String password, String publicKey) throws Exception
		{
		/*
			You get the encoded String first and decode it
			into the byte[] with the IV then the encrypted data next.
			Then split up the array into encrypted data and IV
			and seed the decrypter
		*/
		byte[] b = Base64Coder.decode(data);
		byte[] iv = new byte[8];
		System.arraycopy(b, 0, iv, 0,  iv.length );
		byte[] enc = new byte[ b.length - iv.length ];
		System.arraycopy(b, iv.length , enc, 0, enc.length);

      PBEHandler pbe = new PBEHandler(m_sAlgorithmName, m_sProviderClass);
      char[] privKeyPwd = new char[password.length()];
      password.getChars( 0, password.length(), privKeyPwd, 0 );

      char[] privateKeyChars = pbe.decrypt( privateKey, privKeyPwd);

		/*
			class KeyCoder has encode / decode to & from Base64
			privateKeyChars and publicKey is in this encoded state and must be converted back to Keys
		*/

         KeyCoder kc = new KeyCoder();
         Key priv = kc.decodePrivate(new String(privateKeyChars));
         Key pub = kc.decodePublic(publicKey);

         GenerateSessionKey gsk = new GenerateSessionKey(pub, priv);
		// it needs the public key from one the other party, and your private key to work
         gsk.generateKey();
         Key key = gsk.getKey(); // returns a session key from the previous 2 keys

		Crypt c = new Crypt(key);
                c.setIV(iv); // IV was seeded into the data by the encrypter, grab it out data

         byte[] dec = c.de(enc);

		return( new String(dec, "UTF8") );//here is your decrypted data
		}
	/**
	 * Creates a new Public and Private key pair.
	 * The private key is encrypted with the password using the
	 * given algorithm and provider.
	 * @param password the password used to encrypt the private key
	 * @param publicKey receives the encoded public key in element 0
	 * @param privateKey receives the encrypted private key in element 0
	 * @param providerClass represents the provider
	 * @param algorithmName represents the algorithm
	 */
	public static void createKeyPair( String password, String[] publicKey, String[] privateKey, String providerClass, String algorithmName ) throws Exception
	{
		PBEHandler pbe = new PBEHandler(algorithmName, providerClass);
		KeyGenerator kg = new KeyGenerator();
		kg.genKeys();
		KeyCoder kc = new KeyCoder();
		
		// Encrypt the private key using the password
		char[] pwd = new char[password.length()];
		password.getChars( 0, password.length(), pwd, 0 );
		String key = kc.encode( kg.getPrivateKey() );
		char[] data = new char[key.length()];
		key.getChars( 0, key.length(), data, 0 );
		privateKey[0] = pbe.encrypt( data, pwd );		
		Arrays.fill( data, (char) 0 );
		publicKey[0] = kc.encode( kg.getPublicKey() );
	}

	/**
	 * Given data that you want to send along with the private key, the password for the
	 * private key, and the remote user's public key we perform triple DES on the data with a secret key
	 * that was generated from the provided info. We return the IV and the encrypted data in base 64.
	 * @param data represents the data to be encrypted
	 * @param privateKey represents a local user's private key
	 * @param password represents the password to decrypt the user's private key
	 * @param publicKey represents the public key of the other user
	 */

	public static String encrypt( String data, String privateKey, String password, String publicKey, String providerClass, String algorithmName ) throws Exception
	{
		PBEHandler pbe = new PBEHandler(algorithmName, providerClass);
		char[] privKeyPwd = new char[password.length()];
		password.getChars( 0, password.length(), privKeyPwd, 0 );

		char[] privateKeyChars = pbe.decrypt( privateKey, privKeyPwd);

		/*
		 class KeyCoder has encode / decode to & from Base64
		 privateKeyChars and publicKey is in this encoded state and must be converted back to Keys
    */

		KeyCoder kc = new KeyCoder();
		Key priv = kc.decodePrivate(new String(privateKeyChars));
		Key pub = kc.decodePublic(publicKey);

		GenerateSessionKey gsk = new GenerateSessionKey(pub, priv);
		// it needs the public key from one the other party, and your private key to work
		gsk.generateKey();
		Key key = gsk.getKey(); // returns a session key from the previous 2 keys

		// we must also send an Initialization vector to Crypt (IV here)

		Crypt c = new Crypt(key, true);  // generate IV and get it
		byte[] enc = c.en(data.getBytes("UTF8"));
		byte[] iv = c.getIV();
		byte[] b = new byte[iv.length + enc.length];
		System.arraycopy(iv, 0, b, 0, iv.length); // we will always know the IV length 8 bytes
		System.arraycopy(enc, 0, b, iv.length, enc.length);
		return( Base64Coder.encode(b) );
	}

	public static String decrypt(String data, String privateKey, String password, String publicKey, String providerClass, String algorithmName) throws Exception
	{
		/*
		   You get the encoded String first and decode it
		   into the byte[] with the IV then the encrypted data next.
		   Then split up the array into encrypted data and IV
		   and seed the decrypter
		  */
		byte[] b = Base64Coder.decode(data);
		byte[] iv = new byte[8];
		System.arraycopy(b, 0, iv, 0,  iv.length );
		byte[] enc = new byte[ b.length - iv.length ];
		System.arraycopy(b, iv.length , enc, 0, enc.length);

		PBEHandler pbe = new PBEHandler(algorithmName, providerClass);
		char[] privKeyPwd = new char[password.length()];
		password.getChars( 0, password.length(), privKeyPwd, 0 );

		char[] privateKeyChars = pbe.decrypt( privateKey, privKeyPwd);

		/*
		  class KeyCoder has encode / decode to & from Base64
		  privateKeyChars and publicKey is in this encoded state and must be converted back to Keys
		 */

		KeyCoder kc = new KeyCoder();
		Key priv = kc.decodePrivate(new String(privateKeyChars));
		Key pub = kc.decodePublic(publicKey);

		GenerateSessionKey gsk = new GenerateSessionKey(pub, priv);
		// it needs the public key from one the other party, and your private key to work
		gsk.generateKey();
		Key key = gsk.getKey(); // returns a session key from the previous 2 keys

		Crypt c = new Crypt(key);
		c.setIV(iv); // IV was seeded into the data by the encrypter, grab it out data

		byte[] dec = c.de(enc);

		return( new String(dec, "UTF8") );//here is your decrypted data
	}
}
