/*
 * Renders each notification row for the main list by reading the cursor row directly in getView
 * and filling a reused set of views kept as the row's TagItem tag. It formats the type and id, the
 * person with an optional identifier, the purpose and the amount with currency from resource
 * string templates, shows unread rows in bold, and picks an icon from the type, whether an action
 * or the follow-up is newer, and the transfer state. A binder that binds nothing turns off the
 * base class's column binding.
 */
package com.draterio.notifyme.client;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.draterio.notifyme.R;
import com.draterio.notifyme.logic.Notification;

public class NotifyCursorAdapter extends SimpleCursorAdapter {
	
	private String mPurposeTemplate;
	private String mAssocPersonTemplate;
	private String mTypeandIdTemplate;
	/**
	 * Loaded on first use in getView rather than in the constructor like the other templates.
	 */
	private String mAmountAndCurrencyFormat;
	/**
	 * Used to inflate rows and to load the amount format.
	 */
	private Context mContext;
	
	/**
	 *   TagItem will hold the text-views that
	 *   can be reused when list is scrolled up / down 
	 */
	class TagItem {
		TextView personView;
		TextView purposeView;
		TextView descriptionView;
		TextView costAndCurrencyView;
		ImageView iconView;
	}
	
	public NotifyCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		mContext = context;
		
		//Load relevant templates for setting the text in the list view row
		mTypeandIdTemplate = context.getString(R.string.list_item_type_and_id);
		mAssocPersonTemplate = context.getString(R.string.list_item_assoc_person);
		mPurposeTemplate = context.getString(R.string.list_item_purpose);
		
		// Installs the binder that stops the base class from binding any column.
		setViewBinder(new NotifyCursorAdapterViewBinder());
	}

	/**
	 * Reports every column as handled without touching the view, so only getView sets row
	 * contents.
	 */
	private static class NotifyCursorAdapterViewBinder implements ViewBinder {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			return true;
		}
		
	}
	
	@Override
	public View getView(int pos, View inView, ViewGroup parent) {
		View v = inView;
		TagItem holder;
		// A row is inflated only when the list has no view to recycle; a recycled view already
		// carries its TagItem, so the view lookups are skipped.
		if (inView == null) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.notify_item, null);
			holder = new TagItem();
			holder.personView = (TextView) v.findViewById(R.id.notifyItemPerson);
			holder.descriptionView = (TextView) v.findViewById(R.id.notifyItemTypeAndID);
			holder.purposeView = (TextView) v.findViewById(R.id.notifyItemPurpose);
			holder.costAndCurrencyView = (TextView) v.findViewById(R.id.notifyItemCostAndCurrency);
			holder.iconView = (ImageView) v.findViewById(R.id.notifyItemIcon);
			
			v.setTag( holder );
		} else {  
			holder = (TagItem) inView.getTag();
		}

		//Move the cursor to the row being displayed
		Cursor cursor = getCursor();
		// getView is called by position and the cursor is shared, so it is moved to that row
		// before any column is read.
		cursor.moveToPosition(pos);
		
		//Get values from cursor
		String associatedPerson1 = cursor.getString(cursor.getColumnIndex(Notification.PERSON_1));
		String identifierHeader = cursor.getString(cursor.getColumnIndex(Notification.IDENTIFIER_HEADER));
		String identifier = cursor.getString(cursor.getColumnIndex(Notification.IDENTIFIER));
		String presentationId = cursor.getString(cursor.getColumnIndex(Notification.PRESENTATION_ID));
		long action1TakenDate = cursor.getLong(cursor.getColumnIndex(Notification.ACTION_1_DATE));
		long action2TakenDate = cursor.getLong(cursor.getColumnIndex(Notification.ACTION_2_DATE));
		long followUpTakenDate = cursor.getLong(cursor.getColumnIndex(Notification.FOLLOWUP_DATE));
		int transferState = cursor.getInt(cursor.getColumnIndex(Notification.TRANSFER_STATUS));
		int read = cursor.getInt(cursor.getColumnIndex(Notification.READ));
		
		String description = cursor.getString(cursor.getColumnIndex(Notification.NOTIFICATION_DESC));
		String type = cursor.getString(cursor.getColumnIndex(Notification.NOTIFICATION_TYPE));
		
		//Fall back to the notification type when there is no type description.
		//The id shown is the presentation id, or the IFS id when there is none.
		if(TextUtils.isEmpty(description)){
			description = type;
		}
		
		// A null presentation id falls back to the IFS_ID column; an empty but non-null one is
		// still used as it is.
		String typeAndIDText = String.format(mTypeandIdTemplate, description, presentationId == null ? cursor.getString(cursor.getColumnIndex(Notification.IFS_ID)) : presentationId);
		//Add the identifier header and identifier to the person
		//only when both of them are present.
		String personText = associatedPerson1; 
		// When either part is empty the plain person text is shown without the template.
		if(!TextUtils.isEmpty(identifierHeader) && !TextUtils.isEmpty(identifier))
		{
			personText = String.format(mAssocPersonTemplate, personText, identifierHeader, identifier);
		}
		
		//Cost and currency
		String currency = cursor.getString(cursor.getColumnIndex(Notification.VALUE_UNIT));
		double cost = cursor.getDouble(cursor.getColumnIndex(Notification.VALUE));
		
		if (mAmountAndCurrencyFormat == null){
			mAmountAndCurrencyFormat = mContext.getString(R.string.list_amount_and_currency_format);
		}
		
		// The format gets the amount as a double first and the currency text second.
		String costText = String.format(mAmountAndCurrencyFormat, cost, currency);
		
		//Purpose is a combination of the purpose header and the purpose string.
		String purposeHeader = cursor.getString(cursor.getColumnIndex(Notification.PURPOSE_HEADER));
		String purpose = cursor.getString(cursor.getColumnIndex(Notification.PURPOSE));
		
		holder.descriptionView.setText(typeAndIDText);
		holder.personView.setText(personText);
		
		// Visibility is set in both cases because a recycled row keeps the previous row's state;
		// an empty purpose hides the line entirely.
		if(!TextUtils.isEmpty(purpose)){
			holder.purposeView.setText(String.format(mPurposeTemplate, purposeHeader, purpose));
			holder.purposeView.setVisibility(View.VISIBLE);
		}else{
			holder.purposeView.setVisibility(View.GONE);
		}
		holder.costAndCurrencyView.setText(costText);

		// Both typefaces are set explicitly for the same reason: otherwise a recycled bold row
		// would stay bold.
		if (read == 0) {
			holder.descriptionView.setTypeface(null, Typeface.BOLD);
		}
		else {
			holder.descriptionView.setTypeface(null, Typeface.NORMAL);
		}
		
		//Set the used icon to be displayed next to the notification
		if (type.equals(Notification.TYPE_TIME_REMINDER)){
			holder.iconView.setImageResource(R.drawable.notification_time_reminder);
		}else
		{
			// If either action date is later than the follow-up date, the action icons apply; if
			// both are earlier, the flagged ones. For example action1 200, action2 0, follow-up
			// 100 takes this branch, while action1 50, action2 0, follow-up 100 takes the flagged
			// one.
			if ((action1TakenDate > followUpTakenDate) || (action2TakenDate > followUpTakenDate)){
				// In each branch the transfer state picks the done, pending or error icon, and any
				// other state gets the default icon.
				if (transferState == Notification.STATE_XFER_TRANSFERED_WITH_SUCCESS){
					holder.iconView.setImageResource(R.drawable.notification_done);
				}else if (transferState == Notification.STATE_XFER_QUEUED){
					holder.iconView.setImageResource(R.drawable.notification_pending);
				}else if (transferState == Notification.STATE_XFER_APPLICATION_ERROR || transferState == Notification.STATE_XFER_OFFLINE_ERROR || transferState == Notification.STATE_XFER_CLOUD_ERROR) {
					holder.iconView.setImageResource(R.drawable.notification_error);
				}else {
					holder.iconView.setImageResource(R.drawable.notification_default);
				}
			}
			else if ((action1TakenDate < followUpTakenDate) && (action2TakenDate < followUpTakenDate)){
				if (transferState == Notification.STATE_XFER_TRANSFERED_WITH_SUCCESS){
					holder.iconView.setImageResource(R.drawable.notification_flagged);
				}else if (transferState == Notification.STATE_XFER_QUEUED){
					holder.iconView.setImageResource(R.drawable.notification_flagged_pending);
				}else if (transferState == Notification.STATE_XFER_APPLICATION_ERROR || transferState == Notification.STATE_XFER_OFFLINE_ERROR || transferState == Notification.STATE_XFER_CLOUD_ERROR) {
					holder.iconView.setImageResource(R.drawable.notification_flagged_error);
				}else {
					holder.iconView.setImageResource(R.drawable.notification_default);
				}
			}else {
				// Reached when neither rule holds, as with action1 100, action2 0, follow-up 100:
				// 100 is not greater than 100, and 100 is not less than 100.
				holder.iconView.setImageResource(R.drawable.notification_default);
			}
		}
		return v;
	}
}
