package app.sesame;

public final class TaskUtils {

  /**
   * One scheduler for every conversion; toTask passes it to each callback it creates.
   */
  private static final Scheduler scheduler = new MainThreadScheduler();

  public static <R extends Request2> Task<Void> toVoidTask(PendingResult<R> pendingResult) {
    return toTask(pendingResult, new IdentityMapper());
  }

  public static <R extends Request2, T> Task<T> toTask(
      PendingResult<R> pendingResult,
      ResultMapper<R, T> mapper) {

    Scheduler resultScheduler = scheduler;
    TaskCompletionSource<T> taskCompletionSource = new TaskCompletionSource<T>();
    PendingResultCallback<R, T> callback = new PendingResultCallback<R, T>(pendingResult,
        taskCompletionSource, mapper, resultScheduler);
    // The returned Task stays pending until pendingResult invokes this callback.
    pendingResult.setResultCallback(callback);
    return taskCompletionSource.getTask();
  }

}
