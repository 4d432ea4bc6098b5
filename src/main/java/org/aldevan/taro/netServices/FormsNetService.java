/*
 * Downloads the XForm file of each given form, stores it encrypted under the forms directory and
 * saves the metadata parsed from it. downloadForms walks the list and calls downloadXform, which
 * turns the form's version id into a file name and uses downloadFile to fetch and write the body.
 * The saved file is then parsed and its metadata stored through FormsDao. Failures end up either
 * in mResponseErrorList, which each call resets, or in the errors handler, and both are returned
 * together. stopRunning ends the loop after the current form and aborts the connection in
 * progress.
 */
package org.aldevan.taro.netServices;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dao.JobsDao;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.dtos.FormMetadataDto;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebContinuousOperationFailureException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.forms.model.Form;
import org.aldevan.taro.logic.errors.CorruptedXFormErrorHelper;
import org.aldevan.taro.logic.errors.FormsNetServiceErrorsHandler;
import org.aldevan.taro.model.DownloadResourcesResult;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.network.WebUtils;
import org.syterio.taro.commons.security.Security;
import org.raltalor.collect.android.utilities.FileUtils;

public class FormsNetService extends AbstractNetService {
	
	private static final String FORMS_SUFIX = Taro.getApiCommonPart() + "formList?id=";
	private static final String XML = ".xml";
	private static final String TAG = "FormsNetService";
	
	private List<ResponseError> mResponseErrorList;
	/**
	 * Volatile because stopRunning writes it from another thread; it is never set back to true.
	 */
	private volatile boolean mRunning = true;
	
	private final FormsDao mFormsDao;
	private final FormsNetServiceErrorsHandler mFormsNetServiceErrorsHandler;
	private final TasksDao mTasksDao;
	private final JobsDao mJobsDao;
	
	public FormsNetService(WebAgent webAgent) { 
		super(webAgent);
		mFormsDao = new FormsDao();
		mFormsNetServiceErrorsHandler = new FormsNetServiceErrorsHandler(Taro.getInstance());
		mTasksDao = new TasksDao();
		mJobsDao = new JobsDao();
	}
	
	public FormsNetService() {
		this(WebAgent.newWebAgent());
	}
	
	public DownloadResourcesResult downloadForms(List<Form> forms) throws WebAuthorizationException {
		mResponseErrorList = new ArrayList<ResponseError>();
				
		Iterator<Form> iterator = forms.iterator();
		
		checkFormsDirectory();
		
		while(mRunning && iterator.hasNext()) {
			Form form = iterator.next();
			
			try {
				File downloadedFile = downloadXform(form);
				Map<String, String> formInfo = null;
				
				try {
					// The file may be missing when downloadFile recorded an error instead of
					// writing it; formInfo then stays null and the form is skipped without
					// metadata.
					if(downloadedFile.exists()) {
						formInfo = FileUtils.parseXML(downloadedFile);
					}
					
					if (formInfo == null) {
						continue;
					}
				} catch (RuntimeException e) {
					mFormsNetServiceErrorsHandler.handle(CorruptedXFormErrorHelper.getCorruptedXFormData(form, mJobsDao, mTasksDao));
					continue;
				}				

				FormMetadataDto formMetadataDto = FormMetadataDto.fromFormInfoMap(formInfo, downloadedFile.getAbsolutePath());
				mFormsDao.saveFormMetadata(formMetadataDto);				
				
			} catch (WebContinuousOperationFailureException ex) {
				mTaroLogger.logAction(TAG, "Web operation failed a few times in a row. Aborting downloading remaining forms files");
				mTaroLogger.logExceptionToLogCat(ex);
				mResponseErrorList.add(new TaroUnexpectedException(ex).getResponseError());
				break;
			} catch (TaroUnexpectedException ex) {
				mResponseErrorList.add(ex.getResponseError());
			} catch (TaroException ex) {
				mTaroLogger.logExceptionToLogCat(ex);
			}
		}
		
		mResponseErrorList.addAll(mFormsNetServiceErrorsHandler.getErrors());
		
		return new DownloadResourcesResult(mResponseErrorList);
	}
	
	private void checkFormsDirectory() {
		File formsDir = new File(Taro.FORMS_PATH);
		if (!formsDir.exists()) {
			mTaroLogger.logAction(TAG, "Forms directory not exists! Creating new one.");
			if (!formsDir.mkdirs()){
				mTaroLogger.logAction(TAG, "Creating forms directory failed!");
			}
		}
	}
	
	public synchronized void stopRunning() {
		mRunning = false;
		stopCurrentConnectionAttempt();
	}
	
	private File downloadXform(Form form) throws WebContinuousOperationFailureException, WebAuthorizationException {
		// Every character that is not a letter or digit becomes a space, runs of whitespace shrink
		// to one space and the ends are trimmed, e.g. "v1.2/form" gives "v1 2 form"; the download
		// URL still uses the raw version id.
		String xFormId = form.getVersionId().replaceAll("[^\\p{L}\\p{Digit}]", " ").replaceAll("\\p{javaWhitespace}+"," ").trim();
		String filePath = getFilePath(xFormId);
		File file = new File(filePath);
		downloadFile(form, file, getFormDownloadUrl(form));
		return file;
	}
	
	// Inserts "_<n>" before the extension while a file with that path already exists.
	private String getFilePath(String rootName) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(Taro.FORMS_PATH).append(File.separator).append(rootName).append(XML);
		
		// This is the start of the four-character ".xml" suffix, where the "_<n>" counter is
		// inserted.
		int mediaSuffixIndex = stringBuilder.length() - 4;
		int duplicateIndex = 1;
		
		File file = new File(stringBuilder.toString());
		while(file.exists()) {
			// The replaced range runs from that start to just before ".xml". It is empty on the
			// first pass, so "a.xml" becomes "a_1.xml". After that it holds the previous counter,
			// so "a_1.xml" becomes "a_2.xml".
			stringBuilder.replace(mediaSuffixIndex, stringBuilder.length() - XML.length(), "_" + duplicateIndex);
			duplicateIndex++;
			file = new File(stringBuilder.toString());
		}
		
		return stringBuilder.toString();
	}
	
	protected void downloadFile(Form form, File targetFormFile, String downloadUrl)
			throws WebContinuousOperationFailureException, WebAuthorizationException {
		
		String formFileName = "";
		if (targetFormFile != null) {
			formFileName = targetFormFile.getName();
		}
		
		mTaroLogger.logAction(TAG, "Attempt to download form file: "
				+ formFileName);
		
		try {
			// Unlike cascading selects, no identifier is passed into the headers.
			Response<String> response = mWebAgent.sendGetRequest(mWebAgent.getServerURL(downloadUrl), WebUtils.getRequestHeaders(), String.class);
			
			// Handing errors to the handler does not return early; the status check below still
			// runs.
			if (response.hasErrors()) {
				mFormsNetServiceErrorsHandler.handle(response.getResponseError(), form);
			}
			
			int statusCode = response.getStatusCode().getCode();
			
			// Any status other than 200, including other 2xx codes, throws and skips writing;
			// downloadForms catches the TaroException.
			if (statusCode != 200) {
				String errMsg = Taro.getInstance().getString(R.string.file_fetch_failed, downloadUrl, response.basic().getReasonPhrase(), statusCode);
				mTaroLogger.logAction(TAG, errMsg);
				throw new TaroException(errMsg);
			}
			
			PrintWriter writer = null;
			try {
				writer = new PrintWriter(Security.getInstance().getEncryptor().getEncryptedFileOutputStream(targetFormFile));
				writer.print(response.getBody());
				// PrintWriter keeps its write errors to itself; closing also writes the last block.
				writer.close();
				if (writer.checkError()) {
					throw new IOException("Writing " + formFileName + " failed");
				}
			} finally {
				if (writer != null) {
					// Closing again does nothing after the close above; it only matters when
					// opening the stream or printing threw.
					writer.close();
				}
			}

			mTaroLogger.logAction(TAG, "Downloading form success: " + formFileName);
		
		} catch (WebContinuousOperationFailureException e) {
			mTaroLogger.logAction(TAG, "Downloading Form failed");
			// Rethrown so downloadForms aborts the remaining forms.
			throw e;
		} catch (WebOperationException e) {
			mTaroLogger.logAction(TAG, "Downloading Form failed");
			mTaroLogger.logExceptionToLogCat(e);
			// Other web failures are recorded and nothing is written, which downloadForms then
			// sees as a missing file.
			mResponseErrorList.add(new TaroUnexpectedException(e).getResponseError());
		} catch (IOException e) {
			mTaroLogger.logAction(TAG, "Writing form file failed");
			mTaroLogger.logExceptionToLogCat(e);
			mResponseErrorList.add(new TaroUnexpectedException(e).getResponseError());
		}
	}
	
	private String getFormDownloadUrl(Form form) {
		return FORMS_SUFIX + form.getVersionId();
	}
}
