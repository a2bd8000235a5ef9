/*
 * Compile-time constants configuring the in-game purchase integration: game, partner and site
 * identifiers, a public signature key, a signature switch and the item-granting class.
 */
package ru.beltebex.oblaRioIGP;

import com.oblario.igp.PurchaseServiceClient;

public class GameSettings
{
	public static final String GAME_NAME = "sampleandroidgame";

	public static final String PARTNER_NAME = "samplevexpartner";

	public static final String PUBLIC_SIGNATURE_KEY = 
	"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCGToCHmgUk1f2nW8zuzE78DdKi"
	+ "czUY1OP1iC0PLyKAcNF53OFGtzI4UyxnUdlGFbbIRzafnCO0OLHuwkeE2KSQcZ4B"
	+ "3L5ttUqX3SgsTCSviIUUTZ97Zr+qHsAx1uDPNboRL7xEa6TB6e1MuXBD22NfiFfy"
	+ "uCdJw58VHNFwFblhbwIDAQAB";
	
	public static final String SITE_NAME = "samplevexsite";

	public static final boolean USE_SIGNATURES = false;

	/**
	 * Holds the Class object of the granter type, not an instance of it.
	 */
	public static final Class<?> ITEM_GRANTER = PurchaseServiceClient.class;
}
