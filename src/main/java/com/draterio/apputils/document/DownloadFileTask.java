package com.draterio.apputils.document;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.CloudResource;
import com.draterio.apputils.R;
import com.draterio.apputils.ResourceProxy;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Fetches one of an owner's documents into its cached file and opens it: in try mode from a raw
 * resource, otherwise from the cloud. While it runs it sits in the application's queue, so that a
 * new activity showing the same owner can join it.
 */
public class DownloadFileTask extends AsyncTask<Void, Void, String> {

	/**
	 * The cloud's answer for a document: its content in Base64.
	 */
	static class DocumentResource extends CloudResource {
		private String content;
	}

	private final Context context;
	private final DocumentOwnerInterface owner;
	private final int index;
	private final Document document;
	private final boolean isTrying;
	private final int tryMeRawId;
	private final DownloadManagerAppInterface app;
	private final String resource;
	private Activity activity;
	private ImageView icon;

	private DownloadFileTask(Activity activity, ImageView icon, DocumentOwnerInterface owner, int index, boolean isTrying, int tryMeRawId,
			DownloadManagerAppInterface app, String resource) {
		this.context = activity.getApplicationContext();
		this.activity = activity;
		this.icon = icon;
		this.owner = owner;
		this.index = index;
		this.document = new Document(owner.getDocumentNames()[index], owner, context);
		this.isTrying = isTrying;
		this.tryMeRawId = tryMeRawId;
		this.app = app;
		this.resource = resource;
	}

	/**
	 * Hides the icon when the owner has no documents; otherwise a click fetches document index and
	 * opens it.
	 */
	public static void setDocumentIconHandler(final Activity activity, final ImageView icon, final DocumentOwnerInterface owner, final int index,
			final boolean isTrying, final int tryMeRawId, final DownloadManagerAppInterface app, final String resource) {
		if (!owner.hasDocuments()) {
			icon.setVisibility(View.GONE);
			return;
		}
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DownloadFileTask(activity, icon, owner, index, isTrying, tryMeRawId, app, resource).execute();
			}
		});
	}

	/**
	 * Joins a download still running for the owner's document index to the new activity and icon.
	 */
	public static void connectNewActivityToTask(DocumentOwnerInterface owner, int index, Activity activity, ImageView icon,
			DownloadManagerAppInterface app) {
		if (owner == null) {
			return;
		}
		synchronized (app.getDownloadFileTasksQueue()) {
			for (DownloadFileTask task : app.getDownloadFileTasksQueue()) {
				if (task.index == index && task.owner.getPresentationId().equals(owner.getPresentationId())) {
					task.activity = activity;
					task.icon = icon;
					icon.setEnabled(false);
				}
			}
		}
	}

	@Override
	protected void onPreExecute() {
		app.getDownloadFileTasksQueue().add(this);
		icon.setEnabled(false);
	}

	/**
	 * @return null when the file is there, else the error text
	 */
	@Override
	protected String doInBackground(Void... params) {
		try {
			if (isTrying) {
				write(context.getResources().openRawResource(tryMeRawId));
				return null;
			}
			ResourceProxy<DocumentResource> proxy = new ResourceProxy<DocumentResource>(context, new DocumentResource());
			proxy.setURLParameter("PresentationId", owner.getPresentationId());
			proxy.setURLParameter("DocumentName", document.getName());
			DocumentResource[] answer = proxy.get(resource, new CloudRecord());
			if (answer.length == 0) {
				return document.getName();
			}
			if (answer[0].hasError()) {
				return answer[0].getError().getErrorText();
			}
			write(new ByteArrayInputStream(Base64.decode(answer[0].content, Base64.DEFAULT)));
			return null;
		} catch (CloudException e) {
			return e.getMessage();
		} catch (IOException e) {
			return e.toString();
		}
	}

	/**
	 * Copies the stream into the document's file, and closes both.
	 */
	private void write(InputStream in) throws IOException {
		OutputStream out = new FileOutputStream(document.getFile());
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			out.close();
			in.close();
		}
	}

	@Override
	protected void onPostExecute(String error) {
		app.getDownloadFileTasksQueue().remove(this);
		icon.setEnabled(true);
		if (error != null) {
			owner.setErrorFromIFS(error);
			Toast.makeText(activity, activity.getString(R.string.document_download_failed, error), Toast.LENGTH_LONG).show();
			return;
		}
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(Uri.fromFile(document.getFile()), document.getMimeType());
		try {
			activity.startActivity(view);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, activity.getString(R.string.document_no_viewer, document.getName()), Toast.LENGTH_LONG).show();
		}
	}
}
