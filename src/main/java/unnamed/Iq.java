/*
 * Stanza event with id 34 holding a name, a subject, a query and an extras list alongside the
 * from, to, id, type and error values inherited from Stanza2. Each stored value starts null and
 * its getter returns the last value set.
 */
package unnamed;

import java.util.Hashtable;

public final class Iq extends Stanza2 {

	public final void setParams(final Hashtable params) {
	}

	public final int getEventId() {
		return 34;
	}

	public final void setName(final String name) {
		this.name = name;
	}

	public final String getName() {
		return this.name;
	}

	public final void setSubject(final String subject) {
		this.subject = subject;
	}

	public final String getSubject() {
		return this.subject;
	}

	public final void setThread(final String thread) {
	}

	/**
	 * Returns the query set by setQuery, or null if none has been set.
	 */
	public final ReportEvent1001 getQuery() {
		return this.query;
	}

	public final void setQuery(final ReportEvent1001 query) {
		this.query = query;
	}

	public final void setPayloadA(final Payload2 storage) {
	}

	public final void setPayloadB(final Payload22 receipts) {
	}

	public final void setPayloadC(final SubscribeOptions options) {
	}

	/**
	 * Returns the entry list from setExtras; null until one is set.
	 */
	public final EntryList getExtras() {
		return this.extras;
	}

	public final void setExtras(final EntryList extras) {
		this.extras = extras;
	}

	public final void setPayloadD(final Items archive) {
	}

	public final void setPayloadE(final Publish payload) {
	}

	public final void setPayloadF(final ItemHolder holder) {
	}

	public final void setPayloadG(final Subscription2 reg) {
	}

	public final void setPayloadH(final NodeSubscriptions subs) {
	}

	public final void setPayloadI(final PayloadI payload) {
	}

	/**
	 * Stanza name; null until setName is called.
	 */
	private String name = null;

	private String subject = null;

	/**
	 * Query stanza, if present.
	 */
	private ReportEvent1001 query = null;

    private EntryList extras = null;
}
