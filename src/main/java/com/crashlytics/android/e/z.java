/*
 * Describes one crash report made of a report id and one or more files. Custom data is copied from
 * p0.g when the object is built and handed out read-only. The name and primary file both come from
 * the first array entry, so an empty array makes c() and f() throw. remove() deletes every file,
 * logging each path first, and ignores whether each delete succeeded.
 */
package com.crashlytics.android.e;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class z implements o0 {
   private final Map<String, String> customData;
   private final File[] files;
   private final String reportId;

   public z(String reportId, File[] files) {
      this.files = files;
      // Each instance starts with its own copy of p0.g taken at construction, so later changes to
      // p0.g do not reach it.
      this.customData = new HashMap<>(p0.g);
      this.reportId = reportId;
   }

   public Map<String, String> a() {
      return Collections.unmodifiableMap(this.customData);
   }

   public File[] b() {
      return this.files;
   }

   public String c() {
      return this.files[0].getName();
   }

   public String d() {
      return this.reportId;
   }

   public o0.a e() {
      return o0.a.JAVA;
   }

   public File f() {
      return this.files[0];
   }

   public void remove() {
      for(File file : this.files) {
         j.a.a.a.c.p().j("CrashlyticsCore", "Removing invalid report file at " + file.getPath());
         file.delete();
      }

   }
}
