package com.draterio.apputils.document;

/**
 * A cloud resource that documents belong to.
 */
public interface DocumentOwnerInterface {
	String getPresentationId();

	boolean hasDocuments();

	String[] getDocumentNames();

	String getErrorFromIFS();

	void setErrorFromIFS(String error);
}
