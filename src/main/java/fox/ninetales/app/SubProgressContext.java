/*
 * Tracks one sub task of a MainProgressContext. work scales each step by the task's share before
 * adding it to the main rate. done first tops the task up to its full 100, then reports its
 * status.
 */
package fox.ninetales.app;

import fox.ninetales.FXProgressContext;

public class SubProgressContext implements FXProgressContext {

	private MainProgressContext mainPgContext;

	private String name;

	private double scale;

	private int id;

	private double sum;

	SubProgressContext(MainProgressContext mainPgContext, int id, double scale) {
		this.mainPgContext = mainPgContext;
		this.id = id;
		this.name = "";
		this.scale = scale;
	}

	public void setName(String name) {
		if (name != null) {
			this.name = name;
		}
		// The raw argument is passed on, so a null keeps the main context's current name.
		mainPgContext.setName(name);
	}

	public void work(double rate) {
		sum = sum + rate;
		// For example, with a scale of 0.25, work(40) adds 10 to the main rate.
		rate = rate * scale;
		mainPgContext.subWork(name, rate);
	}

	public void done(Status status) {
		// Adds whatever the task left unreported, e.g. sum 60 and scale 0.25 adds 10; nothing is
		// added once sum reaches 100.
		double rate = 100.0 - sum;
		if (rate > 0.0) {
			rate = rate * scale;
			mainPgContext.subWork(name, rate);
		}

		mainPgContext.subDone(id, status);
	}

	public void success() {
		done(Status.SUCCESS);
	}

	public void cancel() {
		done(Status.FAIL);
	}
}
