/*
 * Tests the jobs that go to the manager server, pointed through server_host and server_port at an
 * HTTP server on loopback that the test starts once for the whole class. That server reads each
 * request body, records the path and body, and answers 401. Each test builds an
 * AppGuardCommandBuilder from a fresh properties file, then checks that the job fails with the 401
 * message and that its request reached the expected path. Checks made before anything is sent are
 * shown by their own error messages.
 */
package com.callebex.builder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.callebex.builder.exception.AppGuardBuilderException;
import com.callebex.builder.request.HttpsRequestor;
import com.callebex.builder.request.Requestor;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs that go to the manager server, against a server of the test's own on loopback that
 * records what reaches it and refuses the licence with 401, as the licence server does.
 */
public class ServerJobsTest {
    private static HttpServer mServer;
    /**
     * The server handler thread writes these and the test thread reads them, so volatile makes the
     * handler's writes visible to the test thread.
     */
    private static volatile String mPath;
    private static volatile String mBody;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which the tests read back through
        // getAddress().
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            // The whole body is read before answering, so the client finishes sending and the
            // record holds the full request.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            mPath = exchange.getRequestURI().getPath();
            // ISO-8859-1 maps every byte to one character, so any body, even binary upload data,
            // decodes without error and its ASCII text can be searched with contains.
            mBody = new String(body.toByteArray(), StandardCharsets.ISO_8859_1);
            // A length of -1 sends the 401 with no body.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        mServer.start();
    }

    @AfterClass
    public static void stopServer() {
        mServer.stop(0);
    }

    /**
     * Only build_type varies between tests. The host and port sent to ServerType come from this
     * file, so every request goes to the local server.
     */
    private AppGuardCommandBuilder builder(String buildType) throws Exception {
        File properties = mFolder.newFile();
        String text = "certKey=made-up-cert\nlicenseKey=made-up-licence\nbuild_type=" + buildType
                + "\napp_type=game\nmanager_country=korea\nserver_host=localhost\nserver_port="
                + mServer.getAddress().getPort() + "\n";
        Files.write(properties.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return new AppGuardCommandBuilder(properties.getPath());
    }

    private static void assertRefusedAt(String path, ThrowingRunnable job) {
        // Clearing the path first stops a path recorded by an earlier request from passing the
        // check when no request was sent.
        mPath = null;
        AppGuardBuilderException e = assertThrows(AppGuardBuilderException.class, job);
        assertEquals("Certfication info incorrect. : 401", e.getMessage());
        assertEquals(path, mPath);
    }

    @Test
    public void moduleListSendsTheKeys() throws Exception {
        AppGuardCommandBuilder builder = builder("1");
        assertRefusedAt("/cli/versionlist", builder::getModuleList);
        // Both keys must appear in the request body that reached the server.
        assertTrue(mBody.contains("made-up-cert") && mBody.contains("made-up-licence"));
    }

    @Test
    public void buildChecksTheApkThenUploadsIt() throws Exception {
        AppGuardCommandBuilder builder = builder("1");
        String missing = new File(mFolder.getRoot(), "missing.apk").getPath();
        // The missing-file and not-zip errors come before any request. The empty file notzip.apk
        // fails Util.isZipFileValid.
        AppGuardBuilderException e = assertThrows(AppGuardBuilderException.class,
                () -> builder.execute(missing, null, false, false));
        assertEquals("File not found : " + missing, e.getMessage());

        File notZip = mFolder.newFile("notzip.apk");
        e = assertThrows(AppGuardBuilderException.class,
                () -> builder.execute(notZip.getPath(), null, false, false));
        assertEquals("Invalid file! please input .apk or .aab file.", e.getMessage());

        File apk = LocalJobsTest.zip(mFolder.newFile("app.apk"), "AndroidManifest.xml");
        assertRefusedAt("/cli/build", () -> builder.execute(apk.getPath(), null, true, false));
        // The multipart upload must name the file by its own name.
        assertTrue(mBody.contains("filename=\"app.apk\""));
    }

    @Test
    public void manifestIsSentAndLeftAsItWas() throws Exception {
        File manifest = mFolder.newFile("AndroidManifest.xml");
        byte[] content = "<manifest/>".getBytes(StandardCharsets.UTF_8);
        Files.write(manifest.toPath(), content);
        AppGuardCommandBuilder builder = builder("2");
        // With build_type 2 the manifest goes to /cli/manifest. The file on disk must stay byte
        // for byte as it was.
        assertRefusedAt("/cli/manifest", () -> builder.execute(manifest.getPath(), null, false, false));
        assertArrayEquals(content, Files.readAllBytes(manifest.toPath()));

        AppGuardCommandBuilder unknown = builder("3");
        AppGuardBuilderException e = assertThrows(AppGuardBuilderException.class,
                () -> unknown.execute(manifest.getPath(), null, false, false));
        // build_type 3 is rejected with this message, with no request path checked.
        assertEquals("Please check build_type in appguard.properties", e.getMessage());
    }

    @Test
    public void dllIsSentForEncryption() throws Exception {
        File dll = mFolder.newFile("some.dll");
        AppGuardCommandBuilder builder = builder("1");
        assertRefusedAt("/cli/encryptFile", () -> builder.encryptDll(dll.getPath(), null));
    }

    @Test
    public void removeDeletesTheServerFiles() throws Exception {
        AppGuardCommandBuilder builder = builder("1");
        assertRefusedAt("/cli/deleteFile", builder::deleteAllServerList);
    }

    @Test
    public void requestorsWorkWithoutACookieManager() throws Exception {
        int port = mServer.getAddress().getPort();
        // The plain requestor gets the server's 401 back as the response code.
        assertEquals(401, new Requestor.Builder().setHost("localhost").setPort(port).setPath("/cli/poll")
                .build().connect().code());
        AppGuardBuilderException e = assertThrows(AppGuardBuilderException.class, () -> new HttpsRequestor.Builder()
                .setHost("localhost").setPort(port).setPath("/cli/poll").build().connect());
        // The HTTPS requestor, pointed at this plain-HTTP server, must fail with an
        // AppGuardBuilderException whose message starts with javax.net.ssl.
        assertTrue(e.getMessage(), e.getMessage().startsWith("javax.net.ssl."));
    }
}
