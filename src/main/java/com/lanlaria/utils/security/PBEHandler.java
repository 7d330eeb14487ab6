/*
 * Turns char data into Base64 text with a password-based cipher, and turns that text back into
 * chars. Constructors record the algorithm and provider class name, then init registers the
 * provider if needed and builds one key factory and one cipher that every later call reuses. Each
 * encryption draws a fresh salt, derives a key from the password and stores the salt in front of
 * the ciphertext. Decryption takes the salt back off by length, so salt length, iterations and key
 * length must match the values used to encrypt. Cipher objects hold state between init and
 * doFinal, so concurrent calls on one instance share that state.
 */
package com.lanlaria.utils.security;

import com.lanlaria.utils.Base64Coder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PBEHandler {

	private static final String BC_PROVIDER =
		"org.bouncycastle.jce.provider.BouncyCastleProvider";

	private static final String UTF8 = "UTF8";

	private static final String PBE_ALGORITHM = "PBEWithSHAAndTwofish-CBC";
	private static final int SALT_LENGTH = 8;
	private static final int ITERATIONS = 1000;

	/**
	 * The value -1 means no explicit key length: the key spec is then built from the password
	 * alone. Any other value builds the spec from the password, the salt, the iteration count and
	 * this length.
	 */
	private int keyLength = -1;
	
	private String m_algorithm;
	private String m_provider;
	
	private SecretKeyFactory m_keyFactory = null;
	private Cipher m_cipher = null;
	private int m_iSaltLength = SALT_LENGTH;
	private int m_iIterations = ITERATIONS;
	
	private static boolean m_restrictive = false;

	public PBEHandler() throws 
		java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException
	{
		this(PBE_ALGORITHM);
	}

	public PBEHandler(int keySize) throws 
		java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException
	{
		this(PBE_ALGORITHM, keySize);
	}

	public PBEHandler(String algorithmName) throws 
		java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException
	{
		try
		{
			m_algorithm = algorithmName; 
			m_provider = BC_PROVIDER;
			// Passing false means a provider class that cannot be loaded is ignored, and the
			// algorithm is looked up among the providers already registered.
			init(BC_PROVIDER, false, algorithmName);
		} catch (NoSuchProviderException e)
		{
			e.printStackTrace();
		}
	}

	public PBEHandler(String algorithmName, int keySize) throws 
		java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException
	{
		try
		{
			keyLength = keySize;
			m_algorithm = algorithmName; 
			m_provider = BC_PROVIDER;
			init(BC_PROVIDER, false, algorithmName);
		} catch (NoSuchProviderException e)
		{
			e.printStackTrace();
		}
	}

	public PBEHandler(String algorithmName, String providerClass) 
		throws java.security.NoSuchProviderException, 
				java.security.NoSuchAlgorithmException,
				javax.crypto.NoSuchPaddingException
	{
		//
		//	providerClass cannot be null: throws NoSuchProviderException
		//
		
		m_algorithm = algorithmName; 
		m_provider = providerClass;
		// Passing true makes a null provider class, or one that fails to load, raise
		// NoSuchProviderException instead of being ignored.
		init(providerClass, true, algorithmName);
	}

	public PBEHandler(String algorithmName, String providerClass, int keySize) 
		throws java.security.NoSuchProviderException, 
				java.security.NoSuchAlgorithmException,
				javax.crypto.NoSuchPaddingException
	{
		//
		//	providerClass cannot be null: throws NoSuchProviderException
		//
		
		keyLength =  keySize;
		m_algorithm = algorithmName; 
		m_provider = providerClass;
		init(providerClass, true, algorithmName);
	}

	private void init(String providerClass, boolean throwIfNoProvider,
						String algorithmName) 
		throws java.security.NoSuchProviderException, 
				java.security.NoSuchAlgorithmException,
				javax.crypto.NoSuchPaddingException
	{
		//
		//	providerClass cannot be null when throwIfNoProvider is set: throws NoSuchProviderException
		//
		if ( providerClass == null && throwIfNoProvider ) {
			throw new java.security.NoSuchProviderException("Cannot install \"null\" provider");
		}

		if ( algorithmName == null ) {
			throw new java.security.NoSuchAlgorithmException("cannot instantiate \"null\" algorithm");
		}

		if ( providerClass != null )
		{
			//
			//	See if already installed. If so, don't reinstall.
			//
			Provider []installed = java.security.Security.getProviders();
			int i;
			for (i = 0; i < installed.length; i++ )
			{
				if ( providerClass.equals(installed[i].getClass().getName()) )
				{
					break;
				}
			}

			// The index reaches installed.length only when the loop found no match.
			if ( i == installed.length )
			{
				try {

					// Loading or instantiating the class can fail in several ways, including a
					// missing class or a wrong type. The Throwable catch below covers every one of
					// them.
					java.security.Provider p = 
						(Provider)Class.forName(providerClass).newInstance();
					java.security.Security.addProvider(p);

				} catch ( Throwable e ) {
					if ( throwIfNoProvider ) {
						throw new java.security.NoSuchProviderException(providerClass);
					}
				}
			}
		}
		// The lookup is by algorithm name across all registered providers, not tied to
		// providerClass. Another provider offering the same name can therefore be chosen.
		m_keyFactory = SecretKeyFactory.getInstance(algorithmName);

		m_cipher = Cipher.getInstance(algorithmName);
		// When the system property equals "true", the cipher's getMaxAllowedKeyLength is called by
		// reflection and its result is printed. Any exception from that call is ignored.
		String debug = System.getProperty("com.lanlaria.safe.debug.security", "false");
		if ( debug.equals("true") )
		{
			try
			{
				Class [] param = new Class [1];
				param[0] = String.class;

				java.lang.reflect.Method m = m_cipher.getClass().getMethod("getMaxAllowedKeyLength", param);

				System.out.println("Max allowed Key Length : " + 
					m.invoke(m_cipher, new Object[] {"algorithm"}) );

			}catch ( Exception ex ) {}
		}
	}

	public void setSaltLength(int length)
	{
		// Decryption takes exactly this many leading bytes as salt, so this value must equal the
		// length used when the data was encrypted.
		if (length <= 0)
		{
			throw new IllegalArgumentException("Salt length must be > 0");
		}

		m_iSaltLength = length;
	}

	public int getSaltLength()
	{
		return(m_iSaltLength);
	}

	public void setIterations(int iterations)
	{
		// This must equal the count used at encryption, or decryption derives a different key.
		if (iterations <= 0)
		{
			throw new IllegalArgumentException("Iterations must be > 0");
		}

		m_iIterations = iterations;
	}

	public int getIterations()
	{
		return(m_iIterations);
	}

	/**
	 * The size is not range-checked. Setting -1 brings back the password-only key spec.
	 */
	public void setKeySize(int keySize)
	{
		//
		//	Set key size for encrypting/decrypting
		//
			keyLength = keySize;
	}

	public String encrypt(char[] data, char[] password) throws
		java.io.IOException,
		java.security.InvalidAlgorithmParameterException,
		java.security.InvalidKeyException,
		java.security.spec.InvalidKeySpecException,
		javax.crypto.IllegalBlockSizeException,
		javax.crypto.BadPaddingException
	{
		String buf = null;
		try{
			// On InvalidKeyException, the key factory and cipher are rebuilt and keyLength is
			// reset to -1, and the encryption is tried once more. A second InvalidKeyException
			// goes to the caller, and the reset key length stays in effect for later calls.
			buf = pencrypt(data, password);
		}catch(java.security.InvalidKeyException ike){
			//
			//	Possible problem with US Export security.
			//
			try{
				init(m_provider, false, m_algorithm);
			}catch(Exception ex){
				throw new java.io.IOException("Error re-initialising provider");
			}
			keyLength = -1;

			System.out.println("vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv");
			System.out.println("");
			System.out.println("># WARNING: US Export Security Key size Restriction in force. Please update  #<");
			System.out.println("># your Security policy file to Unrestrictive to gain access to stronger      #<");
			System.out.println("># encryption keys.                                                           #<");
			System.out.println("");
			System.out.println("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");

			buf = pencrypt(data, password);
		}
		return(buf);
	}

	private String pencrypt(char[] data, char[] password) throws
		java.io.IOException,
		java.security.InvalidAlgorithmParameterException,
		java.security.InvalidKeyException,
		java.security.spec.InvalidKeySpecException,
		javax.crypto.IllegalBlockSizeException,
		javax.crypto.BadPaddingException
	{
			
		//
		//	Generate random salt
		//

		byte[] salt = new byte[m_iSaltLength];
		// A new salt is drawn on every call, so the same data and password give different output
		// each time.
		SecureRandom r = new SecureRandom();
		r.nextBytes(salt);

		
		//
		//  Create PBE key and cipher
		//
		PBEKeySpec kspec = null; 
				
		if ( keyLength == -1 )
				kspec = new PBEKeySpec(password);
		  else
				kspec = new PBEKeySpec(password, salt, m_iIterations, keyLength);
				
		SecretKey key = m_keyFactory.generateSecret(kspec);
		// The salt and iteration count reach the cipher through this spec even when the key spec
		// above left them out.
		PBEParameterSpec pspec= new PBEParameterSpec(salt, m_iIterations);
		m_cipher.init(Cipher.ENCRYPT_MODE, key, pspec);


		//
		//  Encrypt
		//
		byte [] plainText = charArrayToByteArray(data);
		byte [] cipherText = m_cipher.doFinal(plainText);


		//
		//  Generate returned data
		//
		byte[] cipherData = new byte[salt.length + cipherText.length];
		System.arraycopy(salt, 0, cipherData, 0, salt.length);
		System.arraycopy(cipherText, 0, cipherData, salt.length,
						 cipherText.length);

		// The result is Base64 text, so it can be stored or passed as a string and given back to
		// decrypt.
		return(Base64Coder.encode(cipherData));
	}

	public char[] decrypt(String data, char[] password) throws
		java.io.IOException,
		java.security.InvalidAlgorithmParameterException,
		java.security.InvalidKeyException,
		java.security.spec.InvalidKeySpecException,
		javax.crypto.IllegalBlockSizeException,
		javax.crypto.BadPaddingException
	{
		char buf[] = null;
		try{
			// The retry on InvalidKeyException works the same way as in encrypt, including the
			// lasting reset of keyLength to -1.
			buf = pdecrypt(data, password);
		}catch(java.security.InvalidKeyException ike){
			//
			//	Possible problem with US Export security.
			//
			try{
				init(m_provider, false, m_algorithm);
			}catch(Exception ex){
				throw new java.io.IOException("Error re-initialising provider");
			}
			keyLength = -1;

			System.out.println("vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv");
			System.out.println("");
			System.out.println("># WARNING: US Export Security Key size Restriction in force. Please update  #<");
			System.out.println("># your Security policy file to Unrestrictive to gain access to stronger      #<");
			System.out.println("># encryption keys.                                                           #<");
			System.out.println("");
			System.out.println("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");

			buf = pdecrypt(data, password);
		}
		return(buf);
	}

	/**
	 * Called directly, this method does no rebuild-and-retry on InvalidKeyException.
	 */
	public char[] pdecrypt(String data, char[] password) throws
		java.io.IOException,
		java.security.InvalidAlgorithmParameterException,
		java.security.InvalidKeyException,
		java.security.spec.InvalidKeySpecException,
		javax.crypto.IllegalBlockSizeException,
		javax.crypto.BadPaddingException
	{
		//
		//	Decode message from base 64
		//
		byte[] cipherData = Base64Coder.decode(data);


		//
		//	Split data into it's salt and encoded text parts
		//
		byte[] salt = new byte[m_iSaltLength];
		// If the decoded input is shorter than the salt length, the size here is negative and the
		// allocation throws NegativeArraySizeException.
		byte[] cipherText = new byte[cipherData.length - salt.length];
		System.arraycopy(cipherData, 0, salt, 0, salt.length);
		System.arraycopy(cipherData, salt.length, cipherText, 0,
						 cipherText.length);
	
		
		//
		//  Create key and cipher
		//
		PBEKeySpec kspec = null;
		// This must build the same kind of key spec as pencrypt did, so keyLength at decryption
		// has to equal its value at encryption.
		if ( keyLength == -1 )
		kspec = new PBEKeySpec(password);
		else
		kspec = new PBEKeySpec(password, salt, m_iIterations, keyLength);
				
		SecretKey key = m_keyFactory.generateSecret(kspec);
		PBEParameterSpec pspec= new PBEParameterSpec(salt, m_iIterations);
		m_cipher.init(Cipher.DECRYPT_MODE, key, pspec);
	
		//	
		//  Data is now ready for decrypting
		//
		byte[] plainText = m_cipher.doFinal(cipherText);


		//
		//  Generate returned data
		//
		return(byteArrayToCharArray(plainText));
	}

	/**
	 * Characters are encoded as UTF-8. The flush moves the writer's buffered bytes into byos
	 * before toByteArray reads them; without it the result could be short.
	 */
	private byte[] charArrayToByteArray(char[] data) throws java.io.IOException {
		ByteArrayOutputStream byos = new ByteArrayOutputStream();
		java.io.Writer out =
			new java.io.OutputStreamWriter(byos, UTF8);

		out.write(data);
		out.flush();
		return(byos.toByteArray());
	}

	/**
	 * The bytes are decoded as UTF-8 one char at a time until read returns -1. With the standard
	 * InputStreamReader, malformed bytes become replacement characters rather than raising an
	 * error.
	 */
	private char[] byteArrayToCharArray(byte[] data) throws java.io.IOException {
		ByteArrayInputStream byis = new ByteArrayInputStream(data);
		java.io.Reader in = new java.io.InputStreamReader(byis, UTF8);
		java.io.CharArrayWriter ch = new java.io.CharArrayWriter();
		int i = 0;
		while ((i = in.read()) != -1) ch.write(i);

		return(ch.toCharArray());
	}
}
