package com.dratavel.lib.comms;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;

import com.dratavel.edu.StartActivity;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * All connection state, the gateway, the script name and the comm id counter are static, so every
 * instance shares one gateway and one id sequence. The constructor connects immediately.
 */
public class CommsManager implements IMessageListener {

	// Connection details
	private static int mPort;
	private static String mIPAddress;
	private static String mUpdateAddress;

	// Private data
	private static final String mClass = "CM";

	public static final int COMMSBUFFSIZE = 2048;
	static final short CM_APPID_GENERIC = 1;
	public static final short CM_REQ_HANDSETID = 40;
	public static final short CM_RPY_HANDSETID = 41;
	public static final short CM_REQ_REGISTER = 42;
	public static final short CM_CLOSE_SESSION = 10;
	public static final short CM_REQ_ONLINE = 50;
	public static final short CM_RPY_ERROR = 2;
	public static final short CM_RPY_LOGIN_OK = 11;
	public static final short CM_RPY_LOGIN_ERROR = 3;

	public static final String CM_APP_VERSION = "appversion";
	public static final String CM_SCRIPTNAME_KEY = "scriptname";
	public static final String CM_SCRIPTVERSION_KEY = "scriptversion";
	public static final String CM_USERNAME_KEY = "username";
	public static final String CM_CONTENT_VERSION = "contentversion";
	public static final String CM_LOGON_SERVICEID = "logonsid";
	public static final String CM_DBKEY_HANDSET = "phoneid";
	public static final String CM_REGISTERID = "registerid";
	public static final String CM_LOGO = "applogo";
	public static final String CM_PRIM_COLOR = "selectedcolor";
	public static final String CM_IP_ADDRESS = "ipaddress1";
	public static final String CM_IP_PORT = "ipport1";
	public static final String CM_FULL_VERSION = "keyfullversion";
	public static final String CM_DEVS_VERSION = "keydevsversion";
	public static final String CM_LANG_TYPE = "keylangtype";
	public static final String CM_ACCOUNT_UPGRADED = "keyupgradeaccount";
	public static final String CM_EMAIL_ACTIVATED = "keyemailactivate";
	public static final String CM_NO_OF_CONTACTS = "keynoofcontacts";
	public static final String CM_NO_OF_CALENDAR = "keynoofcalendar";
	public static final String CM_MSG_PERCENTAGE = "modymes.msgpercent";
	public static final String CM_MAX_SEG_SIZE = "keymaxsegsize";

	public static final short CM_GET_T2_CATEGORIES_REQ = 903;
	public static final short CM_GET_T2_CATEGORIES_RES = 904;
	public static final short CM_SEARCH_CONTENT_REQ = 901;
	public static final short CM_SEARCH_CONTENT_RES = 902;
	public static final short CM_AUTH_T2_CATEGORIES_REQ = 905;
	public static final short CM_AUTH_T2A_CATEGORIES_REQ = 911;
	public static final short CM_AUTH_T2_CATEGORIES_RES = 906;
	public static final short CM_SET_T2_CATEGORIES_REQ = 907;
	public static final short CM_SET_T2_CATEGORIES_RES = 908;
	public static final short CM_GET_FULL_T2_CATEGORIES_REQ = 909;
	public static final short CM_GET_FULL_T2_CATEGORIES_RES = 910;
	public static final short CM_UPGRADE_PURCHASED = 56;

	public static final short CM_CLEAR_INFO_REQ = 914;
	public static final short CM_CLEAR_INFO_RES = 915;
	public static final short CM_GET_INFO_REQ = 912;
	public static final short CM_GET_INFO_RES = 913;

	public static final short CM_EDU_MSGS_REQ = 800;
	public static final short CM_EDU_MSGS_RES = 801;
	public static final short CM_EDU_NOTIFY_REQ = 802;
	public static final short CM_EDU_NOTIFY_RES = 803;
	public static final short CM_EDU_USER_MSGS_REQ = 808;
	public static final short CM_EDU_SAVE_JSON_REQ = 810;
	public static final short CM_EDU_SAVE_JSON_RES = 811;
	public static final short CM_EDU_SAVE_ADMINISTRATOR_REQ = 814;
	public static final short CM_EDU_SAVE_ADMINISTRATOR_RES = 815;
	public static final short CM_EDU_DELETE_ADMINISTRATOR_REQ = 816;
	public static final short CM_EDU_DELETE_ADMINISTRATOR_RES = 817;
	public static final short CM_EDU_SAVE_GROUPS_REQ = 818;
	public static final short CM_EDU_SAVE_GROUPS_RES = 819;
	public static final short CM_EDU_RESET_PWD_REQ = 820;
	public static final short CM_EDU_RESET_PWD_RES = 821;
	public static final short CM_EDU_PUBLISH_JSON_REQ = 812;
	public static final short CM_EDU_PUBLISH_JSON_RES = 813;
	public static final short CM_EDU_PROCESS_PENDING_REQ = 881;
	public static final short CM_EDU_PROCESS_PENDING_RES = 882;

	// Request registration profile
	public static final short CM_EDU_REGISTERPROFILE_REQ = 852;
	public static final short CM_EDU_REGISTERPROFILE_RES = 853;
	// Verify the account attributes
	public static final short CM_EDU_AUTHENTICATE_REQ = 854;
	public static final short CM_EDU_AUTHENTICATE_RES = 855;

	public static final short CM_EDU_ASSIST_REQ = 842;
	public static final short CM_EDU_ASSIST_RES = 843;

	public static final short CM_EDU_GETMSG_REQ = 846;
	public static final short CM_EDU_GETMSG_RES = 847;
	public static final short CM_COMMS_OPENED = 203;
	public static final short CM_COMMS_NOTOPENED = 204;
	public static final short CM_COMMS_NEWSCRIPT = 205;

	/* SRC SYNC Messages*/
	public static final short CM_EDU_SRC_GET_TIMETABLE_REQ = 848;
	public static final short CM_EDU_SRC_GET_TIMETABLE_RES = 849;
	public static final short CM_EDU_SRC_GET_ATTENDANCE_REQ = 850;
	public static final short CM_EDU_SRC_GET_ATTENDANCE_RES = 851;
	public static final short CM_EDU_SRC_SET_ATTENDANCE_REQ = 865;
	public static final short CM_EDU_SRC_SET_ATTENDANCE_RES = 866;
	public static final short CM_EDU_GET_METRICS_REQ = 867;
	public static final short CM_EDU_GET_METRICS_RES = 868;
	public static final short CM_EDU_GET_GCAL_REQ = 869;
	public static final short CM_EDU_GET_GCAL_RES = 870;
	// Validate events
	public static final short CM_EDU_SRC_VALID_EVENTS_REQ = 875;
	public static final short CM_EDU_SRC_VALID_EVENTS_RES = 876;
	public static final short CM_EDU_TYPE5_GEN_REGID_REQ = 885;
	public static final short CM_EDU_TYPE5_GEN_REGID_RES = 886;
	// Sites requests
	public static final short CM_EDU_SRC_SUBMITTED_EVENTS_REQ = 890;
	public static final short CM_EDU_SRC_SUBMITTED_EVENTS_RES = 891;
	public static final short CM_EDU_GET_TYPE5_SITES_REQ = 887;
	public static final short CM_EDU_GET_TYPE5_SITES_RES = 888;
	public static final short CM_EDU_TYPE5_GET_REGIDS_REQ = 892;
	public static final short CM_EDU_TYPE5_GET_REGIDS_RES = 893;
	public static final short CM_EDU_TYPE5_GET_USERS_REQ = 894;
	public static final short CM_EDU_TYPE5_GET_USERS_RES = 895;
	public static final short CM_EDU_TYPE5_SET_SITES_REQ = 897;
	public static final short CM_EDU_TYPE5_SET_SITES_RES = 898;
	public static final short CM_EDU_TYPE5_SET_REGIDS_REQ = 899;
	public static final short CM_EDU_TYPE5_SET_REGIDS_RES = 900;
	// registration fields
	public static final short CM_EDU_REG_PROPERTY_REQ = 883;
	public static final short CM_EDU_REG_PROPERTY_RES = 884;
	// registration details
	public static final short CM_EDU_REG_DETAILS_REQ = 877;
	public static final short CM_EDU_REG_DETAILS_RES = 878;
	// check registrations is enabled
	public static final short CM_EDU_REG_ENABLED_REQ = 879;
	public static final short CM_EDU_REG_ENABLED_RES = 880;

	/* Nexia eKiosk Messages */
	public static final short CM_NEXIA_SEARCH_REQ = 43;
	public static final short CM_NEXIA_MATCHES_RES = 44;
	public static final short CM_NEXIA_RETRIEVE_REQ = 45;
	public static final short CM_NEXIA_CONTACT_RES = 46;
	public static final short CM_NEXIA_ADDITIONAL_PARAM_RES = 47;
	/**
	 * This has the same value as CM_REQ_ONLINE.
	 */
	public static final short CM_REQUEST_ONLINE = 50;

	public static final short CM_NEXIA_NEAREST_REQ = 88;
	public static final short CM_NEXIA_NEAREST_RES = 89;

	public static final short CM_NEXIA_COUNTRIES_REQ = 49;
	public static final short CM_NEXIA_COUNTRIES_RES = 57;
	public static final short CM_NEXIA_CITIES_REQ = 58;
	public static final short CM_NEXIA_CITIES_RES = 59;

	public static final short CM_NEXIA_PARTNERS_REQ = 84;
	public static final short CM_NEXIA_PARTNERS_RES = 85;
	public static final short CM_NEXIA_FIRMS_REQ = 82;
	public static final short CM_NEXIA_FIRMS_RES = 83;
	public static final short CM_NEXIA_STATE_REQ = 90;
	public static final short CM_NEXIA_STATE_RES = 91;

	public static final short CM_NEXIA_STATS_REQ = 86;
	public static final short CM_NEXIA_STATS_RES = 87;

	/**
	 * This equals Short.MAX_VALUE.
	 */
	public static final short CM_LARGE_FILE_DUMP = 32767;
	public static final short CM_REQ_MANAGE_REGISTER = 38;
	public static final short CM_REGISTER_ADDRESSBOOK_REQ = 48;

	public static final int USERTYPE_NOTSET = 0;
	public static final int USERTYPE_STUDENT = 1;
	public static final int USERTYPE_PARENT = 2;
	public static final int USERTYPE_PASTPUPIL = 4;
	public static final int USERTYPE_TEACHER = 8;
	/**
	 * User types are single bits, so they can be combined. ALL is 1 | 2 | 4 | 8 = 15.
	 */
	public static final int USERTYPE_ALL = USERTYPE_STUDENT | USERTYPE_PARENT | USERTYPE_PASTPUPIL | USERTYPE_TEACHER;

	/**
	 * These sit at the top of the int range, above any short event id.
	 */
	public static final int MSG_COMMS_SEND_PERCENT = Integer.MAX_VALUE - 1;
	public static final int MSG_COMMS_RECV_PERCENT = Integer.MAX_VALUE;

	// Data

	private static short mNextCommId;
	private static TCPGateway mTcpGateway;
	private static String mScriptName;

	private IEventListener mEventListener = null;

	private final Object mMessageReceivedLock = new Object();
	private final Object mMessageSendLock = new Object();

	private final Object mSyncLock = new Object();
	DratavelHandsetEvent mSyncEvent = null;

	/**
	 * Construct a Comms Manager instance.
	 * 
	 * @param pIPAddress IP address of server
	 * @param pServerPort server port
	 * @param pListener event listener
	 */
	public CommsManager (String pIPAddress, int pServerPort, IEventListener pListener) {
		mIPAddress = Data.getString(CM_IP_ADDRESS);
		String lPort = Data.getString(CM_IP_PORT);
		mIPAddress = pIPAddress;
		mPort = pServerPort;
		mEventListener = pListener;

		run();
	}
	

	/**
	 * The old gateway is closed before the static is replaced, so only one gateway thread is left
	 * attached to this manager.
	 */
	public void reopen() {
		Logger logger = new Logger(mClass,"reopen");
		if (mTcpGateway != null) {
			logger.warn("Close any existing connection ");
			mTcpGateway.close("reopen");
		}
		logger.warn("Reopen connection");
		// Construct the TCP Gateway
		mTcpGateway = new TCPGateway(mIPAddress, mPort, this);

		// Start the tcpGateway thread
		mTcpGateway.start();
	}
	
	/**
	 * Run comms.
	 */
	private void run() {
		// Status: attempting connection
		CommsStatus.set(CommsStatus.OPENING, "CM-run");

		// Construct the TCP Gateway
		mTcpGateway = new TCPGateway(mIPAddress, mPort, this);

		// Start the tcpGateway thread
		mTcpGateway.start();
	}

	/**
	 * Close Comms.
	 * 
	 * @param pState COMMS state
	 */
	public void close (int pState) {
		if (mTcpGateway != null) {
			// Close the tcpGateway
			mTcpGateway.close("close");
			// Nulling the gateway makes the next sendEvent reopen the connection.
			mTcpGateway = null;
		}
		CommsStatus.set(pState, "CM-close");
	}

	/**
	 * Cancel transmission over comms.
	 */
	public void cancelTransmission () {
		if (mTcpGateway != null) {
			mTcpGateway.cancelDispatches();
		}
	}

	// This will be called when either a new event has been complete received
	// Or the connection has been lost
	@Override
	public void messageReceived(IMessage pMessage) {
		Logger logger = new Logger(mClass,"msgRcv");
		// Incoming messages are handled one at a time. A null message means the connection was
		// lost, and the listener receives null.
		synchronized (mMessageReceivedLock) {
			short lEventId;

			if (mEventListener == null) {
				// this should never happen
				logger.error("Null eventListener");
				return;
			}

			if (pMessage == null) {
				logger.error("connection lost");
				mEventListener.eventReceived(null);
				return;
			}

			// Now recreate a HandsetEvent so that the correct data indexes can be got directly
			byte [] lMessageData = pMessage.getData();

			ByteArrayInputStream lByteStream = null;

			// With no payload, recreateEvent is given a null stream.
			if (lMessageData != null)
				lByteStream = new ByteArrayInputStream(lMessageData);

			// re-create the event
			DratavelHandsetEvent lEvent = ToHandsetEvent.recreateEvent(pMessage.getEventID(), lByteStream, false);

			lEventId = pMessage.getEventID();

			switch(lEventId) {
			case CM_RPY_LOGIN_OK :
				// This is a special case as we need to process the reply here
				// if there are multiple pieces of data in the reply
				CommsStatus.set(CommsStatus.ONLINE, "fname");

				int iResult = loginOKEvent(lEvent);
				short reply = CM_COMMS_OPENED;
				DratavelHandsetEvent loginOKevent = new DratavelHandsetEvent();
				switch (iResult) {
				// Only results 2 and 3 change the reply. Any other value, including 0, keeps
				// CM_COMMS_OPENED.
				case 2 : reply = Comms.CM_COMMS_UPDATERT;// The login okay reply contained new site information
				break;
				case 0 : reply =  CM_COMMS_OPENED;// nothing wrong
				break;
				case 3 :
					reply = CM_COMMS_NEWSCRIPT;// The login okay reply contained a new script
				}

				// set the event id

				loginOKevent.setEventID(reply);
				// send the reply to the event post loginOk event
				mEventListener.eventReceived(loginOKevent);
				break;                    

				// Synchronous replies, handed over to waitForEvent
				case CM_EDU_SRC_GET_TIMETABLE_RES:
				case CM_EDU_SRC_GET_ATTENDANCE_RES:
				case CM_EDU_AUTHENTICATE_RES:
				case CM_EDU_SRC_SET_ATTENDANCE_RES:
				case CM_EDU_GET_GCAL_RES:
				case CM_EDU_SRC_VALID_EVENTS_RES:
				case CM_EDU_REG_DETAILS_RES:
				case CM_SEARCH_CONTENT_RES:
				case CM_AUTH_T2_CATEGORIES_RES:
				{
					logger.info("Received Sync Events "+pMessage.getEventID());
					// Wake up the thread
					synchronized(mSyncLock){
						mSyncEvent =lEvent;
						logger.info("Received event attr Count "+lEvent.getAttributeCount());
						mSyncLock.notify();
					}
				}
				break;
				default:
					mEventListener.eventReceived(lEvent);
					break;
			}
		}
	}

	//specifically for the sync operations
	public DratavelHandsetEvent waitForEvent(long pTimeoutVal){
		Logger logger = new Logger(mClass,"waitForEvent");

		logger.info("Wait for event for "+pTimeoutVal + " ms");

		synchronized(mSyncLock){
			try{
				// A reply stored before this call is returned without waiting.
				if (mSyncEvent == null)
					mSyncLock.wait(pTimeoutVal);
			}
			catch(Exception ex){
				logger.info("Exc: "+ex.getMessage());
			}
			if (mSyncEvent != null) {
				logger.info("Received event "+mSyncEvent.getEventId()+" Attrs: "+mSyncEvent.getAttributeCount());
			}
		}
		return mSyncEvent;
	}

	// Response from Logon request (OK)
	private int loginOKEvent (DratavelHandsetEvent pEventIn) {
		Logger logger = new Logger(mClass,"loginOKEvent");
		int lClientFlags;
		int lPropertyBit;
		int lAttrIdx;

		if (pEventIn.getAttributeCount() <= 0)
			return 0;

		// The mask must be an Integer, or the cast throws.
		lClientFlags = (Integer) pEventIn.getAttributeAt(0);
		int lResult = 0;

		lAttrIdx = 1;

		// Process the client flags to see the services within the mask
		for (int i = 0; i < 16; i++) {
			lPropertyBit = lClientFlags & 1;

			// Only the low 16 bits are examined, so any sign bits shifted in are never read.
			lClientFlags >>= 1;

			// only process properties we know about
			switch (i) {
			case 0:
					// Bit 0 is version numbers (ie. friendlyname)
				if (lPropertyBit == 1) {
					String version = (String) pEventIn.getAttributeAt(lAttrIdx++);
					if (version != null)
						logger.info(version);
				}

				break;
			case 1:
					// Bit 1 is URL
					// Extract the URL and store
				if (lPropertyBit == 1) {
					// The result is overwritten as the bits are walked. Bit 1 sets 2 or 0, and a
					// later set bit 2 sets 3. For example, flags 0b110 give 3 and flags 0b010 give
					// 2.
					lResult = 2;
					String url = (String) pEventIn.getAttributeAt(lAttrIdx++);
					if (url != null)
						mUpdateAddress = url.trim();

					CommsStatus.set(CommsStatus.UPDATEAVAILABLE, "CM/fname");
				}
				else {
					lResult = 0;
					CommsStatus.set(CommsStatus.ONLINE, "CM/fname");
				}

				break;
			case 2:
					// Bit 2 is Script Data
				if (lPropertyBit == 1) {
					// Bit 2 consumes three attributes in order: a version string, the script
					// bytes, and the result bytes. The script is stored under the name from the
					// last logon call, and the result under "RES" plus that name.
					lResult = 3;
					String keyName;
					byte [] keyData;					
					String scriptVersion;

					// expect first string to be Version
					scriptVersion = (String) pEventIn.getAttributeAt(lAttrIdx);
					lAttrIdx++;

					// Data
					keyData = (byte[]) pEventIn.getAttributeAt(lAttrIdx);
					lAttrIdx++;

					// Now we store the current and result script
					Data.writeString(CM_SCRIPTVERSION_KEY, scriptVersion);
					Data.writeByteBuf(mScriptName, keyData, 0, keyData.length);

					// Finally read in the result file
					keyData = (byte[]) pEventIn.getAttributeAt(lAttrIdx);
					lAttrIdx++;
					Data.writeByteBuf("RES"+mScriptName, keyData, 0, keyData.length);
				}

				break;
			case 3:
					// Bit 3 is branding
				if (lPropertyBit == 1) {							
					String color;

					// string value, read but not stored
					color = (String) pEventIn.getAttributeAt(lAttrIdx);

					lAttrIdx++;
				}

				break;
			case 4:
					// Bit 4 is getting device id
				if (lPropertyBit == 1) {							
					String phoneid;

					// expect string to be the phone id
					phoneid = (String) pEventIn.getAttributeAt(lAttrIdx);
					if (phoneid != null){
						logger.info("PHONEID: "+phoneid);
						Data.writeString(CM_DBKEY_HANDSET, phoneid);
					}
					// The index advances even when the phone id is null, so the following
					// attributes stay aligned.
					lAttrIdx++;
				}

				break;

			case 5:
					// Bit 5 is register
				if (lPropertyBit == 1) {							
					String registerid;

					// expect string to be the register id
					registerid = (String) pEventIn.getAttributeAt(lAttrIdx);
					if (registerid != null)
						Data.writeString(CM_REGISTERID, registerid);
					lAttrIdx++;
				}

				break;

			case 6:
					// Bit 6 is content version control
				if (lPropertyBit == 1) {							
					int contentVersion;
					byte[] appLogo;

					// expect first integer to be version
					contentVersion = (Integer) pEventIn.getAttributeAt(lAttrIdx);

					Data.writeInt(CM_CONTENT_VERSION, contentVersion);
					lAttrIdx++;

					// expect second integer value to be content data flags
					int contentFlags = (Integer) pEventIn.getAttributeAt(lAttrIdx);
					lAttrIdx++;

					// Content flag bit 0 adds one byte array for the logo. Bit 1 adds two colours
					// of four ints each, in the order R, G, B, A. The second colour overwrites the
					// first under the same key. For example, 0, 128, 255, 255 stores
					// Color.argb(255, 0, 128, 255) = 0xFF0080FF.
					if ((contentFlags & 1) == 1) {
						// the first byte array should be the logo image
						appLogo = (byte[]) pEventIn.getAttributeAt(lAttrIdx);
						lAttrIdx++;

						Data.writeByteBuf(CM_LOGO, appLogo, 0, appLogo.length);
					}

					if ((contentFlags & 2) == 2) {
						// there will be extra content flag defining the color
						// first element will contain the title bar colour

						int alpha;
						int red;
						int green;
						int blue;

						// Extract the RGB
						red = (Integer) pEventIn.getAttributeAt(lAttrIdx);
						lAttrIdx++;
						green = (Integer) pEventIn.getAttributeAt(lAttrIdx);
						lAttrIdx++;
						blue = (Integer) pEventIn.getAttributeAt(lAttrIdx);
						lAttrIdx++;

						alpha = (Integer) pEventIn.getAttributeAt(lAttrIdx);;
						lAttrIdx++;

						// Store the integer value
						Data.writeInt(CM_PRIM_COLOR, Color.argb(alpha, red, green, blue));

						// Extract the RGB
						red = (Integer) pEventIn.getAttributeAt(lAttrIdx);
						lAttrIdx++;
						green = (Integer) pEventIn.getAttributeAt(lAttrIdx);
						lAttrIdx++;
						blue = (Integer) pEventIn.getAttributeAt(lAttrIdx);
						lAttrIdx++;

						alpha = (Integer) pEventIn.getAttributeAt(lAttrIdx);;
						lAttrIdx++;

						// Store the integer value
						Data.writeInt(CM_PRIM_COLOR, Color.argb(alpha, red, green, blue));
					}
				}
				break;

			case 8:
					// Bit 8 as All Full Account requests
				if (lPropertyBit == 1) {							
					// expect first unsigned short to be type of account
					// 1=full version 0=upgradable version
					int fullVersion = (Short) pEventIn.getAttributeAt(lAttrIdx);
					lAttrIdx++;

					// A value of 1 marks the account as both full and upgraded, and any other
					// value marks it as neither.
					Data.writeString(CM_FULL_VERSION, (fullVersion == 1) ? "true" : "false");
					Data.writeString(CM_ACCOUNT_UPGRADED, (fullVersion == 1) ? "true" : "false");

					int contacts_found = (Integer) pEventIn.getAttributeAt(lAttrIdx);
					lAttrIdx++;

					int calendar_found = (Integer) pEventIn.getAttributeAt(lAttrIdx);
					lAttrIdx++;

					int activated = (Short) pEventIn.getAttributeAt(lAttrIdx);
					lAttrIdx++;

					Data.writeInt(CM_NO_OF_CONTACTS, contacts_found);
					Data.writeInt(CM_NO_OF_CALENDAR, calendar_found);
					Data.writeString(CM_EMAIL_ACTIVATED, (activated == 1) ? "true" : "false");
				}
				break;

				// Bit 9 is the developer version flag
			case 9 :

				if (lPropertyBit == 1) {							
					// 1=developer version
					int dev_version = (Short) pEventIn.getAttributeAt(lAttrIdx);
					lAttrIdx++;

					Data.writeString(CM_DEVS_VERSION, (dev_version == 1) ? "true" : "false");
				}

			}
		}

		return lResult;
	}

	/**
	 * Returns null for both an absent and an empty update address.
	 */
	public static String getUpdateAddress() {
		if ((mUpdateAddress != null) && (mUpdateAddress.length() > 0))
			return mUpdateAddress;
		return null;
	}

	// Send an event, using the stored phone id as handset id
	public void sendEvent (DratavelHandsetEvent pEvent) {		
		synchronized(mMessageSendLock) {
			Logger logger = new Logger(mClass,"sendEvent");
			// Clearing the stored reply before each send keeps waitForEvent from returning the
			// reply to an earlier request.
			mSyncEvent = null;
			String lPhoneNo = Data.getString(CM_DBKEY_HANDSET);
			logger.info("Phone Id >"+lPhoneNo+"<");
			// The stored phone id must be a plain decimal that fits in an int, because a
			// non-numeric value throws outside the try below. A null or blank id is sent as
			// handset 0.
			sendEvent((lPhoneNo != null && lPhoneNo.trim().length() > 0)?Integer.parseInt(lPhoneNo):0, pEvent);
		}
	}

	private void sendEvent (long pHandsetId, DratavelHandsetEvent pEvent) {
		Logger logger = new Logger(mClass,"sendEvent");
		if (pEvent == null)
			return;

		// Any exception during encoding or sending is swallowed, so callers get no failure signal.
		try {
			byte[] lBytes = pEvent.toBytes();

			// A null gateway after close() is reopened lazily on the next send.
			if (mTcpGateway == null) {

				logger.info("Null TCPGW - reopen");
				reopen();
			}

			short lCommId = getCommId();

			// Construct the Message
			Message lMessage = new Message(pHandsetId, pEvent.getEventId(), lCommId, lBytes);

			if (mTcpGateway != null) {
				mTcpGateway.sendMessage(lMessage);
			}
			else {
				logger.error("Still Null TCPGW - failed to send");
			}
		}
		catch (Exception ex) {}
	}

	private void sendLargeEvent (long pHandsetId, LargeHandsetEvent pEvent) {
		Logger logger = new Logger(mClass,"sendLargeEvent");

		logger.info("handsetid "+pHandsetId);
		if (pEvent == null) {
			logger.error("pEvent is Null");
			return;
		}

		try {
			// The event must be finalised before the buffer file's length is read. The length is
			// cast to int, so the file must be under 2 GB.
			if (!pEvent.isFinalised())
				pEvent.finaliseAll();

			short lCommId = getCommId();

			File file = new File(pEvent.getBufferPath());
			int length = (int)file.length();
			BufferedInputStream reader = new BufferedInputStream(new FileInputStream(file));

			// Construct the Message
			Message lMessage = new Message(pHandsetId, pEvent.getEventId(), lCommId, reader, length);

			if (mTcpGateway != null) {
				mTcpGateway.sendLargeMessage(lMessage);
			}

			// The buffer file is deleted whether or not a gateway took the message.
			Utils.deleteFile(pEvent.getBufferPath());
		}
		catch (Exception ex) {
			logger.error("Exc "+ex);
		}
	}


	// Get the next comm id
	private static short getCommId() {
		short lValue;

		lValue = mNextCommId;
		if (Short.MAX_VALUE == lValue)
			mNextCommId = Short.MIN_VALUE + 1;
		else
			
			mNextCommId++;

		return lValue;
	}

	public void disconnectSession () {
		// Inform the server we are closing the logger session
		// no specific requirement for any appId data
		DratavelHandsetEvent event = new DratavelHandsetEvent();
		event.setEventID(CM_CLOSE_SESSION);
		event.setApplicationID(CM_APPID_GENERIC);
		sendEvent(event);
	}

	/**
	 * Attribute order is device info, app version, then, only if a script name is stored, script
	 * name, script version, logon service id, and logon id and password when both are non-null.
	 * The content version is always last.
	 */
	public boolean logon (long pPhoneId, String pLogonId, String pPassword) {
		Logger logger = new Logger(mClass,"logon");
		DratavelHandsetEvent lEvent = new DratavelHandsetEvent();

		lEvent.setEventID (CM_REQ_ONLINE);
		lEvent.setApplicationID (CM_APPID_GENERIC);

		// Add device information
		String device_info = Build.MODEL + " " + Build.VERSION.RELEASE;
		lEvent.addStringAttribute(device_info);
		lEvent.addStringAttribute(StartActivity.gAppVersion);

		logger.info("platform:"+device_info+", version:"+StartActivity.gAppVersion);

		mScriptName = Data.getString(CM_SCRIPTNAME_KEY);

		if (mScriptName != null) {
			String scriptVersion;

			scriptVersion = Data.getString(CM_SCRIPTVERSION_KEY);

			// A missing script version is sent as "0.0.0".
			if (scriptVersion == null)
				scriptVersion = "0.0.0";

			// Script name and version number
			if ((mScriptName != null))  {
				lEvent.addStringAttribute(mScriptName);
				lEvent.addStringAttribute(scriptVersion);
			}

			// Add the name of currently used logon Web Service ID
			lEvent.addAttribute(Data.getInt(CM_LOGON_SERVICEID));

			// Now the User name / password
			if ((pLogonId != null) && (pPassword != null)) {
				lEvent.addStringAttribute(pLogonId);
				lEvent.addStringAttribute(pPassword);
			}
		}

		// Now add the content version make sure we are using the correct site
		lEvent.addAttribute(Data.getInt(CM_CONTENT_VERSION));

		// now send the event
		sendEvent(lEvent);

		return true;
	}

	/**
	 * Attribute order is as in the three-argument logon, except that the credentials block is user
	 * type, service id, logon id, password, language and device id. It is sent only when both the
	 * logon id and password are non-null.
	 */
	public boolean logon (long pPhoneId, short userType, short pServiceId, String pLogonId, String pPassword) {
		Logger logger = new Logger(mClass,"logon");
		DratavelHandsetEvent lEvent = new DratavelHandsetEvent();

		lEvent.setEventID (CM_REQ_ONLINE);
		lEvent.setApplicationID (CM_APPID_GENERIC);

		// Add device information
		String device_info = Build.MODEL + " " + Build.VERSION.RELEASE;
		lEvent.addStringAttribute(device_info);
		lEvent.addStringAttribute(StartActivity.gAppVersion);

		logger.info("platform:"+device_info+", version:"+StartActivity.gAppVersion);

		mScriptName = Data.getString(CM_SCRIPTNAME_KEY);

		if (mScriptName != null) {
			String scriptVersion;

			scriptVersion = Data.getString(CM_SCRIPTVERSION_KEY);

			if (scriptVersion == null)
				scriptVersion = "0.0.0";

			// Script name and version number
			if ((mScriptName != null) && (scriptVersion != null))  {
				lEvent.addStringAttribute(mScriptName);
				lEvent.addStringAttribute(scriptVersion);
			}

			// Add the name of currently used logon Web Service ID
			lEvent.addAttribute(Data.getInt(CM_LOGON_SERVICEID));

			// Now the User name / password
			if ((pLogonId != null) && (pPassword != null)) {
				// Add login user details passed in
				lEvent.addAttribute(userType);
				lEvent.addAttribute(pServiceId);

				// Now login name/value (may not be the same as student name)
				lEvent.addStringAttribute(pLogonId);
				lEvent.addStringAttribute(pPassword);

				int lang = Data.getInt(CM_LANG_TYPE);

				// A stored language of -1 is sent as 0, and the value is narrowed to a short.
				lEvent.addAttribute((short)(lang==-1?0:lang)); // language can easily be set even if not visible

				// now send data deviceid - for linking client to newos
				Context context = Utils.getContext();

				String newosClientID = null;

				if(context != null){
					newosClientID = Settings.Secure.getString(Utils.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
				}
				// Without a context or with a blank ANDROID_ID, the literal "UNKNOWN_ID" is sent
				// in its place.
				if((newosClientID == null)||(newosClientID.trim().length() == 0))
					newosClientID = "UNKNOWN_ID";

				logger.info("deviceId: "+newosClientID);
				lEvent.addStringAttribute(newosClientID);
			}
		}

		// Now add the content version make sure we are using the correct site
		lEvent.addAttribute(Data.getInt(CM_CONTENT_VERSION));

		// now send the event
		sendEvent(lEvent);

		return true;
	}

	public boolean logon (long pPhoneId, String pLogonId, String pPassword, String pKey) {
		Logger logger = new Logger(mClass,"logon4");
		DratavelHandsetEvent lEvent = new DratavelHandsetEvent();

		lEvent.setEventID (CM_REQ_ONLINE);
		lEvent.setApplicationID (CM_APPID_GENERIC);

		// Add device information
		String device_info = Build.MODEL + " " + Build.VERSION.RELEASE;
		lEvent.addStringAttribute(device_info);
		lEvent.addStringAttribute(StartActivity.gAppVersion);

		logger.info("platform:"+device_info+", version:"+StartActivity.gAppVersion);

		mScriptName = Data.getString(CM_SCRIPTNAME_KEY);

		if (mScriptName != null) {
			String scriptVersion;

			scriptVersion = Data.getString(CM_SCRIPTVERSION_KEY);

			if (scriptVersion == null)
				scriptVersion = "0.0.0";

			// Script name and version number
			if ((mScriptName != null) && (scriptVersion != null))  {
				lEvent.addStringAttribute(mScriptName);
				lEvent.addStringAttribute(scriptVersion);
			}

			// Add the name of currently used logon Web Service ID
			lEvent.addAttribute(Data.getInt(CM_LOGON_SERVICEID));

			// Now the User name / password
			if ((pLogonId != null) && (pPassword != null) && (pKey != null)) {
				// Now login name/value (may not be the same as student name)
				lEvent.addStringAttribute(pLogonId);
				lEvent.addStringAttribute(pPassword);

				// Now we add the additional key
				lEvent.addStringAttribute(pKey);
			}
		}

		// Now add the content version make sure we are using the correct site
		lEvent.addAttribute(Data.getInt(CM_CONTENT_VERSION));

		// now send the event
		sendEvent(lEvent);

		return true;
	}
	
	/**
	 * Sends device and script details with no credentials.
	 */
	public boolean logon (long pPhoneId) {
		Logger logger = new Logger(mClass,"logon");
		DratavelHandsetEvent lEvent = new DratavelHandsetEvent();

		lEvent.setEventID (CM_REQ_ONLINE);
		lEvent.setApplicationID (CM_APPID_GENERIC);

		// Add device information
		String device_info = Build.MODEL + " " + Build.VERSION.RELEASE;
		lEvent.addStringAttribute(device_info);
		lEvent.addStringAttribute(StartActivity.gAppVersion);

		logger.info("platform:"+device_info+", version:"+StartActivity.gAppVersion);

		mScriptName = Data.getString(CM_SCRIPTNAME_KEY);

		if (mScriptName != null) {
			String scriptVersion;

			scriptVersion = Data.getString(CM_SCRIPTVERSION_KEY);

			if (scriptVersion == null)
				scriptVersion = "0.0.0";

			// Script name and version number
			if ((mScriptName != null) && (scriptVersion != null))  {
				lEvent.addStringAttribute(mScriptName);
				lEvent.addStringAttribute(scriptVersion);
			}
		}

		// Now add the content version make sure we are using the correct site
		lEvent.addAttribute(Data.getInt(CM_CONTENT_VERSION));

		// now send the event
		sendEvent(lEvent);
		return true;
	}

	public void requestRead(String pMsg) {

	}
}
