/*
 * Stores one notification per row of a local SQLite table and tracks what the user has done with
 * it: follow-up, action 1 and action 2, each with its own transfer state. Rows are read through
 * getWithId, which builds the object with the Cursor constructor and columnsToFields. Rows are
 * written through save inside a caller's Transaction, which looks up an existing row by ifs_id
 * plus type and merges stored local state into the incoming object. The user-action methods first
 * mark a state as queued, stamp the date and set the flag, and only then call startAction, which
 * saves with isActionTaken true in its own transaction. The STATE_XFER_* integers are shared by
 * the button checks, getSendOrder and the stored sent and transfer columns. DbCreator holds the
 * table definition and the chained schema upgrades.
 */
package com.draterio.notifyme.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.draterio.apputils.CloudResource;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.apputils.document.DocumentOwnerInterface;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One instance mirrors one row of TABLE, keyed locally by mID (_id) and matched against incoming
 * data by the pair ifs_id and type.
 */
public class Notification extends CloudResource implements DocumentOwnerInterface {
	
	private final static String TAG = "Notification";

	public final static String QUERY_STRING_NOTIFICATIONS = "IFSNotifyMe.Notifications";
	public final static String QUERY_STRING_ACTIONS = "IFSNotifyMe.PerformAction";
	
	/**
	 * Table name used by every query, insert, update and DDL statement in this class.
	 */
	public final static String TABLE = "notification_tab";

	/**
	 * Item codes placed in the list returned by getSendOrder, one for each kind of user action
	 * that can be sent.
	 */
	public final static int FOLLOWUP = 0;
	public final static int ACTION1 = 1;
	public final static int ACTION2 = 2;
	
	public final static String TYPE_TIME_REMINDER = "TimeReminder";

	/**
	 * Column names. Each one maps to a field of the same meaning. FOLLOWUP_DATE names the
	 * assigned_followup_date column, and NOTIFICATION_TYPE and NOTIFICATION_DESC name the type and
	 * type_description columns.
	 */
	public static final String IFS_ID = "ifs_id";
	public static final String PRESENTATION_ID = "presentation_id";
	public static final String IFS_DATE_HEADER = "ifs_date_header";
	public static final String IFS_DATE = "ifs_date";
	public static final String IDENTIFIER_HEADER = "identifier_header";
	public static final String IDENTIFIER = "identifier";
	public static final String PERSON_1 = "person_1";
	public static final String PERSON_1_ROLE = "person_1_role";
	public static final String PERSON_1_EMAIL = "person_1_email";
	public static final String PERSON_1_PHONE = "person_1_phone";
	public static final String PERSON_2 = "person_2";
	public static final String PERSON_2_ROLE = "person_2_role";
	public static final String PERSON_2_EMAIL = "person_2_email";
	public static final String PERSON_2_PHONE = "person_2_phone";
	public static final String VALUE_HEADER = "value_header";
	public static final String VALUE = "value";
	public static final String VALUE_UNIT = "value_unit";
	public static final String PURPOSE_HEADER = "purpose_header";
	public static final String PURPOSE = "purpose";
	public static final String INFORMATION_HEADER = "information_header";
	public static final String INFORMATION = "information";
	public static final String ACTION_1 = "action_1";
	public static final String ACTION_1_STATE_NAME = "action_1_state_name";
	public static final String ACTION_1_TAKEN = "action_1_taken";
	public static final String ACTION_1_DATE = "action_1_date";
	public static final String ACTION_1_SENT = "action_1_sent";
	public static final String ACTION_2 = "action_2";
	public static final String ACTION_2_STATE_NAME = "action_2_state_name";
	public static final String ACTION_2_TAKEN = "action_2_taken";
	public static final String ACTION_2_DATE = "action_2_date";
	public static final String ACTION_2_SENT = "action_2_sent";
	public static final String COMPANY_ID = "company_id";
	public static final String HAS_FOLLOWUP = "has_followup";
	public static final String ASSIGNED_FOLLOWUP = "assigned_followup";
	public static final String FOLLOWUP_DATE = "assigned_followup_date";
	public static final String FOLLOWUP_SENT = "followup_sent";
	public static final String FOLLOWUP_IE_ADDRESS = "followup_ie_address";
	public static final String ROW_VERSION = "row_version";
	public static final String SEQUENCE_NO = "sequence_no";
	public static final String STATE = "state";
	public static final String DOCUMENT_NAMES = "document_names";
	public static final String READ = "read";
	public static final String READ_DATE = "read_date";	
	public static final String RECEIVED_ON_DEVICE = "received_on_device";
	public static final String TRANSFER_STATUS = "transfer_status";
	public static final String ERROR_FROM_IFS = "error_from_ifs";	
	public static final String RECENTLY_UPDATED = "recently_updated";
	public static final String NOTIFICATION_TYPE = "type";
	public static final String NOTIFICATION_DESC = "type_description";
	public static final String TRY_ME = "try_me";
	public static final String ORG_CODE = "org_code";
	
	/**
	 * Transfer states held in action1Sent, action2Sent, followupSent and transferStatus.
	 * NOT_STARTED and the three error states keep a button enabled. QUEUED and the application and
	 * cloud errors put an item first in getSendOrder.
	 */
	public static final int STATE_XFER_NOT_STARTED = 0;
	public static final int STATE_XFER_QUEUED = 1;
	public static final int STATE_XFER_APPLICATION_ERROR = 2;
	public static final int STATE_XFER_CLOUD_ERROR = 3;
	public static final int STATE_XFER_OFFLINE_ERROR = 4;
	public static final int STATE_XFER_IN_TRANSIT = 5;
	public static final int STATE_XFER_TRANSFERED_WITH_SUCCESS = 8;
	
    /**
     * Projection used for every read. columnsToFields finds each column by name, so the order here
     * does not matter, but every column it reads must be listed here.
     */
    public final static String[] COLUMNS = new String[] {
    	"_id",
    	NOTIFICATION_TYPE, 
    	IFS_ID,
    	PRESENTATION_ID, 
    	IFS_DATE_HEADER, 
    	IFS_DATE, 
    	IDENTIFIER_HEADER, 
    	IDENTIFIER, 
    	PERSON_1, 
    	PERSON_1_ROLE, 
    	PERSON_1_EMAIL, 
    	PERSON_1_PHONE, 
    	PERSON_2, 
    	PERSON_2_ROLE, 
    	PERSON_2_EMAIL, 
    	PERSON_2_PHONE, 
    	VALUE_HEADER, 
    	VALUE, 
    	VALUE_UNIT, 
    	PURPOSE_HEADER, 
    	PURPOSE, 
    	INFORMATION_HEADER, 
    	INFORMATION, 
    	STATE,
    	ROW_VERSION,
    	SEQUENCE_NO,
    	COMPANY_ID,
    	DOCUMENT_NAMES,        		
    	ACTION_1, 
    	ACTION_1_STATE_NAME,
    	ACTION_1_TAKEN, 
    	ACTION_1_DATE, 
    	ACTION_1_SENT, 
    	ACTION_2, 
    	ACTION_2_STATE_NAME,
    	ACTION_2_TAKEN, 
    	ACTION_2_DATE, 
    	ACTION_2_SENT, 
        HAS_FOLLOWUP,
        ASSIGNED_FOLLOWUP,
        FOLLOWUP_DATE,
        FOLLOWUP_IE_ADDRESS,
        FOLLOWUP_SENT,
        READ,
    	READ_DATE,
        RECEIVED_ON_DEVICE,
        TRANSFER_STATUS,
        ERROR_FROM_IFS,
        RECENTLY_UPDATED,
        TRY_ME,
        NOTIFICATION_DESC,
        ORG_CODE };
    
    /**
     * A notification is identified by the ifs_id and type pair rather than by _id. The arguments
     * must be supplied in that order, as idAndType in save does.
     */
    private static final String WHERE_ID_AND_TYPE = Notification.IFS_ID + " = ?" + " AND " + Notification.NOTIFICATION_TYPE + " = ?";


	/**
	 * Zero means the object has no local row yet. save sets it from the matched row or from the
	 * insert result.
	 */
	protected long mID = 0;
    protected String type;
    protected String typeDescription;
	protected String ifsId;
	protected String presentationId;
	protected String ifsDateHeader;
	/**
	 * Stored as epoch milliseconds in a datetime column.
	 */
	protected Date ifsDate;
	protected String identifierHeader;
	protected String identifier;
	protected String person1;
	protected String person1Role;
	protected String person1Email;
	protected String person1Phone;
	protected String person2;
	protected String person2Role;
	protected String person2Email;
	protected String person2Phone;
	protected String valueHeader;
	protected double value;
	protected String valueUnit;
	protected String purposeHeader;
	protected String purpose;
	protected String informationHeader;
	protected String information;
	protected String action1;
	protected String action1StateName;
	protected boolean action1Taken;
	protected Date action1PerformedDate;
	/**
	 * Holds one of the STATE_XFER_* values for action 1. followupSent and action2Sent follow the
	 * same scheme.
	 */
	protected int action1Sent;
	protected String action2;
	protected String action2StateName;
	protected boolean action2Taken;
	protected Date action2PerformedDate;
	protected int action2Sent;
	protected String companyId;
	protected boolean hasFollowUp;
	protected boolean assignedFollowUp;
	protected Date assignedFollowUpDate;
	protected String followUpIeAddress;	
	protected int followupSent;
	protected String rowVersion;
	protected String sequenceNo;
	protected String documentNames;
	protected String state;
	protected boolean read;
	protected Date readDate;
	/**
	 * Set to the current time only in save's new-row branch. A plain sync never writes it
	 * afterwards.
	 */
	protected Date receivedOnDevice;
	/**
	 * Overall transfer state. save sets it to QUEUED on user actions and otherwise keeps the
	 * stored value.
	 */
	protected int transferStatus;
	protected String errorFromIFS;
	protected String orgCode;
	
	/**
	 * Only setRecentlyUpdated sets it, to true, and save calls that on every save. It becomes
	 * false again only when a row storing false is loaded.
	 */
	private boolean recentlyUpdated;
	protected boolean tryMe;
	

	/**
	 * All fields start at defaults and mID is 0, so save inserts a row unless one with the same
	 * ifs_id and type already exists.
	 */
	public Notification() {
		super();
	}

	/**
	 * The cursor must already be on a row and must contain every column listed in COLUMNS.
	 */
	public Notification(Cursor cursor) {
		columnsToFields(cursor);
    }
	
	public String getType() {
		return type;
	}

	public String getDesc() {
		return this.typeDescription;
	}
	
	public String getIFSId() {
		return ifsId;
	}
	
	@Override
	public String getPresentationId() {
		// Falls back to the IFS id when no presentation id is set. For example, a null
		// presentationId with ifsId "A1" returns "A1".
		return presentationId == null ? ifsId : presentationId;
	}
	
	public String getIFSDateHeader() {
		return ifsDateHeader;
	}
	
	public Date getIFSDate() {
		return ifsDate;
	}
	
	public String getPerson1() {
		return person1;
	}

	void setPerson1(String person1) {
		this.person1 = person1;
	}

	public String getPerson1Role() {
		return person1Role;
	}

	void setPerson1Role(String person1Role) {
		this.person1Role = person1Role;
	}

	public String getPerson1Email() {
		return person1Email;
	}

	void setPerson1Email(String person1Email) {
		this.person1Email = person1Email;
	}

	public String getPerson1Phone() {
		return person1Phone;
	}

	void setPerson1Phone(String person1Phone) {
		this.person1Phone = person1Phone;
	}

	public String getOrgCode() {
		return orgCode;
	}
	
	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}
	
	public String getPerson2() {
		return person2;
	}

	void setPerson2(String person2) {
		this.person2 = person2;
	}

	public String getPerson2Role() {
		return person2Role;
	}

	void setPerson2Role(String person2Role) {
		this.person2Role = person2Role;
	}

	public String getPerson2Email() {
		return person2Email;
	}

	void setPerson2Email(String person2Email) {
		this.person2Email = person2Email;
	}

	public String getPerson2Phone() {
		return person2Phone;
	}

	public String getValueHeader() {
		return valueHeader;
	}

	public double getValue() {
		return value;
	}
	
	public String getValueUnit() {
		return valueUnit;
	}
	
	public String getPurposeHeader() {
		return purposeHeader;
	}
	
	public String getPurpose() {
		return purpose;
	}
	
	public String getInformationHeader() {
		return informationHeader;
	}
	
	public String getInformation() {
		return information;
	}
	
	void setInformation(String information) {
		this.information = information;
	}
	
	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	String getSequenceNo() {
		return sequenceNo;
	}

	String getCompanyId() {
		return companyId;
	}
	
	@Override
	public boolean hasDocuments() {
		// False for both null and an empty string.
		return !TextUtils.isEmpty(documentNames);
	}
	
	@Override
	public String[] getDocumentNames() {
		// Names are joined with a caret. For example, "a.pdf^b.pdf" gives ["a.pdf", "b.pdf"], an
		// empty string gives a single empty element, and null gives null.
		return documentNames == null ? null : documentNames.split("\\^");
	}
	void setDocumentNames(String fileNames) {
		this.documentNames = fileNames;
	}
	
	public String getAction1() {
		return action1;
	}

	String getAction1StateName() {
		return action1StateName;
	}
	
	public boolean isAction1Taken() {
		return action1Taken;
	}
	
	/**
	 * Only ever sets the flag to true. It goes back to false only when save sees that the stored
	 * state differs from the incoming state.
	 */
	public void setAction1Taken() {
		action1Taken = true;
	}
	
	Date getAction1PerformedDate() {
		return action1PerformedDate;
	}
	
	/**
	 * Stamps the current time. action1 calls this just before setAction1Taken.
	 */
	public void setAction1PerformedDate() {
		action1PerformedDate = new Date();
	}
	
	public int getAction1Sent() {
		return action1Sent;
	}

	void setAction1Sent(int action1Sent) {
		this.action1Sent = action1Sent;
	}
	
	public String getAction2() {
		return action2;
	}

	String getAction2StateName() {
		return action2StateName;
	}
	
	void setAction2StateName(String action2StateName) {
		this.action2StateName = action2StateName;
	}
	
	public boolean isAction2Taken() {
		return action2Taken;
	}

	public void setAction2Taken() {
		action2Taken = true;
	}
	
	Date getAction2PerformedDate() {
		return action2PerformedDate;
	}	
	
	public void setAction2PerformedDate() {
		action2PerformedDate = new Date();
	}
	
	public int getAction2Sent() {
		return action2Sent;
	}

	void setAction2Sent(int action2Sent) {
		this.action2Sent = action2Sent;
	}

	public boolean hasFollowUp() {
		return hasFollowUp;
	}
	
	public boolean hasAction1() {
		// An action exists only when its label is non-null and non-empty. The same rule applies to
		// action 2.
		return this.action1 != null && !this.action1.equals("");
	}
	
	public boolean hasAction2() {
		return this.action2 != null && !this.action2.equals("");
	}	

	String getFollowUpIeAddress() {
		return followUpIeAddress;
	}

	public boolean isAssignedFollowUp() {
		return assignedFollowUp;
	}
	
	public void setAssignedFollowUp() {
		assignedFollowUp = true;
	}
	
	public Date getAssignedFollowUpDate() {
		return assignedFollowUpDate;
	}
	
	public void setAssignedFollowUpDate() {
		assignedFollowUpDate = new Date();
	}

	public int getFollowUpSent() {
		return followupSent;
	}
	
	void setFollowUpSent(int followUpSent) {
		this.followupSent = followUpSent;
	}
	
	public boolean isRead() {
		return read;
	}
	
	/**
	 * Sets the flag and stamps readDate with the current time together. Calling it again moves the
	 * stamp forward in memory.
	 */
	public void setRead() {
		read = true;
		readDate = new Date();
	}

	public Date getReadDate() {
		return readDate;
	}

	public Date getReceivedOnDevice() {
		return receivedOnDevice;
	}

	public int getTransferStatus() {
		return transferStatus;
	}

    public void setTransferStatus(int transferStatus) {
		this.transferStatus = transferStatus;
	}
    
    @Override
	public String getErrorFromIFS() {
		return errorFromIFS;
	}

    @Override
	public void setErrorFromIFS(String error) {
		this.errorFromIFS = error;
	}
    
	boolean getRecentlyUpdated() {
		return recentlyUpdated; 
	}
	
	public void setRecentlyUpdated() {
		recentlyUpdated = true;
	}
	
	public boolean existsInLocalDB() {
		// True once save has matched or inserted a row, or when the object was loaded from a
		// cursor.
		return mID != 0;
	}
	
	public boolean isFollowUpButtonActivated() {
		// Enabled only for notifications that offer a follow-up and whose follow-up is not started
		// or in one of the three error states. QUEUED, IN_TRANSIT and TRANSFERED_WITH_SUCCESS
		// disable it.
		return (hasFollowUp && (getFollowUpSent() == STATE_XFER_OFFLINE_ERROR || getFollowUpSent() == STATE_XFER_APPLICATION_ERROR 
				|| getFollowUpSent() == STATE_XFER_CLOUD_ERROR || getFollowUpSent() == STATE_XFER_NOT_STARTED));
	}	
	
	/**
	 * Same state test as the follow-up button, but with no hasFollowUp-style precondition. The
	 * same holds for action 2 below.
	 */
	public boolean isAction1ButtonActivated() {
		return getAction1Sent() == STATE_XFER_OFFLINE_ERROR || getAction1Sent() == STATE_XFER_APPLICATION_ERROR 
			|| getAction1Sent() == STATE_XFER_CLOUD_ERROR || getAction1Sent() == STATE_XFER_NOT_STARTED;
	}

	public boolean isAction2ButtonActivated() {
		return getAction2Sent() == STATE_XFER_OFFLINE_ERROR || getAction2Sent() == STATE_XFER_APPLICATION_ERROR
			|| getAction2Sent() == STATE_XFER_CLOUD_ERROR || getAction2Sent() == STATE_XFER_NOT_STARTED;
	}

	/**
	 * Builds the order in which pending items should be transmitted, in two passes: retries and
	 * queued items first, then newly taken items. Each pass checks follow-up, then action 1, then
	 * action 2. The state conditions of the two passes cannot both hold for one item, so no code
	 * appears twice. Items in the offline error state are not included. For example, an assigned
	 * follow-up that is NOT_STARTED, action 1 taken with CLOUD_ERROR and action 2 QUEUED give
	 * [ACTION1, ACTION2, FOLLOWUP].
	 */
	public List<Integer> getSendOrder() {
		List<Integer> sendOrder = new ArrayList<Integer>();
		
		// First all failed items are to be resend (add in the correct order)
		if (isAssignedFollowUp() && (getFollowUpSent() == STATE_XFER_APPLICATION_ERROR || getFollowUpSent() == STATE_XFER_CLOUD_ERROR)
			|| (getFollowUpSent() == STATE_XFER_QUEUED && !sendOrder.contains(FOLLOWUP))) {
			// Reached for an assigned follow-up with an application or cloud error, or for any
			// follow-up in QUEUED, whether or not the assigned flag is set.
			sendOrder.add(FOLLOWUP);
		}
		if (isAction1Taken() && (getAction1Sent() == STATE_XFER_APPLICATION_ERROR || getAction1Sent() == STATE_XFER_CLOUD_ERROR)
			|| (getAction1Sent() == STATE_XFER_QUEUED && !sendOrder.contains(ACTION1))) {
			sendOrder.add(ACTION1);
		}
		if (isAction2Taken() && (getAction2Sent() == STATE_XFER_APPLICATION_ERROR || getAction2Sent() == STATE_XFER_CLOUD_ERROR)
			|| (getAction2Sent() == STATE_XFER_QUEUED && !sendOrder.contains(ACTION2))) {
			sendOrder.add(ACTION2);
		}
		// Then all other items to be sent according to the uiDesc (followup, action1, action2)
		if (isAssignedFollowUp() && getFollowUpSent() == STATE_XFER_NOT_STARTED) {
			sendOrder.add(FOLLOWUP);
		}
		if (isAction1Taken() && getAction1Sent() == STATE_XFER_NOT_STARTED) {
			sendOrder.add(ACTION1);
		}
		if (isAction2Taken() && getAction2Sent() == STATE_XFER_NOT_STARTED) {
			sendOrder.add(ACTION2);
		}
		return sendOrder;
	}	
	
	
	/*
	 * DB ACCESS
	 */
	
    public static Notification getWithId(Context cx, long id) {
    	// Returns null when id is 0 or when no row has that _id. Only the first matching row is
    	// read, and the cursor is closed before returning.
    	Notification notification = null;
    	if (id != 0) {
    		String[] whereParams = new String[] { Long.toString(id) };
        	Cursor c = DbHelper.query(cx, TABLE, COLUMNS, 
        			"_id = ?", whereParams, null);
			if (c.moveToFirst())
				notification = new Notification(c);
			c.close();
    	}
    	return notification;
	}
    
	/**
	 * @return true if the notification was inserted as a new row
	 * 
	 * @throws SQLException
	 */
	
	public boolean save(Transaction tx, boolean isActionTaken) throws SQLException {
	    // Merges this object with any stored row of the same ifs_id and type, then inserts or
	    // updates. The return value is true only when a new row was inserted. An SQLException is
	    // logged and rethrown unchanged.
	    Log.d(TAG, "save()");
        boolean savedAsNewNotification = false;
	    try {
	    	// Used both for the lookup and for the later update. The order matches the
	    	// placeholders in WHERE_ID_AND_TYPE: ifs_id first, then type.
	    	String[] idAndType = new String[] { getIFSId(), getType() };
	    	Cursor existCursor = tx.query(TABLE, COLUMNS, WHERE_ID_AND_TYPE, idAndType, null);
	    	
	    	try {
	            if (existCursor.moveToFirst()) {
	            	// Taking over the stored _id makes mID non-zero, which routes the write below
	            	// to an update instead of an insert.
	            	mID = existCursor.getLong(existCursor.getColumnIndex("_id"));
		    		
	            	// On the action path the in-memory fields already carry the action the user
	            	// just took, so they win outright. The whole row is later overwritten with
	            	// them.
	            	if (isActionTaken) {	            		
	            		// This situation exists when a user has performed an action
	            		// on the notification list.
		    			setTransferStatus(STATE_XFER_QUEUED);
		    			setRead();
		                
		    		} else {
		    			// Keeps a read mark made on the device when fresh server data arrives.
		    			// setRead also stamps readDate, but a plain sync does not write READ_DATE,
		    			// so the stored read date stays as it was.
		    			if (existCursor.getInt(existCursor.getColumnIndex(READ)) == 1)
		    				setRead();
		    			
		    			// The incoming state must be non-null here, because equals is called on
		    			// it. For example, a stored "Released" against an incoming "Closed" clears
		    			// both actions and the read flag, so the row becomes unread with its
		    			// actions available again.
		    			if (!getState().equals(existCursor.getString(existCursor.getColumnIndex(STATE)))) {
		    				// Because state has changed, the actions must be reset to be able to perform again
		    				action1Taken = false;
		    				action1PerformedDate = null;
		    				action1Sent = STATE_XFER_NOT_STARTED;
		    				action2Taken = false;
		    				action2PerformedDate = null;
		    				action2Sent = STATE_XFER_NOT_STARTED;
		    				// Overrides any setRead call made just above, so a state change always
		    				// shows the notification as unread.
		    				read = false;
		    			} else {
		    				// Because state is the same, the existing values for the actions must remain (when syncing notifications)
		    				errorFromIFS = existCursor.getString(existCursor.getColumnIndex(ERROR_FROM_IFS));
		    				action1Taken = (existCursor.getInt(existCursor.getColumnIndex(ACTION_1_TAKEN)) == 1);
		    				action1PerformedDate = new Date(existCursor.getLong(existCursor.getColumnIndex(ACTION_1_DATE)));
		    				action1Sent = existCursor.getInt(existCursor.getColumnIndex(ACTION_1_SENT));
		    				action2Taken = (existCursor.getInt(existCursor.getColumnIndex(ACTION_2_TAKEN)) == 1);
		    				action2PerformedDate = new Date(existCursor.getLong(existCursor.getColumnIndex(ACTION_2_DATE)));
		    				action2Sent = existCursor.getInt(existCursor.getColumnIndex(ACTION_2_SENT));
		    			}
	
		    			// Keep the transfer status stored locally rather than one from the server
		    			setTransferStatus(existCursor.getInt(existCursor.getColumnIndex(TRANSFER_STATUS)));			
		    		}			            
	            } else {	            
	            	// First sight of this ifs_id and type pair: records the arrival time and
	            	// starts with no transfer attempted.
	            	receivedOnDevice = new Date();
		    		setTransferStatus(STATE_XFER_NOT_STARTED);
	            }
	        } finally {
	        	// Closed in finally, so the cursor is released even when reading a column throws.
	        	existCursor.close();
	        }      
	    		    		    	
	    	setRecentlyUpdated();
	    	// tx.insert returns the new row id, which becomes mID, so existsInLocalDB is true
	    	// afterwards.
	    	if (mID == 0) {
	    		mID = tx.insert(TABLE, fieldsToAllColumns());
	    		savedAsNewNotification = true;
	    	} else if (isActionTaken) {
	    		// The action path writes every column, including the follow-up flags, date and
	    		// sent state that the plain-sync column set leaves out.
	    		tx.update(TABLE, fieldsToAllColumns(), WHERE_ID_AND_TYPE, idAndType);
	    	} else {
	    		// A plain sync writes only the updateable columns. The locally owned fields
	    		// therefore survive it: follow-up flags, date and sent state, read date, received
	    		// date, transfer status, and the key columns type and ifs_id.
	    		tx.update(TABLE, fieldsToUpdateableColumns(), WHERE_ID_AND_TYPE, idAndType);
	    	}    	    	
	    	
	    } catch (SQLException se) {
            // Rethrown so the caller can roll back its transaction. startAction does this.
            Log.e(TAG, "Error saving Notification", se);
            throw se;
        } 
        return savedAsNewNotification;
	}
	
	
	/**
	 * The fields must be set before startAction, because save on the action path writes the
	 * in-memory fields as the whole row.
	 */
	public void followUp(Context context) {
		setFollowUpSent(STATE_XFER_QUEUED);
		setAssignedFollowUpDate();		
		setAssignedFollowUp(); 
		startAction(context);
	}
	
	/**
	 * Same sequence as followUp, applied to action 1: queue, stamp the date, set the flag, then
	 * persist.
	 */
	public void action1(Context context) {
		setAction1Sent(STATE_XFER_QUEUED);	
		setAction1PerformedDate();
		setAction1Taken();
		startAction(context);
	}
	
	/**
	 * Same sequence as followUp, applied to action 2.
	 */
	public void action2(Context context) {
		setAction2Sent(STATE_XFER_QUEUED);	
		setAction2PerformedDate();
		setAction2Taken();
		startAction(context);
	}
	
	/**
	 * Saves this notification in its own transaction as a user action. On an SQLException the
	 * transaction is rolled back if still active and the exception is passed on to the caller.
	 */
	private void startAction(Context context) {
		Transaction tx = DbHelper.createTransaction(context);
        try {
			tx.begin();
			save(tx, true);
	    	tx.commit();
        } catch (SQLException se) {
        	if (tx.isActive())
				tx.rollback();
        	throw se;
        } 
	}
	
	/**
	 * Maps every field to its column for a full insert or overwrite, covering every COLUMNS entry
	 * except _id. Null strings and dates become SQL NULL, dates become epoch milliseconds, and
	 * booleans are put as Boolean values that columnsToFields reads back as integers.
	 */
	protected ContentValues fieldsToAllColumns() {
        ContentValues values = new ContentValues();
        values.put(NOTIFICATION_TYPE, type);
        if (typeDescription == null)
			values.putNull(NOTIFICATION_DESC);
		else
			values.put(NOTIFICATION_DESC, typeDescription);
        if (ifsId == null)
			values.putNull(IFS_ID);
		else
			values.put(IFS_ID, ifsId);
        if (presentationId == null)
			values.putNull(PRESENTATION_ID);
		else
			values.put(PRESENTATION_ID, presentationId);        
        if (ifsDateHeader == null)
			values.putNull(IFS_DATE_HEADER);
		else
			values.put(IFS_DATE_HEADER, ifsDateHeader); 
        if (ifsDate == null)
			values.putNull(IFS_DATE);
		else
			values.put(IFS_DATE, ifsDate.getTime());
        if (identifierHeader == null)
			values.putNull(IDENTIFIER_HEADER);
		else
			values.put(IDENTIFIER_HEADER, identifierHeader);
        if (identifier == null)
			values.putNull(IDENTIFIER);
		else
			values.put(IDENTIFIER, identifier); 
        if (person1 == null)
			values.putNull(PERSON_1);
		else
			values.put(PERSON_1, person1);
        if (person1Role == null)
			values.putNull(PERSON_1_ROLE);
		else
			values.put(PERSON_1_ROLE, person1Role);
        if (person1Email == null)
			values.putNull(PERSON_1_EMAIL);
		else
			values.put(PERSON_1_EMAIL, person1Email);
        if (person1Phone == null)
			values.putNull(PERSON_1_PHONE);
		else
			values.put(PERSON_1_PHONE, person1Phone);
        if (person2 == null)
			values.putNull(PERSON_2);
		else
			values.put(PERSON_2, person2);
        if (person2Role == null)
			values.putNull(PERSON_2_ROLE);
		else
			values.put(PERSON_2_ROLE, person2Role);
        if (person2Email == null)
			values.putNull(PERSON_2_EMAIL);
		else
			values.put(PERSON_2_EMAIL, person2Email);
        if (person2Phone == null)
			values.putNull(PERSON_2_PHONE);
		else
			values.put(PERSON_2_PHONE, person2Phone);
        if (valueHeader == null)
			values.putNull(VALUE_HEADER);
		else
			values.put(VALUE_HEADER, valueHeader); 
        values.put(VALUE, value);    
        if (valueUnit == null)
			values.putNull(VALUE_UNIT);
		else
			values.put(VALUE_UNIT, valueUnit);    	
        if (purposeHeader == null)
			values.putNull(PURPOSE_HEADER);
		else
			values.put(PURPOSE_HEADER, purposeHeader); 
        if (purpose == null)
			values.putNull(PURPOSE);
		else
			values.put(PURPOSE, purpose); 
        if (informationHeader == null)
			values.putNull(INFORMATION_HEADER);
		else
			values.put(INFORMATION_HEADER, informationHeader); 
        if (information == null)
			values.putNull(INFORMATION);
		else
			values.put(INFORMATION, information);
        if (rowVersion == null)
			values.putNull(ROW_VERSION);
		else
			values.put(ROW_VERSION, rowVersion);
        // A missing sequence number is stored as the string "0", never as NULL. The same applies
        // in fieldsToUpdateableColumns.
        if (sequenceNo == null)
			values.put(SEQUENCE_NO, "0");
		else
			values.put(SEQUENCE_NO, sequenceNo);
        if (companyId == null)
			values.putNull(COMPANY_ID);
		else
			values.put(COMPANY_ID, companyId);   
        if (documentNames == null)
			values.putNull(DOCUMENT_NAMES);
		else
			values.put(DOCUMENT_NAMES, documentNames);
        if (state == null)
			values.putNull(STATE);
		else
			values.put(STATE, state);
        if (action1 == null)
			values.putNull(ACTION_1);
		else
			values.put(ACTION_1, action1);  
        if (action1StateName == null)
			values.putNull(ACTION_1_STATE_NAME);
		else
			values.put(ACTION_1_STATE_NAME, action1StateName);        
        // Action-taken flags are written unconditionally, so a reset made in save (false) reaches
        // the row.
        values.put(ACTION_1_TAKEN, action1Taken);        
        if (action1PerformedDate == null)
			values.putNull(ACTION_1_DATE);
		else
			values.put(ACTION_1_DATE, action1PerformedDate.getTime()); 
        values.put(ACTION_1_SENT, action1Sent);  
        if (action2 == null)
			values.putNull(ACTION_2);
		else
			values.put(ACTION_2, action2); 
        if (action2StateName == null)
			values.putNull(ACTION_2_STATE_NAME);
		else
			values.put(ACTION_2_STATE_NAME, action2StateName);         
        values.put(ACTION_2_TAKEN, action2Taken); 
        if (action2PerformedDate == null)
			values.putNull(ACTION_2_DATE);
		else
			values.put(ACTION_2_DATE, action2PerformedDate.getTime()); 
        values.put(ACTION_2_SENT, action2Sent);  
        values.put(HAS_FOLLOWUP, hasFollowUp);
        values.put(ASSIGNED_FOLLOWUP, assignedFollowUp);
        if (assignedFollowUpDate == null)
			values.putNull(FOLLOWUP_DATE);
		else
			values.put(FOLLOWUP_DATE, assignedFollowUpDate.getTime()); 
        if (followUpIeAddress == null)
			values.putNull(FOLLOWUP_IE_ADDRESS);
		else
			values.put(FOLLOWUP_IE_ADDRESS, followUpIeAddress);         
        values.put(FOLLOWUP_SENT, followupSent);        
        values.put(READ, read);        
        if (readDate == null)
			values.putNull(READ_DATE);
		else
			values.put(READ_DATE, readDate.getTime());
        if (receivedOnDevice == null)
			values.putNull(RECEIVED_ON_DEVICE);
		else
			values.put(RECEIVED_ON_DEVICE, receivedOnDevice.getTime());
        if (errorFromIFS == null)
			values.putNull(ERROR_FROM_IFS);
		else
			values.put(ERROR_FROM_IFS, errorFromIFS);   
        if (orgCode == null)
			values.putNull(ORG_CODE);
		else
			values.put(ORG_CODE, orgCode);  
        // Written only by this full-column variant, so a plain sync cannot overwrite the stored
        // transfer status.
        values.put(TRANSFER_STATUS, transferStatus);
        values.put(RECENTLY_UPDATED, recentlyUpdated);
        values.put(TRY_ME, tryMe);
        
        return values;   
    }	
	
	/**
	 * Column set for a plain sync update. Besides the columns named in save's comment, it also
	 * leaves out the header columns (identifier, value, purpose, information) and both person role
	 * columns. Those keep the values they had at insert.
	 */
	protected ContentValues fieldsToUpdateableColumns() {
        ContentValues values = new ContentValues();    
        if (presentationId == null)
			values.putNull(PRESENTATION_ID);
		else
			values.put(PRESENTATION_ID, presentationId);        
        if (ifsDateHeader == null)
			values.putNull(IFS_DATE_HEADER);
		else
			values.put(IFS_DATE_HEADER, ifsDateHeader); 
        if (ifsDate == null)
			values.putNull(IFS_DATE);
		else
			values.put(IFS_DATE, ifsDate.getTime());
        if (identifier == null)
			values.putNull(IDENTIFIER);
		else
			values.put(IDENTIFIER, identifier); 
        if (person1 == null)
			values.putNull(PERSON_1);
		else
			values.put(PERSON_1, person1);
        if (person1Email == null)
			values.putNull(PERSON_1_EMAIL);
		else
			values.put(PERSON_1_EMAIL, person1Email);
        if (person1Phone == null)
			values.putNull(PERSON_1_PHONE);
		else
			values.put(PERSON_1_PHONE, person1Phone);
        if (person2 == null)
			values.putNull(PERSON_2);
		else
			values.put(PERSON_2, person2);
        if (person2Email == null)
			values.putNull(PERSON_2_EMAIL);
		else
			values.put(PERSON_2_EMAIL, person2Email);
        if (person2Phone == null)
			values.putNull(PERSON_2_PHONE);
		else
			values.put(PERSON_2_PHONE, person2Phone);
        values.put(VALUE, value);        
        if (valueUnit == null)
			values.putNull(VALUE_UNIT);
		else
			values.put(VALUE_UNIT, valueUnit);    	
        if (purpose == null)
			values.putNull(PURPOSE);
		else
			values.put(PURPOSE, purpose); 
        if (information == null)
			values.putNull(INFORMATION);
		else
			values.put(INFORMATION, information); 
        if (rowVersion == null)
			values.putNull(ROW_VERSION);
		else
			values.put(ROW_VERSION, rowVersion);
        if (sequenceNo == null)
			values.put(SEQUENCE_NO, "0");
		else
			values.put(SEQUENCE_NO, sequenceNo);
        if (companyId == null)
			values.putNull(COMPANY_ID);
		else
			values.put(COMPANY_ID, companyId);
        if (documentNames == null)
			values.putNull(DOCUMENT_NAMES);
		else
			values.put(DOCUMENT_NAMES, documentNames);
        if (followUpIeAddress == null)
			values.putNull(FOLLOWUP_IE_ADDRESS);
		else
			values.put(FOLLOWUP_IE_ADDRESS, followUpIeAddress);
        if (errorFromIFS == null)
			values.putNull(ERROR_FROM_IFS);
		else
			values.put(ERROR_FROM_IFS, errorFromIFS);
        if (action1 == null)
			values.putNull(ACTION_1);
		else
			values.put(ACTION_1, action1);  
        if (action1StateName == null)
			values.putNull(ACTION_1_STATE_NAME);
		else
			values.put(ACTION_1_STATE_NAME, action1StateName);        
        values.put(ACTION_1_TAKEN, action1Taken);        
        if (action1PerformedDate == null)
			values.putNull(ACTION_1_DATE);
		else
			values.put(ACTION_1_DATE, action1PerformedDate.getTime());
        if (action2 == null)
			values.putNull(ACTION_2);
		else
			values.put(ACTION_2, action2); 
        if (action2StateName == null)
			values.putNull(ACTION_2_STATE_NAME);
		else
			values.put(ACTION_2_STATE_NAME, action2StateName);         
        values.put(ACTION_2_TAKEN, action2Taken); 
        if (action2PerformedDate == null)
			values.putNull(ACTION_2_DATE);
		else
			values.put(ACTION_2_DATE, action2PerformedDate.getTime());  	        
        if (typeDescription == null)
			values.putNull(NOTIFICATION_DESC);
		else
			values.put(NOTIFICATION_DESC, typeDescription);
        if (orgCode == null)
			values.putNull(ORG_CODE);
		else
			values.put(ORG_CODE, orgCode);        
        if (state == null)
			values.putNull(STATE);
		else
			values.put(STATE, state);
        // The action sent states are included, so the values that save restored or reset are
        // written back in step with the action flags and dates.
        values.put(ACTION_1_SENT, action1Sent);
        values.put(ACTION_2_SENT, action2Sent);
        values.put(RECENTLY_UPDATED, recentlyUpdated);
        // Read is written, but READ_DATE is not, so a reset to unread in save keeps the earlier
        // stored read date.
        values.put(READ, read);
        values.put(TRY_ME, tryMe);        
        
        return values;   
    }

	/**
	 * Fills every field from the current cursor row, looking each column up by name. Date columns
	 * are turned into Date objects from their stored long value.
	 */
	protected void columnsToFields(Cursor c) {    	  	
    	mID = c.getLong(c.getColumnIndex("_id"));
    	type = c.getString(c.getColumnIndex(NOTIFICATION_TYPE));
    	typeDescription = c.getString(c.getColumnIndex(NOTIFICATION_DESC));
    	// Rows with no description show the type instead. For example, a null description with
    	// type "TimeReminder" yields "TimeReminder".
    	if (TextUtils.isEmpty(typeDescription))
    		typeDescription = type;
    	ifsId = c.getString(c.getColumnIndex(IFS_ID));
    	presentationId = c.getString(c.getColumnIndex(PRESENTATION_ID));
    	ifsDateHeader = c.getString(c.getColumnIndex(IFS_DATE_HEADER));
    	ifsDate = new Date(c.getLong(c.getColumnIndex(IFS_DATE)));
    	identifierHeader = c.getString(c.getColumnIndex(IDENTIFIER_HEADER));
    	identifier = c.getString(c.getColumnIndex(IDENTIFIER));
    	person1 = c.getString(c.getColumnIndex(PERSON_1));
    	person1Role = c.getString(c.getColumnIndex(PERSON_1_ROLE));
    	person1Email = c.getString(c.getColumnIndex(PERSON_1_EMAIL));
    	person1Phone = c.getString(c.getColumnIndex(PERSON_1_PHONE));
    	person2 = c.getString(c.getColumnIndex(PERSON_2));
    	person2Role = c.getString(c.getColumnIndex(PERSON_2_ROLE));
    	person2Email = c.getString(c.getColumnIndex(PERSON_2_EMAIL));
    	person2Phone = c.getString(c.getColumnIndex(PERSON_2_PHONE));
    	valueHeader = c.getString(c.getColumnIndex(VALUE_HEADER));
    	value = c.getDouble(c.getColumnIndex(VALUE));
    	valueUnit = c.getString(c.getColumnIndex(VALUE_UNIT));    	
    	purposeHeader = c.getString(c.getColumnIndex(PURPOSE_HEADER));
    	purpose = c.getString(c.getColumnIndex(PURPOSE));
    	informationHeader = c.getString(c.getColumnIndex(INFORMATION_HEADER));
    	information = c.getString(c.getColumnIndex(INFORMATION));
    	action1 = c.getString(c.getColumnIndex(ACTION_1));
    	action1StateName = c.getString(c.getColumnIndex(ACTION_1_STATE_NAME));
    	action1Taken = c.getInt(c.getColumnIndex(ACTION_1_TAKEN)) != 0;
    	action1PerformedDate = new Date(c.getLong(c.getColumnIndex(ACTION_1_DATE)));
    	action1Sent = c.getInt(c.getColumnIndex(ACTION_1_SENT));
    	action2 = c.getString(c.getColumnIndex(ACTION_2));
    	action2StateName = c.getString(c.getColumnIndex(ACTION_2_STATE_NAME));
    	action2Taken = c.getInt(c.getColumnIndex(ACTION_2_TAKEN)) != 0;
    	action2PerformedDate = new Date(c.getLong(c.getColumnIndex(ACTION_2_DATE)));
    	action2Sent = c.getInt(c.getColumnIndex(ACTION_2_SENT));	
    	hasFollowUp = c.getInt(c.getColumnIndex(HAS_FOLLOWUP)) != 0;
    	assignedFollowUp = c.getInt(c.getColumnIndex(ASSIGNED_FOLLOWUP)) != 0;
    	assignedFollowUpDate = new Date(c.getLong(c.getColumnIndex(FOLLOWUP_DATE)));
    	followUpIeAddress = c.getString(c.getColumnIndex(FOLLOWUP_IE_ADDRESS));
    	followupSent = c.getInt(c.getColumnIndex(FOLLOWUP_SENT));    	
    	rowVersion = c.getString(c.getColumnIndex(ROW_VERSION));
    	sequenceNo = c.getString(c.getColumnIndex(SEQUENCE_NO));
    	companyId = c.getString(c.getColumnIndex(COMPANY_ID));
    	documentNames = c.getString(c.getColumnIndex(DOCUMENT_NAMES));
    	state = c.getString(c.getColumnIndex(STATE));
    	read = c.getInt(c.getColumnIndex(READ)) != 0;
    	readDate = new Date(c.getLong(c.getColumnIndex(READ_DATE)));
    	receivedOnDevice = new Date(c.getLong(c.getColumnIndex(RECEIVED_ON_DEVICE)));
    	transferStatus = c.getInt(c.getColumnIndex(TRANSFER_STATUS));
    	errorFromIFS = c.getString(c.getColumnIndex(ERROR_FROM_IFS));
    	recentlyUpdated = c.getInt(c.getColumnIndex(RECENTLY_UPDATED)) != 0;
    	tryMe = c.getInt(c.getColumnIndex(TRY_ME)) != 0;
    	orgCode = c.getString(c.getColumnIndex(ORG_CODE));    	
    }
    
	/****************************************************************************************************************************************
	 * Database scripts 
	 ***************************************************************************************************************************************/
	
	public static void doCreate(SQLiteDatabase db) {		
		// Runs the full create statement. It already contains the columns that the upgrade steps
		// add, so a fresh database needs no upgrades.
		DbCreator dbC = new DbCreator();		
		dbC.doCreate(db);
		Log.d(TAG, "Notification table created");
	}
	
	/**
	 * Delegates to DbCreator, which chains every schema step after oldVersion.
	 */
	public static void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DbCreator dbC = new DbCreator();
		dbC.doUpgrade(db, oldVersion, newVersion);
	}
	
	/**
	 * Holds the DDL for TABLE and the per-version upgrade steps. Text columns are declared
	 * varchar(1), but SQLite gives them text affinity without enforcing the length, so longer
	 * strings are stored whole.
	 */
	private static class DbCreator {		
	    /**
	     * Latest schema, used only for new databases. A column added to an upgrade step must also
	     * be added here, or fresh installs will lack it.
	     */
	    private String mCreateTable = "create table " + TABLE + "(\n"
	    		+ "  _id integer primary key autoincrement,\n"
	    		+ "  " + NOTIFICATION_TYPE + " varchar(1),\n" 
	    		+ "  " + IFS_ID + " varchar(1),\n" 
	    		+ "  " + PRESENTATION_ID + " varchar(1),\n" 
	    		+ "  " + IDENTIFIER_HEADER + " varchar(1),\n" 
	    		+ "  " + IDENTIFIER + " varchar(1),\n"
	    		+ "  " + IFS_DATE_HEADER + " varchar(1),\n" 
	    		+ "  " + IFS_DATE + " datetime,\n"
	    		+ "  " + PERSON_1 + " varchar(1),\n" 
	    		+ "  " + PERSON_1_ROLE + " varchar(1),\n" 
	    		+ "  " + PERSON_1_EMAIL + " varchar(1),\n" 
	    		+ "  " + PERSON_1_PHONE + " varchar(1),\n" 
	    		+ "  " + PERSON_2 + " varchar(1),\n" 
	    		+ "  " + PERSON_2_ROLE + " varchar(1),\n" 
	    		+ "  " + PERSON_2_EMAIL + " varchar(1),\n" 
	    		+ "  " + PERSON_2_PHONE + " varchar(1),\n" 
	    		+ "  " + VALUE_HEADER + " varchar(1),\n"
	    		+ "  " + VALUE + " double,\n" 
	    		+ "  " + VALUE_UNIT + " varchar(1),\n" 
	    		+ "  " + PURPOSE_HEADER + " varchar(1),\n" 
	    		+ "  " + PURPOSE + " varchar(1),\n"
	    		+ "  " + INFORMATION_HEADER + " varchar(1),\n"
	    		+ "  " + INFORMATION + " varchar(1),\n"
	    		+ "  " + ACTION_1 + " varchar(1),\n" 
	    		+ "  " + ACTION_1_STATE_NAME + " varchar(1),\n" 
	    		+ "  " + ACTION_1_TAKEN + " boolean,\n" 
	    		+ "  " + ACTION_1_DATE + " datetime,\n" 
	    		+ "  " + ACTION_1_SENT + " integer,\n" 
	    		+ "  " + ACTION_2 + " varchar(1),\n" 
	    		+ "  " + ACTION_2_STATE_NAME + " varchar(1),\n" 
	    		+ "  " + ACTION_2_TAKEN + " boolean,\n" 
	    		+ "  " + ACTION_2_DATE + " datetime,\n" 
	    		+ "  " + ACTION_2_SENT + " integer,\n"
	    		+ "   datetime,\n"
	    		+ "  " + HAS_FOLLOWUP + " boolean,\n"
	    		+ "  " + ASSIGNED_FOLLOWUP + " boolean,\n" 
	    		+ "  " + FOLLOWUP_DATE + " datetime,\n"
	    		+ "  " + FOLLOWUP_IE_ADDRESS + " varchar(1),\n"
	    		+ "  " + FOLLOWUP_SENT + " integer,\n"
	    		+ "  " + ROW_VERSION + " varchar(1),\n" 
	    		+ "  " + SEQUENCE_NO + " varchar(1),\n" 
	    		+ "  " + COMPANY_ID + " varchar(1),\n"
	    		+ "  " + DOCUMENT_NAMES + " varchar(1),\n" 
	    		+ "  " + STATE + " varchar(1),\n" 
	    		+ "  " + READ + " boolean,\n"
	    		+ "  " + READ_DATE + " datetime,\n"
	    		+ "  " + RECEIVED_ON_DEVICE + " datetime,\n"
	    		+ "  " + ERROR_FROM_IFS + " varchar(1),\n" 
	    		+ "  " + TRANSFER_STATUS + " integer,\n" 
	    		+ "  " + RECENTLY_UPDATED + " boolean,\n" 
	    		+ "  " + TRY_ME + " boolean,\n" 
	    		+ "  " + ORG_CODE + " varchar(1),\n" 
	    		+ "  " + NOTIFICATION_DESC + " varchar(1))";

		public void doCreate(SQLiteDatabase db) {			
			db.execSQL(mCreateTable);			
		}

		public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The cases deliberately fall through, so every later step runs in order. For example,
			// oldVersion 2 runs the upgrades from versions 2, 3, 4 and 5.
			switch (oldVersion) {
				case 1:
					upgradeFromVersion1(db);
				case 2:
					upgradeFromVersion2(db);
				case 3:
					upgradeFromVersion3(db);
				case 4:
					upgradeFromVersion4(db);
				case 5:
					upgradeFromVersion5(db);
					// Version 5 is the last step, so the chain stops here.
					break;					
				default:
					// Any oldVersion outside 1 to 5, including 0, aborts the upgrade with an
					// exception.
					throw new IllegalStateException("Unable to upgrade from db version " + oldVersion);
			}			
		}

		private void upgradeFromVersion1(SQLiteDatabase db) {	
			// Adds both identifier columns. Existing rows get NULL in them.
			String upgText1 = "alter table " + TABLE + " add " + IDENTIFIER_HEADER + " varchar(1)";
			String upgText2 = "alter table " + TABLE + " add " + IDENTIFIER + " varchar(1)";
			
			db.execSQL(upgText1);
			db.execSQL(upgText2);				
		}
		
		private void upgradeFromVersion2(SQLiteDatabase db) {	
			String upgText1 = "alter table " + TABLE + " add " + TRY_ME + " boolean";
			// Set values for already inserted rows
			String upgText2 = "update " + TABLE + " set " + TRY_ME + " = 0";
			
			db.execSQL(upgText1);	
			db.execSQL(upgText2);	
		}
		
		private void upgradeFromVersion3(SQLiteDatabase db) {	
			// Adds the description column, then fills it from each row's type. Old rows therefore
			// show their type as description, matching the fallback in columnsToFields.
			String upgText1 = "alter table " + TABLE + " add " + NOTIFICATION_DESC + " varchar(1)";
			// Set values for already inserted rows
			String upgText2 = "update " + TABLE + " set " + NOTIFICATION_DESC + " = " + NOTIFICATION_TYPE;
			
			db.execSQL(upgText1);	
			db.execSQL(upgText2);	
		}		
		
		private void upgradeFromVersion4(SQLiteDatabase db) {	
			// Adds the presentation id, date header and document name columns. Existing rows get
			// NULL, which getPresentationId and hasDocuments handle.
			String upgText1 = "alter table " + TABLE + " add " + PRESENTATION_ID + " varchar(1)";
			String upgText2 = "alter table " + TABLE + " add " + IFS_DATE_HEADER + " varchar(1)";
			String upgText3 = "alter table " + TABLE + " add " + DOCUMENT_NAMES + " varchar(1)";
			
			db.execSQL(upgText1);
			db.execSQL(upgText2);	
			db.execSQL(upgText3);	
		}
		
		private void upgradeFromVersion5(SQLiteDatabase db) {	
			// Adds the organisation code column. Existing rows get NULL until a later save writes
			// a value.
			String upgText1 = "alter table " + TABLE + " add " + ORG_CODE + " varchar(1)";
			
			db.execSQL(upgText1);
		}		

	}
}
