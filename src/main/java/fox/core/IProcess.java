package fox.core;

/**
 * Reports progress: rate is a percent of the reporter's share; a null name keeps the previous one.
 */
public interface IProcess {
    /**
     * A rate of 50 means half of this reporter's share is done.
     */
    void work(String name, double rate);
}
