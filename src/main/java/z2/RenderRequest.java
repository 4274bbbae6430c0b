/*
 * Immutable bundle handed to a copy task. It holds the activity, the task id and the source path,
 * only stores them, and reads nothing itself.
 */
package z2;

import android.app.Activity;

/**
 * A copy to run as a task: the activity that shows its progress, the task id that names its
 * strings, and the source to read.
 */
public class RenderRequest {
   private final Activity activity;
   private final String taskId;
   private final String sourcePath;

   public RenderRequest(Activity activity, String taskId, String sourcePath) {
      this.activity = activity;
      this.taskId = taskId;
      this.sourcePath = sourcePath;
   }

   public Activity getActivity() {
      return this.activity;
   }

   public String getTaskId() {
      return this.taskId;
   }

   public String getSourcePath() {
      return this.sourcePath;
   }
}
