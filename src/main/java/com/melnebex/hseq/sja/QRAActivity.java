package com.melnebex.hseq.sja;

import com.melnebex.hseq.models.SJA;

/**
 * The QRA form: the SJA screen for an SJA marked with setQRA(). Location is hidden and the main
 * task field is shown as comments (SJAActivity does that for every QRA it opens).
 */
public class QRAActivity extends SJAActivity {

	@Override
	protected SJA newSJA() {
		SJA qra = new SJA();
		qra.setQRA();
		return qra;
	}
}
