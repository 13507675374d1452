package com.draterio.notifyme;

import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.IFSApplication;
import com.draterio.apputils.document.Document;
import com.draterio.apputils.document.DownloadFileTask;
import com.draterio.apputils.document.DownloadManagerAppInterface;
import com.draterio.notifyme.logic.Constants;
import com.draterio.notifyme.logic.TriggeredPollService;
import com.draterio.notifyme.logic.TryMe;

import java.util.List;

/**
 * Keeps try-me state and a separate try-me first-run flag through TryMe, so try mode and account
 * mode each get their own initialization.
 */
public class IFSNotifyMeApplication extends IFSApplication implements DownloadManagerAppInterface {

	public IFSNotifyMeApplication() {
		super("Notify Me");
	}
	
	@Override
	public void onAccountChanged() {
		super.onAccountChanged();
		// Cached documents and preferences of the previous account are cleared before polling is
		// scheduled. Polling is not scheduled in try mode.
		Document.cleanDocumentCache(this);
		//clearing the related prefs from previous Account
		Constants.clearPrefs(this);
		// Do not start the work in TryMe mode because preferences are not set.
		if (!TryMe.isTryMeActive(this)) {
			// Schedule first polling time.
			AwakeIntentService.startWork(this, TriggeredPollService.class);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
		
	// used solely as a flag when a notification is shown if the app is currently visible
	private static boolean activityVisible;
    /**
     * Static flag set only through activityResumed() and activityPaused(); it is shared by every
     * activity in the process.
     */
    public static boolean isActivityVisible() { return activityVisible; }
    public static void activityResumed() { activityVisible = true; }
    public static void activityPaused() { activityVisible = false; }
    
    /* (non-Javadoc)
     * @see com.draterio.apputils.IFSApplication#isTrying()
     */
    @Override
    public boolean isTrying()
    {
    	return TryMe.isTryMeActive(this);
    }
    
    /* (non-Javadoc)
     * @see com.draterio.apputils.IFSApplication#setTryMe(boolean)
     */
    @Override
    public void setTryMe(boolean tryMeMode)
    {
    	TryMe.setTryMeActive(this, tryMeMode);
    }
    
    /* (non-Javadoc)
     * @see com.draterio.apputils.IFSApplication#isFirstRun()
     */
    @Override
    public boolean isFirstRun()
    {
    	if (isTrying())
    	{
    		// While trying, only the try-me flag is read, so the base flag has no effect in try
    		// mode.
    		return TryMe.isFirstTryMeRun(this);
    	}
    	else
    	{
    		return super.isFirstRun();
    	}
    }
    
    /* (non-Javadoc)
     * @see com.draterio.apputils.IFSApplication#setFirstRun(boolean)
     */
    @Override
    public void setFirstRun(boolean firstRun)
    {
    	if (isTrying())
    	{
    		// While trying, only the try-me flag is written, so account mode keeps its own first
    		// run, as isFirstRun() reads them.
    		TryMe.setFirstTryMeRun(this, firstRun);
    	}
    	else
    	{
    		super.setFirstRun(firstRun);
    	}
    }
    
	@Override
	public List<DownloadFileTask> getDownloadFileTasksQueue() {
		return downloadFileTasksQueue;
	}
}
