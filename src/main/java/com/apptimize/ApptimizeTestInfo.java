/*
 * Immutable holder of one experiment's enrolment details, filled once through the constructor and
 * read through three getters; the remaining fields are stored but have no getter here.
 */
package com.apptimize;

import java.util.Date;

/** What the app may learn about one experiment the user is in. */
public class ApptimizeTestInfo {
    private final String testName;
    /**
     * Boxed fields such as this id, the variant id and participationPhase may be null, unlike the
     * primitive participated, cycle and currentPhase.
     */
    private final Long testId;
    private final String enrolledVariantName;
    private final Long enrolledVariantId;
    private final Date testStartedDate;
    private final Date testEnrolledDate;
    private final boolean participated;
    private final int cycle;
    private final int currentPhase;
    private final Integer participationPhase;

    public ApptimizeTestInfo(String testName, Long testId, String enrolledVariantName, Long enrolledVariantId,
                             Date testStartedDate, Date testEnrolledDate, boolean participated, int cycle,
                             int currentPhase, Integer participationPhase) {
        this.testName = testName;
        this.testId = testId;
        this.enrolledVariantName = enrolledVariantName;
        this.enrolledVariantId = enrolledVariantId;
        this.testStartedDate = testStartedDate;
        this.testEnrolledDate = testEnrolledDate;
        this.participated = participated;
        this.cycle = cycle;
        this.currentPhase = currentPhase;
        this.participationPhase = participationPhase;
    }

    public String getTestName() {
        return testName;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    /**
     * Returns the flag exactly as passed to the constructor; nothing here recomputes it from the
     * phases or dates.
     */
    public boolean userHasParticipated() {
        return participated;
    }
}
