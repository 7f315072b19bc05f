/*
 * Holds everything one download target needs: paths for the final file, a temporary file and a
 * temporary remote checksum file, plus the URL, task name, directory, monitor flag, HTTP client
 * and connection type. Four public factories choose between the file monitor on or off and between
 * JAVA with no client or JETTY with a client that must be given. Each factory hands off to
 * getRestartTask, which creates the directory and stores the directory and monitor flag in the
 * global HttpConfig. It then derives every name from the decoded filename. The fields never change
 * after construction, and the package-private getters expose them.
 */
package com.prinetix.common.http;

import com.prinetix.common.FileNIO;
import com.prinetix.common.Utils;

import java.nio.file.Path;
import java.util.Objects;

import org.eclipse.jetty.client.HttpClient;

public final class RestartTask {

    private final Path filenamePath;
    private final Path tmpFilenamePath;
    private final Path tmpRemoteChecksumFilenamePath;

    private final String taskName;
    private final String directory;
    private final String urlString;

    private final String filePathname;
    private final String tmpFilePathname;
    private final String localShaFilename;
    private final String tmpRemoteChecksumFilename;

    /**
     * True from the quietMonitor factories and false from the progressIndicator factories.
     */
    private final boolean fileMonitor;

    /**
     * Null for the JAVA factories. The JETTY factories reject null before building anything.
     */
    private final HttpClient httpClient;

    private final HttpConnType httpConnType;



    /**
     * Stores the values as given, without any checks. The factories supply the derived paths and
     * names.
     */
    public RestartTask(boolean fileMonitor, Path filenamePath, Path tmpFilenamePath,
                       Path tmpRemoteChecksumFilenamePath, String taskName,
                       String directory, String urlString, String filePathname,
                       String tmpFilePathname, String localShaFilename,
                       String tmpRemoteChecksumFilename, HttpClient httpClient,
                       HttpConnType httpConnType) {

        this.taskName = taskName;
        this.directory = directory;
        this.urlString = urlString;
        this.filePathname = filePathname;
        this.tmpFilePathname = tmpFilePathname;
        this.localShaFilename= localShaFilename;
        this.tmpRemoteChecksumFilename = tmpRemoteChecksumFilename;
        this.filenamePath = filenamePath;
        this.tmpFilenamePath = tmpFilenamePath;
        this.tmpRemoteChecksumFilenamePath = tmpRemoteChecksumFilenamePath;

        this.fileMonitor = fileMonitor;

        this.httpClient = httpClient;

        this.httpConnType = httpConnType;
    }

    HttpClient getHttpClient(){
        return httpClient;
    }

    String getDirectory(){
        return directory;
    }

    boolean getFileMonitor(){
        return fileMonitor;
    }

    HttpConnType getHttpConnType(){
        return httpConnType;
    }

    Path getFilenamePath(){
        return filenamePath;
    }

    Path getTmpFilenamePath(){
        return tmpFilenamePath;
    }

    Path getTmpRemoteChecksumFilenamePath(){
        return tmpRemoteChecksumFilenamePath;
    }

    String getTaskName(){
        return taskName;
    }

    String getUrlString(){
        return urlString;
    }

    String getFilePathname(){
        return filePathname;
    }

    String getTmpFilePathname(){
        return tmpFilePathname;
    }

    String getLocalShaFilename(){
        return localShaFilename;
    }

    String getTmpRemoteChecksumFilename() {
        return tmpRemoteChecksumFilename;
    }


    /**
     * Monitor on, JAVA connection, and no task name or client.
     */
    public static RestartTask quietMonitor(String filename, String directory, String urlString) {
        boolean ENABLE_FILE_MONITOR = true;
        var httpConnType = HttpConnType.JAVA;

        return getRestartTask(ENABLE_FILE_MONITOR, filename, directory, urlString, null, null, httpConnType);
    }

    public static RestartTask quietMonitor(String filename, String directory, String urlString, HttpClient httpClient) {
        // Throws NullPointerException with this message before the directory is created or
        // HttpConfig is touched.
        Objects.requireNonNull(httpClient, "HttpClient can not be null.");

        boolean ENABLE_FILE_MONITOR = true;
        var httpConnType = HttpConnType.JETTY;

        return getRestartTask(ENABLE_FILE_MONITOR, filename, directory, urlString, null, httpClient, httpConnType);
    }

    /**
     * Monitor off and JETTY connection. The task name is kept, whereas the quietMonitor factories
     * pass null.
     */
    public static RestartTask progressIndicator(String filename, String directory, String urlString, String taskName, HttpClient httpClient) {
        Objects.requireNonNull(httpClient, "HttpClient can not be null.");

        var httpConnType = HttpConnType.JETTY;
        boolean ENABLE_FILE_MONITOR = false;

        return getRestartTask(ENABLE_FILE_MONITOR, filename, directory, urlString, taskName, httpClient, httpConnType);
    }

    public static RestartTask progressIndicator(String filename, String directory, String urlString, String taskName) {
        var httpConnType = HttpConnType.JAVA;
        boolean ENABLE_FILE_MONITOR = false;

        return getRestartTask(ENABLE_FILE_MONITOR, filename, directory, urlString, taskName, null, httpConnType);
    }

    private static RestartTask getRestartTask(boolean fileMonitor, String filename, String directory, String urlString,
                                              String taskName, HttpClient httpClient, HttpConnType httpConnType) {

        // Every factory call runs this step and the HttpConfig updates below. The most recent call
        // therefore decides the shared directory and monitor flag.
        FileNIO.createDirectory(directory);

        // The adjusted directory is what HttpConfig stores and what the concatenations below use
        // as a prefix.
        directory = Util.addDirectorySeparator(directory);

        HttpConfig.getInstance().setDirectory(directory);
        HttpConfig.getInstance().setFileMonitor(fileMonitor);

        // Only this name and the remote checksum name get the directory prefix. The temporary name
        // below is built from the decoded filename alone.
        var absoluteFilepathname = directory + Utils.getDecodedString(filename);
        var tmpFilepathname = Util.getTmpFilename(Utils.getDecodedString(filename));
        // The local checksum name comes from the full absolute path, not from the bare filename.
        var localShaFilename = Util.getShaFilename(absoluteFilepathname);
        var tmpRemoteChecksumFilename = directory + Util.getTmpShaFilename(Utils.getDecodedString(filename));

        var filenamePath = Util.getPathFilepathname(absoluteFilepathname);
        var tmpFilenamePath = Util.getPathFilepathname(tmpFilepathname);
        var tmpRemoteChecksumFilenamePath = Util.getPathFilepathname(tmpRemoteChecksumFilename);

        // filePathname receives the raw filename as passed in, while the paths hold the decoded
        // form.
        return new RestartTask(fileMonitor,
                filenamePath,
                tmpFilenamePath,
                tmpRemoteChecksumFilenamePath,
                taskName,
                directory,
                urlString,
                filename,
                tmpFilepathname,
                localShaFilename,
                tmpRemoteChecksumFilename,
                httpClient,
                httpConnType);
    }
}
