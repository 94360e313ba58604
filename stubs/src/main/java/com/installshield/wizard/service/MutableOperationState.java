package com.installshield.wizard.service;

/**
 * Stand-in for the installer framework's state of a running operation: its status texts, percent
 * complete, an update counter of work units done, and the canceled flag.
 */
public class MutableOperationState {

    private String statusDescription = "";
    private String statusDetail = "";
    private int percentComplete;
    private long updateCounter;
    private boolean canceled;

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
        WizardServices.log(this, "msg1", statusDescription);
    }

    public String getStatusDetail() {
        return statusDetail;
    }

    public void setStatusDetail(String statusDetail) {
        this.statusDetail = statusDetail;
    }

    public int getPercentComplete() {
        return percentComplete;
    }

    public void setPercentComplete(int percentComplete) {
        this.percentComplete = Math.max(0, Math.min(100, percentComplete));
    }

    public void setPercentComplete(long current, long full) {
        setPercentComplete(full <= 0 ? 100 : (int) (current * 100 / full));
    }

    public void incrementProgress(int percent) {
        setPercentComplete(percentComplete + percent);
    }

    /**
     * Counts the share done/total of units as done.
     */
    public void updatePercentComplete(long units, long done, long total) {
        if (total > 0) {
            updateCounter += units * done / total;
        }
    }

    public long getUpdateCounter() {
        return updateCounter;
    }

    public void resetUpdateCounter() {
        updateCounter = 0;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isSuspended() {
        return false;
    }
}
