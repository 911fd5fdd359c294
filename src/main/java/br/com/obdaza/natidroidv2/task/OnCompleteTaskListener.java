/*
 * Single callback that every task here uses to deliver its result.
 */
package br.com.obdaza.natidroidv2.task;

public interface OnCompleteTaskListener {
	void onCompleteTask(Object result);
}
