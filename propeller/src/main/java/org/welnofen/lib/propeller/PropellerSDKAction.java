/*
 * Gives each SDK action the string token that stands for it, and turns a token back into its
 * action through a static table. The table is filled once, when the enum class loads. Lookup is an
 * exact, case-sensitive match.
 */
package org.welnofen.lib.propeller;

import java.util.HashMap;
import java.util.Map;

enum PropellerSDKAction {
	LAUNCH("launch"),
	TOURNAMENT("tournament"),
	RESULT("result"),
	RELOAD("reload"),
	LOGOUT("logout"),
	DISMISS("dismiss"),
	RESPOND("respond"),
	FAILED("failed"),
	SET_USER_DETAIL("setuserdetail"),
	PLAY_SOUND("playsound"),
	LOADED("loaded"),
	READY("ready"),
	WHITELIST("whitelist"),
	WEBSITE("website"),
	EMAIL("email"),
	LOG("log"),
	/**
	 * Both spellings are listed with their own tokens, so either token resolves to an action.
	 */
	INTERRUPTABLE("interruptable"),
	INTERRUPTIBLE("interruptible"),
	CREDENTIALS("getCredentials"),
	SOCIAL_LOGIN("sociallogin"),
	SOCIAL_INVITE("socialinvite"),
	SOCIAL_SHARE("socialshare"),
	MEMORY_DUMP("memoryDump"),
	CHALLENGE_COUNT("challengecount"),
	RESULT_POST("resultpost"),
	SPLASH("splash"),
	LOAD_UPDATE("loadedamount");

	
	private String mValue;
	
	/**
	 * Keyed by each constant's token. Every token is currently distinct; if two were equal, the
	 * later constant in declaration order would replace the earlier in this map.
	 */
	private static Map<String, PropellerSDKAction> mValueEnumMap = new HashMap<String, PropellerSDKAction>();
	static {
		for (PropellerSDKAction theAction : PropellerSDKAction.values()) {
			mValueEnumMap.put(theAction.value(), theAction);
		}
	}
	
	private PropellerSDKAction(String inValue) {
		mValue = inValue;
	}
	public String value() {
		return mValue;
	}
	/**
	 * Returns null for a null token or one that matches no constant, so callers must check the
	 * result before using it.
	 */
	public static PropellerSDKAction findByValue(String inValue) {
		return mValueEnumMap.get(inValue);
	}
}
