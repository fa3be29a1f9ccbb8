package com.zalvono.sylibx.syapi.webapi.work;

import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A standard compound work using all works,
 * which a work contains a api request.
 */
public class SimpleCompoundWork<Result> extends AbstractApiCompoundWork<Result> {

    private final List<AbstractApiRequestWork<?, ?>> mWorkList;

    public SimpleCompoundWork(WorkEnvironment workEnvironment, List<? extends AbstractApiRequestWork<?, ?>> workList) {
        super(workEnvironment);
        // The given list is copied, so later changes to the caller's list do not change which
        // works run.
        mWorkList = new ArrayList<>(workList);
    }

    /**
     * This is final, so subclasses always run exactly the list passed to the constructor.
     */
    @Override
    protected final List<AbstractApiRequestWork<?, ?>> onPrepareRequestWorkList() {
        return mWorkList;
    }

}
