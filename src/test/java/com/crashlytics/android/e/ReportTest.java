/*
 * Builds the report record from a name and two real files in a temporary folder, checks what its
 * accessors return against those inputs, then checks that remove deletes both files from disk.
 */
package com.crashlytics.android.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The crash report record over real files.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aReportNamesItsFilesAndRemovesThemAll() throws Exception {
        // TemporaryFolder creates these files empty and deletes the folder after the test, so the
        // exists checks see only what remove did.
        File[] files = {folder.newFile("crash-1.cls"), folder.newFile("crash-1.meta")};
        z report = new z("report-1", files);
        assertEquals("report-1", report.d());
        assertSame(files, report.b());
        assertEquals("crash-1.cls", report.c());
        assertSame(files[0], report.f());
        assertEquals(o0.a.JAVA, report.e());
        assertTrue(report.a().isEmpty());

        report.remove();
        assertFalse(files[0].exists());
        assertFalse(files[1].exists());
    }
}
