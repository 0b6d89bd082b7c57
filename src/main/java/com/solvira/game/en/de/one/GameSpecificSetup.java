/*
 * Supplies the in-app purchase settings the base setup class asks for: a Base64-encoded public key
 * and the product name that unlocks the game.
 */
package com.solvira.game.en.de.one;

import cz.dorvaria.game.GameSpecificSetupBase;

/**
 * This class contains in-app purchase related setup information.
 */
public class GameSpecificSetup extends GameSpecificSetupBase {
	@Override
	public String getBase64EncodedPublicKey() {
		 // The key is joined from three literals, and the middle one has a substring replaced
		 // before joining, so an edit to any piece or to the replace arguments changes the
		 // returned key.
		 return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnuyud24ictB1rGNYFu1oT0/kblauggVCTat9Zov+5qHuEN7CjHt6XNs1LBHn76yvdEvTKgxxVtd+u3lHv/Xq/O9bAB2Gd+f2Fo3sA5TzbgzsUpuN5yItZ1SwdNrfqtmDq9DX7KtwWaxF8vFojgsGA1a7dMCOyQbChIltr03mF+bPcUu9B4S5z5WNsou0n1wYpdRbvFtG+zU/San23ttoQ5dUf9PFvMCxHtTgJxTGDHAUgTAe+C4UySf/KNu945QvVD7YO2/XUL+"
		 + "vNNTAZD772sTR1xjYOJ2snSn80cccp1fF9TXeULkDxK2iZ6MOz5+WqQavzJpKxrdg+".replace("2snSn80cccp1fF9TXeULkDxK2iZ6", "2slXc24OLgQl9qF5OHxSQtAaB5wP4")
		 + "8Z4SuUkwIDAQAB";
	}

	@Override
	public String getGameUnlockProductName() {
		return "game_unlock";
	}
}
