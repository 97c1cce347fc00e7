/*
 * Scales each rate by its task percentage before passing it to a parent process, so nested shares
 * multiply: task 50 turns rate 10 into 5.
 */
package fox.core;

public class SubProcess implements IProcess {
    private IProcess mainProcess;

    private double scale;

    public SubProcess(IProcess mainProcess, double task) {
        this.mainProcess = mainProcess;
        this.scale = task/100;
    }

    public void work(String name, double rate) {
        double n = scale*rate;
        mainProcess.work(name, n);
    }
}
