/*
 * Downloads a set of cascading select CSV files from the server into an encrypted local directory
 * and returns the problems found. downloadCascadingSelects makes sure the directory exists, then
 * fetches each name in turn through downloadFile. downloadFile either writes the body or hands a
 * server error to the errors handler, together with the forms that use that select. Errors are
 * gathered in a list that each download call resets, plus whatever the handler holds. stopRunning,
 * called from another thread, ends the loop after the current file and aborts the connection in
 * progress.
 */
package org.aldevan.taro.netServices;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebContinuousOperationFailureException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.forms.dao.FormsMetadataDAO;
import org.aldevan.taro.forms.model.Form;
import org.aldevan.taro.logic.errors.CascadingSelectsNetServiceErrorsHandler;
import org.aldevan.taro.model.DownloadResourcesResult;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.network.WebUtils;
import org.syterio.taro.commons.security.Security;

public class CascadingSelectsNetService extends AbstractNetService {
	private final static String TAG = CascadingSelectsNetService.class.getSimpleName();
		
	private static final String CASCADING_SELECTS_SUFFIX = Taro.getApiCommonPart() + "cascadingSelect/";
	private static final String CSV = ".csv";
	
	private List<ResponseError> mResponseErrorList;
	/**
	 * Volatile because stopRunning sets it from another thread; nothing sets it back to true, so
	 * once stopped this instance downloads no more.
	 */
	private volatile boolean mRunning = true;
	
	private final CascadingSelectsNetServiceErrorsHandler mCascadingSelectsNetServiceErrorsHandler;
	
	private CascadingSelectsNetService(WebAgent webAgent) { 
		super(webAgent);
		mCascadingSelectsNetServiceErrorsHandler = new CascadingSelectsNetServiceErrorsHandler(Taro.getInstance());
	}
	
	public CascadingSelectsNetService() {
		this(WebAgent.newWebAgent());
	}
	
	/**
	 * A repeated-failure exception stops the loop and leaves one error for the whole batch, while
	 * a WebAuthorizationException leaves the method without a result. A single failed file is only
	 * recorded and the loop moves on. An empty set gives a result holding only the handler's
	 * errors.
	 */
	public DownloadResourcesResult downloadCascadingSelects(Set<String> cascadingSelects) throws WebAuthorizationException {
		mResponseErrorList = new ArrayList<ResponseError>();
				
		Iterator<String> iterator = cascadingSelects.iterator();
		
		checkCascadingSelectsDirectory();
		
		while(mRunning && iterator.hasNext()) {
			String cascadingSelect = iterator.next();
			
			try {
				downloadCascadingFile(cascadingSelect);
			} catch (WebContinuousOperationFailureException ex) {
				mTaroLogger.logAction(TAG, "Web operation failed a few times in a row. Aborting downloading remaining cascading selects files");
				mTaroLogger.logExceptionToLogCat(ex);
				mResponseErrorList.add(new TaroUnexpectedException(ex).getResponseError());
				break;
			}
		}
		
		// Server-side errors go to the handler rather than to mResponseErrorList, so they are
		// merged here, after the loop.
		mResponseErrorList.addAll(mCascadingSelectsNetServiceErrorsHandler.getErrors());
		
		return new DownloadResourcesResult(mResponseErrorList);
	}
	
	private void checkCascadingSelectsDirectory() {
		File cascadingSelectsDir = new File(Taro.CASCADING_SELECTS_PATH);
		if (!cascadingSelectsDir.exists()) {
			mTaroLogger.logAction(TAG, "Cascading selects directory not exists! Creating new one.");
			// A failed mkdirs is only logged; the downloads still go ahead.
			if (!cascadingSelectsDir.mkdirs()){
				mTaroLogger.logAction(TAG, "Creating cascading selects directory failed!");
			}
		}
	}	
	
	public synchronized void stopRunning() {
		mRunning = false;		
		stopCurrentConnectionAttempt();
	}
	
	private File downloadCascadingFile(String cascading) throws WebContinuousOperationFailureException, WebAuthorizationException {
		String filePath = getFilePath(cascading);
		File file = new File(filePath);
		downloadFile(cascading, file, getCascadingDownloadUrl(cascading));
		return file;
	}
	
	private String getFilePath(String rootName) {
		// The same name always maps to the same path, e.g. "regions" gives
		// CASCADING_SELECTS_PATH/regions.csv; no numbering is added here, unlike for forms.
		return Taro.CASCADING_SELECTS_PATH + File.separator + rootName + CSV; 
	}
	
	protected void downloadFile(String cascading, File targetCascadingFile, String downloadUrl)
			throws WebContinuousOperationFailureException, WebAuthorizationException {
		
		String cascadingFileName = "";
		if (targetCascadingFile != null) {
			cascadingFileName = targetCascadingFile.getName();
		}
		
		mTaroLogger.logAction(TAG, "Attempt to download cascading file: "
				+ cascadingFileName);
		
		try {
			// The select name also goes into the request headers, not only into the URL.
			Response<String> response = mWebAgent.sendGetRequest(mWebAgent.getServerURL(downloadUrl), WebUtils.getRequestHeaders(cascading), String.class);
			
			if (response.hasErrors()) {
				// The forms that use this select are looked up so the handler can report which
				// ones are affected; nothing is written for this file.
				mCascadingSelectsNetServiceErrorsHandler.handle(response.getResponseError(), getFormsForInvalidCascadingSelect(cascading));
			}
			else {
				PrintWriter writer = null;
				try {
					// With a null target the body is dropped, but the success line is still
					// logged.
					if (targetCascadingFile != null) { 
						writer = new PrintWriter(Security.getInstance().getEncryptor().getEncryptedFileOutputStream(targetCascadingFile)); 
						writer.print(response.get());
						// PrintWriter keeps its write errors to itself; closing also writes the last block.
						writer.close();
						if (writer.checkError()) {
							throw new IOException("Writing " + cascadingFileName + " failed");
						}
					}
				} finally {
					if (writer != null) {
						// Closing again does nothing after the close above; it only matters when
						// opening the stream or printing threw.
						writer.close();
					}
				}

				mTaroLogger.logAction(TAG,
						"Downloading cascading select success: "
								+ cascadingFileName);
			}
		
		} catch (WebContinuousOperationFailureException e) {
			mTaroLogger.logAction(TAG, "Downloading cascading select failed");
			// Rethrown so the caller's loop can stop the batch; the failures caught below are
			// recorded and the batch continues.
			throw e;
		} catch (WebOperationException e) {
			mTaroLogger.logAction(TAG, "Downloading cascading select failed");
			mTaroLogger.logExceptionToLogCat(e);
			mResponseErrorList.add(new TaroUnexpectedException(e).getResponseError());
		} catch (IOException e) {
			mTaroLogger.logAction(TAG, "Writing cascading select file failed");
			mTaroLogger.logExceptionToLogCat(e);
			mResponseErrorList.add(new TaroUnexpectedException(e).getResponseError());
		}
	}
	
	private String getCascadingDownloadUrl(String cascading) {
		return CASCADING_SELECTS_SUFFIX + cascading;
	}
	
	private List<Form> getFormsForInvalidCascadingSelect(String cascadingId) {
		List<Form> forms = new ArrayList<Form>();
		Set<String> formIds = new FormsMetadataDAO().getFormIdsForCascadingSelectId(cascadingId);
		TasksDao tasksDao = new TasksDao();
		// One TasksDao lookup is made for each form id found in the form metadata.
		for(String formId : formIds) {
			forms.add(tasksDao.getFormForId(formId));
		}		
		return forms;
	}
}
