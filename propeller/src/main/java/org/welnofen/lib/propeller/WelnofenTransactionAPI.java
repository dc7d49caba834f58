/*
 * Holds one process-wide socket.io connection to the transaction server, created by init and
 * reached through instance(). sendMessageToVGServer first checks for an activity and a usable
 * stored user. It then opens the socket on CONNECT and emits "query", "consume" or "end" for the
 * other messages. Server replies arrive through the IOCallback methods, which wrap them in Bundles
 * tagged with a VGServerResponse ordinal and hand them to the listener. The transaction id from
 * the latest "goods" reply is kept and sent with the next consume, then cleared when the matching
 * consume reply arrives. CONNECT must come first; every other message fails while no socket
 * exists.
 */
package org.welnofen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

final class WelnofenTransactionAPI implements IOCallback {

    public enum VGServerMessage {
        VGSM_CONNECT,
        VGSM_PROCESS,
        VGSM_QUERY,
        VGSM_DISCONNECT
    }
    
    /**
     * The listener receives these as ordinals under "type", so reordering the constants changes
     * the values it sees.
     */
    public enum VGServerResponse {
        VGSR_CONNECTED,
        VGSR_PROCESSED,
        VGSR_QUERYRESULT,
        VGSR_CLOSED
    }
	/**
	 * Set only by the first init call; later calls keep the first delegate and game values.
	 */
	private static WelnofenTransactionAPI sInstance;
	
	private WelnofenTransactionAPIListener mVGDelegate;
	/**
	 * mVGTransactionID is filled by the "goods" reply, read by VGSM_PROCESS and reset after the
	 * matching "consume" reply.
	 */
	private String mGameID, mGameSecret, mVGTransactionID;
	
	/**
	 * A null value means no connection. It is set on CONNECT and cleared on a bad URL, on
	 * disconnect and on error.
	 */
	private SocketIO socketio;

	private WelnofenTransactionAPI(WelnofenTransactionAPIListener inDelegate, String inGameID, String inGameSecret) {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "WelnofenTransactionAPI init");
		mVGDelegate = inDelegate;
		mVGTransactionID = null;
		mGameID = inGameID;
		mGameSecret = inGameSecret;
		socketio = null;
	}
	
	public static void init(Context inContext, WelnofenTransactionAPIListener inDelegate, String inGameID, String inGameSecret) {
		if (sInstance == null) {
			sInstance = new WelnofenTransactionAPI(inDelegate, inGameID, inGameSecret);
		}
	}	
	/**
	 * Returns null until init has run.
	 */
	public static WelnofenTransactionAPI instance() {
		return sInstance;
	}
	/**
	 * For example, user "u1", token "t1" and game "g" give "authuser=u1&authtoken=t1&authgame=g".
	 */
	private String addAuthentication(String inUserID, String inUserToken) {
		return "authuser="+inUserID+"&authtoken="+inUserToken+"&authgame="+mGameID;
	}
	/**
	 * Requires a non-null bundle, a type present and not "harvest", and a non-empty id and token.
	 */
	private boolean hasValidUser(Bundle inUserDetails) {
		if (inUserDetails == null) {
			return false;
		}
		String theType = inUserDetails.getString(PropellerSDKUserDetail.TYPE.value());
		if (theType == null || theType.equals("harvest")) { //Untyped or Harvest User invalid for vgServer
			return false;
		}
		String theUserID = inUserDetails.getString(PropellerSDKUserDetail.ID.value());
		String theUserToken = inUserDetails.getString(PropellerSDKUserDetail.TOKEN.value());
		if(TextUtils.isEmpty(theUserID) || TextUtils.isEmpty(theUserToken)) {
			return false;
		}
		
		return true;
	}
	public boolean vgServerActive() {
		return socketio != null;
	}
	public String vgServerTransactionID() {
		return mVGTransactionID;
	}
	/**
	 * A true result only means the message was handed to the socket. The server's answer comes
	 * later through the callbacks below.
	 */
	public boolean sendMessageToVGServer(final Activity inActivity, VGServerMessage inMessage) {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "sendMessageToVGServer");
		if (inActivity == null) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "No Activity");
			return false;
		}
		
		Bundle theUserDetails = PropellerSDKStorage.loadUserDetails(inActivity);
		if (hasValidUser(theUserDetails) == false) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "No User");
			return false;
		}

		if (socketio == null && inMessage != VGServerMessage.VGSM_CONNECT) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "No SocketIO");
			return false;
		}

		switch (inMessage) {
			case VGSM_CONNECT: {
				// A repeated CONNECT reuses the existing SocketIO object rather than making a new
				// one.
				if (socketio == null) {
					socketio = new SocketIO();
				}
				String theUserID = theUserDetails.getString(PropellerSDKUserDetail.ID.value());
				String theUserToken = theUserDetails.getString(PropellerSDKUserDetail.TOKEN.value());
				String theQuery = addAuthentication(theUserID, theUserToken);
				// The URL comes from dynamic data; a missing or bad value drops the socket and
				// fails the call.
				String theURLString = (String)PropellerSDKDynamicData.TRANSACTION_API_URL.value(inActivity);
				try {
					URL theURL = new URL(theURLString);
					// Set before connect so the handshake carries the authentication parameters.
					socketio.setQueryString(theQuery);
					socketio.connect(theURL, this);
				} catch (MalformedURLException inMalformedURLException) {
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, inMalformedURLException, "Connection URL error");
					socketio = null;
					return false;
				}
				break;
			}
			// The server answers with a "goods" event, handled in on(), which stores the
			// transaction id.
			case VGSM_QUERY: {
				try {
					JSONObject theData = new JSONObject();
					theData.putOpt("currency", "goods");
					socketio.emit("query", theData);	
				} catch(JSONException inJSONException) {
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, inJSONException, "Query JSON construction error");
				}
				break;				
			}
			case VGSM_PROCESS: {
				try {
					JSONObject theData = new JSONObject();
					theData.putOpt("currency", "goods");
					// If no query reply has arrived yet the id is null, and putOpt then leaves the
					// key out entirely.
					theData.putOpt("transactionId", mVGTransactionID);
					socketio.emit("consume", theData);
				} catch(JSONException inJSONException) {
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, inJSONException, "Consume JSON construction error");
				}
				break;
			}
			// The socket field stays set here; it is cleared only when onDisconnect fires.
			case VGSM_DISCONNECT: {
				JSONObject theData = new JSONObject();
				socketio.emit("end", theData);
				break;
			}
			default: {
				return false;
			}
		}
		return true;
	}
	/**
	 * socketio is nulled only after the listener returns, so vgServerActive() still reports true
	 * inside the CLOSED callback.
	 */
	public void onDisconnect() {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Connection terminated.");	
		socketio.disconnect();

		Bundle theMessage = new Bundle();
		theMessage.putInt("type", VGServerResponse.VGSR_CLOSED.ordinal());
		theMessage.putBoolean("success", true);
		theMessage.putBoolean("result", true);

		mVGDelegate.welnofenTransactionAPICallback(true, theMessage);
		socketio = null;
	}
	public void onConnect() {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Connection established");

		Bundle theMessage = new Bundle();
		theMessage.putInt("type", VGServerResponse.VGSR_CONNECTED.ordinal());
		theMessage.putBoolean("success", true);
		theMessage.putBoolean("result", true);
		
		mVGDelegate.welnofenTransactionAPICallback(true, theMessage);
	}
	public void onMessage(String data, IOAcknowledge ack) {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Server said: " + data);
	}
	/**
	 * Plain messages are only logged and never reach the listener.
	 */
	public void onMessage(JSONObject inJSON, IOAcknowledge ack) {
		try {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Server said:" + inJSON.toString(2));
		} catch (JSONException inJSONException) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, inJSONException, "Parsing server JSON message error");
		}
	}
	/**
	 * Both events expect a JSONObject as the first argument. A JSON parse failure is logged and no
	 * callback is made.
	 */
	public void on(String inEvent, IOAcknowledge inIOAcknowledge, Object... inArguments) {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Server triggered event '" + inEvent + "'");
		try {
			if (inEvent.equals("goods")) {
				JSONObject theData = (JSONObject) inArguments[0];
		    	JSONObject theResult = theData.getJSONObject("result");
		    	// result carries the goods array as JSON text, and each reply overwrites any
		    	// earlier transaction id.
		    	String theGoods = theResult.getJSONArray("goods").toString();
		    	mVGTransactionID = theResult.getString("transactionId");

				Bundle theMessage = new Bundle();
				theMessage.putInt("type", VGServerResponse.VGSR_QUERYRESULT.ordinal());
				theMessage.putBoolean("success", theData.getBoolean("success"));
				theMessage.putString("result", theGoods);
				
				mVGDelegate.welnofenTransactionAPICallback(true, theMessage);
			} else if (inEvent.equals("consume")) {
				JSONObject theData = (JSONObject) inArguments[0];
		    	JSONObject theResult = theData.getJSONObject("result");
		    	String theTransactionID = theResult.getString("transactionId");
		    	
		    	// A consume reply for any other id is dropped silently and the stored id is kept.
		    	if (theTransactionID.equals(mVGTransactionID)) {
					Bundle theMessage = new Bundle();
					theMessage.putInt("type", VGServerResponse.VGSR_PROCESSED.ordinal());
					theMessage.putBoolean("success", theData.getBoolean("success"));
					theMessage.putBoolean("result", true);
					
					mVGDelegate.welnofenTransactionAPICallback(true, theMessage);
					mVGTransactionID = null;
		    	}
			}
		} catch(JSONException inJSONException) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, inJSONException, "Parsing server JSON on<Event> error");
		}
	}
	/**
	 * The listener gets false with a null bundle, so it must handle a missing message. The socket
	 * is dropped without calling disconnect.
	 */
	public void onError(SocketIOException inSocketIOException) {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, inSocketIOException, "Undefined socket state error");
		
		mVGDelegate.welnofenTransactionAPICallback(false, null);
		socketio = null;
		
	}
}
