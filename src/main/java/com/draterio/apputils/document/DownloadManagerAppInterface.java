package com.draterio.apputils.document;

import java.util.List;

/**
 * An application that keeps the document downloads still running, so that a new activity can join
 * them.
 */
public interface DownloadManagerAppInterface {
	List<DownloadFileTask> getDownloadFileTasksQueue();
}
