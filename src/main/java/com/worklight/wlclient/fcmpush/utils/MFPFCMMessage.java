package com.worklight.wlclient.fcmpush.utils;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

import com.worklight.common.Logger;
import com.worklight.wlclient.fcmpush.MFPFCMPushIntentService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a push notification message.
 */
public class MFPFCMMessage implements Parcelable
{
	private static final String GCM_EXTRA_NOTIFICATIONID = "notificationId";

	public static final String GCM_EXTRA_CALLBACK_ID = "callbackId";
	public static final String GCM_EXTRA_KEY = "key";
	public static final String GCM_EXTRA_ALERT = "alert";
	public static final String GCM_EXTRA_BADGE = "badge";
	public static final String GCM_EXTRA_SOUND = "sound";
	public static final String GCM_EXTRA_PAYLOAD = "payload";
	public static final String GCM_EXTRA_PRIORITY = "priority";
	public static final String GCM_EXTRA_VISIBILITY = "visibility";
	public static final String GCM_EXTRA_REDACT = "redact";
	public static final String GCM_EXTRA_CATEGORY = "category";
	public static final String GCM_EXTRA_BRIDGE = "bridge";

	// for logging
	private static Logger logger = Logger.getInstance(MFPFCMPushIntentService.class.getName());

	private String alert;
	private int badge;
	private String sound;
	private String payload;
	private int priority;
	private int visibility;
	private String redact;
	private String category;
	private boolean bridge;
	private String key;
	private int callbackId;
	private int notificationId;

	/**
	 * Create a message with default values.
	 */
	public MFPFCMMessage()
	{
		alert = null;
		badge = 1;
		sound = null;
		payload = null;
		priority = Notification.PRIORITY_DEFAULT;
		visibility = Notification.VISIBILITY_PUBLIC;
		redact = null;
		category = null;
		bridge = true;
		key = null;
		callbackId = 1;
		notificationId = 0;
	}

	/**
	 * Create message from JSONObject
	 * @param jsonData JSONObject containing message properties
	 */
	public MFPFCMMessage(final JSONObject jsonData)
	{
		// A key missing from the JSON keeps its default value.
		this();

		// Set bridge.
		try
		{
			bridge = jsonData.getBoolean(GCM_EXTRA_BRIDGE);
		}
		catch (JSONException e)
		{
			logger.error("Message: Message() - Exception while parsing JSON, get bridge.  " + e.toString());
		}

		// Set category.
		try
		{
			category = jsonData.getString(GCM_EXTRA_CATEGORY);
		}
		catch (JSONException e)
		{
			logger.error("Message: Message() - Exception while parsing JSON, get category.  " + e.toString());
		}

		// Set redact.
		try
		{
			redact = jsonData.getString(GCM_EXTRA_REDACT);
		}
		catch (JSONException e)
		{
			logger.error("Message: Message() - Exception while parsing JSON, get redact.  " + e.toString());
		}

		// Set visibility.
		try
		{
			visibility = jsonData.getInt(GCM_EXTRA_VISIBILITY);
		}
		catch (JSONException e)
		{
			logger.error("Message: Message() - Exception while parsing JSON, get visibility.  " + e.toString());
		}

		// Set payload.
		try
		{
			payload = jsonData.getString(GCM_EXTRA_PAYLOAD);
		}
		catch (JSONException e)
		{
			logger.error("Message: Message() - Exception while parsing JSON, get payload.  " + e.toString());
		}

		// Set alert.
		try
		{
			alert = jsonData.getString(GCM_EXTRA_ALERT);
		}
		catch (JSONException e)
		{
			logger.error("Message: Message() - Exception while parsing JSON, get alert.  " + e.toString());
		}

		// Set badge.
		try
		{
			badge = jsonData.getInt(GCM_EXTRA_BADGE);
		}
		catch (JSONException e)
		{
			logger.error("Message: Message() - Exception while parsing JSON, get badge .  " + e.toString());
		}

		// Set sound.
		try
		{
			sound = jsonData.getString(GCM_EXTRA_SOUND);
		}
		catch (JSONException e)
		{
			logger.error("Message: Message() - Exception while parsing JSON, get sound  " + e.toString());
		}

		// Set priority.
		try
		{
			priority = jsonData.getInt(GCM_EXTRA_PRIORITY);
		}
		catch (JSONException e)
		{
			logger.error("Message: Message() - Exception while parsing JSON, get priority.  " + e.toString());
		}

		// Set key.
		try
		{
			key = jsonData.getString(GCM_EXTRA_KEY);
		}
		catch (JSONException e)
		{
			logger.error("Message: Message() - Exception while parsing JSON, get key.  " + e.toString());
		}

		// Set callbackId.
		try
		{
			callbackId = jsonData.getInt(GCM_EXTRA_CALLBACK_ID);
		}
		catch (JSONException e)
		{
			logger.error("Message: Message() - Exception while parsing JSON, get callbackId.  " + e.toString());
		}

		// Set notificationId.
		try
		{
			notificationId = jsonData.getInt(GCM_EXTRA_NOTIFICATIONID);
		}
		catch (JSONException e)
		{
			logger.error("Message: Message() - Exception while parsing JSON, get notificationId.  " + e.toString());
		}
	}

	/**
	 * Full field set, matching the keys the JSON constructor reads, so a message survives a round
	 * trip. org.json drops a key whose value is null, so null string fields are absent from the
	 * result rather than present as null.
	 */
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put(GCM_EXTRA_ALERT, alert);
			json.put(GCM_EXTRA_BADGE, badge);
			json.put(GCM_EXTRA_SOUND, sound);
			json.put(GCM_EXTRA_PAYLOAD, payload);
			json.put(GCM_EXTRA_PRIORITY, priority);
			json.put(GCM_EXTRA_VISIBILITY, visibility);
			json.put(GCM_EXTRA_REDACT, redact);
			json.put(GCM_EXTRA_CATEGORY, category);
			json.put(GCM_EXTRA_BRIDGE, bridge);
			json.put(GCM_EXTRA_BRIDGE, bridge);
			json.put(GCM_EXTRA_KEY, key);
			json.put(GCM_EXTRA_CALLBACK_ID, callbackId);
			json.put(GCM_EXTRA_NOTIFICATIONID, notificationId);
		}
		catch (JSONException e)
		{
			logger.error("MFPInternalPushMessage: MFPInternalPushMessage() - Exception while parsing JSON.  " + e.toString());
		}
		return json;
	}

	/**
	 * Convert Message's non-dynamic fields to JSON.
	 * @return Json object representing non-dynamic fields
	 */
	public JSONObject getProps()
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put(GCM_EXTRA_ALERT, alert == null ? JSONObject.NULL : alert);
			jsonObject.put(GCM_EXTRA_BADGE, badge);
			jsonObject.put(GCM_EXTRA_SOUND, sound == null ? JSONObject.NULL : sound);
			jsonObject.put(GCM_EXTRA_PRIORITY, priority);
			jsonObject.put(GCM_EXTRA_KEY, key);
			jsonObject.put(GCM_EXTRA_CALLBACK_ID, callbackId);
		}
		catch (JSONException e)
		{
			// Failures surface as an unchecked exception here, unlike toJson, which logs and
			// returns whatever it built so far.
			throw new RuntimeException(e.getMessage(), e);
		}
		return jsonObject;
	}

	/**
	 * Message's dynamic fields
	 * @return JSONObject containing name-value pairs included with the message
	 */
	public JSONObject getPayload()
	{
		if (payload != null)
		{
			try
			{
				return new JSONObject(payload);
			}
			catch (JSONException e)
			{
				//return an empty object.
			}
		}

		return new JSONObject();
	}

	/**
	 * Message's raw payload
	 * @return String containing the message's data/payload.
	 */
	public String getPayloadString()
	{
		return payload;
	}

	public int getNotificationId()
	{
		return notificationId;
	}

	/**
	 * Alert/message included with the message
	 * @return message string
	 */
	public String getAlert()
	{
		return alert;
	}

	/**
	 * Sound alert included with the message to be played on device
	 * @return String representing the name of a sound resource included with the application
	 */
	public String getSound()
	{
		return sound;
	}

	/**
	 * Flag to indicate whether the Bridge will be used to display a notification
	 * @return true if Bridge will display the notification
	 */
	public Boolean getBridge()
	{
		return bridge;
	}

	/**
	 * Badge number included with the message
	 * @return integer representing badge number to display
	 */
	public int getBadge()
	{
		return badge;
	}

	/**
	* Assigned priority
	* @see Notification#PRIORITY_MIN Notification.PRIORITY_MIN
	* @see Notification#PRIORITY_LOW Notification.PRIORITY_LOW
	* @see Notification#PRIORITY_HIGH Notification.PRIORITY_HIGH
	* @see Notification#PRIORITY_MAX  Notification.PRIORITY_MAX
	* @see Notification#PRIORITY_DEFAULT Notification.PRIORITY_DEFAULT
	* @return integer representing priority
	*/
	public int getPriority()
	{
		return priority;
	}

	/**
	* Assigned visibility
	* @see Notification#VISIBILITY_PRIVATE Notification.VISIBILITY_PRIVATE
	* @see Notification#VISIBILITY_PUBLIC Notification.VISIBILITY_PUBLIC
	* @see Notification#VISIBILITY_SECRET Notification.VISIBILITY_SECRET
	* @return integer representing visibility
	*/
	public int getVisibility()
	{
		return visibility;
	}

	/**
	* Assigned redact
	* @see Notification.Builder#setPublicVersion(Notification)
	* @return string representing the tags in the message output that need to be redacted.
	*/
	public String getRedact()
	{
		return redact;
	}

	/**
	* Assigned category
	* @see Notification#CATEGORY_ALARM Notification.CATEGORY_ALARM
	* @see Notification#CATEGORY_CALL Notification.CATEGORY_CALL
	* @see Notification#CATEGORY_EMAIL Notification.CATEGORY_EMAIL
	* @see Notification#CATEGORY_ERROR Notification.CATEGORY_ERROR
	* @see Notification#CATEGORY_EVENT Notification.CATEGORY_EVENT
	* @see Notification#CATEGORY_MESSAGE Notification.CATEGORY_MESSAGE
	* @see Notification#CATEGORY_PROGRESS Notification.CATEGORY_PROGRESS
	* @see Notification#CATEGORY_PROMO Notification.CATEGORY_PROMO
	* @see Notification#CATEGORY_SERVICE Notification.CATEGORY_SERVICE
	* @see Notification#CATEGORY_SOCIAL Notification.CATEGORY_SOCIAL
	* @see Notification#CATEGORY_STATUS Notification.CATEGORY_STATUS
	* @see Notification#CATEGORY_TRANSPORT Notification.CATEGORY_TRANSPORT
	* @return String representing the category
	*/
	public String getCategory()
	{
		return category;
	}

	/**
	 * notificationId is the only field that can change after construction.
	 */
	public void setNotificationId(final int notificationId)
	{
		this.notificationId = notificationId;
	}

	/**
	 * Leaves out callbackId and notificationId, and includes the raw payload.
	 */
	public String toString()
	{
		return String.format(
		        "Message(alert=%s, badge=%d, sound=%s, priority=%d, visibility=%d, redact=%s, payload=%s, category=%s, bridge=%s, key=%s)",
		        alert,
		        badge,
		        sound,
		        priority,
		        visibility,
		        redact,
		        payload,
		        category,
		        bridge, key);
	}

	private MFPFCMMessage(final Parcel src) {
		alert = src.readString();
		badge = src.readInt();
		sound = src.readString();
		payload = src.readString();
		priority = src.readInt();
		visibility = src.readInt();
		redact = src.readString();
		category = src.readString();
		// Read order must match writeToParcel field for field; a mismatch shifts every later
		// value. bridge travels as the string "true" or "false", and any other string reads back
		// as false.
		bridge = Boolean.valueOf(src.readString());
		key = src.readString();
		callbackId = src.readInt();
		notificationId = src.readInt();
	}

	/**
	 * Android looks up this static field by the name CREATOR to rebuild messages from a Parcel.
	 */
	public static final Parcelable.Creator<MFPFCMMessage> CREATOR = new Parcelable.Creator<MFPFCMMessage>() {
		public MFPFCMMessage[] newArray(final int size) {
			return new MFPFCMMessage[size];
		}

		public MFPFCMMessage createFromParcel(final Parcel src) {
			return new MFPFCMMessage(src);
		}
	};

	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Write order is mirrored by the private Parcel constructor, so add, drop or reorder fields in
	 * both places together.
	 */
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(alert);
		dest.writeInt(badge);
		dest.writeString(sound);
		dest.writeString(payload);
		dest.writeInt(priority);
		dest.writeInt(visibility);
		dest.writeString(redact);
		dest.writeString(category);
		dest.writeString(String.valueOf(bridge));
		dest.writeString(key);
		dest.writeInt(callbackId);
		dest.writeInt(notificationId);
	}

}
