/*
 * Downloads media resource files that are not yet stored locally, one by one, and saves each
 * file's content type. downloadMediaResources asks MediaResourcesDao whether a file exists, calls
 * downloadResource for missing ones and deletes the partial file when a download fails. Unlike the
 * other services, the error list is created once in the constructor. It therefore grows across
 * calls, and getResponseErrorList returns that live list. stopRunning ends the loop after the
 * current resource and aborts its connection.
 */
package org.aldevan.taro.netServices;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dao.MediaResourcesDao;
import org.aldevan.taro.dtos.ResourceTaskItemDto;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebContinuousOperationFailureException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.ResourceModel;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.network.WebUtils;

public class MediaResourcesNetService extends AbstractNetService{
	private static final String TAG = "MediaResourceService";
	private static final String RESOURCES_URL = Taro.getApiCommonPart() + "resources/";
	
	private volatile boolean mRunning = true;
	
	private MediaResourcesDao mMediaResourcesDao;
	private List<ResponseError> mResponseErrorList;
	
	
	public MediaResourcesNetService(WebAgent webAgent) {
		super(webAgent);
		mMediaResourcesDao = new MediaResourcesDao();
		mResponseErrorList = new ArrayList<ResponseError>();
	}
	
	public MediaResourcesNetService() {
		this(WebAgent.newWebAgent());
	}
	
	public void downloadMediaResources(List<ResourceTaskItemDto> resourceTasks) throws WebAuthorizationException {
		Iterator<ResourceTaskItemDto> iterator = resourceTasks.iterator();
		
		// mRunning is checked before each item, so a stop takes effect at the next resource; an
		// empty list ends at once.
		while(mRunning) {
			if(!iterator.hasNext()) {
				break;
			}
			
			ResourceTaskItemDto resourceTask = iterator.next();
			ResourceModel resourceModel = new ResourceModel(resourceTask);
			mTaroLogger.logAction(TAG, String.format("Checking if resource file %s already exists", resourceModel.getResourceId()));
			// Resources already on disk are skipped without any request.
			if(mMediaResourcesDao.mediaFileDoesNotExist(resourceModel)) {
				mTaroLogger.logAction(TAG, String.format("Resource %s does not exists downloading resource", resourceModel.getResourceId()));
				try {
					if(downloadResource(resourceModel)) {
						mTaroLogger.logAction(TAG, String.format("Resource %s downloaded successfully", resourceModel.getResourceId()));
					} else {
						// A false result means the response had errors or an exception was
						// recorded; any file left at the target path is removed.
						finalizeFailedResourceDownload(resourceModel);
					}
				} catch (WebContinuousOperationFailureException e) {
					mTaroLogger.logExceptionToLogCat(e);
					mResponseErrorList.add(new TaroUnexpectedException(e).getResponseError());
					// The partial file is cleaned up before the rest of the batch is abandoned. A
					// WebAuthorizationException, by contrast, leaves the method without this
					// cleanup.
					finalizeFailedResourceDownload(resourceModel);
					
					mTaroLogger.logAction(TAG, "Web operation failed a few times in a row. Aborting downloading remaining media resources.");
					break;
				}
			}
		}
	}
	
	private void finalizeFailedResourceDownload(ResourceModel resourceModel) {
		mTaroLogger.logAction(TAG, String.format("Failed to download resource %s. Deleting file if exists.", resourceModel.getResourceId()));
		File downloadedFile = new File(resourceModel.getResourcePath());
		if(downloadedFile.exists()) {
			// The result of delete is ignored, so a file that cannot be removed stays in place.
			downloadedFile.delete();
		}
	}
	
	public synchronized void stopRunning() {
		mRunning = false;
		stopCurrentConnectionAttempt();
	}
	
	public List<ResponseError> getResponseErrorList() {
		return mResponseErrorList;
	}
	
	private boolean downloadResource(ResourceModel resourceModel) throws WebContinuousOperationFailureException, WebAuthorizationException {
		boolean result = false;
		
		try {
			// The agent is given the target file directly; the resource id travels in the headers,
			// not in the URL.
			Response response = mWebAgent.downloadFile(mWebAgent.getServerURL(RESOURCES_URL), WebUtils.getResourceHeaders(resourceModel.getResourceId()), new File(resourceModel.getResourcePath()));
			if(response.hasErrors()) {
				mTaroLogger.logAction(TAG, String.format("Downloading resource %s failed. Response with errors.", resourceModel.toString()));
			} else {
				// The content type is saved only on success, and only then is true returned.
				mMediaResourcesDao.saveContentTypeForResource(resourceModel.getResourceId(), response.basic().getContentType());
				result = true;
			}
		} catch (MalformedURLException e) {
			mTaroLogger.logAction(TAG, String.format("Downloading resource %s failed. Malformed URL.", resourceModel.toString()));
			mTaroLogger.logExceptionToLogCat(e);
			mResponseErrorList.add(new TaroUnexpectedException(e).getResponseError());
		} catch (WebContinuousOperationFailureException e) {
			mTaroLogger.logAction(TAG, String.format("Downloading resource %s failed. Web operation failed.", resourceModel.toString()));
			// Rethrown so the caller can stop the batch; the other failures return false.
			throw e;
		} catch (WebOperationException e) {
			mTaroLogger.logAction(TAG, String.format("Downloading resource %s failed. Web operation failed.", resourceModel.toString()));
			mTaroLogger.logExceptionToLogCat(e);
			mResponseErrorList.add(new TaroUnexpectedException(e).getResponseError());
		} 
		
		return result;
		
	}
}
