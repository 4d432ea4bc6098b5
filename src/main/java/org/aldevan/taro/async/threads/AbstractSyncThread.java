/*
 * Runs the download, save and upload steps of a synchronization, each wrapped as an
 * OperationCallback whose operate sends a numeric message code to the handler, logs, does its
 * network or database work and returns true, and whose interrupt stops the matching net service
 * where there is one. Failures are not thrown out of the operations: they are collected into
 * mErrors, which the constructor hands to mProcessResultBundle, and authorization failures set the
 * authentication flag and interrupt the thread. The job templates step fills the private lists
 * through getDataFromResponse and then saveJobsData writes them to the database. Later steps in
 * buildOperationList read back from DAOs (published jobs and tasks, survey ids, cascading select
 * ids), so they sit after the steps that feed those DAOs.
 */
package org.aldevan.taro.async.threads;

import android.os.Handler;
import android.os.Message;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.async.geolocation.GeoLocationDelayer;
import org.aldevan.taro.dao.FieldInfoDao;
import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dao.HierarchyDao;
import org.aldevan.taro.dao.JobsDao;
import org.aldevan.taro.dao.MediaResourcesDao;
import org.aldevan.taro.dao.PerformanceDao;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.databases.MetadataDao;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.dtos.ResourceTaskItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.forms.dao.FormsMetadataDAO;
import org.aldevan.taro.forms.model.response.FormsMetadata;
import org.aldevan.taro.forms.model.response.FormsMetadataResponse;
import org.aldevan.taro.forms.netServices.FormsMetadataNetService;
import org.aldevan.taro.logic.AppVersion;
import org.aldevan.taro.model.DownloadResourcesResult;
import org.aldevan.taro.model.JobTemplate;
import org.aldevan.taro.model.Mapping;
import org.aldevan.taro.model.Metadata;
import org.aldevan.taro.model.ResourceModel;
import org.aldevan.taro.model.TaskTemplate;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.responses.AppUpdateCheckResponse;
import org.aldevan.taro.model.responses.JobGetResponse;
import org.aldevan.taro.model.responses.PerformanceGetResponse;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.model.responses.ResponseInstance;
import org.aldevan.taro.netServices.CascadingSelectsNetService;
import org.aldevan.taro.netServices.FormsNetService;
import org.aldevan.taro.netServices.JobTemplatesNetService;
import org.aldevan.taro.netServices.MediaResourcesNetService;
import org.aldevan.taro.netServices.PerformanceNetService;
import org.aldevan.taro.netServices.UploadJsonNetService;
import org.aldevan.taro.netServices.appupdate.AppUpdateNetService;
import org.aldevan.taro.scoring.dao.ScoringDAO;
import org.aldevan.taro.scoring.model.ScoringGetResponse;
import org.aldevan.taro.scoring.netService.ScoringNetService;

/**
 * 
 * Class used to centralize the download, upload and save operations of a
 * synchronization.
 * 
 */
public abstract class AbstractSyncThread extends TaroThread {

	/**
	 * These lists, down to mResourcesMetadataList, are filled only by getDataFromResponse and
	 * handleRemovedObjectsField and read by saveJobsData; nothing here clears them.
	 */
	private List<JobItemDto> mJobItems = new ArrayList<JobItemDto>();
	private List<TaskItemDto> mTaskItems = new ArrayList<TaskItemDto>();
	private List<Metadata> mMetadata = new ArrayList<Metadata>();
	private List<ResponseInstance> mInstances = new ArrayList<ResponseInstance>();
	private List<String> mObjectsNamesToBeDeleted = new ArrayList<String>();
	private List<List<HierarchyDao.HierarchyLevel>> mHierarchiesItems = new ArrayList<List<HierarchyDao.HierarchyLevel>>();
	private List<Mapping> mMappingItems = new ArrayList<Mapping>();
	private List<ResourceModel> mResourcesMetadataList = new ArrayList<ResourceModel>();
	/**
	 * Protected so subclasses can add to and search the errors (see lookForErrorByErrorCode); the
	 * constructor passes this same list object to the result bundle, so the field is never
	 * reassigned.
	 */
	protected List<ResponseError> mErrors = new ArrayList<ResponseError>();
	private final JobTemplatesNetService mJobTemplatesNetService;
	private final PerformanceNetService mPerformanceNetService;
	private final UploadJsonNetService mUploadJsonNetService;
	private final MediaResourcesNetService mMediaResourcesNetService;
	private final FormsNetService mFormsNetService;
	private final CascadingSelectsNetService mCascadingSelectsNetService;
	protected final AppUpdateNetService mAppUpdateNetService;
	private final ScoringNetService mScoringNetService;
	private final FormsMetadataNetService mFormsMetadataNetService;

	public AbstractSyncThread(
			Thread.UncaughtExceptionHandler pUncaughtExceptionHandler,
			Handler pHandler) {
		super(pUncaughtExceptionHandler, pHandler);

		// The error list is handed to the result bundle before any operation has run or added to
		// it.
		mProcessResultBundle.putSyncErrors(mErrors);
		mJobTemplatesNetService = new JobTemplatesNetService();
		mPerformanceNetService = new PerformanceNetService();
		mUploadJsonNetService = new UploadJsonNetService();
		mMediaResourcesNetService = new MediaResourcesNetService();
		mFormsNetService = new FormsNetService();
		mCascadingSelectsNetService = new CascadingSelectsNetService();
		mAppUpdateNetService = new AppUpdateNetService();
		mScoringNetService = new ScoringNetService();
		mFormsMetadataNetService = new FormsMetadataNetService();
	}

	/**
	 * Upload, app update check and geolocation wait are not in this list; their builders are
	 * protected so a subclass can add them. Survey ids for scoring and forms metadata come from
	 * FormsDao, filled by the forms step listed before them, and cascading select ids come from
	 * FormsMetadataDAO, filled by the forms metadata step.
	 */
	protected Collection<OperationCallback> buildOperationList() {
		ArrayList<OperationCallback> operations = new ArrayList<OperationCallback>();
		operations.add(buildDownloadJobsDataOperation());
		operations.add(buildDownloadFormsOperation());
		operations.add(buildScoringDownloadOperation());
		operations.add(buildDownloadFormsMetadataOperation());
		operations.add(buildDownloadCascadingSelectsOperation());
		operations.add(buildDownloadMediaOperation());
		operations.add(buildDownloadPerformanceOperation());		
		return operations;
	}

	/**
	 * Like the other builders, operate returns true even when the download failed; failures show
	 * up only in mErrors or the authentication flag.
	 */
	protected OperationCallback buildDownloadMediaOperation() {
		return new OperationCallback() {
			@Override
			public boolean operate() {
				// The message code is sent before any work, so the handler hears of the step even
				// when the download then fails.
				sendMessage(107);
				mTaroLogger.logAction(mTag, "Downloading media resources files");
				downloadMediaResources();
				return true;
			}

			@Override
			public void interrupt() {
				mTaroLogger
						.logAction(mTag,
								"Interrupting downloading media resources operation");
				mMediaResourcesNetService.stopRunning();
			}
		};
	}

	protected OperationCallback buildDownloadFormsOperation() {
		return new OperationCallback() {
			@Override
			public boolean operate() {
				sendMessage(106);
				mTaroLogger.logAction(mTag, "Downloading form files");
				downloadFormFiles();
				return true;
			}

			@Override
			public void interrupt() {
				mTaroLogger.logAction(mTag,
						"Interrupting downloading form operation");
				mFormsNetService.stopRunning();
			}
		};
	}
	

	protected OperationCallback buildDownloadCascadingSelectsOperation() {
		return new OperationCallback() {

			@Override
			public boolean operate() {
				sendMessage(113);
				mTaroLogger.logAction(mTag, "Downloading cascading select files");
				downloadCascadingSelectFiles();
				return true;
			}
			
			@Override
			public void interrupt() {
				mTaroLogger.logAction(mTag,
						"Interrupting downloading cascading select operation");
				mCascadingSelectsNetService.stopRunning();
			}
		};
	}

	/**
	 * Wraps the geolocation delay as an operation: it sends message 102 through the outer thread's
	 * handler, then lets GeoLocationDelayer decide the result.
	 */
	protected OperationCallback buildWaitForGeoLocationOperation() {
		return new GeoLocationDelayer(mTaroLogger, mTag) {
			@Override
			public boolean operate() {
				AbstractSyncThread.this.sendMessage(102);
				return super.operate();
			}
		};
	}

	protected OperationCallback buildDownloadPerformanceOperation() {
		return new OperationCallback() {

			@Override
			public boolean operate() {
				sendMessage(108);
				mTaroLogger.logAction(mTag, "Started downloading Performance data operation");
				// Null when the download failed in a caught way; savePerformanceData skips a null
				// response, so nothing is saved then.
				PerformanceGetResponse performanceGetResponse = downloadPerformanceData();
				
				mTaroLogger.logAction(mTag, "Finished downloading Performance data operation. Saving data to database.");
				savePerformanceData(performanceGetResponse);
				
				mTaroLogger.logAction(mTag, "Performance data saved into database.");
				return true;
			}

			@Override
			public void interrupt() {
				// Only the current connection attempt is stopped; nothing is logged here, unlike
				// the upload and file download interrupts.
				mPerformanceNetService.stopCurrentConnectionAttempt();
			}
		};
	}

	protected OperationCallback buildDownloadJobsDataOperation() {
		return new OperationCallback() {
			@Override
			public boolean operate() {
				sendMessage(105);
				mTaroLogger.logAction(mTag, "Started downloading job templates.");
				downloadJobsData();
				
				mTaroLogger
						.logAction(mTag, "Finished downloading job templates. Saving data to database.");
				// Runs even when downloadJobsData recorded an error, in which case the lists it
				// saves are whatever getDataFromResponse added, typically none.
				saveJobsData();
				
				mTaroLogger.logAction(mTag, "Job templates data saved into database.");
				return true;
			}

			@Override
			public void interrupt() {
				mJobTemplatesNetService.stopCurrentConnectionAttempt();
			}
		};
	}

	protected OperationCallback buildUploadOperation() {
		return new OperationCallback() {

			@Override
			public boolean operate() {
				mTaroLogger.logAction(mTag, "Uploading jobs operation.");
				// uploadData sends its own message codes, 103 before forms and 104 before jobs, so
				// none is sent here.
				uploadData();
				return true;
			}

			@Override
			public void interrupt() {
				mTaroLogger
						.logAction(mTag, "Interrupting uploading jobs operation");
				mUploadJsonNetService.stopRunning();
			}
		};
	}

	protected OperationCallback buildAppUpdateCheckOperation() {
		return new OperationCallback() {
			@Override
			public boolean operate() {
				sendMessage(101);
				performAppUpdateCheck();
				return true;
			}

			@Override
			public void interrupt() {
				mAppUpdateNetService.stopCurrentConnectionAttempt();
			}
		};
	}

	protected OperationCallback buildScoringDownloadOperation() {
		return new OperationCallback() {

			@Override
			public boolean operate() {
				sendMessage(111);
				mTaroLogger.logAction(mTag, "Started downloading scoring.");
				
				downloadScoring();
				mTaroLogger.logAction(mTag, "Finished downloading scoring.");
				
				return true;
			}

			@Override
			public void interrupt() {
				//do nothing.
			}
		};
	  }
	
	protected OperationCallback buildDownloadFormsMetadataOperation() {		
		return new OperationCallback() {

			@Override
			public boolean operate() {
				sendMessage(112);
				mTaroLogger.logAction(mTag, "Started downloading forms metadata.");

				downloadFormsMetadata();
				mTaroLogger.logAction(mTag, "Finished downloading forms metadata.");

				return true;
			}

			@Override
			public void interrupt() {
				// do nothing.
			}
		};
	}

	/**
	 * On a response with errors or a WebOperationException the error is recorded and the sync is
	 * interrupted; if an application version is reported available the version comparison decides
	 * the result; an authorization failure sets the authentication flag instead.
	 */
	private void performAppUpdateCheck() {

		try {
			Response<AppUpdateCheckResponse> response = mAppUpdateNetService
					.checkForUpdate();

			if (response.hasErrors()) {
				mErrors.add(response.getResponseError());
				interrupt();
			} else if (response.get().isApplicationAvailable()) {
				handleAppUpdateRequiredBeforeSync(response.get());
			}
		} catch (WebOperationException e) {
			mErrors.add(new TaroUnexpectedException(e).getResponseError());
			interrupt();
		} catch (WebAuthorizationException e) {
			handleAuthenticationFailure();
		}
	}

	/**
	 * Compares the installed version name with the one parsed from the download URL. If the
	 * installed version sorts lower, an update is flagged; if higher, a downgrade is flagged; both
	 * store the URL. Equal versions set nothing. In all three cases the sync is interrupted
	 * afterwards, so once the server reports an application available, no later operation runs.
	 */
	protected synchronized void handleAppUpdateRequiredBeforeSync(
			AppUpdateCheckResponse appUpdateCheckResponse) {		
		String currentAppVersion = Taro.getInstance().getAppVersionName();
		// The download URL serves twice: parsed here for the expected version name and stored as
		// is in the result bundle.
		String expectedAppVersion = appUpdateCheckResponse.getDownloadUrl();
		expectedAppVersion = AppVersion
				.getAppVersionNameFromURL(expectedAppVersion);

		AppVersion currentVersion = new AppVersion(currentAppVersion);
		AppVersion expectedVersion = new AppVersion(expectedAppVersion);
		// Both branches call compareTo with the same arguments, so the method gives one of three
		// outcomes: update, downgrade or no flag.
		if (currentVersion.compareTo(expectedVersion) == -1) {
			mProcessResultBundle.setAppUpdateAvailable();
			mProcessResultBundle.setAppUpdateDownloadUrl(appUpdateCheckResponse
					.getDownloadUrl());
		} else if (currentVersion.compareTo(expectedVersion) == 1) {
			mProcessResultBundle.setAppDowngradeRequired();
			mProcessResultBundle.setAppUpdateDownloadUrl(appUpdateCheckResponse
					.getDownloadUrl());
		}
		interrupt();
	}

	/**
	 * Each caught failure leaves the result null and adds an error, except authorization, which
	 * only sets the flag and interrupts.
	 */
	private PerformanceGetResponse downloadPerformanceData() {
		PerformanceGetResponse performanceGetResponse = null;
		try {
			performanceGetResponse = mPerformanceNetService.downloadPerformanceItems();
		} catch (WebOperationException e) {
			mErrors.add(new TaroUnexpectedException(e).getResponseError());
		} catch (TaroUnexpectedException e) {
			mErrors.add(e.getResponseError());
		} catch (WebAuthorizationException e) {
			handleAuthenticationFailure();
		}
		return performanceGetResponse;
	}
	
	/**
	 * Targets and indicators are saved independently: a response with only indicators still stores
	 * them, and a null response saves nothing.
	 */
	private void savePerformanceData(PerformanceGetResponse performanceGetResponse) {
		PerformanceDao performanceDao = new PerformanceDao();
		if (performanceGetResponse != null) {
			if (performanceGetResponse.getTargets() != null) {
				performanceDao.saveTargets(performanceGetResponse.getTargets());
			}
			if (performanceGetResponse.getIndicators() != null) {
				performanceDao.saveIndicators(performanceGetResponse.getIndicators());
			}
		}
	}
	
	/**
	 * Task form ids are validated only after a response without errors has been unpacked, so
	 * saveJobsData never sees collect tasks with a null form id from this response.
	 */
	private void downloadJobsData() {

		try {
			Response<JobGetResponse> response = mJobTemplatesNetService
					.download();
			if (!response.hasErrors()) {
				getDataFromResponse(response.get());
				// Runs on the full task list just built, fixing missing form ids in place before
				// the tasks are saved.
				validateFormsForCollectTask(mTaskItems);
			} else {
				mErrors.add(response.getResponseError());
			}

		} catch (WebOperationException e) {
			mErrors.add(new TaroUnexpectedException(e).getResponseError());
		} catch (WebAuthorizationException e) {
			handleAuthenticationFailure();
		} catch (TaroUnexpectedException e) {
			mErrors.add(e.getResponseError());
		}
	}

	/**
	 * The metadata schema is updated and tables for removed objects are deleted before any
	 * template rows are written; the same mMetadata list serves both the MetadataDao and the field
	 * info bulk save.
	 */
	private void saveJobsData() {
		MetadataDao metadataDao = new MetadataDao(Taro.getInstance(), mMetadata);
		metadataDao.updateDatabaseDefinition(mInstances);
		metadataDao.deleteObjectsTables(mObjectsNamesToBeDeleted);
		
		final TasksDao tasksDao = new TasksDao();
		final JobsDao jobsDao = new JobsDao();
		final HierarchyDao hierarchyDao = new HierarchyDao();
		final FieldInfoDao fieldsLabelsDao = new FieldInfoDao();
		final MediaResourcesDao mediaResourcesDao = new MediaResourcesDao();
		
		// Jobs are saved before tasks, resources, hierarchies and mappings, all from the lists
		// built in getDataFromResponse.
		jobsDao.saveJobTemplatesList(mJobItems);
		tasksDao.saveTaskTemplatesList(mTaskItems);
		mediaResourcesDao.saveResourcesMetadata(mResourcesMetadataList);
		hierarchyDao.saveHierarchiesForJob(mHierarchiesItems);
		tasksDao.saveMappings(mMappingItems);
		fieldsLabelsDao.bulkSaveFieldsInfo(mMetadata);
	}

	/**
	 * Forms are uploaded before jobs; if uploadForms throws, uploadJobs is not attempted and the
	 * error is recorded instead.
	 */
	protected void uploadData() {
		try {
			sendMessage(103);
			mUploadJsonNetService.uploadForms();
			
			sendMessage(104);
			Response response = mUploadJsonNetService.uploadJobs();
			// A null job upload response adds no error.
			if (null != response) {
				if (response.hasErrors()) {
					mErrors.add(response.getResponseError());
				}
			}
		} catch (WebOperationException e) {
			mErrors.add(new TaroUnexpectedException(e).getResponseError());
		} catch (WebAuthorizationException e) {
			handleAuthenticationFailure();
		} catch (TaroUnexpectedException e) {
			mErrors.add(e.getResponseError());
		} catch (TaroException e) {
			mErrors.add(new TaroUnexpectedException(e).getResponseError());
		} catch (IOException e) {
			mErrors.add(new TaroUnexpectedException(e).getResponseError());
		} finally {
			// In finally so the service's per-item upload errors are collected whether the upload
			// ended normally or threw.
			mErrors.addAll(mUploadJsonNetService.getUploadErrors());
		}
	}

	/**
	 * Works from the published resource task templates already in the database, which the job
	 * templates step saves.
	 */
	protected void downloadMediaResources() {
		List<ResourceTaskItemDto> publishedMediaResourceTaskTemplates = new TasksDao()
				.getAllPublishedResourceTaskTemplates();
		try {
			mMediaResourcesNetService
					.downloadMediaResources(publishedMediaResourceTaskTemplates);
		} catch (WebAuthorizationException e) {
			handleAuthenticationFailure();
		}
		// Runs after the try, so errors the media service collected are added even after an
		// authorization failure.
		mErrors.addAll(mMediaResourcesNetService.getResponseErrorList());
	}

	/**
	 * Chains three lookups: published job templates, then their task templates, then the forms
	 * used by collect-data tasks, which are the ones downloaded.
	 */
	protected void downloadFormFiles() {
		try {

			FormsDao formsDao = new FormsDao();
			List<TaskItemDto> tasks = new ArrayList<TaskItemDto>();
			tasks.addAll(new TasksDao().getTaskTemplatesForJobs(new JobsDao()
					.getPublishedJobTemplatesList()));
			
			DownloadResourcesResult downloadFormsResult = mFormsNetService
					.downloadForms(formsDao
							.getFormsFromCollectDataTasks(tasks));
			
			// A null result is treated as nothing to report.
			if (downloadFormsResult != null && downloadFormsResult.hasErrors()) {
				mErrors.addAll(downloadFormsResult.getResponseErrorList());
			}
			
		} catch (WebAuthorizationException e) {
			handleAuthenticationFailure();
		} catch (TaroUnexpectedException ex) {
			mErrors.add(ex.getResponseError());
		}

	}

	/**
	 * Only authorization failures are caught here; the ids to fetch come from the forms metadata
	 * saved earlier in the sync.
	 */
	protected void downloadCascadingSelectFiles() {
		try {
			FormsMetadataDAO formsMetadataDAO = new FormsMetadataDAO();
			/**
			 * Download the cascading selects data.
			 */
			DownloadResourcesResult downloadCascadingSelectsResult = mCascadingSelectsNetService.downloadCascadingSelects(formsMetadataDAO.getCascadingSelectIdsForDownload());
			if (downloadCascadingSelectsResult != null && downloadCascadingSelectsResult.hasErrors()) {
				mErrors.addAll(downloadCascadingSelectsResult.getResponseErrorList());
			}
		} catch (WebAuthorizationException e) {
			handleAuthenticationFailure();
		}

	}

	/**
	 * Requests scoring only for survey ids not already recorded by ScoringDAO. After a response
	 * both the scoring groups and the ids used are saved, so the next sync leaves those surveys
	 * out. An empty id list skips the request.
	 */
	private void downloadScoring() {
		List<String> surveysIDs;
		try {
			surveysIDs = getSurveysVersionsIdsListForScoring();
			if (!surveysIDs.isEmpty()){
				mTaroLogger.logAction(mTag, "There are surveys that have not been checked if have Scoring Groups.");
				ScoringGetResponse scoringGetResponse = mScoringNetService.downloadScoring(surveysIDs);
				
				ScoringDAO scoringDAO = new ScoringDAO();
				scoringDAO.saveScoringGroup(scoringGetResponse);
				scoringDAO.saveSurveysVersionsUsedForRequest(surveysIDs, scoringGetResponse);
			}else
				mTaroLogger.logAction(mTag, "No surveys to be checked if have Scoring Groups.");
			
		} catch (WebOperationException e) {
			mErrors.add(new TaroUnexpectedException(e).getResponseError());
		} catch (WebAuthorizationException e) {
			handleAuthenticationFailure();
		} catch (TaroUnexpectedException e) {
			mErrors.add(e.getResponseError());
		}
	}
	
	/**
	 * Same pattern as scoring: only survey ids not yet recorded in FormsMetadataDAO are requested.
	 * Response errors are recorded, a null body saves nothing, and the ids are recorded only after
	 * the metadata is saved.
	 */
	private void downloadFormsMetadata() {
		List<String> surveysVersionsIds;
		try {
			surveysVersionsIds = getSurveysVersionsIdsListForFormsMetadata();
			if (!surveysVersionsIds.isEmpty()) {
				mTaroLogger.logAction(mTag, "There are surveys that have not been checked if have metadata.");

				Response<FormsMetadataResponse> response = mFormsMetadataNetService.downloadFormsMetadata(surveysVersionsIds);

				if (response.hasErrors()) {
					mErrors.add(response.getResponseError());

				} else if (response.get() != null) {
					FormsMetadata formsMetadata = response.get().getFormsMetadata();

					FormsMetadataDAO formsMetadataDAO = new FormsMetadataDAO();
					formsMetadataDAO.saveFormsMetadata(formsMetadata);
					formsMetadataDAO.saveSurveyVersionsUsedInRequest(surveysVersionsIds);
				}
			} else
				mTaroLogger.logAction(mTag, "No surveys to be checked if have metadata.");

		} catch (WebAuthorizationException e) {
			handleAuthenticationFailure();
		} catch (WebOperationException e) {
			mErrors.add(new TaroUnexpectedException(e).getResponseError());
		} catch (TaroUnexpectedException e) {
			mErrors.add(e.getResponseError());
		}

	}

	/**
	 * Flattens the response into the private lists. For example, one job with two tasks, one of
	 * them a resource task carrying three mappings, adds 1 job item, 2 task items, 1 resource
	 * model and 3 mappings, plus the rows of that job's hierarchy matrix. A null response adds
	 * nothing.
	 */
	private void getDataFromResponse(JobGetResponse jobGetResponse) {

		if (jobGetResponse != null) {

			for (Metadata data : jobGetResponse.getMetadata()) {
				mMetadata.add(data);
			}

			for (ResponseInstance instance : jobGetResponse.getInstances()) {
				mInstances.add(instance);
			}

			for (JobTemplate jobTemplate : jobGetResponse.getJobTemplates()) {
				mJobItems.add(jobTemplate.toDto());

				for (TaskTemplate taskTemplate : jobTemplate.getTaskTemplates()) {
					TaskItemDto taskItem = taskTemplate.toDto(jobTemplate
							.getJobTemplateId());
					mTaskItems.add(taskItem);

					// A resource model is built only for resource tasks, keyed by the task
					// template id so media can be linked back to its task.
					if (taskItem.isResourceTask()) {
						ResourceModel resourceModel = new ResourceModel(
								taskTemplate.getResourceId(),
								taskTemplate.getResourceTitle(),
								taskTemplate.getResourceVersion(),
								taskTemplate.getTaskTemplateId());
						mResourcesMetadataList.add(resourceModel);
					}

					for (Mapping mapping : taskTemplate.getMappings()) {
						// Mutates the mapping objects from the response so each saved mapping
						// carries the id of the task template it came from.
						mapping.setTaskId(taskTemplate.getTaskTemplateId());
						mMappingItems.add(mapping);
					}
				}

				mHierarchiesItems
						.addAll(HierarchyDao
								.convertIntoHierarchyLevelMatrix(
										jobTemplate.getJobTemplateId(),
										jobTemplate.getHierarchy()));

			}
			// Called only inside the null check, so getRemovedObjects is never called on a null
			// response.
			handleRemovedObjectsField(jobGetResponse);
		}
	}

	/**
	 * Names are copied only when the list is present and non-empty; saveJobsData deletes the
	 * tables for these names.
	 */
	private void handleRemovedObjectsField(JobGetResponse jobGetResponse) {
		if (jobGetResponse.getRemovedObjects() != null && !jobGetResponse.getRemovedObjects().isEmpty()) {
			mObjectsNamesToBeDeleted.addAll(jobGetResponse.getRemovedObjects());
		}
	}

	/**
	 * Looks for collect tasks having a null form id, records a null form id
	 * error for each of them and assigns them a blank form id.
	 * 
	 * @param taskItems
	 *            A list of all tasks.
	 */
	private void validateFormsForCollectTask(List<TaskItemDto> taskItems) {
		// All null form id errors from one call are grouped into a single ResponseError, so
		// mErrors grows by at most one entry here.
		List<org.aldevan.taro.model.errors.Error> errors = new ArrayList<org.aldevan.taro.model.errors.Error>();

		for (TaskItemDto taskItem : taskItems) {
			if (taskItem.isCollectTask() && taskItem.getFormId() == null) {
				errors.add(org.aldevan.taro.model.errors.Error
						.createNullFormIdError(taskItem.getJobId()));
				taskItem.setFormId(" ");
			}
		}

		if (!errors.isEmpty()) {
			mErrors.add(new ResponseError(errors));
		}
	}

	/**
	 * Sends a message whose what field is 5 through the thread's sendMessage.
	 */
	protected void sendDisableCancelProcessMessage() {
		Message message = new Message();
		message.what = 5;
		sendMessage(message);
	}

	/**
	 * Shared by every operation on WebAuthorizationException: the flag is set before interrupt so
	 * the result bundle records why the sync stopped.
	 */
	protected void handleAuthenticationFailure() {
		mProcessResultBundle.setAuthenticationError();
		interrupt();
	}

	/**
	 * Returns the first ResponseError in mErrors holding any Error whose code equals errorCode, or
	 * null if none does; errorCode must not be null, because equals is called on it.
	 */
	protected ResponseError lookForErrorByErrorCode(final String errorCode) {
		return Iterables.tryFind(mErrors, new Predicate<ResponseError>() {

			@Override
			public boolean apply(ResponseError input) {
				return Iterables.any(input.getErrors(),
						new Predicate<org.aldevan.taro.model.errors.Error>() {

							@Override
							public boolean apply(
									org.aldevan.taro.model.errors.Error input) {
								return errorCode.equals(input.getErrorCode());
							}
						});
			}
		}).orNull();
	}

	/**
	 * Survey ids from FormsDao minus those ScoringDAO already has; for example [A, B, C] minus [B]
	 * gives [A, C]. removeAll drops every copy of a matching id.
	 */
	private List<String> getSurveysVersionsIdsListForScoring() {
	
		List<String> surveysIDs = new ArrayList<String>();
		surveysIDs.addAll(new FormsDao().getSurveyIDList());
		
		surveysIDs.removeAll(new ScoringDAO().getSurveysVersions());
		return surveysIDs;
	}
	
	
	/**
	 * Same set difference as for scoring, but against the survey version ids FormsMetadataDAO has
	 * recorded.
	 */
	private List<String> getSurveysVersionsIdsListForFormsMetadata() {

		List<String> surveysIDs = new ArrayList<String>();
		surveysIDs.addAll(new FormsDao().getSurveyIDList());

		surveysIDs.removeAll(new FormsMetadataDAO().getSurveysVersionsIds());
		return surveysIDs;
	}

}
