/*
 * Copies the data tree into a new temporary folder and serves it, so each test gets its own
 * editable files and its own record of posts. before, run by JUnit or by start, sets the state
 * that getUrl, file and posted read, so it must run first. stop ends the server.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * Test support: the server stand-in on a free port of localhost, over a fresh temporary copy of
 * stubs/server/data (found from the working directory, the project root under Maven). As a JUnit
 * {@code @Rule} it starts before each test and stops after it; {@link #start()} starts one by hand.
 */
public final class TestServer extends ExternalResource {

    private TaroServerStandIn mStandIn;
    private File mDataDir;

    /**
     * Meant for use outside a rule: the caller must call stop itself, because JUnit never calls
     * after for a server made this way.
     */
    public static TestServer start() throws IOException {
        TestServer server = new TestServer();
        server.before();
        return server;
    }

    @Override
    protected void before() throws IOException {
        final Path source = new File("stubs/server/data").toPath();
        final Path target = Files.createTempDirectory("taro-server");
        // Files.walk lists each folder before its contents, so copying a folder first creates it
        // empty and its files can then be copied into it.
        for (Path path : (Iterable<Path>) Files.walk(source)::iterator) {
            // The root is skipped because createTempDirectory has already made the target.
            if (!path.equals(source)) {
                // Resolving by the relative path's string keeps this working even if the source
                // and the temporary folder are on different file systems.
                Files.copy(path, target.resolve(source.relativize(path).toString()));
            }
        }
        mDataDir = target.toFile();
        // Port 0 lets the system pick a free port; getUrl reports the one picked.
        mStandIn = TaroServerStandIn.start(0, mDataDir);
    }

    @Override
    protected void after() {
        stop();
    }

    public String getUrl() {
        return mStandIn.getUrl();
    }

    /** A file of the data folder, to change or delete between calls. */
    public File file(String name) {
        return new File(mDataDir, name);
    }

    /**
     * What was posted to an endpoint ("jobs", "oauth2-token", "surveysubmission"...), in order:
     * each one's headers ("Name: value" lines), then its body.
     */
    public List<String> posted(String endpoint) throws IOException {
        // list returns null when there is no posted folder, and the sort then throws
        // NullPointerException.
        String[] names = file("posted").list();
        // Names start with a four-digit sequence, so sorting by name gives posting order.
        Arrays.sort(names);
        List<String> posts = new ArrayList<String>();
        for (String name : names) {
            // For endpoint jobs this matches 0003-jobs.body and 0004-jobs-2.body but not
            // 0005-jobsx.body.
            if (name.matches("\\d{4}-" + endpoint + "(-[^.]*)?\\.body")) {
                String prefix = name.substring(0, name.length() - ".body".length());
                // Each body needs a .headers file with the same prefix, or readAllBytes throws
                // NoSuchFileException.
                posts.add(new String(Files.readAllBytes(file("posted/" + prefix + ".headers").toPath()), "UTF-8")
                        + new String(Files.readAllBytes(file("posted/" + name).toPath()), "UTF-8"));
            }
        }
        return posts;
    }

    public void stop() {
        mStandIn.stop();
    }
}
