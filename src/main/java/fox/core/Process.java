/*
 * Forwards progress to a shared progress context, scaling each rate by this task's percentage
 * share of the whole.
 */
package fox.core;

import fox.ninetales.FXProgressContext;

public class Process implements IProcess {
    private String name;
    private double scale;
    private FXProgressContext mainProcessContext;

    public Process(FXProgressContext mainProcessContext, double task) {
        // Task is a percentage: 25 gives scale 0.25, so work(name, 40) adds 10.
        this.scale = task/100;
        this.mainProcessContext = mainProcessContext;
    }

    public void work(String name, double rate) {
        // A null name keeps the previous label, which is null until a name is first given.
        if (name != null) {
            this.name = name;
        }
        double n = scale*rate;
        mainProcessContext.setName(this.name);
        mainProcessContext.work(n);
    }
}
