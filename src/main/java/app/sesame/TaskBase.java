package app.sesame;

/**
 * A task made for one connection state; execute does its work.
 */
abstract class TaskBase {
    protected final TaskContext context;

    TaskBase(TaskContext context) {
        this.context = context;
    }

    public abstract void execute();
}
