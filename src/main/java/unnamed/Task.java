/*
 * Single-method unit of work run by TaskQueue's worker thread with its enqueued arguments.
 */
package unnamed;

public interface Task {
    void execute(Object[] arguments);
}
