/*
 * Base for per-game setup: subclasses must supply the base64 public key string and may override
 * the unlock product name and regime, which default to "game_unlock" and DEMO.
 */
package cz.dorvaria.game;

public abstract class GameSpecificSetupBase {

    public final static String DEFAULT_PRODUCT_UNLOCK = "game_unlock";

    protected enum GameRegime {DEMO, PMQ_LICENSING, FULL, FORBIDDEN};

    public String getGameUnlockProductName() {
        return DEFAULT_PRODUCT_UNLOCK;
    }

    public GameRegime getGameRegime() {
        return GameRegime.DEMO;
    }

    public abstract String getBase64EncodedPublicKey();

}
