/*
 * Describes one stage of a work item, tagged with the work id and a WorkStageType. Instances come
 * only from the static factories, and there are no setters. Each factory sets the type and the one
 * payload field that type uses, so every other payload field keeps its default of 0 or null. Child
 * events wrap another event with an index, so events can nest, and toString renders each type with
 * its payload.
 */
package com.zalvono.sylibx.syapi.webapi.work.data;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WorkStageEvent<T> {

    private UUID mWorkID;
    private WorkStageType mWorkStageType;
    private T mResult;
    private Exception mException;

    /**
     * Progress, content length and child index default to 0, so reading them on an event of
     * another type gives 0 rather than failing.
     */
    private long mProgress = 0;
    private long mContentLength = 0;
    private Map<String, List<String>> mHeaders;
    private int mChildIndex;
    private WorkStageEvent mChildWorkStageEvent;

    /**
     * Private so events are built only through the factories, each of which pairs a type with its
     * matching payload.
     */
    private WorkStageEvent(UUID workID, WorkStageType workStageType) {
        mWorkID = workID;
        mWorkStageType = workStageType;
    }

    public static WorkStageEvent generateInstanceForBeforeDoing(UUID workID) {
        return new WorkStageEvent(workID, WorkStageType.BeforeDoing);
    }

    public static WorkStageEvent generateInstanceForInDoing(UUID workID) {
        return new WorkStageEvent(workID, WorkStageType.InDoing);
    }

    public static WorkStageEvent generateInstanceForHttpResponse(UUID workID, Map<String, List<String>> headers) {
        WorkStageEvent workStageEvent = new WorkStageEvent(workID, WorkStageType.HttpResponse);
        // The caller's map object itself is stored, so later changes to that map show through
        // getHeaders.
        workStageEvent.mHeaders = headers;
        return workStageEvent;
    }

    public static WorkStageEvent generateInstanceForGetContentLength(UUID workID, long contentLength) {
        WorkStageEvent workStageEvent = new WorkStageEvent(workID, WorkStageType.GetContentLength);
        workStageEvent.mContentLength = contentLength;
        return workStageEvent;
    }

    public static WorkStageEvent generateInstanceForProgress(UUID workID, long progress) {
        WorkStageEvent workStageEvent = new WorkStageEvent(workID, WorkStageType.Progress);
        workStageEvent.mProgress = progress;
        return workStageEvent;
    }

    public static WorkStageEvent generateInstanceForAfterDoing(UUID workID) {
        return new WorkStageEvent(workID, WorkStageType.AfterDoing);
    }

    /**
     * Generic so the result's type carries into the returned event; the other factories return a
     * raw type that callers assign unchecked.
     */
    public static <T> WorkStageEvent<T> generateInstanceForResult(UUID workID, T result) {
        WorkStageEvent workStageEvent = new WorkStageEvent(workID, WorkStageType.Result);
        workStageEvent.mResult = result;
        return workStageEvent;
    }

    public static WorkStageEvent generateInstanceForError(UUID workID, Exception error) {
        WorkStageEvent workStageEvent = new WorkStageEvent(workID, WorkStageType.Error);
        workStageEvent.mException = error;
        return workStageEvent;
    }

    /**
     * The wrapped event keeps its own type and work id. For example, index 2 wrapping a Progress
     * event of 50 prints as [Child|2:[Progress|50]].
     */
    public static <T> WorkStageEvent<T> generateInstanceForChild(int childIndex, UUID workID, WorkStageEvent childWorkStageEvent) {
        WorkStageEvent workStageEvent = new WorkStageEvent(workID, WorkStageType.Child);
        workStageEvent.mChildIndex = childIndex;
        workStageEvent.mChildWorkStageEvent = childWorkStageEvent;
        return workStageEvent;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(mWorkStageType).append("|");
        // Types without a payload print only their name, for example [AfterDoing|]. PreExe and
        // PostExe have no case and print the same way.
        switch (mWorkStageType) {
            case BeforeDoing:
            case InDoing:
            case AfterDoing:
                break;
            case HttpResponse:
                break;
            case GetContentLength:
                break;
            case Progress:
                sb.append(mProgress);
                break;
            case Result:
                // Result and exception print through their own toString, and a null prints as
                // null.
                sb.append(mResult);
                break;
            case Error:
                sb.append(mException);
                break;
            case Child:
                sb.append(mChildIndex).append(":").append(mChildWorkStageEvent);
                break;
        }
        sb.append("]");
        return sb.toString();
    }

    public UUID getWorkID() {
        return mWorkID;
    }

    public WorkStageType getWorkStageType() {
        return mWorkStageType;
    }

    public T getResult() {
        return mResult;
    }

    public Exception getException() {
        return mException;
    }

    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }

    public long getProgress() {
        return mProgress;
    }

    public long getContentLength() {
        return mContentLength;
    }

    public int getChildIndex() {
        return mChildIndex;
    }

    public WorkStageEvent getChildWorkStageEvent() {
        return mChildWorkStageEvent;
    }
}
