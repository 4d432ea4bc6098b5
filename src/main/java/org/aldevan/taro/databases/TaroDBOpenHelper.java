/*
 * Creates all eight database helpers together the first time getInstance is called, then hands out
 * those same objects through plain getters, so code asking twice for a helper gets one object. The
 * helpers are never replaced or closed here; they stay reachable for as long as sInstance holds
 * this object.
 */
package org.aldevan.taro.databases;

import android.content.Context;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.SQLhelpers.IndicatorSQLiteHelper;
import org.aldevan.taro.databases.SQLhelpers.JobTemplatesSQLiteHelper;
import org.aldevan.taro.databases.SQLhelpers.MediaResourcesSQLiteHelper;
import org.aldevan.taro.databases.SQLhelpers.SubmissionSQLiteHelper;
import org.aldevan.taro.databases.SQLhelpers.TargetSQLiteHelper;
import org.aldevan.taro.databases.SQLhelpers.TaroLogsSQLiteHelper;
import org.aldevan.taro.forms.database.FormsMetadataSQLiteHelper;
import org.aldevan.taro.scoring.databases.ScoringSQLiteHelper;

/**
 * Holds one open helper per app database, so that every DAO shares the same connection to a
 * file. Built on first use over the Taro application context.
 */
public final class TaroDBOpenHelper {

    /**
     * Null until the first getInstance call and never reset afterwards.
     */
    private static TaroDBOpenHelper sInstance;

    private final JobTemplatesSQLiteHelper mJobTemplatesSQLiteHelper;
    private final TargetSQLiteHelper mTargetSQLiteHelper;
    private final IndicatorSQLiteHelper mIndicatorSQLiteHelper;
    private final SubmissionSQLiteHelper mSubmissionSQLiteHelper;
    private final FormsMetadataSQLiteHelper mFormsMetadataSQLiteHelper;
    private final ScoringSQLiteHelper mScoringSQLiteHelper;
    private final TaroLogsSQLiteHelper mTaroLogsSQLiteHelper;
    private final MediaResourcesSQLiteHelper mMediaResourcesSQLiteHelper;

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private TaroDBOpenHelper(Context context) {
        // Constructing a helper opens nothing; each file is opened, created or upgraded on the
        // first getWritableDatabase or getReadableDatabase call.
        mJobTemplatesSQLiteHelper = new JobTemplatesSQLiteHelper(context);
        mTargetSQLiteHelper = new TargetSQLiteHelper(context);
        mIndicatorSQLiteHelper = new IndicatorSQLiteHelper(context);
        mSubmissionSQLiteHelper = new SubmissionSQLiteHelper(context);
        mFormsMetadataSQLiteHelper = new FormsMetadataSQLiteHelper(context);
        mScoringSQLiteHelper = new ScoringSQLiteHelper(context);
        mTaroLogsSQLiteHelper = new TaroLogsSQLiteHelper(context);
        mMediaResourcesSQLiteHelper = new MediaResourcesSQLiteHelper(context);
    }

    /**
     * Synchronized, so two threads arriving together on first use still build a single instance;
     * later calls only take the lock and return it.
     */
    public static synchronized TaroDBOpenHelper getInstance() {
        if (sInstance == null) {
            // Taro.getInstance() is read only here, on the first call; the helpers keep the
            // context it gives then.
            sInstance = new TaroDBOpenHelper(Taro.getInstance());
        }
        return sInstance;
    }

    /**
     * Each getter returns the final field set in the constructor, the same object on every call.
     */
    public JobTemplatesSQLiteHelper getJobTemplatesSQLiteHelper() {
        return mJobTemplatesSQLiteHelper;
    }

    public TargetSQLiteHelper getTargetSQLiteHelper() {
        return mTargetSQLiteHelper;
    }

    public IndicatorSQLiteHelper getIndicatorSQLiteHelper() {
        return mIndicatorSQLiteHelper;
    }

    public SubmissionSQLiteHelper getSubmissionSQLiteHelper() {
        return mSubmissionSQLiteHelper;
    }

    public FormsMetadataSQLiteHelper getFormsMetadataSQLiteHelper() {
        return mFormsMetadataSQLiteHelper;
    }

    public ScoringSQLiteHelper getScoringSQLiteHelper() {
        return mScoringSQLiteHelper;
    }

    public TaroLogsSQLiteHelper getTaroLogsSQLiteHelper() {
        return mTaroLogsSQLiteHelper;
    }

    public MediaResourcesSQLiteHelper getMediaResourcesSQLiteHelper() {
        return mMediaResourcesSQLiteHelper;
    }
}
