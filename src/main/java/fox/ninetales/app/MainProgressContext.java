/*
 * Adds up boot progress and reports it to a BootHandler. The rate accumulates through work, is
 * clamped to 0..100, and each change of name or rate is passed to onBootProcess. distribute splits
 * the work into sub-contexts, each weighted 1/taskCount, and subDone collects their statuses. It
 * calls onBootFinished once, on the first FAIL, FAIL_RESTART or SUCCESS_RESTART, or when every sub
 * task has reported.
 */
package fox.ninetales.app;

import fox.ninetales.FXProgressContext;
import fox.ninetales.app.handler.BootHandler;

import java.util.ArrayList;
import java.util.List;

public class MainProgressContext implements FXProgressContext {

	private BootHandler handler;

	private String name;

	private double rate;

	private List<Status> statuses = new ArrayList<Status>();

	private boolean finishFlag = false;

	private List<Integer> taskIdList;

	public MainProgressContext(BootHandler handler) {
		this.handler = handler;
		this.rate = 0.0;
		this.name = "";
	}

	public FXProgressContext[] distribute(int taskCount) {

		// Work can be split only once; later calls return null.
		if (taskIdList != null) {
			return null;
		}

		// Each sub task's share of the total, e.g. 4 tasks give 0.25 each.
		double scale = 1 / (double) taskCount;
		taskIdList = new ArrayList<Integer>();
		FXProgressContext[] subPgContextArray = new FXProgressContext[taskCount];
		for (int i = 0; i < taskCount; i++) {
			subPgContextArray[i] = new SubProgressContext(this, i, scale);
			taskIdList.add(i);
		}
		return subPgContextArray;
	}

	public void setName(String name) {
		if (name != null) {
			this.name = name;
		}
		// Reported even when the name is null, with the previous name kept.
		handler.onBootProcess(this.name, this.rate);
	}

	public void work(double rate) {
		// Adds the increment and clamps it, e.g. 95 plus 10 is stored as 100.
		this.rate = this.rate + rate;
		if (this.rate < 0.0) {
			this.rate = 0.0;
		} else if (this.rate > 100.0) {
			this.rate = 100.0;
		}
		handler.onBootProcess(this.name, this.rate);
	}

	public void done(Status status) {
		handler.onBootFinished(new Status[] { status }, this.rate);
	}

	public void success() {
		done(Status.SUCCESS);
	}

	public void cancel() {
		done(Status.FAIL);
	}

	void subWork(String name, double rate) {
		setName(name);
		work(rate);
	}

	void subDone(int subId, Status status) {

		// Once finished, later sub results are ignored.
		if (finishFlag) {
			return;
		}

		// Unknown ids and ids that have already reported are ignored, so a task is counted once.
		int index = taskIdList.indexOf(subId);
		if (index == -1) {
			return;
		} else {
			taskIdList.remove(index);
			statuses.add(status);
		}

		if (Status.FAIL.equals(status) || Status.FAIL_RESTART.equals(status)
				|| Status.SUCCESS_RESTART.equals(status)) {
			finishFlag = true;
			handler.onBootFinished(statuses.toArray(new Status[0]), this.rate);
			return;
		} else {

			int size = taskIdList.size();

			if (size == 0) {
				finishFlag = true;
				handler.onBootFinished(statuses.toArray(new Status[0]),
						this.rate);
				return;
			}
		}
	}
}
