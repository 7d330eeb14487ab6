package com.lanlaria.utils.security;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class GenerateSessionKey
	{
        private Key publicKey;
        private Key privateKey;     
	private Key sessionKey;

	/**
	 * Takes the remote party's public key and the local private key.
	 */
	public GenerateSessionKey(Key remotePublicKey, Key localPrivateKey)
		{
		privateKey = localPrivateKey;
		publicKey = remotePublicKey;
		}
	
	/**
	 * Each endpoint needs to generate the "session" key,
	 * so this must be done on the sender and receiver side.
	 */
	public void generateKey() throws Exception
		{
		sessionKey = generateSessionKey( generateSharedKey() );
		}
	public Key getKey()
		{
		return sessionKey;
		}

     public byte[] gen() throws Exception
		{
		return generateSharedKey();
		}

	private byte[] generateSharedKey() throws Exception
		{
	        KeyAgreement keyAgree = KeyAgreement.getInstance("DH");
         	keyAgree.init( privateKey, new SecureRandom() );
       	 	keyAgree.doPhase( publicKey, true ); // last phase... finish up the shared key
		
		return keyAgree.generateSecret(); //create the shared secret
		}

	private Key generateSessionKey( byte[] sharedSecret ) throws Exception
		{
	    SecretKeyFactory skf = SecretKeyFactory.getInstance( "DESede" );
	    DESedeKeySpec DESedeSpec = new DESedeKeySpec( sharedSecret );
            
	    SecretKey sessionKey = skf.generateSecret( DESedeSpec ); //the re-usable session key

		return sessionKey;
		}


	}
