/*
 * Carries the project and entry an audio export works on; getEntryId reads the id from the entry
 * each time it is called.
 */
package h3;

import l3.Project;
import l3.ProjectEntry;

/**
 * Asks for the audio of one item of a project's entry. The language and item id name that item;
 * the audio item itself travels beside the request as its callback.
 */
public class ExportRequest {
   private final Project project;
   private final ProjectEntry entry;

   public ExportRequest(Project project, ProjectEntry entry, String language, String itemId) {
      this.project = project;
      this.entry = entry;
   }

   public Project getProject() {
      return this.project;
   }

   public String getEntryId() {
      return this.entry.getId();
   }
}
