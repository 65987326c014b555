package com.dalvefen.plugin;

/**
 * Possible values represent the current state of the procedure during
 * procedure processing. The procedure state is updated each time that a
 * ProcedureEvent is fired from within the processing loop.
 */
public enum ProcedureState
{
    CREATED("Created"),
    CANCELLED("Cancelled"),
    SUBMITTED("Submitted"),
    STARTED("Started"),
    BEING_PROCESSED("Being processed"),
    PARTIAL_RESULTS_AVAILABLE("Partial results"),
    STOP_REQUESTED("Stop requested"),
    STOPPED("Stopped"),
    FINISHED("Finished"),
    FAILED("Failed"),
    DETACHED("Detached"),
    POISON("Poison"),
    BATCHED("Batched"),
    CONNECTING("Connecting"),
    CHECKED("Checked"),
    SERVER_NOT_AVAILABLE("Server Not Available"),
    MISSING_ON_SERVER("Missing on Server");
    
    private String prettyString;
    
    private ProcedureState(String prettyString)
    {
        this.prettyString = prettyString;
    }
    
    /**
     * Only states that have not yet been submitted count as ready for calculation.
     */
    public boolean isCalculationReady()
    {
        return this == CREATED || this == BATCHED;
    }
    
    /**
     * Terminal states. DETACHED, POISON and the server-related states are not counted as done.
     */
    public boolean isDone()
    {
        return this == FINISHED || this == FAILED || this == STOPPED || this == CANCELLED;
    }
    
    public boolean isBeingProcessed()
    {
        return this == STARTED || this == BEING_PROCESSED || this == PARTIAL_RESULTS_AVAILABLE;
    }
    
    public boolean isTerminable(boolean includingDetached)
    {
        // DETACHED is terminable only when the caller explicitly includes it.
        return this == SUBMITTED || isBeingProcessed() || (includingDetached && this == DETACHED);
    }
    
    @Override
    public String toString()
    {
        // Returns display text. Use name() where a stable identifier is needed.
        return prettyString;     
    }
}
