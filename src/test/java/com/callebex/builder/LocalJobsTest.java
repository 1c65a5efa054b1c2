/*
 * Tests the jobs that run without a server, using files made in a temporary folder that JUnit
 * creates fresh for each test and deletes afterwards. The tests run Main with -v,
 * AppGuardCommandBuilder.checkHasAppGuarded, and the AppGuardCommandBuilder constructor, which
 * reads the properties file.
 */
package com.callebex.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.callebex.builder.exception.AppGuardBuilderException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs that need no server: -v, -c, and the keys of appguard.properties. */
public class LocalJobsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Writes a valid zip with one entry holding a single byte, so only the entry name decides what
     * the check finds. ServerJobsTest also uses it.
     */
    static File zip(File file, String entryName) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entryName));
            out.write(1);
            out.closeEntry();
        }
        return file;
    }

    @Test
    public void versionPrintsTheBuilderVersion() {
        // Standard output is swapped to capture what main prints. It is restored in finally, so
        // later tests print normally even if main throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Main.main(new String[]{"-v"});
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().startsWith("AppGuard Command-line Builder 1.3.8"));
    }

    @Test
    public void checkFindsTheAppGuardSignatureInApkAndAab() throws Exception {
        // The signature entry sits under assets/ in an apk but under base/assets/ in an aab, so
        // both layouts are checked. An archive without it must give false.
        File guardedApk = zip(mFolder.newFile("guarded.apk"), "assets/appguard/sign.mf");
        File guardedAab = zip(mFolder.newFile("guarded.aab"), "base/assets/appguard/sign.mf");
        File plainApk = zip(mFolder.newFile("plain.apk"), "AndroidManifest.xml");

        assertTrue(AppGuardCommandBuilder.checkHasAppGuarded(guardedApk.getPath()));
        assertTrue(AppGuardCommandBuilder.checkHasAppGuarded(guardedAab.getPath()));
        assertFalse(AppGuardCommandBuilder.checkHasAppGuarded(plainApk.getPath()));

        // A path that does not exist must throw rather than return false, with the path in the
        // message.
        String missing = new File(mFolder.getRoot(), "missing.apk").getPath();
        AppGuardBuilderException e = assertThrows(AppGuardBuilderException.class,
                () -> AppGuardCommandBuilder.checkHasAppGuarded(missing));
        assertEquals("Can not found file : " + missing, e.getMessage());
    }

    @Test
    public void propertiesNeedAReadableFileAndACertKey() throws Exception {
        File noCert = mFolder.newFile("appguard.properties");
        // ISO-8859-1 is the encoding Properties.load uses for streams. The licenseKey is present
        // so that only the empty certKey can cause the failure.
        Files.write(noCert.toPath(), "certKey=\nlicenseKey=made-up\n".getBytes(StandardCharsets.ISO_8859_1));
        AppGuardBuilderException e = assertThrows(AppGuardBuilderException.class,
                () -> new AppGuardCommandBuilder(noCert.getPath()));
        assertEquals("Please check certKey in appguard.properties.", e.getMessage());

        String missing = new File(mFolder.getRoot(), "none.properties").getPath();
        e = assertThrows(AppGuardBuilderException.class, () -> new AppGuardCommandBuilder(missing));
        // The message ends with the path, as AppGuardProperties builds it when the file cannot be
        // read.
        assertTrue(e.getMessage().endsWith(missing));
    }
}
