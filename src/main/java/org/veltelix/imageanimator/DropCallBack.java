/*
 * Callback a host implements to learn that a drop dialog finished, with a position.
 */
package org.veltelix.imageanimator;

public interface DropCallBack {
	
	public void dialogDropFinished(int position);

}
