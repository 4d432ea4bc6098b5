/*
 * Tests what the sync keeps for each form, running under Robolectric. Each test writes its input
 * through a DAO's save method, mostly from JSON parsed by JsonUtils.getObj, and then checks the
 * DAO's query methods. The first test links jobs saved by SyncedData to FormsDao. A form named by
 * a published Collect Data task counts as needed until its encrypted XML file has been parsed and
 * its metadata saved. The FormsMetadataDAO tests cover question metadata and which cascading
 * select ids still need a download, and the ScoringDAO test covers scoring read back per survey
 * version.
 */
package org.aldevan.taro.forms.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dao.JobsDao;
import org.aldevan.taro.dao.SyncedData;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.dtos.FormMetadataDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.forms.model.Form;
import org.aldevan.taro.forms.model.domain.QuestionMetadata;
import org.aldevan.taro.forms.model.response.FormsMetadata;
import org.aldevan.taro.scoring.dao.ScoringDAO;
import org.aldevan.taro.scoring.model.ScoreValue;
import org.aldevan.taro.scoring.model.ScoringGetResponse;
import org.aldevan.taro.scoring.model.ScoringGroup;
import org.aldevan.taro.scoring.model.SurveyVersion;
import org.aldevan.taro.utilities.JsonUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.utilities.FileUtils;
import org.robolectric.RobolectricTestRunner;
import org.syterio.taro.commons.security.Security;

/**
 * What the sync stores per form: the downloaded form, its questions' metadata, the cascading
 * selects it needs and its scoring data.
 */
@RunWith(RobolectricTestRunner.class)
public class FormDataStorageTest {

    @Test
    public void aDownloadedFormIsStoredAndNotAskedForAgain() throws Exception {
        // One published job with a single Collect Data task template that names form SVF, version
        // 1; the tasks read back from it are the input for getFormsFromCollectDataTasks.
        SyncedData.saveJobs("[{id:'JF', name:'Census', status:'Published', taskTemplates:["
                + "{id:'TF', name:'Census', type:'Collect Data', position:1, formId:'SVF', formTitle:'Census', formVersion:1}]}]");
        List<TaskItemDto> tasks = new TasksDao().getTaskTemplatesForJobs(new JobsDao().getPublishedJobTemplatesList());
        FormsDao formsDao = new FormsDao();
        // Built from the same id, title and version that the task template names, so it can be
        // found in the returned collection.
        Form census = new Form("SVF", "Census", 1);
        // No form file exists yet, so the task's form is reported as one to fetch.
        assertTrue(formsDao.getFormsFromCollectDataTasks(tasks).contains(census));

        File formFile = new File(Collect.FORMS_PATH, "census.xml");
        // The form is written through the app's encryptor, so the file on disk has the same form
        // that parseXML below reads back.
        OutputStream out = Security.getInstance().getEncryptor().getEncryptedFileOutputStream(formFile);
        // A minimal XForm whose data element carries id SVF and version 1, the same values as the
        // task's formId and formVersion.
        out.write(("<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'><h:head>"
                + "<h:title>Census</h:title><model><instance><data id='SVF' version='1'/></instance></model>"
                + "</h:head><h:body/></h:html>").getBytes("UTF-8"));
        // The stream must be closed before the next line parses the file, so that every written
        // byte is in it.
        out.close();
        // The metadata parsed from the file is saved together with the file's path.
        formsDao.saveFormMetadata(FormMetadataDto.fromFormInfoMap(FileUtils.parseXML(formFile), formFile.getPath()));

        // Once the metadata is saved, the same task no longer yields the form as one to fetch, and
        // its id appears in the survey id list.
        assertFalse(formsDao.getFormsFromCollectDataTasks(tasks).contains(census));
        assertTrue(formsDao.getSurveyIDList().contains("SVF"));
    }

    @Test
    public void formsMetadataWithQuestionValidationsIsReadBack() {
        FormsMetadataDAO dao = new FormsMetadataDAO();
        // Question q1 carries a print flag, a regex, flags and a cascading select id, while q2 has
        // only the basic fields, so the asserts below also show the values missing fields read
        // back as.
        dao.saveFormsMetadata(JsonUtils.getObj("{surveyVersions:[{surveyVersionId:'SVM', questions:["
                + "{questionId:'q1', name:'age', position:1, print:true, validation:'^[0-9]+$', validationFlags:'i',"
                + " cascadingSelectId:'CS1'}, {questionId:'q2', name:'note', position:2}]}]}", FormsMetadata.class));
        // Marks SVM as a version used in a request; getSurveysVersionsIds is checked to contain
        // it.
        dao.saveSurveyVersionsUsedInRequest(Collections.singletonList("SVM"));

        List<QuestionMetadata> questions = dao.getSurveyVersionMetadata("SVM").getQuestionsMetadata();
        assertEquals(2, questions.size());
        // The order of the questions read back is not asserted, so each question is picked by its
        // id rather than by index.
        QuestionMetadata age = questions.get(0).getId().equals("q1") ? questions.get(0) : questions.get(1);
        QuestionMetadata note = age == questions.get(0) ? questions.get(1) : questions.get(0);
        assertTrue(age.isPrint());
        assertEquals("^[0-9]+$", age.getValidation().getRegex());
        assertEquals("i", age.getValidation().getFlags());
        // q2 was saved without validation or cascading select, so hasValidation is false and the
        // id reads back as null.
        assertFalse(note.hasValidation());
        assertNull(note.getCascadingSelectId());
        assertTrue(dao.getSurveysVersionsIds().contains("SVM"));
        // The cascading select ids for a form come from its questions: only q1 names one, CS1.
        assertEquals(Collections.singleton("CS1"), dao.getCascadingSelectIdsForFormId("SVM"));
    }

    @Test
    public void cascadingSelectsAreDownloadedOnlyForPublishedJobsAndMissingFiles() throws Exception {
        // Two jobs: JP is published and uses SVP, JD is a draft and uses SVD.
        SyncedData.saveJobs("[{id:'JP', name:'Pub', status:'Published', taskTemplates:["
                + "{id:'TP', name:'A', type:'Collect Data', position:1, formId:'SVP'}]},"
                + "{id:'JD', name:'Draft', status:'Draft', taskTemplates:[{id:'TD', name:'B', type:'Collect Data', position:1, formId:'SVD'}]}]");
        FormsMetadataDAO dao = new FormsMetadataDAO();
        // SVP's questions need CSP and CSE, and SVD's question needs CSD.
        dao.saveFormsMetadata(JsonUtils.getObj("{surveyVersions:[{surveyVersionId:'SVP', questions:["
                + "{questionId:'p1', name:'district', cascadingSelectId:'CSP'}, {questionId:'p2', name:'village', cascadingSelectId:'CSE'}]},"
                + "{surveyVersionId:'SVD', questions:[{questionId:'d1', name:'farm', cascadingSelectId:'CSD'}]}]}", FormsMetadata.class));
        new File(Collect.CASCADING_SELECTS_PATH).mkdirs();
        // CSE.csv is placed in the cascading selects folder beforehand. createNewFile returns true
        // only when it makes a new file, so this also fails if a file was left over.
        assertTrue(new File(Collect.CASCADING_SELECTS_PATH, "CSE.csv").createNewFile());

        // Only CSP is expected: CSD belongs to a draft job's form, and CSE is already on disk.
        Set<String> toDownload = dao.getCascadingSelectIdsForDownload();
        assertTrue(toDownload.contains("CSP"));
        assertFalse(toDownload.contains("CSD"));
        assertFalse(toDownload.contains("CSE"));
    }

    @Test
    public void scoringDataIsReadBackPerSurveyVersion() {
        // One survey version, SVS, with printing on and one PPI group holding a single score value
        // 5 for option "Yes" of question "Has roof" at position 3.
        ScoringGetResponse response = JsonUtils.getObj("{scoring:[{surveyVersionId:'SVS', isPrintingEnabled:true,"
                + " scoringGroups:[{id:'G1', caption:'Poverty', isPPI:true, createdDate:'2015-01-01', scoreValues:["
                + " {id:'V1', value:5, option:{id:'O1', name:'Yes', question:{id:'Q1', name:'Has roof', position:3,"
                + " sectionPosition:1}}}]}]}]}", ScoringGetResponse.class);
        ScoringDAO dao = new ScoringDAO();
        dao.saveScoringGroup(response);
        // SVN is listed as requested but has no entry in the response; it is still recorded as a
        // survey version.
        dao.saveSurveysVersionsUsedForRequest(Arrays.asList("SVS", "SVN"), response);

        SurveyVersion scored = dao.getSurveyVersionScoringData("SVS");
        assertTrue(scored.isPrintingEnabled());
        ScoringGroup group = scored.getScoringGroups().get(0);
        assertTrue(group.isPPI());
        assertEquals("Poverty", group.getCaption());
        ScoreValue value = group.getScoreValues().get(0);
        assertEquals(5, value.getValue());
        assertEquals("Yes", value.getOption().getName());
        assertEquals("Has roof", value.getOption().getQuestion().getQuestionName());
        assertEquals(3, value.getOption().getQuestion().getPosition());

        // A version that was requested without scoring data reads back with printing off and an
        // empty group list, not as null.
        SurveyVersion unscored = dao.getSurveyVersionScoringData("SVN");
        assertFalse(unscored.isPrintingEnabled());
        assertTrue(unscored.getScoringGroups().isEmpty());
        assertTrue(dao.getSurveysVersions().containsAll(Arrays.asList("SVS", "SVN")));
    }
}
