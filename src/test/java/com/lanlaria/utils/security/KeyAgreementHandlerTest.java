package com.lanlaria.utils.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import javax.crypto.BadPaddingException;

import org.junit.Test;

/**
 * Two parties exchange data through KeyAgreementHandler: PBE-protected DH key pairs (PBEHandler,
 * KeyGenerator, KeyCoder), a shared session key (GenerateSessionKey) and triple DES (Crypt).
 */
public class KeyAgreementHandlerTest
{
	@Test
	public void partiesShareDataThroughTheirKeyPairs() throws Exception
	{
		String[] alicePublic = new String[1], alicePrivate = new String[1];
		String[] bobPublic = new String[1], bobPrivate = new String[1];
		KeyAgreementHandler.createKeyPair("alice-pwd", alicePublic, alicePrivate);
		KeyAgreementHandler.createKeyPair("bob-pwd", bobPublic, bobPrivate);

		String sent = KeyAgreementHandler.encrypt("system key \u00e9", alicePrivate[0], "alice-pwd", bobPublic[0]);
		assertFalse(sent.contains("system key"));
		assertEquals("system key \u00e9", KeyAgreementHandler.decrypt(sent, bobPrivate[0], "bob-pwd", alicePublic[0]));
	}

	@Test
	public void pbeNeedsTheRightPassword() throws Exception
	{
		PBEHandler pbe = new PBEHandler(KeyAgreementHandler.getAlgorithmName(), KeyAgreementHandler.getProviderClass());
		String data = pbe.encrypt("secret".toCharArray(), "right".toCharArray());
		assertEquals("secret", new String(pbe.decrypt(data, "right".toCharArray())));
		try
		{
			// a wrong key may still leave valid padding by chance, but never the data
			assertNotEquals("secret", new String(pbe.decrypt(data, "wrong".toCharArray())));
		}
		catch (BadPaddingException expected)
		{
		}
	}
}
