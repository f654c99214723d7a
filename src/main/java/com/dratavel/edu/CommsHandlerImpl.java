/*
 * Decodes server responses read from a Comms stream into app objects and forwards them to a
 * RequestManager. invokeHandler switches on the status code it is given and reads a record count
 * and each record's fields from mComms in a fixed order. It builds contact lists, a single
 * contact, country and city lists, parameter pairs, notifications or category tags, and passes the
 * result to handleRequest under a code of its own. Some results are also written to files through
 * Persist or stored in static fields of StartActivity. When a category response arrives,
 * initialiseTags, filterTag and isInSavedTags rebuild the tag lists and share the
 * mIsLockedProfileScreen flag.
 */
package com.dratavel.edu;

import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.comms.Comms;
import com.dratavel.lib.comms.CommsHandler;
import com.dratavel.lib.comms.CommsManager;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.request.RequestManager;
import com.dratavel.search.AdditionalParam;
import com.dratavel.search.Cities;

import java.util.ArrayList;
import java.util.Vector;

public class CommsHandlerImpl implements CommsHandler {

	/**
	 * Class name given to every Logger created here, so log lines can be traced to this handler.
	 */
	private static final String mClass = "CommsHandlerImpl";

	private Callback mSubmitCallback;
	private Comms mComms;
	private RequestManager mRequestManager;
	/**
	 * Shared cache instance, used only by the messages case to prefetch a notification's image and
	 * linked file.
	 */
	private MoCache mCache = MoCache.getInstance();
	/**
	 * True when the received category filter equals StartActivity.gLockedProfile. It is written in
	 * the categories case and in initialiseTags, and filterTag reads it to decide which tags are
	 * shown.
	 */
	private boolean mIsLockedProfileScreen;

	/**
	 * Both the comms and the request manager must be set before invokeHandler runs, because most
	 * cases use mComms and mRequestManager with no null check; only the categories and messages
	 * cases test the request manager for null.
	 */
	public void setComms(final Comms comms) {
		mComms = comms;
	}

	public void setRequestManager(final RequestManager requestManager) {
		mRequestManager = requestManager;
	}

	public void setCallBack(final Callback callback) {
		mSubmitCallback = callback;
	}

	/**
	 * Each case reads its fields in exactly the order the sender wrote them. Reading one field
	 * more or less, or in another order, shifts every later read in that response.
	 */
	@Override
	public void invokeHandler(final int st) {
		final Logger logger = new Logger(mClass, "invokeHandler");
		int i = 0;
		switch (st) {
		// Each record is a long id, first name, last name and a text block, then two floats. The
		// whole block is stored as the company and its first line becomes the geo reference. The
		// list is saved and sent as 154 even when the count is zero.
		case 700:
			short len = mComms.getShortParam();
			ArrayList<ContactDetails> arrContacts = new ArrayList<ContactDetails>();
			ArrayList<Object> arrResults = null;
			for (i = 0; i < len; i++) {
				ContactDetails contact = new ContactDetails();
				long contactid = mComms.getLongParam();
				String firstname = mComms.getStringParam();
				String lastname = mComms.getStringParam();
				String emmissionpoint = mComms.getStringParam();
				float distance = mComms.getFloatParam();
				float timetogo = mComms.getFloatParam();
				contact.setMatchReference(contactid);
				contact.setFirstName(firstname);
				contact.setLastName(lastname);
				contact.setName(firstname + " " + lastname);
				contact.setCompany(emmissionpoint);
				// Because the test is index > 0, a block that starts with a line break is kept
				// whole; for "Stop A" followed by a line break and "Platform 2", the geo reference
				// is "Stop A".
				int index = emmissionpoint.indexOf('\n');
				if (index > 0)
					emmissionpoint = emmissionpoint.substring(0, index);
				contact.setGeoReference(emmissionpoint);
				// Distance is read before time but passed second, so setGeoPoint receives time
				// first and distance second.
				contact.setGeoPoint(timetogo, distance);
				arrContacts.add(contact);
			}
			// The list is written to results.dat before it is handed on, so the saved copy matches
			// what the request manager receives.
			Persist.saveResults("results.dat", arrContacts);
			arrResults = new ArrayList<Object>();
			arrResults.add(arrContacts);
			mRequestManager.handleRequest(154, arrResults);
			break;

		// Records here have no names: only an id, one text block and the two floats. The block
		// becomes the display name and the company is cleared.
		case 709:
			short lenID = mComms.getShortParam();
			arrContacts = new ArrayList<ContactDetails>();
			arrResults = null;
			for (i = 0; i < lenID; i++) {
				ContactDetails contact = new ContactDetails();
				long contactid = mComms.getLongParam();
				String emmissionpoint = mComms.getStringParam();
				float distance = mComms.getFloatParam();
				float timetogo = mComms.getFloatParam();
				int index = emmissionpoint.indexOf('\n');
				// geo reference is the part before the first line break
				contact.setGeoReference(index > 0 ? emmissionpoint.substring(0, index) : emmissionpoint);
				contact.setMatchReference(contactid);
				contact.setName(emmissionpoint);
				contact.setCompany(null);
				contact.setGeoPoint(timetogo, distance);
				arrContacts.add(contact);

				// The wrapper is recreated on each pass but always holds the same arrContacts
				// list, so after the loop it carries every record. With a zero count it stays
				// null, and 158 is sent instead of 159.
				arrResults = new ArrayList<Object>();
				arrResults.add(arrContacts);

			}
			if (lenID > 0 ) {
				mRequestManager.handleRequest(159,
						arrResults);
			}
			else {
				mRequestManager.handleRequest(158,
						null);
			}
			break;

		// Same field order as 700, but the third string is stored as the company as it is, with no
		// geo reference. Saving and the 154 request happen only when at least one record arrived;
		// zero records give 158 with no data.
		case 710:

			len = mComms.getShortParam();

			arrContacts = new ArrayList<ContactDetails>();
			arrResults = null;
			for (i = 0; i < len; i++) {
				ContactDetails contact = new ContactDetails();
				long contactid = mComms.getLongParam();
				String firstname = mComms.getStringParam();
				String lastname = mComms.getStringParam();
				String company = mComms.getStringParam();
				float distance = mComms.getFloatParam();
				float timetogo = mComms.getFloatParam();

				contact.setMatchReference(contactid);
				contact.setFirstName(firstname);
				contact.setLastName(lastname);
				contact.setName(firstname + " " + lastname);
				contact.setCompany(company);
				contact.setGeoPoint(timetogo, distance);

				arrContacts.add(contact);

				arrResults = new ArrayList<Object>();
				arrResults.add(arrContacts);

			}
			if (len > 0) {
				Persist.saveResults("results.dat", arrContacts);
				mRequestManager.handleRequest(154,
						arrResults);
			} else
				mRequestManager.handleRequest(158,
						null);

			break;

		// One contact spread over len tagged entries. Each entry is a short tag and a second
		// short, followed by a string only for the tags listed below, so any tag that carries a
		// string must have a case that reads it.
		case 702: {
			len = mComms.getShortParam();
			ContactDetails contact = new ContactDetails();
			// Name and address parts start as empty strings, so the joined name and address never
			// contain the text null.
			String name = "";
			String firstName = "";
			String address1 = "";
			String city = "";
			String country = "";
			// These stay null when absent; phone and mobile then become empty strings through
			// normalisePhoneNumber.
			String company = null, email = null, phone = null, mobile = null, url = null;
			for (i = 0; i < len; i++) {
				short tag = mComms.getShortParam();
				mComms.getShortParam(); // second short of each entry is not used

				switch (tag) {
				case 101:
					firstName = mComms.getStringParam();
					break;
				case 102:
					name = mComms.getStringParam();
					break;
				case 109:
					company = mComms.getStringParam();
					break;
				case 121:
					address1 = mComms.getStringParam();
					break;
				case 122:
					city = mComms.getStringParam();
					break;
				case 125:
					country = mComms.getStringParam();
					break;
				case 171:
					phone = mComms.getStringParam();
					break;
				case 172:
					mobile = mComms.getStringParam();
					break;
				case 180:
					email = mComms.getStringParam();
					break;
				case 190:
					url = mComms.getStringParam();
					break;
				case 173:
				case 174:
				case 175:
				case 176:
				case 177:
				case 178:
				case 179:
				case 222:
				case 223:
					// Read and dropped to keep the following reads aligned.
					mComms.getStringParam();
					break;
				case 220:
				case 221:
				case 224:
				case 225:
				case 226:
				case 227:
				case 228:
				case 229:
				case 230:
				case 231:
				case 232:
				case 233:
				case 234:
				case 235:
				case 236:
					// Boolean.valueOf gives true only for the text true in any letter case, so
					// values such as 1 or yes leave the field off. The tag number itself is what
					// is stored as the expertise field.
					String value = mComms.getStringParam();
					if (value != null  && Boolean.valueOf(value))
						contact.addExpertiseField(tag);
					break;
				default:
					// unknown tags carry no string value
					break;
				}
			}

		 
			contact.setFirstName(firstName);
			contact.setLastName(name);
			contact.setName(firstName + " " + name);
			contact.setCompany(company);
			contact.setEmail(email);
			
			// Parts are joined even when empty; for example, address1 "1 Main St", city "" and
			// country "X" give "1 Main St, , X".
			String addressStr = address1 + ", " + city + ", " + country;
			contact.setAddress(addressStr);
			contact.setAddress_1(address1);
			contact.setCity(city);
			contact.setCountry(country);
			contact.setPhone(normalisePhoneNumber(phone));
			contact.setMobile(normalisePhoneNumber(mobile));
			contact.setUrl(url);

			arrResults = new ArrayList<Object>();
			arrResults.add(contact);

			mRequestManager.handleRequest(152, arrResults);

			break;
		}

		// Both statuses share a record of id, text block, two floats, city and country. Otherwise
		// they are handled like 709: 159 for a non-empty list and 158 with no data for none.
		case 712:
		case 713:

			len = mComms.getShortParam();
			logger.info("ST_REQ_NEXIA_NEAREST_SUCCEED: No of matches " + len);
			arrContacts = new ArrayList<ContactDetails>();
			arrResults = null;
			
			for (i = 0; i < len; i++) {
				ContactDetails contact = new ContactDetails();
				long contactid = mComms.getLongParam();
				String emmissionpoint = mComms.getStringParam();
				float distance = mComms.getFloatParam();
				float timetogo = mComms.getFloatParam();
				String city = mComms.getStringParam();
				String country = mComms.getStringParam();

				int index = emmissionpoint.indexOf('\n');
				contact.setGeoReference(index > 0 ? emmissionpoint.substring(0, index) : emmissionpoint);
				contact.setMatchReference(contactid);
				contact.setName(emmissionpoint);
				contact.setCompany(null);
				contact.setGeoPoint(timetogo, distance);
				contact.setCity(city);
				contact.setCountry(country);

				arrContacts.add(contact);

				arrResults = new ArrayList<Object>();
				arrResults.add(arrContacts);
			}

			if (len > 0)
				mRequestManager.handleRequest(159,
						arrResults);
			else
				mRequestManager.handleRequest(158,
						null);
			break;

		// Countries are trimmed. Empty and null entries are logged and skipped, and the value 0 is
		// skipped without a log. The list is sent alone as 156.
		case 707: {
			short noOfCountries = mComms.getShortParam();
			ArrayList<String> countries = new ArrayList<String>();
			for (i = 0; i < noOfCountries; i++) {
				String country = mComms.getStringParam();
				if (country != null) {
					country = country.trim();
					if (country.length() > 0) {
						if (!country.equals("0"))
							countries.add(country);
					}
					else
						logger.error(i + " Empty Country String");
				}
				else
					logger.error(i + " Null Country String");
			}
			ArrayList<Object> countryResults = new ArrayList<Object>();
			countryResults.add(countries);
			mRequestManager.handleRequest(156, countryResults);
			break;
		}

		// The country name comes before the count. Each city is a name and a details string, and
		// only the name is trimmed and checked. The result holds the city list first and the
		// country second and is sent as 157.
		case 708: {
			String country = mComms.getStringParam();
			short noOfCities = mComms.getShortParam();
			ArrayList<Cities> cities = new ArrayList<Cities>();
			for (i = 0; i < noOfCities; i++) {
				String cityName = mComms.getStringParam();
				String cityDetails = mComms.getStringParam();
				if (cityDetails != null) {
					int index = cityDetails.indexOf('\n');
					if (index != -1)
						cityDetails = cityDetails.substring(0, index) + "\n" + cityDetails.substring(index + 1);
				}
				if (cityName != null) {
					cityName = cityName.trim();
					if (cityName.length() > 0) {
						logger.info(i + " City >" + cityName + "< added");
						cities.add(new Cities(cityName, cityDetails));
					}
					else
						logger.error(i + " Empty City String");
				}
				else
					logger.error(i + " Null City String");
			}
			ArrayList<Object> cityResults = new ArrayList<Object>();
			cityResults.add(cities);
			cityResults.add(country);
			mRequestManager.handleRequest(157, cityResults);
			break;
		}

		// The single short is read and ignored; nothing is forwarded.
		case 711:
			mComms.getShortParam();
			break;

		// The response is the count, then one filter string, then each category as name, long
		// code, short auth type, groups, filter, short confirm flag and short order. gT2Categories
		// is replaced before the loop, so categories from earlier responses are dropped.
		case CommsManager.CM_GET_T2_CATEGORIES_RES:

			logger.info("CM_GET_T2_CATEGORIES_RES");
			short noOfCategories = mComms.getShortParam();
			StartActivity.gT2Categories = new Vector<T2Category>();
			logger.info(noOfCategories + " no of categories");
			StartActivity.gT2Filter = mComms.getStringParam();
			
			for (i=0;i<noOfCategories;i++) {
				T2Category category = new T2Category();
				category.setCategoryName(mComms.getStringParam());
				category.setCategoryCode(mComms.getLongParam());
				category.setCategoryAuthType(mComms.getShortParam());
				category.setCategoryGroups(mComms.getStringParam());
				category.setCategoryFilter(mComms.getStringParam());
				category.setHasConfirmCode(mComms.getShortParam());
				category.setCategoryOrder(mComms.getShortParam());
				logger.info(i+" >"+category.getCategoryName()+"< code "+
						category.getCategoryCode()+" AuthType "+category.getCategoryAuthType()+" Groups >"
						+category.getCategoryGroups()+"< filter >"+category.getCategoryFilter()+"< hasCC >"+
						category.hasConfirmCode()+" Order "+category.getCategoryOrder()+" Status "+
						category.getCategoryStatus());
				StartActivity.gT2Categories.add(category);
			}

			String filter = StartActivity.getT2Filter();
			logger.info("Filter >"+filter+"< LockedProfile >"+StartActivity.gLockedProfile+"<");
			// The locked profile screen applies only when both values are non-null and equal.
			// initialiseTags uses this flag to fill gFilteredTags, so it must be set before that
			// call.
			if (StartActivity.gLockedProfile != null && filter != null &&
			       StartActivity.gLockedProfile.equals(filter))
				mIsLockedProfileScreen = true;
			else
				mIsLockedProfileScreen = false;

			// Tags are rebuilt before 161 is sent, so the receiver sees the new gAllTags and
			// gFilteredTags.
			initialiseTags(mIsLockedProfileScreen);

			if (mRequestManager!=null)
			    mRequestManager.handleRequest(161, null);
			else
				logger.warn("T2 Categories: call requestManager is NULL;");

			break;
		// Only logged; no fields are read.
		case CommsManager.CM_EDU_GET_GCAL_RES: {
				logger.info("CM_EDU_GET_GCAL_RES" );
			break;
		}
		// Eleven fields are read for each message whether or not it is current, so skipped
		// messages still consume their data. A count of zero or less skips the trailing int, the
		// saving step and the 160 request.
		case CommsManager.CM_EDU_MSGS_RES:
			
			short msgCount = mComms.getShortParam();
			logger.info("CM_EDU_MSGS_RES " + msgCount );
			if (msgCount > 0) {
				CacheUtils.initNotifications();
			    boolean isCurrent = false;
			    for (i=0;i<msgCount;i++) {
			    	
			    	long msgId;
			    	String msgTitle;
			    	String msgText;
		 		    String msgDate = null;
					String msgTime = null;
					String msgPassword = null;
			    
			    	msgId = mComms.getLongParam();
			    	msgTitle = mComms.getStringParam();
			    	msgText = mComms.getStringParam();
			    	msgDate = mComms.getStringParam();
			    	msgTime = mComms.getStringParam();
			    	msgPassword = mComms.getStringParam();
			        String imageUrl = mComms.getStringParam();
			        String linkUrl = mComms.getStringParam();
			        String startDate = mComms.getStringParam();
			        String endDate = mComms.getStringParam();          
			        int userType = mComms.getIntParam();
			        
		            // Only messages whose end date passes CacheUtils.hasCurrentDate are stored. An
		            // existing notification with the same id is updated in place rather than
		            // created again.
		            if (CacheUtils.hasCurrentDate(endDate)) { //only notify of current messages;
		   			    Notification msg = CacheUtils.getNotification(msgId);
		   			    if (msg == null)
		   			    	msg = CacheUtils.CreateNotification(msgId);
		   			   	msg.setTitle(msgTitle);
			    	    msg.setMessage(msgText);
			    	    
		 	            msg.setDate(msgDate);
			            msg.setTime(msgTime);
			            msg.setMsgPassword(msgPassword);
			            msg.setImageUrl(imageUrl);
			            msg.setLinkUrl(linkUrl);
			            msg.setStartDate(startDate);
			            msg.setEndDate(endDate);
			            msg.setUserTypes(userType);
					    
			            // Non-empty image URLs are loaded into the cache, and non-empty link URLs
			            // are requested by their fully qualified key, so content is fetched as
			            // soon as the message arrives.
			            if (msg.getImageUrl() != null && msg.getImageUrl().length() > 0)  {
						    mCache.loadBmpToCache(
							    msg.getImageUrl(), false, 0L, msg.getImageUrl(),  null, Model.BITMAP_SCALING);
					    }
			    	
			            if (msg.getLinkUrl() != null && msg.getLinkUrl().length() > 0) {

						    String fullyQualifiedKey = CacheUtils.getFullyQualifiedKey(msg.getLinkUrl());
						    mCache.requestFile(fullyQualifiedKey, null, 400000L);
					    }
		   			    isCurrent = true;  
		            } 
		            else {
		    	        logger.info("MsgId "+msgId+" not Current - ignore");
		            }
	 		    }
            	// Read once after all messages, not once per message; only the value 1 enables
            	// sending.
            	int allowSend = mComms.getIntParam();
	            if (allowSend == 1) {
	            	StartActivity.gSendEnabled = true;
                    logger.warn("SendEnabled "+StartActivity.gSendEnabled);
 	            }
	        	else
 	            	StartActivity.gSendEnabled = false;
                CacheUtils.saveNotifications();

			    // 160 is sent only if at least one message was current, while notifications are
			    // saved in either case.
			    if (isCurrent) {
			        if (mRequestManager!=null)
			            mRequestManager.handleRequest(160, null);
			        else
				        logger.warn("NewMessages: call requestManager is NULL;");
			    }
			}
			break;
		
		// Stores the result code and message in StartActivity fields; nothing is sent to the
		// request manager.
		case CommsManager.CM_EDU_NOTIFY_RES: {
				StartActivity.gResultCode = mComms.getIntParam();
				StartActivity.gResultMessage = mComms.getStringParam();
				logger.info("CM_EDU_NOTIFY_RES Code "+ StartActivity.gResultCode+" >"+
							StartActivity.gResultMessage+"<" );
				break;
			}
		// A count of name and value string pairs; each pair is wrapped as an AdditionalParam and
		// the list is sent as 155.
		case 704:
				short noOfParams =  mComms.getShortParam(); 
				String paramName;
				String paramValue;
				ArrayList<AdditionalParam> additionalParams = new ArrayList<AdditionalParam>();
				
				for (i = 0;i<noOfParams;i++){
					paramName = mComms.getStringParam(); 
					paramValue  = mComms.getStringParam();
					additionalParams.add(new AdditionalParam(paramName, paramValue));
				}
				ArrayList<Object> arr = new ArrayList<Object>();
				arr.add(additionalParams);
				mRequestManager.handleRequest(155, arr);
				break;
		// Connection states carry no fields and map straight to request codes 101, 100 and 103.
		case Comms.ST_COMMS_NOTOPENED:
			mRequestManager.handleRequest(101, null);
			break;			
		case Comms.ST_COMMS_OPENED:
			mRequestManager.handleRequest(100, null);
			break;		
		case Comms.ST_LOGIN_ERROR:
			mRequestManager.handleRequest(103, null);
			break;
			
		// Unknown statuses are only logged; nothing is read from mComms.
		default:
			logger.warn("Unhandled state " + st);
		}
	}
	/**
	 * Adds the tag to gFilteredTags when its profile-screen lock matches mIsLockedProfileScreen:
	 * only locked tags on the locked screen, only unlocked tags elsewhere. The reference is set
	 * only on kept tags. Because initialiseTags counts every tag, the reference is the tag's
	 * position in gAllTags, not in gFilteredTags.
	 */
	private void filterTag(Tag tag,int index) {
		new Logger(mClass, "filterTag");
		
		if (mIsLockedProfileScreen) {
			if (tag.isLockedForProfileScreen()) { 
	    	    tag.setReference(index);
			    StartActivity.gFilteredTags.add(tag);
		    }
		}
		else {
			if (!tag.isLockedForProfileScreen()) { 	
	    		tag.setReference(index);	
			    StartActivity.gFilteredTags.add(tag);
		    }
			
		}
	}

	/**
	 * Builds a key with Tag.normalise from the code and group, where the group is null for a
	 * category's own tag, and compares it with each saved entry, skipping null entries. Returns
	 * false when no saved tags were loaded.
	 */
	private boolean isInSavedTags(long categoryCode,String groupName) {
	    new Logger(mClass, "isInSavedTags");
 	    if (StartActivity.gSavedTags != null) {
 		    String x = Tag.normalise(categoryCode, groupName);
		    for (String s : StartActivity.gSavedTags) {
		    	if (s != null && s.equals(x))
		    		return true;
		    }		
	    }
	    return false;
	}
	/**
	 * Reloads saved selections from tags.ser and rebuilds gAllTags and gFilteredTags from
	 * gT2Categories. Each category yields one category tag plus one tag per comma-separated group,
	 * all sharing its code, filter and locked flag. For example, a first category with groups "A,
	 * B" gives three tags at indices 0, 1 and 2.
	 */
	private void initialiseTags(boolean isLockedProfileScreen) {
	    Tag t; 
	    boolean chosen;
	    boolean locked = false;
	    int index = 0;
	    
	    Logger logger=new Logger(mClass, "initialiseTags");
	    logger.info("IsLockedProfileScreen "+isLockedProfileScreen);
	    
		StartActivity.gSavedTags = Persist.loadSelected("tags.ser");
		this.mIsLockedProfileScreen = isLockedProfileScreen;
	    StartActivity.gAllTags = new ArrayList<Tag>();
	    StartActivity.gFilteredTags = new ArrayList<Tag>();
	    
	    if (StartActivity.gT2Categories != null) {
	    	for (int category=0;category<StartActivity.gT2Categories.size();category++) {
	    		T2Category t2Category = StartActivity.gT2Categories.elementAt(category);
	    	
				chosen = isInSavedTags(t2Category.getCategoryCode(), null);
			
				// The category is locked when its filter equals gLockedProfile, and its group tags
				// inherit the same value.
				locked = (t2Category.getCategoryFilter() != null &&
						StartActivity.gLockedProfile != null && t2Category.getCategoryFilter().equals(StartActivity.gLockedProfile));
		    
				t = new Tag(t2Category.getCategoryName(),t2Category.getCategoryCode(),true, locked, t2Category.getCategoryFilter());
			    t.setChosen(chosen);
			    t.setGroups(t2Category.getCategoryGroups());
			    if (t2Category.hasConfirmCode())	
			    	t.setHasAuthCode(true);
			    StartActivity.gAllTags.add(t);
			    this.filterTag(t,index++);
		    
			    if (t2Category.getCategoryGroups() != null && t2Category.getCategoryGroups().length() > 0) {
			    	// Group names are trimmed both for the tag name and for the saved-tag lookup,
			    	// so "A, B" and "A,B" match the same saved entries.
			    	for (String group:t2Category.getCategoryGroups().split(",")) {
					    chosen = isInSavedTags(t2Category.getCategoryCode(), group.trim());
						t = new Tag(group.trim(),t2Category.getCategoryCode(),false,locked, t2Category.getCategoryFilter());
					    t.setChosen(chosen);
					    StartActivity.gAllTags.add(t);
					    this.filterTag(t,index++);
			    	}
			    }
	    	
	    	}
	    }
	    
	    logger.info(StartActivity.gAllTags.size()+" tags "+StartActivity.gFilteredTags.size()+" filtered tags for >"+StartActivity.gT2Filter+"<");
	}
	
	// keeps '+' and digits; drops a '0' inside parentheses after the dial code and collapses spaces
	  String  normalisePhoneNumber(String uphoneNumber) {
          StringBuffer phoneNo = new StringBuffer(); 
	      // A null number gives an empty string, so a contact stores an empty phone or mobile
	      // rather than null.
	      if (uphoneNumber == null)
		    return "";
	      
	      int n = uphoneNumber.length();
	      char previous = 0;
	      char c;
	      // isLeadingZero is cleared by the first kept digit, a kept 0 included, and until then
	      // spaces are dropped. A '+' does not clear it, so "+ 44" gives "+44".
	      boolean isLeadingZero = true;
	      boolean startDialCode = false;
	      boolean inParenthesis = false;
	   
	      for (int t=0;t<n;t++) {
		    c = uphoneNumber.charAt(t);
		    switch (c) {
		    case ' ':
			   // previous is the last input character, even one that was dropped. So only spaces
			   // that are adjacent in the input are merged: "1  2" gives "1 2", but "1 ( 2" gives
			   // "1  2".
			   if (!isLeadingZero && previous != ' ')
				   phoneNo.append(c);
			   break;
		    // For "+44 (0)12 345", the '+' opens the dial code, the 0 inside the parentheses is
		    // dropped, the ')' closes it, and the result is "+44 12 345".
		    case '+':
              	phoneNo.append(c);
              	startDialCode = true; // allow () insert only after +
           	    break; 
		    // A '(' with no earlier '+' is dropped without starting parentheses mode, so a 0 after
		    // it is kept. After a ')', further parentheses have no effect until another '+'.
		    case '(':
		    	if (startDialCode) 
		    	  inParenthesis = true;
			   break;
		    case ')':
			    startDialCode = false;
			    inParenthesis = false;
			    break;
		    case '0':
		    	if (!inParenthesis) {
		    	    phoneNo.append(c);
		    	    isLeadingZero = false;
		    	}
            	break;
		    case '1':
        	case '2': 
        	case '3': 
        	case '4': 
        	case '5': 
        	case '6': 
        	case '7': 
        	case '8':
        	case '9':
             	phoneNo.append(c);
             	isLeadingZero = false;
        	    break; 
		    }
		    previous = c;
	      }	
          return phoneNo.toString();
	  }
}
