/*
 * Routes command requests to per-target command tasks and holds those tasks in one map. A submit
 * looks up a task by the request's target id, creates one when it is absent, and then queues the
 * request at the back or the front. The other methods walk the map while locked on it, to log
 * queue sizes, re-register tasks with the default EventBus, pause tasks, or test for pending work.
 * Matching by address is a substring test on the map key.
 */
package app.sesame;

import co.elvotor.sesame.procedure.command.GattCmdTask;
import co.elvotor.sesame.procedure.command.MqttCmdTask;
import co.elvotor.sesame.procedure.command.SesameV2CmdTask;
import co.elvotor.sesame.procedure.command.XmppCmdTask;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class CmdEngine
{
    public static CmdEngine instance;
    
    
    /**
     * Keyed by each task's own taskId; every walk over the map locks on this object.
     */
    private final HashMap<String, Procedure.CmdTask> tasks = new HashMap<String, Procedure.CmdTask>();

    
    /**
     * Picks the task class from the channel type: 1 to 4 give GATT, 5 gives XMPP, 7 and 8 give
     * MQTT, and 9 gives SesameV2. Any other value, such as 6, returns null and leaves the map
     * unchanged.
     */
    private final Procedure.CmdTask createTask(TaskHolder.CommandTask commandRequest) {
        Procedure.CmdTask cmdTask=null;
        switch (commandRequest.type) {
            case 1:
            case 2:
            case 3:
            case 4:
                cmdTask=new GattCmdTask(commandRequest.targetId);
                break;
            case 5:
                cmdTask=new XmppCmdTask(commandRequest.targetId);
                break;
            case 7:
            case 8:
                cmdTask=new MqttCmdTask(commandRequest.targetId);
                break;
            case 9:

                cmdTask=new SesameV2CmdTask(commandRequest.targetId);
                break;

            default:
                return null;
        }
        // Stored under the new task's taskId, so a later submit finds it only when that id equals
        // the request's targetId.
        tasks.put(cmdTask.taskId,cmdTask);
        return cmdTask;
    }

    /**
     * Logs each task with a running index and the sum of its normal and priority queue sizes; any
     * exception is swallowed, so logging cannot break a submit.
     */
    private final void logPendingCounts() {

        synchronized (tasks) {
            try {
                int i = 0;
                for (Map.Entry<String, Procedure.CmdTask> entry : tasks.entrySet()) {
                    Procedure.CmdTask value = entry.getValue();
                    Logger.debug("[CmdEngine]","["+i+"]"+value.taskId + ", " + "pending command[" + (value.taskHolder.commandQueue.size() + value.taskHolder.priorityQueue.size()) + "]");
                    i++;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Appends the request to the back of its task's queue, behind the commands already waiting.
     */
    public final void submitCommand(TaskHolder.CommandTask request) {
        Procedure.CmdTask task = tasks.get(request.targetId);
        if(task==null) {
            task = createTask(request);
        }
        // An unsupported channel leaves task null here, so the request is dropped without being
        // enqueued.
        if(task==null) {
            return;
        }
        Logger.info("[CmdEngine]", "submitCommand[+], command["+request.commandName+"], task["+task.getClass().getSimpleName()+"]");
        task.enqueue(request);
        logPendingCounts();
    }

    /**
     * Same lookup and creation as submitCommand, but enqueueFirst puts the request ahead of queued
     * commands; an unsupported type is dropped silently.
     */
    public final void submitHighPriority(TaskHolder.CommandTask request) {
        Procedure.CmdTask task = tasks.get(request.targetId);
        if(task==null){
            task = createTask(request);
        }
        if(task==null) {
            return;
        }
        Logger.info("[CmdEngine]", "submitCommand[+], command["+request.commandName+"], task["+task.getClass().getSimpleName()+"], priority["+"High"+"]");
        task.enqueueFirst(request);
        logPendingCounts();
    }

    /**
     * Resuming here only means registering each task with the default EventBus. The isRegistered
     * check is needed because EventBus throws when an object is registered twice.
     */
    public final void resumeAll() {
        synchronized (tasks) {
            try {
                for (Map.Entry<String, Procedure.CmdTask> entry : tasks.entrySet()) {
                    Procedure.CmdTask value = entry.getValue();
                    Logger.verbose(value.tag,"resume[+]");
                    if (!EventBus.getDefault().isRegistered(value)) {
                        EventBus.getDefault().register(value);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * An exception ends the loop silently, so tasks after the failing one stay unpaused.
     */
    public final void pauseAll() {

        synchronized (tasks) {
            try {
                for (Map.Entry<String, Procedure.CmdTask> entry : tasks.entrySet()) {
                    Procedure.CmdTask task = entry.getValue();
                    Logger.verbose(task.tag,"pause[+]");
                    task.pause();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * HashMap iteration order is unspecified, so when several keys contain the address, which task
     * gets paused is not defined.
     */
    public final void pauseFirstMatching(String macAddress) {
        synchronized (tasks) {
            try {
                for (Map.Entry<String, Procedure.CmdTask> entry : tasks.entrySet()) {
                    Procedure.CmdTask task = entry.getValue();
                    if (entry.getKey().contains(macAddress)) {
                        Logger.verbose(task.tag,"pause[+]");
                        task.pause();
                        return;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Pauses every task whose key contains the string; an empty string matches every key.
     */
    public final void pauseMatching(String macAddress) {

        synchronized (tasks) {
            try {
                for (Map.Entry<String, Procedure.CmdTask> entry : tasks.entrySet()) {
                    Procedure.CmdTask task = entry.getValue();
                    if (entry.getKey().contains(macAddress)) {
                        Logger.verbose(task.tag,"pause[+]");
                        task.pause();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns false when no key matches or when any exception occurs while reading the queues.
     */
    public final boolean hasPendingMatching(String macAddress) {
        synchronized (tasks) {
            try {
                for (Map.Entry<String, Procedure.CmdTask> entry : tasks.entrySet()) {
                    Procedure.CmdTask value = entry.getValue();
                    if (!entry.getKey().contains(macAddress)) {
                        continue;
                    }
                    // only the first task whose key matches is checked
                    return value.taskHolder.commandQueue.size() + value.taskHolder.priorityQueue.size() != 0;
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }
    }
}
