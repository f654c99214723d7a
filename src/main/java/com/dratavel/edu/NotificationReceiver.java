package com.dratavel.edu;

import android.content.Context;
import android.content.Intent;

import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;
import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import java.util.Date;

import org.json.JSONObject;

//
// Notification Receiver - arrival of push while running
//
public class NotificationReceiver implements OneSignal.NotificationReceivedHandler
{
	private MoCache                 mCache = MoCache.getInstance();

	/**
	 * Handles a push arriving while the app runs. It builds a Notification from the payload's
	 * extra data, stores it in the notification cache and broadcasts its id.
	 */
	@Override
	public void notificationReceived(OSNotification notification)
	{
		Logger logger = new Logger("NotificationReceiver", "notificationReceived");
		Date now = new Date();
		JSONObject data = notification.payload.additionalData;
		if (data == null)
			data = new JSONObject();
		logger.info("Title >"+notification.payload.body+"<");
		logger.info("PUSH RECEIVED > Payload >"+data+"<");

		try
		{
			Notification msg = new Notification();
			msg.setTitle(notification.payload.body);

			// Fall back to the m element when the mb element is empty
			String mb = data.optString("mb");
			// optString returns "" for a missing key, so the blank check is what triggers the
			// fallback to "m".
			if (mb == null || mb.trim().length()==0)
			{
				mb = data.optString("m");
				logger.warn("mb element is empty using m element >"+mb+"<");
			}
			msg.setMessage(mb);

			msg.setDate(data.optString("d"));
			msg.setTime(data.optString("t"));
			msg.setMsgPassword(data.optString("s"));
			msg.setStartDate(data.optString("sd"));
			msg.setEndDate(data.optString("ed"));
			msg.setImageUrl(data.optString("iurl"));
			msg.setLinkUrl(data.optString("lurl"));

			// Handle message has more
			String hasMore = data.optString("HM");
			// Only the exact value "Y" triggers a further notifications request.
			if (hasMore.equals("Y"))
			{
				logger.warn("Message has More");
				StartActivity.requestNotifications(Model.mClass, StartActivity.gBuildNo);
			}

			String msgId = data.optString("i");
			if (msgId != null)
			{
				// A missing or non-numeric "i" fails to parse, so the current epoch milliseconds
				// become the id.
				long msgIdInt = 0;
				try
				{
					msgIdInt = Long.parseLong(msgId);
				} catch (Exception e)
				{
					logger.error("Parse Exc: " + e.getMessage() + "setting MsgId to current Datetime");
					msgIdInt = now.getTime();
				}
				msg.setId(msgIdInt); // must be unique to store
				msg.setStatus(0);    // 1st version is unread

				logger.info("Title >" + msg.getTitle() + "< Message >" + msg.getMessage() + "< Date >" + msg.getDate() + "< Time >" + msg.getTime() + "< iurl >" + msg.getImageUrl() + "< lurl >" + msg.getLinkUrl() + "< sd >" + msg.getStartDate() + "< ed >" + msg.getEndDate() + "< MsgId "+msgIdInt);
				if (msg.getImageUrl() != null && msg.getImageUrl().length() > 0)
				{
					// Load image to cache as necessary
					logger.info("Load image to cache as necessary >" + msg.getImageUrl() + "<");
					mCache.loadBmpToCache(msg.getImageUrl(), true, 0L, null, null, Model.BITMAP_SCALING);
				}

				// Store the notification locally and notify the menu view
				CacheUtils.initNotifications();
				try
				{
					// The notification is stored and saved before the cursor reset and broadcast.
					// Any failure skips the broadcast.
					CacheUtils.putNotification(msgIdInt, msg);
					logger.info("Notification >" + msg.getTitle() + "< added");
					CacheUtils.saveNotifications();
					CacheUtils.resetCurrentToLast();
					showMenuActivityFromMainThread(Utils.getContext(), msgIdInt);
				} catch (Exception e)
				{
					logger.error("Put Notification Exc:" + e.getMessage());
				}
			}
			else
				logger.warn("Incorrectly formatted push >"+data.toString()+"<");
		}
		catch (Exception e)
		{
			logger.error("Push Exc: " + e.getMessage());
		}
	}
	//
	// Return to Menu View - From OneSignal callback thread
	//
	public void showMenuActivityFromMainThread(Context context, long msgId)
	{
		Logger logger = new Logger("NotificationReceiver", "showMenuActivityFromMainThread");
		// The action is "com.dratavel." plus the school code, with the id under "messageid".
		// Receivers must register for exactly this action.
		String receiveAddr = "com.dratavel."+StartActivity.gSchoolCode;
		logger.info("receiveAddr >"+receiveAddr+"<");
		Intent pushIntent = new Intent(receiveAddr)
		                             .putExtra("messageid", msgId);
		context.sendBroadcast(pushIntent);
	}
}
