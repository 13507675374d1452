/*
 * Shows a page header, an information header and a scrollable information text, all taken from
 * string extras of the starting intent, under a title chosen by whether try-me mode is active.
 */
package com.draterio.notifyme.client;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.draterio.apputils.IFSActivity;
import com.draterio.apputils.Utils;
import com.draterio.notifyme.R;
import com.draterio.notifyme.logic.TryMe;

public class InfoView extends IFSActivity {

	private final String TAG = "InfoView";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.notify_info);
		
		//Get the extras
		Bundle extras = getIntent().getExtras();
		
		if(!TryMe.isTryMeActive(this)){
			setTitle(getString(R.string.detail_view_window_title));
		}else{
			setTitle(getString(R.string.detail_view_window_title_try_me));
		}
		
		//Setup pageheader
		TextView textView = (TextView)findViewById(R.id.detail_page_header).findViewById(R.id.header_text);
		// Only the page header gets the font from Utils.setIFSFont; the other views keep their
		// layout fonts.
		Utils.setIFSFont(this, textView);
		
		// The intent must carry extras; a missing key gives null, which leaves that view empty.
		String pageHeaderText = extras.getString("ifs.notifyme.pageheader");
		textView.setText(pageHeaderText);
		
		//Set informationheader
		String informationHeaderText = extras.getString("ifs.notifyme.informationheader");
		textView = (TextView)findViewById(R.id.informationHeader);
		textView.setText(informationHeaderText);

		//Set information-text
		String informationText = extras.getString("ifs.notifyme.information"); 
		textView = (TextView)findViewById(R.id.information);
		textView.setText(informationText);
		// Lets information longer than the view scroll inside it.
		textView.setMovementMethod(new ScrollingMovementMethod());
	}
	
}
