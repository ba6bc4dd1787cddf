/*
 * Thread factory that leaves thread creation to the default factory and wraps each runnable in a
 * PriorityRunnable. It names each thread with the prefix followed by a running index in brackets.
 */
package app.sesame;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Can be used to name threads distinctively.
 */
public final class NamedThreadFactory implements ThreadFactory {
  private final AtomicInteger threadCount;
  private final ThreadFactory delegate;
  private final String namePrefix;
  private final int priority;

  public NamedThreadFactory(String namePrefix) {
    this(namePrefix, 0);
  }

  private NamedThreadFactory(String namePrefix, int priority) {
    this.threadCount = new AtomicInteger();
    this.delegate = Executors.defaultThreadFactory();
    // A null prefix fails here, at construction, not later in newThread.
    this.namePrefix = (String) Preconditions.checkNotNull((Object) namePrefix, "Name must not be null");
    this.priority = 0;
  }

  @Override
  public final Thread newThread(Runnable r) {
    Thread t = this.delegate.newThread(new PriorityRunnable(r, 0));
    String valueOf = this.namePrefix;
    // getAndIncrement gives each thread a distinct index from 0 upward, even under concurrent
    // calls, so the prefix io yields io[0], io[1] and so on.
    int andIncrement = this.threadCount.getAndIncrement();
    StringBuilder stringBuilder = new StringBuilder((String.valueOf(valueOf).length() + 13));
    stringBuilder.append(valueOf);
    stringBuilder.append("[").append(andIncrement).append("]");
    t.setName(stringBuilder.toString());
    return t;
  }
}
