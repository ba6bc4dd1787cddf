/*
 * Adapts a ResultSource into a Play services Task: toTask registers a StatusResultCallback that
 * alone holds the new TaskCompletionSource, so the returned task completes only through that
 * callback.
 */
package app.sesame;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TaskUtils {

  /**
   * One scheduler instance is shared by every callback this class creates.
   */
  private static final ApiExceptionMapper scheduler = new MainThreadScheduler();

  public static <R extends Result> Task<Void> toVoidTask(ResultSource<R> pendingResult) {
    return toTask(pendingResult, new IdentityMapper());
  }

  public static <R extends Result, T> Task<T> toTask(
      ResultSource<R> pendingResult,
      Converter<R, T> mapper) {

    ApiExceptionMapper resultScheduler = scheduler;
    TaskCompletionSource<T> taskCompletionSource = new TaskCompletionSource<T>();
    StatusResultCallback callback = new StatusResultCallback(pendingResult,
        taskCompletionSource, mapper, resultScheduler);
    pendingResult.setStatusCallback(callback);
    return taskCompletionSource.getTask();
  }

}
