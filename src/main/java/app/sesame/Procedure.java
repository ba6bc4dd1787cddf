package app.sesame;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The pieces of a multi-step procedure (its context, steps and events) and the command task that
 * runs device commands one at a time.
 */
public final class Procedure {

    /**
     * One run of a procedure: the procedure id, the data it works on, and the state of the step
     * that is running. A step ends when done is set; it counts as passed when success or skipped
     * is set.
     */
    public static class ProcedureContext<T> {
        public final int key;
        public T payload;
        public boolean done;
        public boolean success;
        public boolean skipped;

        public ProcedureContext(int key) {
            this.key = key;
        }
    }

    /**
     * A named step and how long the dispatcher waits for it.
     */
    public static class ProcedureStep {
        public final String name;
        public final int timeout;
        public boolean optional;

        public ProcedureStep(String name) {
            this(name, 10000);
        }

        public ProcedureStep(String name, int timeout) {
            this.name = name;
            this.timeout = timeout;
        }
    }

    /**
     * Base of the events posted on the bus; the code names the kind of event, its high byte the
     * source (1 Bluetooth, 2 XMPP, 4 MQTT).
     */
    public static class ProcedureEvent {
        public int code;

        public ProcedureEvent(int code) {
            this.code = code;
        }
    }

    /**
     * The gateway's status, little-endian: byte 0 connection state, byte 1 status flags, byte 2
     * extended status flags, bytes 3–4 result of the last command, bytes 5–8 the packet counter.
     */
    public static final class Result {
        public byte connState;
        public byte statusFlags;
        public byte exStatusFlags;
        public int commandResult;
        public int counter;

        /**
         * Null when the data is shorter than 9 bytes.
         */
        public static Result parse(byte[] data) {
            if (data == null || data.length < 9) {
                return null;
            }
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            Result result = new Result();
            result.connState = buffer.get();
            result.statusFlags = buffer.get();
            result.exStatusFlags = buffer.get();
            result.commandResult = buffer.getShort();
            result.counter = buffer.getInt();
            return result;
        }

        @Override
        public String toString() {
            return "connState=" + (connState & 0xFF) + ", statusFlags=" + (statusFlags & 0xFF)
                    + ", exStatusFlags=" + (exStatusFlags & 0xFF) + ", commandResult=" + commandResult
                    + ", counter=" + counter;
        }
    }

    /**
     * A message from a gateway over MQTT, framed as MqttPacketBuilder.frame does: seconds (4),
     * sequence (1), op code (1), length (1), accepted flag (1), then the body: the device address
     * (6), the characteristic (2), the error code (2) and the data. In a gateway's own messages
     * the data starts with its status (9 bytes, see Result) and the payload follows it.
     */
    public static final class Decoder {
        public int opCode;
        public boolean accepted;
        public String value;
        public int characteristic;
        public int errorCode;
        public byte[] data;
        public byte[] payload;

        /**
         * Null when the message is too short to hold a header and a device address.
         */
        public static Decoder decode(byte[] message) {
            if (message == null || message.length < 18) {
                return null;
            }
            ByteBuffer buffer = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
            buffer.position(5);
            Decoder decoder = new Decoder();
            decoder.opCode = buffer.get() & 0xFF;
            buffer.get();
            decoder.accepted = buffer.get() != 0;
            byte[] address = new byte[6];
            buffer.get(address);
            decoder.value = HexUtils.toHex(address);
            decoder.characteristic = buffer.getShort() & 0xFFFF;
            decoder.errorCode = buffer.getShort() & 0xFFFF;
            decoder.data = new byte[buffer.remaining()];
            buffer.get(decoder.data);
            if (decoder.data.length > 9) {
                decoder.payload = Arrays.copyOfRange(decoder.data, 9, decoder.data.length);
            }
            return decoder;
        }

        @Override
        public String toString() {
            return "opCode=" + opCode + ", accepted=" + accepted + ", device=" + value
                    + ", characteristic=" + characteristic + ", errorCode=" + errorCode
                    + ", data=" + (data == null ? "null" : HexUtils.toHex(data));
        }
    }

    /**
     * A message of the second lock generation, read back from its packed form: the 6-bit op code
     * (already read by the caller), then the 10-bit item code.
     */
    public static final class SesameMessage {
        public final int opCode;
        public final int item;

        public SesameMessage(int opCode, BitBuffer reader) {
            this.opCode = opCode;
            this.item = reader.read(10);
        }
    }

    /**
     * Runs the commands of one target in order: the priority queue first, then the normal one.
     * Each command is executed, gets the events of this task's codes, and ends when it is
     * complete; a command that times out ends unless its onTimeout asks to wait again.
     */
    public abstract static class CmdTask implements Runnable {
        public final String taskId;
        public final String tag;
        public final TaskHolder taskHolder = new TaskHolder();
        protected final Set<Integer> cmdCodes = new HashSet<>();
        protected final Set<Integer> notifyCodes = new HashSet<>();
        protected final Set<Integer> responseCodes = new HashSet<>();
        private final Thread worker;

        public CmdTask(String taskId) {
            this.taskId = taskId;
            this.tag = "[" + getClass().getSimpleName() + "]" + taskId;
            initCmdCodes();
            initNotifyCodes();
            initResponseCodes();
            EventBus.getDefault().register(this);
            worker = new Thread(this, tag);
            worker.setDaemon(true);
            worker.start();
        }

        public abstract void initCmdCodes();

        public abstract void initNotifyCodes();

        public abstract void initResponseCodes();

        /**
         * Whether a notify event ends the running command as it stands, such as its link going
         * down.
         */
        public boolean isAckResponse(ProcedureEvent msg) {
            return false;
        }

        public boolean matchesResponse(ProcedureEvent msg) {
            return responseCodes.contains(msg.code);
        }

        public final void enqueue(TaskHolder.CommandTask task) {
            synchronized (taskHolder) {
                taskHolder.commandQueue.add(task);
                taskHolder.notifyAll();
            }
        }

        public final void enqueueFirst(TaskHolder.CommandTask task) {
            synchronized (taskHolder) {
                taskHolder.priorityQueue.addFirst(task);
                taskHolder.notifyAll();
            }
        }

        /**
         * Stops the delivery of events to the running command (its link went away), until
         * CmdEngine.resumeAll registers the task again or the task takes its next command.
         */
        public final void pause() {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        }

        @Subscribe(threadMode = ThreadMode.ASYNC)
        public final void onMessageEvent(ProcedureEvent event) {
            TaskHolder.CommandTask task;
            synchronized (taskHolder) {
                task = taskHolder.running;
            }
            if (task == null) {
                return;
            }
            if (notifyCodes.contains(event.code) && isAckResponse(event)) {
                synchronized (task) {
                    task.complete = true;
                    task.notifyAll();
                }
            } else if (matchesResponse(event)) {
                synchronized (task) {
                    if (!task.complete) {
                        task.onUpdate(event);
                    }
                    task.notifyAll();
                }
            }
        }

        @Override
        public final void run() {
            while (true) {
                TaskHolder.CommandTask task;
                synchronized (taskHolder) {
                    while ((task = taskHolder.next()) == null) {
                        try {
                            taskHolder.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                // a paused task listens again for the command it takes (the lock's task after a gateway connected)
                try {
                    if (!EventBus.getDefault().isRegistered(this)) {
                        EventBus.getDefault().register(this);
                    }
                } catch (EventBusException registeredMeanwhile) {
                    // CmdEngine.resumeAll registered it first
                }
                Logger.debug(tag, "execute[+], " + task.commandName);
                synchronized (task) {
                    if (!task.complete && !task.execute()) {
                        task.success = false;
                        task.complete = true;
                    }
                    while (!task.complete) {
                        long start = System.currentTimeMillis();
                        try {
                            task.wait(task.timeout);
                        } catch (InterruptedException e) {
                            return;
                        }
                        if (!task.complete && System.currentTimeMillis() - start >= task.timeout
                                && !task.onTimeout()) {
                            task.complete = true;
                        }
                    }
                }
                Logger.debug(tag, "execute[-], " + task.commandName + ", success: " + task.success);
                try {
                    task.onComplete();
                } catch (Exception e) {
                    Logger.error(tag, "onComplete: " + e);
                }
                synchronized (taskHolder) {
                    taskHolder.running = null;
                }
            }
        }
    }
}
