/*
 * Rebuilds an incoming DratavelHandsetEvent from its event ID and an optional stream, through a
 * private constructor so only these factory methods create one.
 */
package com.dratavel.lib.comms;

import com.dratavel.lib.request.RequestManager;

import java.io.InputStream;

public class ToHandsetEvent extends DratavelHandsetEvent {

	private ToHandsetEvent(short eventID) {
		mEventID = eventID;
	}

	public static DratavelHandsetEvent recreateEvent(short eventID,
			InputStream inStream, boolean iconFile) {
		
		DratavelHandsetEvent event = new ToHandsetEvent(eventID);
		try {
			// A null stream yields an event holding only its ID; parse errors are printed and
			// swallowed, so the caller gets the event however far parsing got.
			if (inStream != null)
				event.fromInputStream(inStream, iconFile);
		} catch (CommsException cex) {
			cex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return event;
	}

	//this one also passes the request manager to the event
	public static DratavelHandsetEvent recreateEvent(short eventID,
			InputStream inStream, boolean iconFile,
			RequestManager requestManager) {
		DratavelHandsetEvent event = new ToHandsetEvent(eventID);
		event.setRequestManager(requestManager);
		try {
			if (inStream != null)
				event.fromInputStream(inStream, iconFile);
		} catch (CommsException cex) {
			cex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return event;

	}

}
