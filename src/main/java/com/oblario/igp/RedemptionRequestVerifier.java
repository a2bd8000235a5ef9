/*
 * Checks item data returned by the purchase service. verifyNonce parses the data as a JSON object
 * and compares its integer Nonce field with the value given at construction. verifySignature
 * checks a base64 SHA1withRSA signature over the ASCII bytes of the same text against an embedded
 * public key. Both methods log errors and return false instead of throwing checked exceptions.
 */
package com.oblario.igp;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RedemptionRequestVerifier
{
	private static final String TAG = "RedemptionRequestVerifier";
	private int _nonce;

	public RedemptionRequestVerifier(int nonce)
	{
		_nonce = nonce;
	}

	/**
	 * Returns null both on malformed text and when the top-level value is not an object; for
	 * example, a JSON array yields null.
	 */
	private static JSONObject safeParseJson(String json)
	{
		JSONObject result = null;
		try
		{
			JSONTokener tok = new JSONTokener(json);
			Object val = tok.nextValue();
			if (val instanceof JSONObject)
			{
				result = (JSONObject)val;
			}
			else
			{
				Log.e(TAG, "Failed to parse JSON: " + json);
			}
		}
		catch (JSONException ex)
		{
			Log.e(TAG, "Failed to parse JSON: " + json);
		}
		return result;
	}

	public int getNonce()
	{
		return _nonce;
	}

	/**
	 * False when the text does not parse, has no Nonce field or holds a different number;
	 * {"Nonce":42} passes only when the stored nonce is 42.
	 */
	public boolean verifyNonce(String itemJson)
	{
		boolean nonceOk = false;
		JSONObject json;
		if (null != (json = safeParseJson(itemJson)))
		{
			try {
				nonceOk = json.getInt("Nonce") == _nonce;
			} catch (JSONException ex)
			{
				Log.e(TAG, "Failed to parse JSON: " + itemJson);
			}
		}

		return nonceOk;
	}

	public boolean verifySignature(String itemJson, String signature)
	{
		boolean sigOk = false;
		// A null signature returns false without loading the key.
		if (signature != null)
		{
			try
			{
        // Base64 text of an X.509 encoded RSA public key, decoded into a key spec below.
        String key = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCGToCHmgUk1f2nW8zuzE78DdKiczUY" +
          "1OP1iC0PLyKAcNF53OFGtzI4UyxnUdlGFbbIRzafnCO0OLHuwkeE2KSQcZ4B3L5ttUqX3Sgs" +
          "TCSviIUUTZ97Zr+qHsAx1uDPNboRL7xEa6TB6e1MuXBD22NfiFfyuCdJw58VHNFwFbl" +
          "hbwIDAQAB";

				KeyFactory factory = KeyFactory.getInstance("RSA");
				PublicKey publicKey = factory.generatePublic(
            new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));

				Signature sig = Signature.getInstance("SHA1withRSA");
				sig.initVerify(publicKey);
				// The bytes checked must be exactly those that were signed, so any change to the
				// JSON text, even to whitespace, makes verification fail.
				sig.update(itemJson.getBytes("ASCII"));

				sigOk = sig.verify(Base64.decode(signature, Base64.DEFAULT));
			}
			catch (InvalidKeyException ex)
			{
				Log.e(TAG, "Invalid key: " + ex);
			}
			catch (NoSuchAlgorithmException nsae)
			{
				Log.e(TAG, "No such algorithm");
			}
			catch (InvalidKeySpecException ikse)
			{
				Log.e(TAG, "Invalid key spec: " + ikse);
			}
			catch (SignatureException e) {
				Log.e(TAG, "Signature failure: " + e);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Unsupported encoding: " + e);
			}
		}
		return sigOk;
	}
}
