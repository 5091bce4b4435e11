/*
 * Turns incoming talk broadcasts into a key-value map and hands it to the ReceiverEvent given at
 * construction. onReceive reads the action and the "msgUser" and "msgText" extras, plus
 * "talk_code" for group messages. It tags the map with a "type" of MSG, DELETE or BLOCK and passes
 * it to onMyEvent. Between broadcasts the receiver keeps only the last context and application
 * object it saw.
 */
package com.weldeno.talk.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.util.DLog;

import java.util.HashMap;

public class MessageReceiver  extends BroadcastReceiver {
	private static final String DEBUG_TAG = "##MessageReceiver";

	private ReceiverEvent mReceiverEvent;

    private Context mContext;
    private SuperApplication superApp;
	
	private final static int NOTIFY_1 = 0x1001;
	private NotificationManager mNotiManager = null;

    /**
     * The listener may be null; broadcasts are then parsed but nothing is delivered.
     */
    public MessageReceiver(ReceiverEvent receiverEvent) {
       mReceiverEvent = receiverEvent;
    }

	public void onReceive(Context context, Intent intent) {
		mContext = context;
        superApp = (SuperApplication)context.getApplicationContext();
        HashMap receiverMap = new HashMap();
		
		String action = intent.getAction();
		Bundle bundle = intent.getExtras();
		 
		// A broadcast without extras returns here, so the listener is not called for it at all.
		if(bundle == null) {
			return;
		}

		DLog.d(DEBUG_TAG, "Action = "+action);
		if("com.of.talk.MESSAGE".equals(action)) {
			// The extras must be Strings; a value of another type makes this cast throw
			// ClassCastException.
			String msgUser = (String)bundle.get("msgUser");
			String msgText = (String)bundle.get("msgText");
			
	        Log.d(DEBUG_TAG, "#### msgUser : " + msgUser);
	        Log.d(DEBUG_TAG, "#### msgText : " + msgText);

	        receiverMap.clear();
			receiverMap.put("type", "MSG");
			receiverMap.put("msgUser", msgUser);
			receiverMap.put("msgText", msgText);
		} else if("com.of.talk.GROUP_MESSAGE".equals(action)) {
			String msgUser = (String)bundle.get("msgUser");
			String msgText = (String)bundle.get("msgText");
			String talk_code = (String)bundle.get("talk_code");
			
	        Log.d(DEBUG_TAG, "#### msgUser : " + msgUser);
	        Log.d(DEBUG_TAG, "#### msgText : " + msgText);
	        Log.d(DEBUG_TAG, "#### talk_code : " + talk_code);
	        
	        receiverMap.clear();
			// Group messages share the "MSG" type with one-to-one messages; only the extra
			// "talk_code" key tells them apart.
			receiverMap.put("type", "MSG");
			receiverMap.put("msgUser", msgUser);
			receiverMap.put("msgText", msgText);
			receiverMap.put("talk_code", talk_code);
		} else if("com.of.talk.DELETE".equals(action)) {
			String msgUser = (String)bundle.get("msgUser");
			String msgText = (String)bundle.get("msgText");
			
	        Log.d(DEBUG_TAG, "#### msgUser : " + msgUser);
	        Log.d(DEBUG_TAG, "#### msgText : " + msgText);
			
			receiverMap.clear();
			receiverMap.put("type", "DELETE");
			receiverMap.put("msgUser", msgUser);
			receiverMap.put("msgText", msgText);
		} else if("com.of.talk.BLOCK".equals(action)) {
			String msgUser = (String)bundle.get("msgUser");
			String msgText = (String)bundle.get("msgText");
			
	        Log.d(DEBUG_TAG, "#### msgUser : " + msgUser);
	        Log.d(DEBUG_TAG, "#### msgText : " + msgText);
			
			receiverMap.clear();
			receiverMap.put("type", "BLOCK");
			receiverMap.put("msgUser", msgUser);
			receiverMap.put("msgText", msgText);
		}
		
		// An action that matches none of the four branches still reaches the listener, with an
		// empty map.
		if (mReceiverEvent != null) {
            mReceiverEvent.onMyEvent(receiverMap);
        }
	}

}
