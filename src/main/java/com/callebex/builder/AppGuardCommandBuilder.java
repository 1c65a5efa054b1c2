/*
 * Drives a remote protection service from the command line. The constructor loads a cert key and a
 * license key from a properties singleton. Each server operation builds a parameter map that
 * starts with those keys and posts it through the Sender singleton to a /cli endpoint. The build
 * path uploads an APK or AAB, receives a queue id, polls until the status is SUCCESS or FAIL, and
 * then optionally downloads the result. The manifest and DLL paths write the response body to an
 * output file and then swap it into place over the input, keeping a .bak copy. The static archive
 * check works locally with no network call.
 */
package com.callebex.builder;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.callebex.builder.common.AppGuardProperties;
import com.callebex.builder.common.BuildResponse;
import com.callebex.builder.common.ModuleList;
import com.callebex.builder.exception.AppGuardBuilderException;
import com.callebex.builder.sender.Sender;
import com.callebex.builder.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Holds the two credentials that the server calls here send as cert and key; an instance exists
 * only if both passed the constructor's checks.
 */
public class AppGuardCommandBuilder {
    private String mCertKey;
    private String mLicenseKey;

    private final static String VERSION = "1.3.8";

    static String getVersion() {
        return VERSION;
    }

    /**
     * getInstance runs before any getKey call, and its return value is discarded; propFile is null
     * when Main received no -p option.
     */
    public AppGuardCommandBuilder(String propFile) throws AppGuardBuilderException {
        AppGuardProperties.getInstance(propFile);

        mCertKey = AppGuardProperties.getKey( "certKey");
        mLicenseKey = AppGuardProperties.getKey( "licenseKey");

        // A key that is empty or only whitespace is rejected, e.g. "  " fails the trimmed-length
        // test.
        if(mCertKey.isEmpty() || mCertKey.trim().length() <= 0) {
            throw new AppGuardBuilderException("Please check certKey in appguard.properties.");
        }
        if(mLicenseKey.isEmpty() || mLicenseKey.trim().length() <= 0) {
            throw new AppGuardBuilderException("Please check LicenseKey in appguard.properties.");
        }
    }

    /**
     * Asks the server to delete this account's uploaded android files; the response is neither
     * read nor closed here.
     */
    public void deleteAllServerList() throws AppGuardBuilderException {
        Map<String, Object> params = new HashMap<>();
        params.put("cert", mCertKey);
        params.put("key", mLicenseKey);
        params.put("platform", "android");

        Sender.getInstance().post("/cli/deleteFile", params,false, false);
    }

    /**
     * Uploads the DLL and writes the returned bytes to outFilePath; saveFile then moves the
     * original to .bak and renames the output onto the input's path.
     */
    public void encryptDll(String inFilePath, String outFilePath) throws  AppGuardBuilderException {
        Response response;

        File tempFile = new File(inFilePath);
        Map<String, Object> params = new HashMap<>();

        if(!tempFile.exists()) {
            throw new AppGuardBuilderException("File not found : " + inFilePath);
        }

        File inFile = new File(tempFile.getAbsolutePath());
        params.put("cert", mCertKey);
        params.put("key", mLicenseKey);
        params.put("dllFile", new File(inFilePath));

        if(outFilePath == null || outFilePath.isEmpty()) {
            // The default name drops the last four characters, a dot and a three-letter extension,
            // e.g. /libs/game.dll becomes /libs/game_new.dll.
            String fileName = inFile.getName().substring(0, inFile.getName().length() - 4);
            outFilePath = inFile.getParent() + File.separator + fileName + "_new" + ".dll";
        }

        response = Sender.getInstance().post("/cli/encryptFile", params,false, false);
        try {
            Path path = Paths.get(outFilePath);
            // REPLACE_EXISTING lets a rerun overwrite an earlier output; any exception here,
            // including one from a null body, is wrapped in the builder exception.
            Files.copy(response.body().byteStream(), path, StandardCopyOption.REPLACE_EXISTING);
            response.body().close();
            saveFile(inFile, path.toFile());
        }catch (Exception e) {
            throw new AppGuardBuilderException(e);
        }
    }

    /**
     * Expects a JSON object whose "public" and "private" arrays hold strings, and copies each
     * element in order into the matching list of a new ModuleList.
     */
    public ModuleList getModuleList() throws AppGuardBuilderException {
        ModuleList moduleList = new ModuleList();
        ResponseBody responseBody;

        Map<String, Object> params = new HashMap<>();
        params.put("cert", mCertKey);
        params.put("key", mLicenseKey);

        try {
            responseBody = Sender.getInstance().post("/cli/versionlist", params,false, false).body();

            JsonObject jsonObject = new JsonParser().parse(responseBody.string()).getAsJsonObject();
            JsonArray jsonPublicArray = jsonObject.getAsJsonArray("public");
            JsonArray jsonPrivateArray = jsonObject.getAsJsonArray("private");

            for (int i = 0; i < jsonPublicArray.size(); i++) {
                moduleList.getPublic_module().add(jsonPublicArray.get(i).getAsString());
            }

            for (int i = 0; i < jsonPrivateArray.size(); i++) {
                moduleList.getPrivate_module().add(jsonPrivateArray.get(i).getAsString());
            }
        } catch (IOException e) {
            throw new AppGuardBuilderException(e);
        }

        return moduleList;
    }

    /**
     *
     * @param inFilePath
     * @return apk AppGuard 적용 여부
     *
     */
    public static boolean checkHasAppGuarded(String inFilePath) throws AppGuardBuilderException {
        boolean result = false;
        File apkFile = new File(inFilePath);
        if(!apkFile.exists()) {
            throw new AppGuardBuilderException("Can not found file : " + inFilePath);
        }
        try {
            ZipFile zipFile = new ZipFile(apkFile);
            // Only the path's extension picks the entry to look for: APKs keep assets at the root,
            // AABs under the base module folder, and any other extension yields false even for a
            // valid zip.
            if (inFilePath.endsWith(".apk")) {
                ZipEntry entry = zipFile.getEntry("assets/appguard/sign.mf");
                if (entry != null) {
                    result = true;
                }
            } else if (inFilePath.endsWith(".aab")) {
                ZipEntry entry = zipFile.getEntry("base/assets/appguard/sign.mf");
                if(entry != null) {
                    result = true;
                }
            }
            zipFile.close();
        } catch (IOException e) {
            throw new AppGuardBuilderException(e);
        }
        return result;
    }

    /**
     * 실제 클라이언트와 통신하는 method
     *
     * @param inFilePath   적용할 대상 apk 혹은 manifest xml의 파일 경로
     */
    public void execute(String inFilePath, String outFilePath, boolean show_progressbar, boolean onlyAppguardingFlag) throws AppGuardBuilderException {
        // build_type from the properties selects the mode: 1 is a queued APK/AAB build, 2 is a
        // synchronous manifest conversion, and 0, the default when the key is empty, or any other
        // value is rejected.
        int build_type = 0;
        String extension;

        if(!AppGuardProperties.getKey("build_type").isEmpty()) {
            build_type = Integer.parseInt(AppGuardProperties.getKey("build_type"));
        }

        File tempFile = new File(inFilePath);
        Map<String, Object> params = new HashMap<>();

        if(!tempFile.exists()) {
            throw new AppGuardBuilderException("File not found : " + inFilePath);
        }

        File inFile = new File(tempFile.getAbsolutePath());

        params.put("cert", mCertKey);
        params.put("key", mLicenseKey);
        params.put("file", new File(inFilePath));

        if(build_type == 1) {
            if((inFilePath.endsWith(".apk") || inFilePath.endsWith("aab")) && Util.isZipFileValid(inFile)) {
                extension = inFilePath.endsWith(".apk") ? ".apk" : ".aab";
            } else {
                throw new AppGuardBuilderException("Invalid file! please input .apk or .aab file.");
            }

            // Every other property is forwarded under its lowercased name, so build_type and
            // manager_country are sent too; the credentials already travel as cert and key.
            Set<Object> keys = AppGuardProperties.getAllKeys();
            for(Object k : keys) {
                if(!k.equals("certKey") && !k.equals("licenseKey")) {
                    String key = ((String)k).toLowerCase();
                    params.put(key , AppGuardProperties.getKey((String) k));
                }
            }

            Response response;
            try {
                response = Sender.getInstance().post("/cli/build", params, show_progressbar, false);

                // The build response body is the queue id, used both for polling and in the
                // download path.
                String queId = response.body().string();

                // Polling sends only que_id; the file and the credentials are dropped from the
                // map.
                params.clear();
                params.put("que_id", queId);

                Gson gson = new Gson();
                // Loops until the status is SUCCESS or FAIL; any other status, e.g. one still in
                // progress, polls again after the wait, with no limit on attempts.
                while (true) {
                    BuildResponse checkResponse = gson.fromJson(checker(params), BuildResponse.class);
                    try {
                        // The wait follows every poll, including the one that returns a final
                        // status, so a finished build still costs one more 1.5-second pause.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    if(checkResponse.getSTATUS().equals("SUCCESS")) {
                        // With the only-apply flag the protected build stays on the server and
                        // nothing is downloaded.
                        if(!onlyAppguardingFlag) {
                            if(outFilePath == null || outFilePath.isEmpty()) {
                                // The suffix depends on manager_country matching japan
                                // case-insensitively; the name loses its last four characters and
                                // gets the detected extension back, so /out/app.aab still ends in
                                // .aab.
                                String appguard_suffix = AppGuardProperties.getKey("manager_country").compareToIgnoreCase("japan") == 0
                                        ? "_gameguarded"
                                        : "_appguarded";
                                String fileName = inFile.getName().substring(0, inFile.getName().length() - 4);
                                outFilePath = inFile.getParent() + File.separator + fileName + appguard_suffix + extension;
                            }

                            // The download posts a null parameter map and passes show_progressbar
                            // as the fourth argument instead of the third.
                            Response downloadResponse = Sender.getInstance().post("/cli/download/" + queId, null, false, show_progressbar);
                            try {
                                Files.copy(downloadResponse.body().byteStream(), Paths.get(outFilePath), StandardCopyOption.REPLACE_EXISTING);
                                response.body().close();
                            } catch (Exception e) {
                                throw new AppGuardBuilderException(e);
                            }
                        }
                        break;
                    } else if(checkResponse.getSTATUS().equals("FAIL")) {
                        // FAIL ends the build with the server's SHOW_MSG in square brackets.
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("Please Contact Example Vendor. ");
                        stringBuilder.append("[");
                        stringBuilder.append(checkResponse.getSHOW_MSG());
                        stringBuilder.append("]");
                        throw new AppGuardBuilderException(stringBuilder.toString());
                    }
                }
            } catch (IOException e) {
                throw new AppGuardBuilderException(e);
            }
        } else if(build_type == 2) {
            if(outFilePath == null || outFilePath.isEmpty()) {
                String fileName = inFile.getName().substring(0, inFile.getName().length() - 4);
                // The default name replaces the last four characters, e.g.
                // /res/AndroidManifest.xml becomes /res/AndroidManifest_new.xml.
                outFilePath = inFile.getParent() + File.separator + fileName + "_new" + ".xml";
            }

            Response response = Sender.getInstance().post("/cli/manifest", params, false, false);
            try {
                Path path = Paths.get(outFilePath);
                Files.copy(response.body().byteStream(), path, StandardCopyOption.REPLACE_EXISTING);
                response.body().close();
                // As with DLLs, the written file takes over the input path and the input is kept
                // as .bak.
                saveFile(inFile, path.toFile());
            } catch (IOException e) {
                throw new AppGuardBuilderException(e);
            }
        } else {
            throw new AppGuardBuilderException("Please check build_type in appguard.properties");
        }
    }

    /**
     * Posts the poll parameters and returns the whole body as a string, or an empty string when
     * the response has no body.
     */
    public String checker(Map<String, Object> params) throws AppGuardBuilderException {
        Response response;
        String json = "";

        response = Sender.getInstance().post("/cli/poll", params, false, false);
        if(response.body() == null) {
            return json;
        } else {
            try {
                json = response.body().string();
                response.body().close();
            } catch (IOException e) {
                throw new AppGuardBuilderException(e);
            }
        }
        return json;
    }

    /**
     * Does nothing unless both files exist. The backup keeps only the text before the first dot,
     * e.g. app.v2.apk is backed up as app.bak.
     */
    private void saveFile(File inFile, File outFile) {
        if (inFile == null || outFile == null || !inFile.exists() || !outFile.exists()) {
            return;
        }

        File bakFile = new File(inFile.getParentFile(), inFile.getName().split("\\.")[0] + ".bak");
        if (bakFile.exists()) {
            bakFile.delete();
        }

        // The input has to move to .bak first so that its path is free for the output rename.
        inFile.renameTo(bakFile);
        outFile.renameTo(inFile);
    }
}
