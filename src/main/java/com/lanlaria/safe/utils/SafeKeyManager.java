/*
 * Encrypts strings with a password through PBEHandler, and creates key pairs whose encoded private
 * key is returned encrypted with the caller's password. It also protects a system key with a
 * session key built from a public and private key pair. setSysKey takes the private key in plain
 * encoded form. getSysKey takes it in the password-encrypted form that createKeyPair returns, and
 * decrypts it first.
 */
package com.lanlaria.safe.utils;

import com.lanlaria.utils.Base64Coder;
import com.lanlaria.utils.security.Crypt;
import com.lanlaria.utils.security.GenerateSessionKey;
import com.lanlaria.utils.security.KeyCoder;
import com.lanlaria.utils.security.KeyGenerator;
import com.lanlaria.utils.security.PBEHandler;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

public class SafeKeyManager {
	private static final String INTERNALVERSION="1.0";

	private PBEHandler pb;
    private transient String sysKey;

    /**
     * keySize is not used; only algorithmName and provider reach the PBEHandler that all encrypt
     * and decrypt calls share.
     */
    public SafeKeyManager(int keySize, String algorithmName,String provider) throws Exception {
        pb=new PBEHandler(algorithmName,provider);
    }

    public String decrypt(String data, String pwd) throws Exception {
        if (pb==null) return(null);
        char[] dat=pb.decrypt(data,pwd.toCharArray());
        return(new String(dat));
    }

    public String encrypt(String data, String pwd) throws Exception {
        if (pb==null) return(null);
        return(pb.encrypt(data.toCharArray(),pwd.toCharArray()));
    }

    /**
     * Results are returned through index 0 of the two arrays, so each must have at least one
     * element.
     */
    public void createKeyPair(String password, String[] publicKey, String[] privateKey) throws Exception {
	KeyGenerator kg=new KeyGenerator();
	kg.genKeys();

	KeyCoder kc=new KeyCoder();

	char pwd[]=new char[password.length()];
	password.getChars(0,password.length(),pwd,0);

	String key=kc.encode(kg.getPrivateKey());

	char[] data=new char[key.length()];
	key.getChars(0,key.length(),data,0);

	// The private key is encrypted with the password; the public key stays only encoded.
	privateKey[0]=encrypt(new String(data),password);
	publicKey[0]=kc.encode(kg.getPublicKey());
    }

    public String setSysKey(String sysKey, String pubK,String priK) throws Exception {
	KeyCoder kc=new KeyCoder();

	// UTF-8 here matches the UTF-8 decoding in getSysKey.
	byte[] da=sysKey.getBytes("UTF-8");

	DHPublicKey puK=(DHPublicKey)kc.decodePublic(pubK);
	DHPrivateKey prK=(DHPrivateKey)kc.decodePrivate(priK);

	GenerateSessionKey sess=new GenerateSessionKey(puK,prK);
	sess.generateKey();

	Crypt c=new Crypt(sess.getKey(),true);
	byte[] iv=c.getIV();
	byte[] enc=c.en(da);
	byte[] re= new byte[enc.length+iv.length];

	// The result holds the IV bytes followed by the ciphertext, encoded as one Base64 string.
	System.arraycopy(iv,0,re,0,iv.length);
	System.arraycopy(enc,0,re,iv.length,enc.length);

	return(Base64Coder.encode(re));
    }

    public String getSysKey(String sysKey, String pubK,String priK, String pwd) throws Exception{
	KeyCoder kc=new KeyCoder();

	byte[] da=Base64Coder.decode(sysKey);

	DHPublicKey puK=(DHPublicKey)kc.decodePublic(pubK);
	// priK is decrypted with pwd before decoding, so it must be the encrypted string from
	// createKeyPair.
	DHPrivateKey prK=(DHPrivateKey)kc.decodePrivate(decrypt(priK,pwd));

	GenerateSessionKey sess=new GenerateSessionKey(puK,prK);
	sess.generateKey();

	Crypt c=new Crypt(sess.getKey());
	// The first 8 bytes are taken as the IV and the rest as ciphertext; input shorter than 8 bytes
	// throws.
	byte[] iv=new byte[8];
	System.arraycopy(da,0,iv,0,8);

	byte[] d=new byte[da.length-8];
	System.arraycopy(da,8,d,0,da.length-8);
	c.setIV(iv);
	sysKey=new String(c.de(d),"UTF-8");

	return(sysKey);
    }
}
