/*
 * Serializes one object to JSON and stores it as an encrypted file in the logs directory, meant to
 * run off the caller's thread through TaroLogger.runLogOperationInTheBackground. The constructor
 * captures the object, its runtime class and the app logger. run writes the JSON to a plain file
 * next to the target path, hands both files to the encryptor, then deletes the plain file whatever
 * happened.
 */
package org.aldevan.taro.application.logs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;

import org.aldevan.taro.application.Directory;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.model.responses.DrillDown;
import org.aldevan.taro.network.DrillDownSerializer;
import org.aldevan.taro.utilities.FileUtils;
import org.syterio.taro.commons.security.Security;

/**
 * Redact JSON data and store into file
 *
 */
public class JsonLogRedactionOperation implements Runnable{

	private static final String TAG = JsonLogRedactionOperation.class.getSimpleName();

	private final Class mTargetType;
	private final Object mFromJson;
    private final TaroLogger mTaroLogger;

	public JsonLogRedactionOperation(Object fromJson){
		// fromJson must be non-null because getClass is called on it; the runtime class is passed
		// to Gson so the concrete type is serialized rather than a declared supertype.
		mTargetType = fromJson.getClass();
		mFromJson = fromJson;

        mTaroLogger = Taro.getInstance().getTaroLogger();
    }

	public void run(){
		// Only fields marked with Gson's Expose annotation are written, and DrillDown values go
		// through the custom serializer.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().
				registerTypeAdapter(DrillDown.class, new DrillDownSerializer()).create();
		String logFilePath = FileUtils.generateFileName(Directory.getInstance().getLogsPath(), new Date(), "_log_dump.txt", true);
		String plainLogFilePath = logFilePath + "_";
		File logsDir = new File(Directory.getInstance().getLogsPath()),
                plainLogFile = new File(plainLogFilePath),
                logFile = new File(logFilePath);
		logsDir.mkdirs();
		try{
			plainLogFile.createNewFile();
			Writer filWriter = new FileWriter(plainLogFile);
			JsonWriter jsonWriter = new JsonWriter(filWriter);
			try {
				gson.toJson(mFromJson, mTargetType, jsonWriter);
			} finally {
				jsonWriter.close();
			}

			logFile.createNewFile();
            Security.getInstance().getEncryptor().encryptFile(logFile, plainLogFile, false);
		}
		catch(IOException e){
			mTaroLogger.logException(TAG, e);
		}
		finally {
			// Delete non-encrypted file
			plainLogFile.delete();
		}
	}

}
