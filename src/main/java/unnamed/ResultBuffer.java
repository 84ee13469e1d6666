/*
 * Extends the message folder with four arrays sized to its capacity and three indexes that start
 * at -1.
 */
package unnamed;

import java.util.Vector;

public final class ResultBuffer extends MessageFolder {

	public int selectedIndex;
	public int focusedIndex;
	public int pendingIndex;
	public Vector[] itemLists;
	public String[] labels2;
	public String[] hints;
	public int[] counts;

	public ResultBuffer(final ServerConfig conn, final int category, final Mailbox mailbox) {
		super(conn, category, mailbox);
		this.selectedIndex = -1;
		this.focusedIndex = -1;
		this.pendingIndex = -1;
	}

	@Override
	public final synchronized void reset() {
		// After the inherited reset, all four arrays are reallocated at the current capacity,
		// which drops their earlier contents and keeps them the same length.
		super.reset();
		this.itemLists = new Vector[this.capacity];
		this.labels2 = new String[this.capacity];
		this.hints = new String[this.capacity];
		this.counts = new int[this.capacity];
	}
}
